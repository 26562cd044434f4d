/*
 * Keeps a list of DDI entries in which the first entry is the main number, and provides operations
 * to validate, edit, serialize and merge that list into account settings. Numbers are compared
 * through key, which uses InternalNumbers.comparableNumber when it gives a value and the raw
 * number otherwise, so two spellings of one number count as duplicates.
 */
package pl.aldemex.sip.product

object MyNumbers {
    const val LIMIT = 201
    fun displayNumber(number: String): String = number.chunked(3).joinToString(" ")
    private fun key(number: String) = InternalNumbers.comparableNumber(number) ?: number

    fun migrate(city: String, ddi: List<DdiEntry>): List<DdiEntry> {
        if (city.isEmpty()) return ddi
        // Any entry matching city by key is dropped and rebuilt at the front, keeping its name and
        // confirmation; without a match the front entry gets the pr_main text, unconfirmed.
        val existing = ddi.firstOrNull { key(it.number) == key(city) }
        return listOf(DdiEntry(existing?.name ?: ProductText.get("pr_main"), city, existing?.confirmed == true)) +
            ddi.filterNot { key(it.number) == key(city) }
    }

    fun valid(entries: List<DdiEntry>): Boolean {
        if (entries.size > LIMIT) return false
        if (!entries.all { DdiNumbers.validName(it.name) &&
            it.number.isNotEmpty() && it.number.length <= 16 &&
            it.number.removePrefix("+").all { ch -> ch in '0'..'9' } }) return false
        // Two entries with the same key shrink the distinct count below the size, so the list is
        // rejected.
        return entries.map { key(it.number) }.distinct().size == entries.size
    }

    fun put(
        entries: List<DdiEntry>,
        original: String?,
        name: String,
        raw: String,
        main: Boolean
    ): List<DdiEntry>? {
        // An unchanged number skips normalization; otherwise a number that neither normalizes nor
        // is a valid city number aborts the edit.
        val number = if (original == raw) raw else DdiNumbers.normalize(raw) ?: raw.takeIf {
            InternalNumbers.validCityNumber(it)
        } ?: return null
        if (original != null && entries.none { it.number == original }) return null
        if (entries.any { key(it.number) == key(number) && it.number != original }) return null
        val entry = DdiEntry(name.trim(), number,
            original == number && entries.firstOrNull { it.number == original }?.confirmed == true)
        val changed = if (original == null) entries + entry
            else entries.map { if (it.number == original) entry else it }
        // A main entry is moved to the front, which apply later treats as the city number.
        val result = if (main) listOf(entry) + changed.filterNot { it.number == number }
            else changed
        return result.takeIf { valid(it) }
    }

    // Format: "v2" header line, then one "number<TAB>name<TAB>confirmed" line per entry.
    fun encode(entries: List<DdiEntry>): String {
        require(valid(entries))
        return "v2\n" + entries.joinToString("\n") {
            "${it.number}\t${it.name}\t${if (it.confirmed) "1" else "0"}"
        }
    }

    fun decode(raw: String?): List<DdiEntry>? {
        // A bare header must be handled here, since drop(3) would leave one empty line that fails
        // the field count.
        if (raw == "v1\n" || raw == "v2\n") return emptyList()
        if (raw == null || raw.length > 20_000 ||
            (!raw.startsWith("v1\n") && !raw.startsWith("v2\n"))
        ) return null
        val v2 = raw.startsWith("v2\n")
        return raw.drop(3).split('\n').map { line ->
            val parts = line.split('\t')
            // This return leaves decode itself, so one bad line rejects the whole text; v1 lines
            // carry no flag and decode as unconfirmed.
            if (parts.size != if (v2) 3 else 2) return null
            if (v2 && parts[2] !in setOf("0", "1")) return null
            DdiEntry(parts[1], parts[0], v2 && parts[2] == "1")
        }.takeIf { valid(it) }
    }

    fun apply(account: ProductAccountSettings, entries: List<DdiEntry>): ProductAccountSettings {
        val normalized = entries.map { entry ->
            val previous = account.myNumbers.firstOrNull { it.number == entry.number }
            entry.copy(
                confirmed = entry.confirmed && previous?.confirmed == true ||
                    entry.number == account.internalNumbers.cityNumber &&
                    account.internalNumbers.confirmed
            )
        }
        return account.copy(
            internalNumbers = account.internalNumbers.copy(
                cityNumber = normalized.firstOrNull()?.number.orEmpty(),
                confirmed = normalized.firstOrNull()?.confirmed == true
            ),
            myNumbers = normalized
        )
    }
}
