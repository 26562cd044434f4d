/*
 * Tests AccountStartLink.parse on three kinds of link: fragment links whose version fixes the
 * allowed keys, a legacy custom-scheme form, and sealed managed links carrying an RSA-OAEP-wrapped
 * AES-GCM block. The parsed options are then checked as they summarise numbers, apply onto
 * ProductAccountSettings and drive AccountStartUpdate.preview against an existing entry. Further
 * tests cover FirstRunStartCode taking a link from the clipboard and the order of reasons from
 * AccountStartAvailability. The helpers numbers and sealManaged build the `d` and `b` values fed
 * to parse.
 */
package pl.aldemex.sip.product

import java.security.KeyFactory
import java.security.SecureRandom
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * Parameters travel in the fragment after '#'; the last key-rule case shows the same path with a
 * '?' query is refused.
 */
private const val START = "https://accounts.example/start#"

/** The `d` value of a start link: a v1 list of number<TAB>name lines. */
fun numbers(vararg lines: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(("v1\n" + lines.joinToString("\n")).toByteArray())

/** Seals an inner link as the provider does, with the public half of the shipped key. */
fun sealManaged(version: String, inner: String): String {
    // The shipped PKCS#8 private key is parsed and its public half is rebuilt from the modulus and
    // public exponent, so the test needs no separate public key.
    val private = KeyFactory.getInstance("RSA")
        .generatePrivate(PKCS8EncodedKeySpec(ManagedAccountKey.bytes())) as RSAPrivateCrtKey
    val public = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(private.modulus, private.publicExponent))
    // A fresh 256-bit AES key and 96-bit GCM nonce are drawn on every call, so two seals of the
    // same inner link never give the same block.
    val aesKey = ByteArray(32).also(SecureRandom()::nextBytes)
    val iv = ByteArray(12).also(SecureRandom()::nextBytes)
    // OAEP is set to SHA-256 for both the digest and MGF1; parse has to unwrap with the same
    // parameters or the key cannot be recovered.
    val wrap = Cipher.getInstance("RSA/ECB/OAEPPadding")
    wrap.init(Cipher.ENCRYPT_MODE, public,
        OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
    val gcm = Cipher.getInstance("AES/GCM/NoPadding")
    gcm.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
    // The AAD is authenticated but not encrypted, so parse must supply the same
    // ManagedAccountCrypto.AAD bytes or GCM verification fails.
    gcm.updateAAD(ManagedAccountCrypto.AAD.toByteArray())
    // Block layout: the RSA-wrapped key (as long as the modulus in bytes), then the 12-byte IV,
    // then the ciphertext with the 16-byte tag that doFinal appends.
    val block = wrap.doFinal(aesKey) + iv + gcm.doFinal(inner.toByteArray())
    return START + "v=$version&b=" + Base64.getUrlEncoder().withoutPadding().encodeToString(block)
}

class StartLinkTest {
    /**
     * Installs English texts before each test, since the asserted summaries and messages come from
     * ProductText.
     */
    init { ProductText.install(ProductTextResources(Locale.ENGLISH)) }

    @Test
    fun `a plain start link is parsed, applied and summarised`() {
        // The `!!` turns a null from parse into a test failure.
        val link = AccountStartLink.parse(START + "v=3&l=desk12&p=Secret1&w=12&n=Biuro&d=" +
            numbers("600100200\tBiuro", "600100300\tSklep"))!!
        val options = link.options
        assertEquals(ProductServiceProfile.OTOTELEFON, options.profile)
        assertEquals(ProductServiceProfile.SERVER, options.endpointServer)
        // The first `d` entry becomes the main number, and digits are shown in groups of three:
        // 600100200 becomes "600 100 200".
        assertEquals("Extension 12\nBiuro (main): 600 100 200\nSklep: 600 100 300", options.numberSummary())
        assertNull(options.recordingPolicyNotice())
        assertNull(options.transcriptionPolicyNotice())
        val settings = options.apply(ProductAccountSettings(serviceProfile = options.profile))
        // The directory is blanked before comparing, so only enabled, extension and cityNumber are
        // checked; cityNumber takes the first `d` number.
        assertEquals(InternalNumbers(enabled = true, extension = "12", cityNumber = "600100200"), settings.internalNumbers.copy(directory = emptyList()))
        assertEquals(listOf("600100200", "600100300"), settings.myNumbers.map { it.number })
        assertFalse(settings.managedPassword)
        // The legacy form gives its main number in `m`, and apply copies it into cityNumber.
        val legacy = AccountStartLink.parse("bitcaller://konto?v=2&l=anna&p=Xy1&m=600100200")!!
        assertEquals("Extension 5 · Main DDI number 600 100 200",
            AccountStartOptions(extension = "5", mainNumber = "600100200").numberSummary())
        assertEquals("600100200", legacy.options.apply(ProductAccountSettings()).internalNumbers.cityNumber)
        assertEquals("Invalid start code. Ask for a new one from your provider.", AccountStartLink.INVALID_MESSAGE)
    }

    @Test
    fun `each version keeps to its keys and each field to its rules`() {
        // Version 6 with a custom server `s`. The cases below show its port `o` accepted up to
        // 65535 and refused at 65536 or with a leading zero; `w` and `d` are refused in this
        // version.
        val custom = "v=6&l=anna&p=Xy1&s=sip.example.org"
        // Each link maps to whether parse should return non-null. Covered are: version 1 only in
        // the legacy form, keys outside a version's set, duplicated keys, a missing password
        // (allowed in v4 only), a percent-encoded password, malformed policy values, an invalid
        // IPv4 octet, a port without a server, and `d` blocks with trailing data, a repeated
        // number, a short number, eleven entries, a v2 header, or `m` alongside. An oversized `w`
        // is refused too.
        val cases = mapOf(
            "bitcaller://konto?v=1&l=anna&p=Xy1" to true,
            START + "v=1&l=anna&p=Xy1" to false,
            "bitcaller://konto?v=1&l=anna&p=Xy1&w=12" to false,
            START + "v=2&l=anna&p=Xy1&n=Dom" to false,
            START + "v=3&l=anna&p=Xy1&e=2030-01-01" to false,
            START + "v=2&l=anna&l=ewa&p=Xy1" to false,
            START + "v=4&l=anna" to true,
            START + "v=3&l=anna" to false,
            START + "v=2&l=anna&p=Xy%201" to false,
            START + "v=6&l=anna&p=Xy1&q=default" to false,
            START + "v=6&l=anna&p=Xy1&t=on" to false,
            START + "$custom&o=65535&n=Dom" to true,
            START + "$custom&o=65536" to false,
            START + "$custom&o=0600" to false,
            START + "$custom&w=12" to false,
            START + "$custom&d=" + numbers("600100200\tA") to false,
            START + "v=6&l=anna&p=Xy1&s=10.0.0.256" to false,
            START + "v=6&l=anna&p=Xy1&o=6060" to true,
            START + "v=6&l=anna&p=Xy1&o=5070" to false,
            START + "v=3&l=anna&p=Xy1&d=" + numbers("600100200\tA") to true,
            START + "v=3&l=anna&p=Xy1&d=" + numbers("600100200\tA") + "A" to false,
            START + "v=3&l=anna&p=Xy1&d=" + numbers("600100200\tA", "600100200\tB") to false,
            START + "v=3&l=anna&p=Xy1&d=" + numbers("6001\tA") to false,
            START + "v=3&l=anna&p=Xy1&d=" + numbers(*Array(11) { "60010020$it\tN$it" }) to false,
            START + "v=3&l=anna&p=Xy1&d=" + Base64.getUrlEncoder().withoutPadding().encodeToString("v2\n600100200\tA\t0".toByteArray()) to false,
            START + "v=3&l=anna&p=Xy1&m=600100200&d=" + numbers("600100300\tA") to false,
            START + "v=2&l=anna&p=Xy1&r=" + "A".repeat(86) + "&w=" + "1".repeat(2000) to false,
            "https://accounts.example/start?v=2&l=anna&p=Xy1" to false,
        )
        // The third argument is the assertion message, so a failure names the offending link.
        for ((raw, valid) in cases) assertEquals(valid, AccountStartLink.parse(raw) != null, raw)
    }

    @Test
    fun `a managed link sealed for the app opens and a tampered one does not`() {
        // Version 7 wraps a v6 inner link whose `t=off` and `q` date become the transcription and
        // recording policy.
        val sealed = sealManaged("7", "v=6&l=desk12&p=Secret1&w=12&t=off&q=2030-01-31")
        val link = AccountStartLink.parse(sealed)!!
        assertEquals(listOf("desk12", "Secret1"), listOf(link.login, link.password))
        assertTrue(link.managedPassword)
        assertEquals("Local transcription disabled.", link.options.transcriptionPolicyNotice())
        assertEquals("Recording is available until 2030-01-31 inclusive.", link.options.recordingPolicyNotice())
        val settings = link.options.apply(ProductAccountSettings())
        assertEquals(listOf(true, false), listOf(settings.managedPassword, settings.transcriptionAllowed))
        assertEquals("2030-01-31", settings.recordingPolicy)
        // Changing one character 20 from the end alters bytes in the GCM-protected part, so
        // authentication fails and parse returns null rather than throwing.
        val at = sealed.length - 20
        val tampered = sealed.substring(0, at) + (if (sealed[at] == 'A') 'B' else 'A') + sealed.substring(at + 1)
        assertNull(AccountStartLink.parse(tampered))
        assertTrue(AccountStartLink.parse(sealManaged("5", "v=4&l=desk12&p=Secret1"))!!.managedPassword)
        // v=7 opens only v6 and v=5 only v4; an inner link must carry a password.
        assertNull(AccountStartLink.parse(sealManaged("7", "v=4&l=desk12&p=Secret1")))
        assertNull(AccountStartLink.parse(sealManaged("5", "v=6&l=desk12&p=Secret1")))
        assertNull(AccountStartLink.parse(sealManaged("7", "v=6&l=desk12")))
        // A sealed link nested inside another sealed link is refused.
        assertNull(AccountStartLink.parse(sealManaged("7", "v=7&b=" + "A".repeat(400))))
    }

    /**
     * The server defaults to the profile's server because preview returns null for an entry on any
     * other server.
     */
    private fun entry(settings: ProductAccountSettings, server: String = ProductServiceProfile.SERVER) =
        ProductAccountEntry(settings, "Stare", true, server, "5060")

    @Test
    fun `preview lists what a start link changes on an account`() {
        val before = entry(ProductAccountSettings(serviceProfile = ProductServiceProfile.OTOTELEFON, label = "Stare",
            internalNumbers = InternalNumbers(enabled = true, extension = "11", extensionConfirmed = true),
            myNumbers = listOf(DdiEntry("Biuro", "600100200", true), DdiEntry("Sklep", "600100300", true))))
        // The link renames the account, sets port 6060 and extension 12, keeps 600100300 as the
        // new main number and adds 600100400.
        val options = AccountStartLink.parse(START + "v=3&l=desk12&p=Secret1&w=12&n=Nowe&o=6060&d=" +
            numbers("600100300\tSklep", "600100400\tMagazyn"))!!.options
        assertTrue(options.matches(before))
        val update = AccountStartUpdate.preview(before, options)!!
        // Changes are listed as name, port, extension, then per-number changes; 600100200 is
        // absent from the link and gets no line.
        assertEquals(listOf("Account name: Nowe", "SIP port: 6060", "Extension 12",
            "Change number: Sklep (main): 600 100 300", "Add number: Magazyn: 600 100 400"), update.changes)
        assertEquals("6060", update.port)
        // The extension moves from 11 to 12, so its confirmation is cleared.
        assertFalse(update.settings.internalNumbers.extensionConfirmed)
        // A kept number keeps confirmed = true and an added one starts unconfirmed. A number
        // missing from the link is kept, after the link's numbers.
        assertEquals(listOf("600100300" to true, "600100400" to false, "600100200" to true),
            update.settings.myNumbers.map { it.number to it.confirmed })
        // Another server, or a plain link onto a password the provider manages, gives no preview.
        val custom = AccountStartLink.parse(START + "v=6&l=desk12&p=Secret1&s=sip.example.org")!!.options
        assertFalse(custom.matches(before))
        assertNull(AccountStartUpdate.preview(before, custom))
        assertNull(AccountStartUpdate.preview(entry(before.settings.copy(managedPassword = true)), options))
        assertNull(AccountStartUpdate.preview(entry(before.settings, "sip.example.org"), options))
    }

    @Test
    fun `a start link on the clipboard is taken once, on first run only`() {
        val raw = "https://accounts.example/start#v=2&l=desk12&p=Secret1"
        var clipboard: String? = raw
        var checked = false
        // On a first run with no accounts, find reads the clipboard and calls markChecked, so the
        // first-run check is spent.
        val code = FirstRunStartCode.find(false, false, markChecked = { checked = true }) { clipboard }!!
        assertTrue(checked)
        // Not used, and the clipboard has changed since: nothing is returned or cleared.
        assertNull(code.resolve(false, { "other" }) { clipboard = null })
        assertEquals(raw, clipboard)
        // When used and the clipboard still holds the same text, resolve returns the parsed link
        // and clears the clipboard.
        assertEquals("desk12", code.resolve(true, { clipboard }) { clipboard = null }?.login)
        assertNull(clipboard)
        fun find(checked: Boolean, hasAccounts: Boolean, explicit: Boolean, text: String) =
            FirstRunStartCode.find(checked, hasAccounts, explicit, {}) { text }
        // Each of these gives null: already checked, accounts present, the explicit flag set, an
        // unknown version, or the legacy scheme.
        assertNull(find(true, false, false, raw))
        assertNull(find(false, true, false, raw))
        assertNull(find(false, false, true, raw))
        assertNull(find(false, false, false, raw.replace("v=2", "v=9")))
        assertNull(find(false, false, false, "bitcaller://konto?v=2&l=desk12&p=Secret1"))
    }

    @Test
    fun `why an account cannot be started, in call before busy before the limit`() {
        fun reason(inCall: Boolean, busy: Boolean, count: Int, saved: Boolean = false) =
            AccountStartAvailability.unavailableReason(inCall, busy, false, count, saved)
        // Priority: IN_CALL beats BUSY, BUSY beats the limit. A count of 10 hits the limit and 9
        // does not. With saved true, or with adding = false, the limit is not reported.
        assertEquals(ProductAccountManagement.IN_CALL, reason(true, true, 10))
        assertEquals(ProductAccountManagement.BUSY, reason(false, true, 10))
        assertEquals("You can have up to 10 accounts.", reason(false, false, 10))
        assertNull(reason(false, false, 9))
        assertNull(reason(false, false, 0, saved = true))
        assertEquals(ProductAccountManagement.BUSY, AccountStartAvailability.unavailableReason(false, false, true, 0, false))
        assertNull(AccountStartAvailability.unavailableReason(false, false, false, 10, true, adding = false))
    }
}
