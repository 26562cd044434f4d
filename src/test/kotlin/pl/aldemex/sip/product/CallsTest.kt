/*
 * Checks call-time behaviour against the English catalogue. It covers which account a call is
 * shown under and with what line, when a second call is rejected, and how dialled numbers are
 * cleaned and typed in. It also covers blocking, how call and registration results become words,
 * which calls a period filter includes, and how many notes and recordings are kept. The shared
 * account has two named own numbers, so a destination can be matched to one of them.
 */
package pl.aldemex.sip.product

import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import pl.aldemex.sip.call.ProductDialNumberPolicy

class CallsTest {
    init { ProductText.install(ProductTextResources(Locale.ENGLISH)) }

    private val office = ProductAccountSettings(accountId = "a", label = "Biuro", serviceProfile = ProductServiceProfile.OTOTELEFON,
        myNumbers = listOf(DdiEntry("Biuro", "600100200"), DdiEntry("Sklep", "600100300")))

    @Test
    fun `accounts for a call, their names and the call line`() {
        // An account with no label is named after its own number, grouped in threes; an account
        // with neither a label nor a number falls back to its position.
        val bare = ProductAccountSettings(accountId = "b", myNumbers = listOf(DdiEntry("Dom", "1234567")))
        val accounts = ProductCallAccounts.of(listOf(office, bare, ProductAccountSettings(accountId = "c")), "b")
        assertEquals(listOf("Biuro", "123 456 7", "Account 3"), accounts.accounts.map { it.name })
        // Only the provider-profile account has DDI enabled.
        assertEquals(listOf(true, false), accounts.accounts.take(2).map { it.ddiEnabled })
        // The default id is kept only when it names a listed account. With no default given, label
        // returns null even for a listed account.
        assertEquals("b", accounts.defaultAccountId)
        assertEquals("123 456 7", accounts.label("b"))
        assertNull(ProductCallAccounts.of(listOf(office), "z").defaultAccountId)
        assertNull(ProductCallAccounts.of(listOf(office)).label("a"))
        assertEquals("600 100 200", ProductCallAccounts.mainNumber(office))
        // The counter shows that the lookup runs only for an id other than the current account's;
        // a null id or the current id returns the current account directly.
        var looked = 0
        val lookup = { id: String -> looked++; bare.takeIf { id == "b" } }
        assertEquals(office, ProductCallAccounts.calledAccount(null, office, lookup))
        assertEquals(office, ProductCallAccounts.calledAccount("a", office, lookup))
        assertEquals(0, looked)
        assertEquals(bare, ProductCallAccounts.calledAccount("b", office, lookup))
        // A SIP destination with +48 matches the own number 600100300 and shows that entry's name
        // in the match category. A tel: number not among the own numbers keeps its digits, without
        // parameters, in the number category.
        val named = ProductCallAccounts.destination(office, "<sip:+48600100300@sip.example>")!!
        assertEquals(listOf("Sklep", "match"), listOf(named.label, named.category))
        val plain = ProductCallAccounts.destination(office, "tel:600100999;phone-context=x")!!
        assertEquals(listOf("600100999", "number"), listOf(plain.label, plain.category))
        // With DDI disabled, or with no account, there is no destination at all.
        assertNull(ProductCallAccounts.destination(bare, "tel:1234567"))
        assertNull(ProductCallAccounts.destination(null, "tel:600100300"))
        // The account and the destination are joined with a middle dot, and the account part is
        // dropped when no name is known; with neither, there is no line.
        assertEquals("Biuro · to Sklep", ProductCallAccounts.line("Biuro", named))
        assertEquals("to Sklep", ProductCallAccounts.line(null, named))
        assertNull(ProductCallAccounts.line(null, null))
        assertEquals("Incoming call on account Biuro, to number Sklep", ProductCallAccounts.description("Biuro", named))
        assertEquals("Call from account Biuro", ProductCallAccounts.description("Biuro", null, incoming = false))
        assertEquals("Incoming call to Sklep", ProductCallAccounts.description(null, named))
        assertEquals("Always ask", ProductCallAccountChoice.ASK.label)
        assertEquals("Choose an account before every call.", ProductCallAccountChoice.ASK.explanation)
    }

    @Test
    fun `a second call is rejected only under BUSY and never the current dialog`() {
        // When both pairs are equal the call is the current dialog, and it is never rejected even
        // with a managed call active. With no first pair, BUSY rejects only while a managed call
        // is active. CALL_WAITING rejects like BUSY and NOTIFY never does, because effective turns
        // every policy except NOTIFY into BUSY.
        assertTrue(SecondCallPolicy.BUSY.rejects(1, 10, 1, 11))
        assertFalse(SecondCallPolicy.BUSY.rejects(1, 10, 1, 10, managedCallActive = true))
        assertTrue(SecondCallPolicy.BUSY.rejects(2, 10, 1, 10))
        assertFalse(SecondCallPolicy.BUSY.rejects(null, null, 1, 10))
        assertTrue(SecondCallPolicy.BUSY.rejects(null, null, 1, 10, managedCallActive = true))
        assertTrue(SecondCallPolicy.CALL_WAITING.rejects(1, 10, 1, 11))
        assertFalse(SecondCallPolicy.NOTIFY.rejects(1, 10, 1, 11))
        assertEquals(listOf(SecondCallPolicy.BUSY, SecondCallPolicy.BUSY, SecondCallPolicy.BUSY, SecondCallPolicy.NOTIFY),
            SecondCallPolicy.values().map { it.effective() })
    }

    @Test
    fun `a dialled number is normalised, entry filtered and touches guarded`() {
        // Spaces, brackets and hyphens are stripped, and * and # codes are kept. A plus that is
        // not first, a bare plus, a dot, an empty string or more than 64 digits gives null.
        // Separators that trail 64 digits do not count toward the length.
        assertEquals("+48600100200", ProductDialNumberPolicy.normalize(" +48 (600) 100-200 "))
        assertEquals("*21#", ProductDialNumberPolicy.normalize("*21#"))
        for (bad in listOf(null, "12+3", " (+) ", "", "600.100", "1".repeat(65))) assertNull(ProductDialNumberPolicy.normalize(bad))
        assertEquals("1".repeat(64), ProductDialNumberPolicy.normalize("1".repeat(64) + " - "))
        // Entry filtering keeps a leading plus and digits, drops letters, spaces and any later
        // plus, and cuts the result to 64 characters; null becomes empty.
        assertEquals("+4860012", ProductDialNumberPolicy.filterForEntry("+48 ab600+12"))
        assertEquals(64, ProductDialNumberPolicy.filterForEntry("9".repeat(70)).length)
        assertEquals("", ProductDialNumberPolicy.filterForEntry(null))
        // 5999 - 5000 = 999 is too soon, while 6000 - 5000 = 1000 passes. A previous time of 0
        // allows the next touch at once, so 0 counts as no earlier touch.
        assertFalse(ProductDialNumberPolicy.outgoingTouchAllowed(5_000, 5_999))
        assertTrue(ProductDialNumberPolicy.outgoingTouchAllowed(5_000, 6_000))
        assertTrue(ProductDialNumberPolicy.outgoingTouchAllowed(0, 1))
    }

    @Test
    fun `blocked numbers and unknown callers`() {
        // The number is normalised on add, so the spaced and hyphenated form blocks the bare
        // digits. A null caller and a restricted call are not blocked unless blockUnknown is set;
        // then anonymous and restricted calls are blocked too.
        val blocking = ProductCallBlocking().add("600 100-200")!!
        assertTrue(blocking.blocks("600100200"))
        assertFalse(blocking.blocks("600100300"))
        assertFalse(blocking.blocks(null))
        assertFalse(blocking.blocks("600100200", restricted = true))
        val unknown = blocking.copy(blockUnknown = true)
        assertTrue(unknown.blocks("anonymous"))
        assertTrue(unknown.blocks("600100300", restricted = true))
        // A blocked number replaces the given history result with 1002; any other number keeps the
        // given result.
        assertEquals(1002, blocking.rejectedHistoryResult("600100200", 5))
        assertEquals(5, blocking.rejectedHistoryResult("600100300", 5))
        // add returns null for non-numeric text and for a new number when the list already holds
        // MAX_NUMBERS, but returns the same value for a number already present. remove matches
        // after normalising. Removing the only number turns blocking off, and removing an unknown
        // value changes nothing.
        assertNull(blocking.add("abc"))
        assertFalse(blocking.remove("(600) 100 200").enabled)
        assertEquals(blocking, blocking.remove("abc"))
        val full = ProductCallBlocking(numbers = (1..ProductCallBlocking.MAX_NUMBERS).map { "$it" }.toSet())
        assertNull(full.add("600100200"))
        assertEquals(full, full.add("1"))
        // Only the count is printed, not the numbers themselves.
        assertEquals("ProductCallBlocking(count=1, blockUnknown=false)", blocking.toString())
    }

    @Test
    fun `call ends, SIP codes and registration results in words`() {
        // The three flags decide whether a reason passes through or is swapped for a local code.
        // Reason 4 with only the last flag set becomes 2, and a local cancellation has no notice.
        assertEquals(487, ProductUserMessages.callOutcome(487, true, false, false))
        assertEquals(ProductUserMessages.LOCAL_CANCELLED, ProductUserMessages.callOutcome(487, true, false, true))
        assertEquals(ProductUserMessages.LOCAL_ENDED_AFTER_ANSWER, ProductUserMessages.callOutcome(2, false, true, false))
        assertEquals(2, ProductUserMessages.callOutcome(4, false, false, true))
        assertNull(ProductUserMessages.callNotice(ProductUserMessages.LOCAL_CANCELLED))
        // SIP responses and small internal codes share one wording table: 486, 600 and 5 all read
        // as busy, and 200 reads as a failed connection.
        val words = mapOf(
            486 to "Busy.", 600 to "Busy.", 5 to "Busy.", 404 to "Number unavailable.", 11 to "Number unavailable.",
            403 to "Call rejected.", 7 to "Call rejected.", 408 to "No answer.", 484 to "Invalid number.",
            200 to "Could not connect the call.", 2 to "Call ended.", 3 to "The caller cancelled the call.",
            ProductUserMessages.BLOCKED_NUMBER to "Blocked.", ProductUserMessages.MEDIA_TIMEOUT to "Call interrupted.",
            ProductUserMessages.REGISTRATION_LOCAL_DNS_FAILURE to ProductUserMessages.noNetwork(),
        )
        for ((reason, text) in words) assertEquals(text, ProductUserMessages.callResult(reason), "$reason")
        // 401 with the flag reads as an authentication failure, and 407 without it as no network.
        // A null code also means no network, and 204 reads as connected.
        assertEquals("Authentication failed. Check the username and password.", ProductUserMessages.registrationResult(401, true))
        assertEquals(ProductUserMessages.noNetwork(), ProductUserMessages.registrationResult(407, false))
        assertEquals(ProductUserMessages.noNetwork(), ProductUserMessages.registrationResult(null, true))
        assertEquals("Account connected to the service.", ProductUserMessages.registrationResult(204, false))
        // 403 is a general failure only with the flag; without the flag, and for 500 even with it,
        // the kind is no network.
        assertEquals(ProductAccountMessageKind.GENERAL, ProductUserMessages.registrationFailureKind(403, true))
        assertEquals(ProductAccountMessageKind.NO_NETWORK, ProductUserMessages.registrationFailureKind(403, false))
        assertEquals(ProductAccountMessageKind.NO_NETWORK, ProductUserMessages.registrationFailureKind(500, true))
    }

    @Test
    fun `a call falls in today, the week or the month from local midnight`() {
        // A fixed zone and time make the midnight boundaries exact. Today starts at 00:00 on the
        // 10th, and the week reaches back seven calendar days to 00:00 on the 4th. The month
        // reaches to 00:00 on 9 February, which is included.
        val now = ZonedDateTime.of(2026, 3, 10, 9, 0, 0, 0, ZoneId.of("Europe/Warsaw"))
        fun at(day: Int, hour: Int) = ZonedDateTime.of(2026, 3, day, hour, 0, 0, 0, now.zone).toInstant().toEpochMilli()
        assertTrue(ConversationPeriod.TODAY.includes(at(10, 0), now))
        assertFalse(ConversationPeriod.TODAY.includes(at(9, 23), now))
        assertTrue(ConversationPeriod.WEEK.includes(at(4, 0), now))
        assertFalse(ConversationPeriod.WEEK.includes(at(3, 23), now))
        // A time later than now falls outside the month, while ALL accepts even the largest value.
        assertFalse(ConversationPeriod.MONTH.includes(at(10, 10), now))
        assertTrue(ConversationPeriod.MONTH.includes(ZonedDateTime.of(2026, 2, 9, 0, 0, 0, 0, now.zone).toInstant().toEpochMilli(), now))
        assertTrue(ConversationPeriod.ALL.includes(Long.MAX_VALUE, now))
    }

    @Test
    fun `notes and recordings are kept as long as allowed`() {
        // Only the entry at RECENT + 1 has non-blank text. The first RECENT entries are kept
        // regardless, and later ones only when they carry a note.
        val entries = List(CallNoteRetention.RECENT + 3) { if (it == CallNoteRetention.RECENT + 1) "note" else " " }
        val kept = CallNoteRetention.retain(entries.withIndex().toList()) { it.value }
        assertEquals((0 until CallNoteRetention.RECENT).toList() + (CallNoteRetention.RECENT + 1), kept.map { it.index })
        // Editing a note is allowed at the NOTES limit, but a new note on a blank entry throws
        // once the count reaches NOTES.
        CallNoteRetention.checkNewNote("old", "edited", CallNoteRetention.NOTES)
        CallNoteRetention.checkNewNote(" ", "new", CallNoteRetention.NOTES - 1)
        assertFailsWith<CallNoteLimitException> { CallNoteRetention.checkNewNote(" ", "new", CallNoteRetention.NOTES) }
        // 7 and 0 days are valid and 14 is not; 0 reads as never and 1 uses the singular form.
        assertEquals(listOf(true, true, false), listOf(7, 0, 14).map(RecordingRetention::valid))
        assertEquals(listOf("After 7 days", "After 1 day", "Never"), listOf(7, 1, 0).map(RecordingRetention::label))
    }
}
