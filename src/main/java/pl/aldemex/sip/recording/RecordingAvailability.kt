/*
 * Three recording modes; RecordingCapabilityPolicy.isEnabled treats SELECTED as enabled only when
 * unlocked.
 */
package pl.aldemex.sip.recording

enum class RecordingAvailability { OFF, ON, SELECTED }
