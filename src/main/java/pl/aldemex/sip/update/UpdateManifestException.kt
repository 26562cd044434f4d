/*
 * Signals a rejected manifest with a fixed message and no cause attached.
 */
package pl.aldemex.sip.update

class UpdateManifestException : IllegalArgumentException("Manifest rejected")
