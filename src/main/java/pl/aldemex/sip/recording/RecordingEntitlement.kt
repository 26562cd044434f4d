package pl.aldemex.sip.recording

/**
 * Runtime reconciliation of every source that can unlock recording.
 *
 * - Default variant: a trusted server profile grants recording, narrowed by
 *   the backend recording policy for managed passwords.
 * - Legacy variant: the main account, a service grant or a valid signed
 *   unlock grants recording; everything else is NONE.
 */
data class RecordingEntitlement(
    val kind: RecordingGrantKind,
    /** UTC date (`yyyy-MM-dd`, end-inclusive) for [RecordingGrantKind.TIMED]. */
    val validUntil: String? = null,
) {
    /**
     * Every kind but NONE is available; TIMED expiry is checked only when resolve runs.
     */
    val available get() = kind != RecordingGrantKind.NONE

    /**
     * Whether the selected account may use server transcription: requires an
     * available recording grant and the account's own permission.
     */
    fun transcriptionAvailable(accountAllowsTranscription: Boolean = true) =
        available && accountAllowsTranscription

    companion object {
        /**
         * The default variant ignores login, signature, until and serviceGranted. The legacy
         * variant ignores the policy and managedPassword, and its first matching source wins.
         */
        fun resolve(
            login: String,
            otoTelefonProfileAndServer: Boolean,
            signature: String?,
            until: String?,
            serviceGranted: Boolean,
            nowEpochMs: Long,
            /** True for backend-managed passwords, whose recording policy is trusted. */
            managedPassword: Boolean = false,
            /** Backend recording policy: `null` or `default` → perpetual; for
             *  [managedPassword] accounts a current `YYYY-MM-DD` date → timed;
             *  anything else, including `off`, locks out. */
            recordingPolicy: String? = null,
            /** Selects the legacy signed-unlock logic. */
            legacyVariant: Boolean = RecordingVariant.LEGACY_UNLOCK,
        ): RecordingEntitlement = if (!legacyVariant) {
            // Without this flag the default variant grants nothing, whatever the policy says.
            if (!otoTelefonProfileAndServer) RecordingEntitlement(RecordingGrantKind.NONE)
            else when (recordingPolicy) {
                null, "default" -> RecordingEntitlement(RecordingGrantKind.PERPETUAL)
                // Only managed passwords may use a dated policy; "off" and
                // unrecognised values lock out.
                else -> if (!managedPassword || recordingPolicy == "off") {
                    RecordingEntitlement(RecordingGrantKind.NONE)
                } else if (RecordingUnlock.date(recordingPolicy) == null ||
                    !RecordingUnlock.isCurrent(recordingPolicy, nowEpochMs)
                ) {
                    // A malformed date, or one whose UTC day has ended, locks out.
                    RecordingEntitlement(RecordingGrantKind.NONE)
                } else {
                    RecordingEntitlement(RecordingGrantKind.TIMED, recordingPolicy)
                }
            }
        } else if (RecordingUnlock.mainAccount(login, otoTelefonProfileAndServer)) {
            // Checked before serviceGranted, so a main account never reports PERPETUAL.
            RecordingEntitlement(RecordingGrantKind.MAIN_ACCOUNT)
        } else if (serviceGranted) {
            RecordingEntitlement(RecordingGrantKind.PERPETUAL)
        } else if (RecordingUnlock.verify(login, signature, until) &&
            RecordingUnlock.isCurrent(until, nowEpochMs)
        ) {
            // A grant with no expiry verified against the v1 message, so it never lapses.
            if (until == null) RecordingEntitlement(RecordingGrantKind.PERPETUAL)
            else RecordingEntitlement(RecordingGrantKind.TIMED, until)
        } else {
            RecordingEntitlement(RecordingGrantKind.NONE)
        }
    }
}
