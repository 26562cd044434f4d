/*
 * Grant outcomes of RecordingEntitlement.resolve; any kind except NONE makes recording available.
 */
package pl.aldemex.sip.recording

enum class RecordingGrantKind {
    NONE,
    /**
     * Produced only by the legacy variant, for a valid login ending in 001 with the profile flag
     * set.
     */
    MAIN_ACCOUNT,
    PERPETUAL,
    TIMED,
}
