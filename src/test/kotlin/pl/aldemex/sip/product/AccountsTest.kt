/*
 * Checks the account-management rules against fixed English wording. It covers how account entries
 * are named and given a status, how the form checks credentials, server, port and labels, and
 * which list rules are broken and which is reported first. It also covers where a save or a
 * removal goes, who becomes the default, and when earlier settings are kept. Every account is
 * built on the provider server, port 5060, over UDP.
 */
package pl.aldemex.sip.product

import java.util.Locale
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class AccountsTest {
    /**
     * JUnit makes one instance per test method by default, so every test sees the English
     * catalogue installed here.
     */
    init { ProductText.install(ProductTextResources(Locale.ENGLISH)) }

    /**
     * The id is used both as the account id and as the settings id; only the label and the two
     * flags vary between tests.
     */
    private fun account(id: String, label: String = "", receives: Boolean = true, default: Boolean = false) = ProductAccount(
        id, ProductEndpoint(ProductServiceProfile.SERVER, 5060, ProductEndpoint.TRANSPORT_UDP),
        ProductAccountSettings(accountId = id, label = label, receivesCalls = receives,
            serviceProfile = ProductServiceProfile.OTOTELEFON), default)

    @Test
    fun `account list with registration status`() {
        val entries = ProductAccountManagement.entries(listOf(account("a", "Biuro", default = true), account("b", receives = false)))
        // An empty label falls back to a name numbered by position, so the second account reads as
        // Account 2; the port is shown as text.
        assertEquals(listOf("Biuro", "5060", "Account 2"), listOf(entries[0].name, entries[0].port, entries[1].name))
        val registered = ProductAccountRegistration("b", 1, false, ProductRegistrationStatus.REGISTERED)
        // Each case gives a stored registration, a runtime status and the expected status for an
        // account that does not receive calls, with the flag true. A stored REGISTERED beside an
        // UNREGISTERED runtime reads as outgoing only. With nothing stored, reconnecting and
        // registering both read as connecting, and unregistered reads as unavailable.
        val cases = listOf(
            Triple(registered, ProductRegistrationStatus.UNREGISTERED, ProductAccountStatus.OUTGOING_ONLY),
            Triple(null, ProductRegistrationStatus.RECONNECTING, ProductAccountStatus.CONNECTING),
            Triple(null, ProductRegistrationStatus.REGISTERING, ProductAccountStatus.CONNECTING),
            Triple(null, ProductRegistrationStatus.UNREGISTERED, ProductAccountStatus.UNAVAILABLE),
        )
        for ((registration, runtime, expected) in cases) {
            assertEquals(expected, ProductAccountManagement.status(entries[1], true, registration, runtime))
        }
        assertEquals("Outgoing only", ProductAccountStatus.OUTGOING_ONLY.label)
        // Outgoing-only is shown only when there are several accounts.
        assertEquals(ProductAccountStatus.REGISTERED,
            ProductAccountManagement.status(entries[1], false, registered, ProductRegistrationStatus.UNREGISTERED))
    }

    @Test
    fun `account form checks, each error in its own wording`() {
        val required = ProductAccountManagement.CREDENTIALS_REQUIRED
        // Each row holds the login, the password and the stored and desktop flags, mapped to the
        // expected error or null. A blank login needs the shared required message, and so does an
        // empty password unless stored is true. A 129-character login fails only with desktop,
        // while 256 characters pass without it. A non-ASCII password passes outside desktop but
        // not inside it, and a space fails in both.
        val cases = listOf(
            listOf(" ", "pw", false, false) to required,
            listOf("anna", "", false, false) to required,
            listOf("anna", "", true, false) to null,
            listOf("a".repeat(129), "pw", false, true) to "Username is too long.",
            listOf("a".repeat(256), "pw", false, false) to null,
            listOf("anna@x", "pw", false, false) to "Username has an invalid character.",
            listOf("anna", "ą".repeat(65), false, true) to "Password is too long.",
            listOf("anna", "hasło", false, false) to null,
            listOf("anna", "hasło", false, true) to "Password has an invalid character.",
            listOf("anna", "p w", false, false) to "Password has an invalid character.",
        )
        // The row itself is passed as the assertion message, so a failing case can be identified.
        for ((input, error) in cases) {
            // The row holds mixed types, so each destructured value is cast back before the call.
            val (login, password, stored, desktop) = input
            assertEquals(error, ProductAccountManagement.credentialsError(login as String, password as String, stored as Boolean, desktop as Boolean), "$input")
        }
        // An underscore makes the host invalid, and 65536 is one past the largest port; an IPv4
        // literal with 5060 passes both checks.
        assertEquals("Invalid server.", ProductAccountManagement.endpointError("bad_host", "5060"))
        assertEquals("Invalid port.", ProductAccountManagement.endpointError("sip.example.org", "65536"))
        assertNull(ProductAccountManagement.endpointError("192.0.2.1", "5060"))
        // The limit counts characters after trimming. Thirty emoji between spaces pass even though
        // each emoji takes two UTF-16 units, so each one counts once.
        assertEquals("Account names can have up to 30 characters.", ProductAccountManagement.labelError("x".repeat(31)))
        assertNull(ProductAccountManagement.labelError(" " + "😀".repeat(30) + " "))
        // Every whitespace character is dropped, including inner tabs, not just those at the ends.
        assertEquals("annapw", ProductAccountManagement.credentialInput(" anna\tpw\n"))
        // The U+2028 line separator and the trailing newline are removed, while the ordinary space
        // stays.
        assertEquals("Biuro 2", ProductAccountManagement.singleLineInput("Biuro\u2028 2\n"))
        // The existing name matches the provider suggestion despite a different case and a
        // trailing space, so the suggestion is numbered 2.
        assertEquals("otoTelefon 2", ProductAccountManagement.suggestedName(ProductServiceProfile.SERVER, listOf("OtoTelefon ")))
        // The server name has 38 characters. It is cut to 28 so that a space and the number fit in
        // 30: 28 + 2 = 30.
        val long = "s".repeat(26) + ".example.org"
        assertEquals(long.take(28) + " 2", ProductAccountManagement.suggestedName(long, listOf(long.take(30))))
        // A label given by the caller comes back unchanged, even when another account already uses
        // it.
        assertEquals("Mój", ProductAccountManagement.suggestedName(long, listOf("Mój"), "Mój"))
    }

    @Test
    fun `every rule a list breaks is found, and the first in priority is worded`() {
        val other = ProductAccountSettings(accountId = "x", label = "y".repeat(31))
        val accounts = List(10) { ProductAccountSettings(accountId = "a$it", serviceProfile = ProductServiceProfile.OTOTELEFON) } +
            other + other.copy(accountId = " ")
        // The list holds ten provider accounts, two accounts with the default profile and a repeat
        // of the first, and its default id names no account. Every violation except the missing
        // default is found, so an unknown default id is not treated as missing.
        val violations = ProductAccountRules.violations(accounts + accounts[0], "missing")
        assertEquals(ProductAccountRules.Violation.values().toSet() - ProductAccountRules.Violation.MISSING_DEFAULT, violations)
        // Messages follow a fixed order: the account limit, then the other-operator rule, then the
        // label length. Removing the reported violation reveals the next one.
        assertEquals("You can have up to 10 accounts.", ProductAccountManagement.violationMessage(violations))
        val next = violations - ProductAccountRules.Violation.TOO_MANY_ACCOUNTS
        assertEquals("You already have an account with another operator.", ProductAccountManagement.violationMessage(next))
        assertEquals(ProductAccountManagement.LABEL_TOO_LONG,
            ProductAccountManagement.violationMessage(next - ProductAccountRules.Violation.TOO_MANY_OTHER_OPERATOR_ACCOUNTS))
        // A missing default alone has no wording of its own and falls back to the generic save
        // failure.
        assertEquals("Could not save the account.", ProductAccountManagement.violationMessage(setOf(ProductAccountRules.Violation.MISSING_DEFAULT)))
        // The missing default comes from a null default id.
        assertEquals(setOf(ProductAccountRules.Violation.MISSING_DEFAULT), ProductAccountRules.violations(accounts.take(1), null))
        // Nine accounts plus one new account reach ten without breaking the limit.
        assertEquals(emptySet(), ProductAccountRules.canAdd(accounts.take(9), other.copy(label = "")))
        // A second default-profile account breaks the other-operator rule when the list already
        // holds one.
        assertEquals(setOf(ProductAccountRules.Violation.TOO_MANY_OTHER_OPERATOR_ACCOUNTS), ProductAccountRules.canAdd(listOf(other.copy(label = "")), ProductAccountSettings()))
        assertFalse(ProductAccountManagement.canAdd(10))
        // An other-operator account in the list blocks another one, unless the id passed is that
        // account's own.
        assertFalse(ProductAccountManagement.otherOperatorAllowed(listOf(other), null))
        assertTrue(ProductAccountManagement.otherOperatorAllowed(listOf(other), "x"))
        // The count labels use the catalogue's .one form for 1 and its .other form for 3.
        assertEquals(listOf("1 account", "3 accounts"), listOf(1, 3).map(ProductAccountManagement::countLabel))
    }

    @Test
    fun `save and removal routes, the next default and the wording`() {
        val entries = ProductAccountManagement.entries(listOf(account("a", "Biuro"), account("b", "Sklep", default = true), account("c", "Dom")))
        val save = ProductAccountManagement::saveRoute
        // When the list is empty, a new account goes to the runtime primary; otherwise it is
        // added. An unlisted id is gone even when it equals the third argument. A listed id equal
        // to the third argument is the runtime primary, and any other listed id is an extra edit.
        assertEquals(ProductAccountManagement.SaveRoute.RUNTIME_PRIMARY, save("new", emptyList(), null))
        assertEquals(ProductAccountManagement.SaveRoute.ADD, save("new", entries, "a"))
        assertEquals(ProductAccountManagement.SaveRoute.GONE, save("z", entries, "z"))
        assertEquals(ProductAccountManagement.SaveRoute.RUNTIME_PRIMARY, save("a", entries, "a"))
        assertEquals(ProductAccountManagement.SaveRoute.EDIT_EXTRA, save("b", entries, "a"))
        val delete = ProductAccountManagement::deleteRoute
        // For deletion, an unlisted id is gone and the only remaining account is refused as the
        // last one. The id equal to the third argument removes the runtime primary, and another
        // listed id removes an extra.
        assertEquals(ProductAccountManagement.DeleteRoute.GONE, delete("z", entries.take(1), "z"))
        assertEquals(ProductAccountManagement.DeleteRoute.LAST_ACCOUNT, delete("a", entries.take(1), "a"))
        assertEquals(ProductAccountManagement.DeleteRoute.RUNTIME_PRIMARY, delete("a", entries, "a"))
        assertEquals(ProductAccountManagement.DeleteRoute.EXTRA, delete("c", entries, "a"))
        // The current default stays the default when it survives the removal; otherwise the first
        // remaining entry in list order takes over.
        assertEquals("b", ProductAccountManagement.defaultAfterRemoval(entries, "a"))
        assertEquals("a", ProductAccountManagement.defaultAfterRemoval(entries, "b"))
        val base = "The username, password and settings for this account will be removed."
        // Removing a non-default account gives only the base warning; removing the default also
        // names the account that takes over.
        assertEquals(base, ProductAccountManagement.deleteConfirmation(entries, "c"))
        assertEquals("$base Biuro will become the default account.", ProductAccountManagement.deleteConfirmation(entries, "b"))
        assertEquals("Account Sklep removed. Biuro is now the default account.", ProductAccountManagement.removalMessage("Sklep", "Biuro"))
        assertEquals("Account Dom removed.", ProductAccountManagement.removalMessage("Dom", null))
    }

    @Test
    fun `settings kept or made fresh, the account form and stored choices`() {
        val provider = ProductEndpoint(ProductServiceProfile.SERVER, 5060, "UDP")
        val previous = ProductAccountSettings(serviceProfile = ProductServiceProfile.OTOTELEFON, label = "Biuro")
        val login = "anna".toByteArray()
        val forCandidate = ProductAccountSettings::forCandidate
        // The previous object itself is kept when server, transport and login bytes match, even if
        // the port differs or the login is a separate array. A changed transport, a changed login
        // or a missing old endpoint gives fresh settings.
        assertSame(previous, forCandidate(previous, provider, login, provider.copy(port = 6060), "anna".toByteArray()))
        assertNotSame(previous, forCandidate(previous, provider, login, provider.copy(transport = "TCP"), login))
        assertNotSame(previous, forCandidate(previous, provider, "ewa".toByteArray(), provider, login))
        assertNotSame(previous, forCandidate(previous, null, login, provider, login))
        val custom = ProductEndpoint("sip.example.org", 5060, "UDP")
        val other = previous.copy(serviceProfile = ProductServiceProfile.CUSTOM)
        assertSame(other, forCandidate(other, custom, login, custom, login))
        // For a custom server the port does count. The fresh settings keep the custom profile but
        // clear the label.
        val fresh = forCandidate(other, custom, login, custom.copy(port = 5070), login)
        assertEquals(ProductServiceProfile.CUSTOM, fresh.serviceProfile)
        assertEquals("", fresh.label)
        // A control character such as BEL makes the label invalid, so it normalises to null.
        assertNull(ProductAccountSettings.normalizedLabel("a\u0007"))
        val saved = ProductSettings(keepaliveIntervalSeconds = 40, skin = ProductSkin.NOC)
        // With false, the saved values are ignored and only the given profile is set. With true
        // and a previous account, the keepalive and skin are kept while the presented name and
        // profile come from that account. With true and no previous account, the same object comes
        // back.
        assertEquals(ProductSettings(serviceProfile = ProductServiceProfile.CUSTOM), saved.forAccountForm(false, ProductServiceProfile.CUSTOM, previous))
        val form = saved.forAccountForm(true, ProductServiceProfile.CUSTOM, previous.copy(presentedName = "Anna"))
        assertEquals(listOf(40, ProductSkin.NOC, "Anna", ProductServiceProfile.OTOTELEFON),
            listOf(form.keepaliveIntervalSeconds, form.skin, form.presentedName, form.serviceProfile))
        assertSame(saved, saved.forAccountForm(true, ProductServiceProfile.CUSTOM))
        // Stored names must match in exact case. An unknown skin falls back to CLASSIC, a null
        // choice to CALLBACK_ACCOUNT, and a stored CALL_WAITING reads back as BUSY.
        assertEquals(ProductSkin.PAPIER, ProductSkin.fromStored("PAPIER"))
        assertEquals(ProductSkin.CLASSIC, ProductSkin.fromStored("papier"))
        assertEquals(ProductCallAccountChoice.ASK, ProductCallAccountChoice.fromStored("ASK"))
        assertEquals(ProductCallAccountChoice.CALLBACK_ACCOUNT, ProductCallAccountChoice.fromStored(null))
        assertEquals(SecondCallPolicy.NOTIFY, SecondCallPolicy.fromStored("NOTIFY"))
        assertEquals(SecondCallPolicy.BUSY, SecondCallPolicy.fromStored("CALL_WAITING"))
    }
}
