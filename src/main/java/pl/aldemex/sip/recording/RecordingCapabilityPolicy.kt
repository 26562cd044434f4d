package pl.aldemex.sip.recording

/**
 * Maps the configured recording mode onto capability checks. Only debug builds
 * honour an explicit setting; every other build uses SELECTED.
 */
object RecordingCapabilityPolicy {
    /**
     * Any non-debug build, or a null setting, yields SELECTED.
     */
    fun mode(debugBuild: Boolean, setting: RecordingAvailability? = null) =
        if (debugBuild && setting != null) setting else RecordingAvailability.SELECTED

    /**
     * Only SELECTED reads unlocked, and it defaults to locked.
     */
    fun isEnabled(mode: RecordingAvailability, unlocked: Boolean = false) = when (mode) {
        RecordingAvailability.OFF -> false
        RecordingAvailability.ON -> true
        RecordingAvailability.SELECTED -> unlocked
    }

    /**
     * Exact, case-sensitive name after trimming; null or unknown text gives null.
     */
    fun parse(value: String?) =
        RecordingAvailability.entries.firstOrNull { it.name == value?.trim() }
}
