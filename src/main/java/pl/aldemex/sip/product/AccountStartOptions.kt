/*
 * Checks, describes and applies a set of optional account-start values. A null server selects the
 * OTOTELEFON profile and default endpoint, and any server selects CUSTOM. valid() checks the
 * values as a whole, and apply() refuses to run unless it passes. The notices and numberSummary()
 * only read the fields to build display text, while apply() folds them into a
 * ProductAccountSettings step by step.
 */
package pl.aldemex.sip.product

import pl.aldemex.sip.recording.RecordingUnlock

class AccountStartOptions(
    val extension: String? = null,
    val mainNumber: String? = null,
    val recordingSignature: String? = null,
    val numbers: List<DdiEntry>? = null,
    val accountLabel: String? = null,
    val port: String? = null,
    val recordingValidUntil: String? = null,
    val managedPassword: Boolean = false,
    val server: String? = null,
    val recordingPolicy: String? = null,
    val transcriptionAllowed: Boolean? = null,
) {
    val profile: ProductServiceProfile
        get() = if (server == null) ProductServiceProfile.OTOTELEFON else ProductServiceProfile.CUSTOM

    val endpointServer: String
        get() = server ?: ProductServiceProfile.SERVER

    /**
     * Every field is left out of the string form, so numbers, signatures and server names do not
     * show up when the object is printed.
     */
    override fun toString(): String = "AccountStartOptions(redacted)"

    /**
     * The profiles must agree first. Without a server, the entry's server must map to OTOTELEFON
     * through forServer. With one, hostnames compare case-insensitively, so "Sip.Host" matches
     * "sip.host".
     */
    fun matches(entry: ProductAccountEntry): Boolean {
        return entry.profile == profile && if (server == null) {
            ProductServiceProfile.forServer(entry.server) == ProductServiceProfile.OTOTELEFON
        } else {
            server.equals(entry.server, ignoreCase = true)
        }
    }

    /**
     * Any value other than null, "default" or "off" is taken as an unlock date and placed into the
     * text; valid() has already required that it parse.
     */
    fun recordingPolicyNotice(): String? = when {
        recordingPolicy == null -> null
        recordingPolicy == "default" -> ProductText.get("pr_recording_is_available_on_this_account")
        recordingPolicy == "off" -> ProductText.get("pr_your_provider_has_disabled_recording_on")
        else -> ProductText.get("pr_recording_is_available_until_s_inclusive", recordingPolicy)
    }

    fun transcriptionPolicyNotice(): String? {
        if (!managedPassword) return null
        // An unset transcriptionAllowed counts as allowed, which matches the true default that
        // apply() stores.
        return ProductText.get(
            if (transcriptionAllowed != false) {
                "pr_local_transcription_allowed"
            } else {
                "pr_local_transcription_disabled"
            },
        )
    }

    fun valid(): Boolean {
        // Transcription and recording settings are accepted only when managedPassword is set.
        if (!managedPassword && transcriptionAllowed != null) return false
        if (recordingPolicy != null && !managedPassword) return false
        if (recordingPolicy != null && recordingPolicy !in setOf("default", "off") && RecordingUnlock.date(recordingPolicy) == null) return false
        // A custom server may carry only label, port and flags; any numbering or recording field
        // rejects it.
        if (
            server != null && (
                !validServer(server) ||
                    extension != null ||
                    mainNumber != null ||
                    numbers != null ||
                    recordingSignature != null ||
                    recordingValidUntil != null ||
                    recordingPolicy != null
                )
        ) return false
        // An expiry date needs a signature beside it and must parse as a date.
        if (recordingValidUntil != null && (recordingSignature == null || RecordingUnlock.date(recordingValidUntil) == null)) return false
        if (extension != null && !InternalNumbers.validExtension(extension)) return false
        if (mainNumber != null && !InternalNumbers.validCityNumber(mainNumber)) return false
        // The signature must be exactly 86 characters drawn from letters, digits, underscore and
        // hyphen.
        if (recordingSignature != null && !recordingSignature.matches(Regex("[A-Za-z0-9_-]{86}"))) return false
        // The number list excludes mainNumber, holds 1 to NUMBER_LIMIT entries, and every entry
        // must be unconfirmed.
        if (numbers != null && (
                mainNumber != null ||
                    numbers.size !in 1..AccountStartLink.NUMBER_LIMIT ||
                    !MyNumbers.valid(numbers) ||
                    !numbers.all { !it.confirmed && InternalNumbers.validCityNumber(it.number) }
                )
        ) return false
        if (accountLabel != null && (!DdiNumbers.validName(accountLabel) || accountLabel != accountLabel.trim())) return false
        // The default profile allows only 5060 or 6060. A custom port has no leading zero and lies
        // in 1 to 65535: "08080" fails the pattern, and "70000" fails the range.
        if (port != null && if (server == null) {
                port !in setOf("5060", "6060")
            } else {
                !port.matches(Regex("[1-9][0-9]{0,4}")) || (port.toIntOrNull() ?: 0) !in 1..65_535
            }
        ) return false
        return true
    }

    fun numberSummary(): String {
        if (numbers != null) {
            val externalNumbers = numbers.mapIndexed { index, entry ->
                // Skip the main-number mark when the name already says it is the main number.
                val namePresentsMain = Regex("(?iu)(?<![\\p{L}\\p{N}])(?:główny|main)(?![\\p{L}\\p{N}])")
                    .containsMatchIn(entry.name)
                // Only the first entry gets the main mark, and only if its name lacks a whole-word
                // "main" or "główny". So "Main line" stays plain, while "Mainframe" gets the mark.
                if (index == 0 && !namePresentsMain) {
                    ProductText.get("pr_main_number_mark", entry.name, MyNumbers.displayNumber(entry.number))
                } else {
                    "${entry.name}: ${MyNumbers.displayNumber(entry.number)}"
                }
            }
            // With a number list, the extension line comes first and the lines are joined by
            // newlines. Otherwise the two parts share one line joined by " · ".
            return listOfNotNull(extension?.let { ProductText.get("pr_extension_s", it) }, *externalNumbers.toTypedArray())
                .joinToString("\n")
        }
        return listOfNotNull(
            extension?.let { ProductText.get("pr_extension_s", it) },
            mainNumber?.let { ProductText.get("pr_main_ddi_number_s", MyNumbers.displayNumber(it)) },
        ).joinToString(" · ")
    }

    fun apply(settings: ProductAccountSettings, login: String? = null): ProductAccountSettings {
        // require throws IllegalArgumentException for invalid options, so callers should check
        // valid() first.
        require(valid())
        return settings
            .let {
                if (managedPassword) {
                    it.copy(
                        managedPassword = true,
                        transcriptionAllowed = transcriptionAllowed ?: true,
                    )
                } else {
                    it
                }
            }
            .let {
                if (recordingPolicy == null) {
                    it
                } else {
                    it.copy(
                        recordingPolicy = recordingPolicy,
                    )
                }
            }
            .let {
                if (numbers == null) it else MyNumbers.apply(it, numbers)
            }
            .let {
                // valid() keeps numbers and mainNumber exclusive, so at most one of these two
                // steps changes the settings. The main number is migrated against the myNumbers
                // already present.
                if (mainNumber == null) it else MyNumbers.apply(it, MyNumbers.migrate(mainNumber, it.myNumbers))
            }
            .let {
                // Setting an extension turns internal numbers on and clears any earlier
                // confirmation.
                if (extension == null) it else it.copy(
                    internalNumbers = it.internalNumbers.copy(
                        enabled = true,
                        extension = extension,
                        extensionConfirmed = false,
                    ),
                )
            }
    }

    companion object {
        fun validServer(server: String): Boolean {
            // The name must be 1 to 253 ASCII characters. Each dot-separated label must be 1 to 63
            // letters, digits or inner hyphens, so a trailing dot fails.
            if (server.length !in 1..253 || server.any { it.code > 127 }) return false
            val labels = server.split('.')
            if (labels.any { it.length !in 1..63 || !it.matches(Regex("[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?")) }) return false
            // A name made only of digits and dots must be a valid IPv4 address.
            val ipv4 = server.all { it in '0'..'9' || it == '.' }
            return !ipv4 || (
                labels.size == 4 && labels.all {
                    (it == "0" || !it.startsWith('0')) &&
                        it.toIntOrNull() in 0..255
                }
                )
        }
    }
}
