/*
 * Reduces phone input to nine-digit national numbers and maps a call target onto a named entry
 * list. toNumber extracts the user part of a SIP, SIPS or tel address and passes it to normalize.
 * destination does this matching only when enabled holds. Every list that put or decode produces
 * passes valid.
 */
package pl.aldemex.sip.product

object DdiNumbers {
    const val LIMIT = 200

    fun normalize(raw: String?): String? {
        if (raw == null) return null
        // Whitespace and non-breaking spaces are removed, so "600 100 200" becomes "600100200".
        val compact = buildString {
            raw
                .filterNot { it.isWhitespace() || it == '\u00A0' }
                .forEach(::append)
        }
        val national = when {
            compact.startsWith("+48") -> compact.drop(3)
            compact.startsWith("0048") -> compact.drop(4)
            // A bare "48" is stripped only at 11 characters, so "48600100200" gives "600100200",
            // while a nine-digit number starting with 48 stays whole.
            compact.length == 11 && compact.startsWith("48") -> compact.drop(2)
            else -> compact
        }
        // Anything other than exactly nine ASCII digits yields null.
        return national.takeIf { it.length == 9 && it.all { char -> char in '0'..'9' } }
    }

    fun toNumber(raw: String?, login: String? = null): String? {
        val value = raw?.trim() ?: return null
        if (value.length > 512) return null
        val bracketed = when {
            '<' in value -> {
                // A second bracket pair, or an unmatched bracket, rejects the value.
                if (value.count { it == '<' } != 1 || value.count { it == '>' } != 1) return null
                value.substringAfter('<').substringBefore('>')
            }
            else -> value
        }
        val scheme = bracketed.substringBefore(':').lowercase()
        val user = when (scheme) {
            "sip", "sips" -> {
                val afterScheme = bracketed.substringAfter(':')
                // For "sip:600100200@host" the user part is "600100200"; a SIP address without '@'
                // yields null.
                afterScheme.takeIf { '@' in it }?.substringBefore('@') ?: return null
            }
            "tel" -> bracketed.substringAfter(':').substringBefore(';').substringBefore('?')
            else -> bracketed.takeUnless {
                ':' in it || '@' in it || ';' in it || '?' in it
            } ?: return null
        }
        // The login is compared with the user part before normalization.
        if (user == login) return null
        return normalize(user)
    }

    fun enabled(profile: ProductServiceProfile, entries: List<DdiEntry>): Boolean {
        return profile == ProductServiceProfile.OTOTELEFON && entries.size >= 2
    }

    fun visibleDestination(
        profile: ProductServiceProfile,
        entries: List<DdiEntry>,
        destination: DdiDestination?,
    ): DdiDestination? {
        return destination.takeIf { enabled(profile, entries) }
    }

    fun destination(
        profile: ProductServiceProfile,
        entries: List<DdiEntry>,
        to: String?,
        login: String? = null,
    ): DdiDestination? {
        if (!enabled(profile, entries)) return null
        val number = toNumber(to, login) ?: return null
        // Entry numbers are normalized before comparing, so a stored number gives a "match"
        // destination with its name, and any other number gives a number-only one.
        return entries
            .firstOrNull { normalize(it.number) == number }
            ?.let { DdiDestination(number, it.name) }
            ?: DdiDestination(number)
    }

    fun validName(name: String): Boolean {
        return name.isNotBlank() &&
            name.length <= 30 &&
            name.none { Character.isISOControl(it) || Character.getType(it) == Character.FORMAT.toInt() }
    }

    fun valid(entries: List<DdiEntry>): Boolean {
        return entries.size <= LIMIT &&
            entries.all { validName(it.name) && normalize(it.number) == it.number } &&
            entries.map { it.number }.distinct().size == entries.size
    }

    fun put(
        entries: List<DdiEntry>,
        original: String?,
        name: String,
        raw: String,
    ): List<DdiEntry>? {
        val number = normalize(raw) ?: return null
        // The new entry takes the default confirmed value of false, so editing an entry clears its
        // confirmation.
        val edited = DdiEntry(name.trim(), number)
        if (!validName(edited.name)) return null
        // Editing a number that is not in the list, or taking a number held by another entry,
        // returns null.
        if (original != null && entries.none { it.number == original }) return null
        if (entries.any { it.number == number && it.number != original }) return null
        val next = if (original == null) {
            entries + edited
        } else {
            entries.map { if (it.number == original) edited else it }
        }
        return next.takeIf(::valid)
    }

    fun encode(entries: List<DdiEntry>): String {
        // Throws IllegalArgumentException for any list that valid rejects.
        require(valid(entries))
        return buildString {
            append("v1\n")
            entries.forEachIndexed { index, entry ->
                if (index > 0) append('\n')
                append(entry.number).append('\t').append(entry.name)
            }
        }
    }

    fun decode(raw: String?): List<DdiEntry> {
        if (raw == null || raw == "v1\n" || raw.length > 20_000 || !raw.startsWith("v1\n")) return emptyList()
        return raw.drop(3).split('\n').map {
            val columns = it.split('\t')
            // One malformed line makes decode return an empty list, because map is inline and this
            // return leaves decode itself.
            if (columns.size != 2) return emptyList()
            // Confirmation is not stored, so decoded entries are unconfirmed.
            DdiEntry(columns[1], columns[0])
        }.takeIf(::valid).orEmpty()
    }
}
