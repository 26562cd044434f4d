/*
 * Validates, edits and serializes a list of internal directory entries keyed by extension number.
 * put and decode return only lists that pass valid, falling back to null or an empty list, while
 * visible and fromName read entries for display and lookup of a name by number.
 */
package pl.aldemex.sip.product

object InternalDirectory {
    const val LIMIT = 200

    fun validEntry(entry: InternalDirectoryEntry) =
        entry.name.isNotBlank() && entry.name.length <= 40 &&
            entry.name.none { Character.isISOControl(it) || Character.getType(it) == Character.FORMAT.toInt() } &&
            InternalNumbers.validExtension(entry.number)

    fun valid(entries: List<InternalDirectoryEntry>) =
        entries.size <= LIMIT && entries.all(::validEntry) && entries.map { it.number }.distinct().size == entries.size

    fun put(entries: List<InternalDirectoryEntry>, oldNumber: String?, entry: InternalDirectoryEntry): List<InternalDirectoryEntry>? {
        // Rejects an invalid entry, an oldNumber not present, or a number already used by a
        // different entry; keeping the same number while replacing is allowed.
        if (!validEntry(entry) || oldNumber != null && entries.none { it.number == oldNumber } ||
            entries.any { it.number == entry.number && it.number != oldNumber }) return null
        // Null oldNumber appends; otherwise the entry takes the matching entry's place, and valid
        // still enforces the 200-entry limit.
        val next = if (oldNumber == null) entries + entry else entries.map { if (it.number == oldNumber) entry else it }
        return next.takeIf { valid(it) }
    }

    fun remove(entries: List<InternalDirectoryEntry>, number: String) = entries.filterNot { it.number == number }

    fun visible(profile: ProductServiceProfile, values: InternalNumbers) =
        if (profile.internalNumbersSupported && values.enabled) values.directory else emptyList()

    fun fromName(entries: List<InternalDirectoryEntry>, fromUser: String?, restricted: Boolean = false) =
        if (restricted || fromUser == null || !InternalNumbers.validExtension(fromUser)) null
        else entries.firstOrNull { it.number == fromUser }?.name

    /** Serialized as a "v1" header line followed by one "number<TAB>name" line per entry. */
    fun encode(entries: List<InternalDirectoryEntry>): String {
        require(valid(entries))
        return "v1\n" + entries.joinToString("\n") { "${it.number}\t${it.name}" }
    }

    fun decode(raw: String?): List<InternalDirectoryEntry> {
        if (raw == null || raw == "v1\n" || raw.length > 20_000 || !raw.startsWith("v1\n")) return emptyList()
        return raw.removePrefix("v1\n").split('\n').map {
            val parts = it.split('\t')
            // Any line without exactly one tab discards the whole list, not just that line; for
            // example "101\tDesk\tX" splits into three parts.
            if (parts.size != 2) return emptyList()
            InternalDirectoryEntry(parts[1], parts[0])
        }.takeIf(::valid) ?: emptyList()
    }
}
