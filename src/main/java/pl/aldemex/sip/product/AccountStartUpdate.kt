/*
 * Builds a preview of how start-up options would change an existing account, together with one
 * readable line per change. preview first checks the options and that they fit the account, then
 * applies each option in turn to a copy of the settings: managed password and transcription,
 * recording policy, label, port, extension, then numbers. A null result means the options are
 * invalid, do not fit the account, or would give an invalid number list. Otherwise the result
 * holds the original entry, the new settings, the chosen port and the change lines.
 */
package pl.aldemex.sip.product

class AccountStartUpdate(
    val before: ProductAccountEntry,
    val settings: ProductAccountSettings,
    val port: String,
    val changes: List<String>
) {
    /**
     * Returns fixed text, so the entry, settings, port and changes never appear in string output.
     */
    override fun toString(): String = "AccountStartUpdate(redacted)"

    companion object {
        /**
         * Each read calls ProductText.get again instead of keeping a value.
         */
        val UNCHANGED: String
            get() = ProductText.get("pr_this_account_already_has_these_settings")

        val ALREADY_UNLOCKED: String
            get() = ProductText.get("pr_recording_is_already_unlocked_on_this")

        val PASSWORD_REQUIRED: String
            get() = ProductText.get("pr_enter_your_sip_account_password")

        fun preview(before: ProductAccountEntry, options: AccountStartOptions): AccountStartUpdate? {
            if (!options.valid()) return null
            // An account whose password is already managed accepts only options that also mark the
            // password managed.
            if (!(options.matches(before) && (!before.settings.managedPassword || options.managedPassword))) return null
            var settings = before.settings
            val changes = ArrayList<String>()
            if (options.managedPassword) {
                changes += ProductText.get("pr_password_set_by_your_provider")
                // A missing transcription flag counts as allowed, and a notice is added only when
                // this differs from the current setting.
                val allowed = options.transcriptionAllowed ?: true
                if (settings.transcriptionAllowed != allowed) {
                    changes += options.transcriptionPolicyNotice()!!
                }
                settings = settings.copy(managedPassword = true, transcriptionAllowed = allowed)
            }
            if (options.recordingPolicy != null && options.recordingPolicy != settings.recordingPolicy) {
                changes += options.recordingPolicyNotice()!!
                settings = settings.copy(recordingPolicy = options.recordingPolicy)
            }
            // A label equal to the current one adds no change line.
            options.accountLabel?.let { label ->
                label.takeIf { it != settings.label }?.let {
                    changes += ProductText.get("pr_account_name", it)
                    settings = settings.copy(label = it)
                }
            }
            // The port falls back to the account's own port, and a change line is added only when
            // it differs.
            val port = options.port ?: before.port
            if (port != before.port) changes += ProductText.get("pr_sip_port", port)
            // The extension is applied when it differs or internal numbers are off. Internal
            // numbers are then enabled, and the extension stays confirmed only if it was confirmed
            // and is unchanged.
            options.extension?.let { extension ->
                extension.takeIf {
                    it != settings.internalNumbers.extension || !settings.internalNumbers.enabled
                }?.let {
                    changes += ProductText.get("pr_extension_s", it)
                    settings = settings.copy(
                        internalNumbers = settings.internalNumbers.copy(
                            enabled = true,
                            extension = it,
                            extensionConfirmed = settings.internalNumbers.extensionConfirmed && it == settings.internalNumbers.extension
                        )
                    )
                }
            }
            // An explicit list wins. Otherwise a single main number becomes a one-entry list,
            // named like a stored number with the same key or given the main label.
            val incomingNumbers = options.numbers ?: options.mainNumber?.let {
                val name = settings.myNumbers
                    .firstOrNull { existing -> existing.number.previewKey() == it.previewKey() }
                    ?.name ?: ProductText.get("pr_main")
                listOf(DdiEntry(name, it))
            }
            if (incomingNumbers != null) {
                // A number already stored keeps its stored entry but takes the new name. A new
                // number starts unconfirmed.
                val requested = incomingNumbers.map { entry ->
                    settings.myNumbers
                        .firstOrNull { it.number.previewKey() == entry.number.previewKey() }
                        ?.copy(name = entry.name)
                        ?: entry.copy(confirmed = false)
                }
                // Stored numbers that were not requested go after the requested ones. For example,
                // stored [A, B] with requested [C, B] gives merged [C, B, A].
                val retained = settings.myNumbers.filter { old ->
                    requested.none { next -> next.number.previewKey() == old.number.previewKey() }
                }
                val merged = requested + retained
                // An invalid merged list discards the whole preview.
                if (!MyNumbers.valid(merged)) return null
                merged.forEachIndexed { index, entry ->
                    val previous = settings.myNumbers
                        .firstOrNull { it.number.previewKey() == entry.number.previewKey() }
                    // In the example above, C is at index 0 but the stored first number was A, so
                    // C counts as promoted.
                    val promoted = index == 0 && settings.myNumbers.firstOrNull()?.number != entry.number
                    if (previous?.name != entry.name || previous == null || promoted) {
                        val action = if (previous == null) {
                            ProductText.get("pr_add_number")
                        } else {
                            ProductText.get("pr_change_number")
                        }
                        // The first entry is described through numberSummary, and the others as
                        // "name: number".
                        val value = if (index == 0) {
                            AccountStartOptions(numbers = listOf(entry.copy(confirmed = false))).numberSummary()
                        } else {
                            "${entry.name}: ${MyNumbers.displayNumber(entry.number)}"
                        }
                        changes += "$action: $value"
                    }
                }
                // The settings are rewritten only if the set of entries or the first entry
                // changed. Reordering the later entries alone keeps the stored list.
                if (merged.toSet() != settings.myNumbers.toSet() ||
                    merged.firstOrNull() != settings.myNumbers.firstOrNull()
                ) {
                    settings = MyNumbers.apply(settings, merged)
                }
            }
            return AccountStartUpdate(before, settings, port, changes)
        }

        /**
         * A number that comparableNumber cannot turn into a key is compared as written.
         */
        private fun String.previewKey(): String = InternalNumbers.comparableNumber(this) ?: this
    }
}
