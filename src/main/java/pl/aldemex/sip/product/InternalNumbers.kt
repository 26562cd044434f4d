/*
 * Holds a user's internal-number settings: an extension, a city number, their confirmation flags,
 * a directory and a visibility flag. Its own toString hides the values. editedFrom carries
 * confirmations across an edit, and the companion validates and normalises numbers.
 */
package pl.aldemex.sip.product

data class InternalNumbers(
    val enabled: Boolean = false,
    val extension: String = "",
    val cityNumber: String = "",
    val confirmed: Boolean = false,
    val extensionConfirmed: Boolean = false,
    val directory: List<InternalDirectoryEntry> = emptyList(),
    val visibleToColleagues: Boolean = true
) {
    override fun toString(): String = "InternalNumbers(redacted)"

    /**
     * A confirmation survives only if both the new and the previous values have it set and the
     * number itself is unchanged; for example, editing cityNumber drops confirmed to false.
     */
    fun editedFrom(previous: InternalNumbers): InternalNumbers =
        copy(
            confirmed = confirmed &&
                previous.confirmed &&
                cityNumber == previous.cityNumber,
            extensionConfirmed = extensionConfirmed &&
                previous.extensionConfirmed &&
                extension == previous.extension
        )

    companion object {
        fun suggestedExtension(login: String): String =
            login.takeIf { it.length in 1..6 && it.all { c -> c in '0'..'9' } }.orEmpty()

        fun validExtension(value: String): Boolean =
            value.length in 1..6 && value.all { it in '0'..'9' }

        fun validCityNumber(value: String): Boolean {
            val digits = value.removePrefix("+")
            return digits.length in 9..15 && digits.all { it in '0'..'9' }
        }

        // Strips "+" and then "00", and prefixes 48 only to bare 9-digit numbers: "123456789" and
        // "+48123456789" both become "48123456789", and "0048123456789" becomes "48123456789" too.
        fun comparableNumber(value: String?): String? {
            val raw = value ?: return null
            if (!validCityNumber(raw)) {
                return null
            }
            val digits = raw.removePrefix("+").removePrefix("00")
            return if (digits.length == 9) "48$digits" else digits
        }
    }
}
