package pl.aldemex.sip.recording

/**
 * Source-variant selector for [RecordingEntitlement.resolve].
 */
object RecordingVariant {
    /** True = legacy signed-unlock logic; false = backend-profile logic. */
    const val LEGACY_UNLOCK = false
}
