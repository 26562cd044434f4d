/*
 * Checks three number stores of an account: DDI entries, the user's own numbers with their main
 * and confirmed flags, and internal extensions with their directory. Each store normalises numbers
 * on entry and refuses duplicates or bad input. Each is written to a versioned, tab-separated text
 * form, and malformed text reads back as empty or null, never in part.
 */
package pl.aldemex.sip.product

import java.util.Locale
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class NumbersTest {
    init { ProductText.install(ProductTextResources(Locale.ENGLISH)) }

    @Test
    fun `DDI numbers are normalised, read from destinations, edited and stored`() {
        // A +48, 0048 or bare 48 prefix is dropped when nine digits follow, while 481234567 stays
        // as it is because it has only nine digits. A no-break space counts as a space.
        val normalized = listOf("+48 600 100 200", "0048600100200", "48600100200", "481234567", "600\u00A0100 200")
            .map(DdiNumbers::normalize)
        assertEquals(listOf("600100200", "600100200", "600100200", "481234567", "600100200"), normalized)
        // Eight digits, another country code and a trailing letter are all refused.
        for (bad in listOf(null, "60010020", "+49600100200", "60010020x")) assertNull(DdiNumbers.normalize(bad))
        // Angle brackets, sips, a +48 user part, parameters, a query and a bare number all give
        // the same number. A sip URI without a host, doubled brackets, a host without a scheme, a
        // non-numeric user or a user equal to the login gives null.
        val destinations = listOf("<sips:600100200@host>", "sip:+48600100200@host;user=phone", "tel:600100200?x", "600100200")
        for (to in destinations) assertEquals("600100200", DdiNumbers.toNumber(to), to)
        for (bad in listOf("sip:600100200", "<<sip:600100200@h>", "600100200@host", "sip:desk12@host")) assertNull(DdiNumbers.toNumber(bad, "desk12"), bad)
        assertNull(DdiNumbers.toNumber("sip:600100200@host", login = "600100200"))
        // put trims the name and normalises the number before appending. It refuses a number
        // already listed in any spelling, an edit onto another entry's number, an edit of a
        // missing entry, and a name with no visible character. A rename keeps the entry's
        // position.
        val list = DdiNumbers.put(emptyList(), null, " Biuro ", "+48600100200")!!
        val two = DdiNumbers.put(list, null, "Sklep", "600100300")!!
        assertEquals(listOf(DdiEntry("Biuro", "600100200"), DdiEntry("Sklep", "600100300")), two)
        assertNull(DdiNumbers.put(two, null, "Again", "600 100 300"))
        assertNull(DdiNumbers.put(two, "600100300", "Sklep", "600100200"))
        assertNull(DdiNumbers.put(two, "600100999", "Inny", "600100400"))
        assertNull(DdiNumbers.put(two, null, "\u200B", "600100400"))
        assertEquals("Magazyn", DdiNumbers.put(two, "600100300", "Magazyn", "600100300")!![1].name)
        assertEquals(two, DdiNumbers.decode(DdiNumbers.encode(two)))
        // Only v1 is read. An extra field, another version or a repeated number makes the whole
        // text decode as an empty list.
        for (bad in listOf("v1\n600100200\tA\tB", "v2\n600100200\tA", "v1\n", "v1\n600100200\tA\n600100200\tB")) assertEquals(emptyList(), DdiNumbers.decode(bad))
        // A destination is shown only on the provider profile.
        assertEquals(DdiDestination("600100300", "Sklep"), DdiNumbers.visibleDestination(ProductServiceProfile.OTOTELEFON, two, DdiDestination("600100300", "Sklep")))
        assertNull(DdiNumbers.visibleDestination(ProductServiceProfile.CUSTOM, two, DdiDestination("600100300")))
    }

    @Test
    fun `my numbers are migrated, edited, stored and applied`() {
        // The entry matching the old main number moves first, keeps its confirmed flag and takes
        // the old number's spelling, +48 included. With no entries, the old number becomes one
        // entry named Main.
        val migrated = MyNumbers.migrate("+48600100200", listOf(DdiEntry("Sklep", "600100300"), DdiEntry("Biuro", "600100200", true)))
        assertEquals(listOf(DdiEntry("Biuro", "+48600100200", true), DdiEntry("Sklep", "600100300")), migrated)
        assertEquals(listOf(DdiEntry("Main", "600100200")), MyNumbers.migrate("600100200", emptyList()))
        // Adding with main set normalises the number and puts it first. An unchanged edit keeps
        // the entry, a changed number clears its confirmed flag, and a duplicate or a too-short
        // number is refused.
        val edited = MyNumbers.put(migrated, null, "Magazyn", "0048600100400", main = true)!!
        assertEquals(listOf("600100400", "+48600100200", "600100300"), edited.map { it.number })
        assertEquals(edited[1], MyNumbers.put(edited, "+48600100200", "Biuro", "+48600100200", false)!![1])
        assertEquals(false, MyNumbers.put(edited, "+48600100200", "Biuro", "600100500", false)!![1].confirmed)
        assertNull(MyNumbers.put(edited, null, "Dup", "600100200", false))
        assertNull(MyNumbers.put(edited, null, "Bad", "12", false))
        assertEquals(edited, MyNumbers.decode(MyNumbers.encode(edited)))
        assertEquals(listOf(DdiEntry("A", "600100200")), MyNumbers.decode("v1\n600100200\tA"))
        // Unlike DDI decoding, a bad flag, a missing field, an unknown version or null gives null.
        // Plain v1 lines still read, and an empty v2 body gives an empty list.
        for (bad in listOf("v2\n600100200\tA\t2", "v2\n600100200\tA", "v3\n600100200\tA\t1", null)) assertNull(MyNumbers.decode(bad))
        assertEquals(emptyList(), MyNumbers.decode("v2\n"))
        val account = ProductAccountSettings(internalNumbers = InternalNumbers(cityNumber = "600100200", confirmed = true))
        val applied = MyNumbers.apply(account, listOf(DdiEntry("Sklep", "600100300", true), DdiEntry("Biuro", "600100200")))
        // The confirmed flags do not come from the list. Only the entry equal to the previously
        // confirmed city number ends up confirmed, and the first entry becomes an unconfirmed city
        // number. An empty list clears the city number.
        assertEquals(listOf(false, true), applied.myNumbers.map { it.confirmed })
        assertEquals(InternalNumbers(cityNumber = "600100300"), applied.internalNumbers)
        assertEquals("", MyNumbers.apply(account, emptyList()).internalNumbers.cityNumber)
        assertEquals("481 234 567", MyNumbers.displayNumber("481234567"))
    }

    @Test
    fun `internal numbers and the internal directory`() {
        val numbers = InternalNumbers(enabled = true, extension = "12", cityNumber = "600100200", confirmed = true, extensionConfirmed = true)
        // Both confirmations survive an unchanged edit and both are dropped when the extension and
        // the city number change.
        assertEquals(numbers, numbers.editedFrom(numbers))
        val changed = numbers.copy(extension = "13", cityNumber = "600100300").editedFrom(numbers)
        assertEquals(listOf(false, false), listOf(changed.confirmed, changed.extensionConfirmed))
        // 123456 is suggested as it is, while seven digits or a letter give an empty suggestion.
        assertEquals(listOf("123456", "", ""), listOf("123456", "1234567", "12a").map(InternalNumbers::suggestedExtension))
        // Every spelling of a nine-digit number compares with the 48 prefix; eight digits give
        // null.
        assertEquals(listOf("48600100200", "48600100200", "48600100200", null),
            listOf("600100200", "+48600100200", "0048600100200", "60010020").map(InternalNumbers::comparableNumber))
        val anna = InternalDirectoryEntry("Anna", "12")
        val directory = InternalDirectory.put(emptyList(), null, anna)!!
        // A duplicate extension, a seven-digit extension and any entry beyond LIMIT are refused.
        // An edit keyed by the old extension replaces the entry. Text with a line that has no name
        // decodes as empty.
        assertNull(InternalDirectory.put(directory, null, InternalDirectoryEntry("Ewa", "12")))
        assertNull(InternalDirectory.put(directory, null, InternalDirectoryEntry("Ewa", "1234567")))
        assertEquals(listOf(InternalDirectoryEntry("Anna", "14")), InternalDirectory.put(directory, "12", anna.copy(number = "14")))
        val full = (1..InternalDirectory.LIMIT).map { InternalDirectoryEntry("N$it", "$it") }
        assertNull(InternalDirectory.put(full, null, InternalDirectoryEntry("Last", "999")))
        assertEquals(full, InternalDirectory.decode(InternalDirectory.encode(full)))
        assertEquals(emptyList(), InternalDirectory.decode("v1\n12\tAnna\n13"))
        assertEquals(emptyList(), InternalDirectory.remove(directory, "12"))
        val settings = numbers.copy(directory = directory)
        // The directory is visible only on the provider profile with internal numbers enabled, and
        // a restricted call gets no directory name.
        assertEquals(directory, InternalDirectory.visible(ProductServiceProfile.OTOTELEFON, settings))
        assertEquals(emptyList(), InternalDirectory.visible(ProductServiceProfile.CUSTOM, settings))
        assertEquals(emptyList(), InternalDirectory.visible(ProductServiceProfile.OTOTELEFON, settings.copy(enabled = false)))
        assertEquals("Anna", InternalDirectory.fromName(directory, "12"))
        assertNull(InternalDirectory.fromName(directory, "12", restricted = true))
    }
}
