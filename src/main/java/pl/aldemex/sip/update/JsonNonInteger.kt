/*
 * Marker that Json returns for numbers it does not turn into a Long.
 */
package pl.aldemex.sip.update

internal object JsonNonInteger
