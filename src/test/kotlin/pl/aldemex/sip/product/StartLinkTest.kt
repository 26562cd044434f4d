package pl.aldemex.sip.product

import java.security.KeyFactory
import java.security.SecureRandom
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Seals an inner link as the provider does, with the public half of the shipped key. */
fun sealManaged(version: String, inner: String): String {
    val private = KeyFactory.getInstance("RSA")
        .generatePrivate(PKCS8EncodedKeySpec(ManagedAccountKey.bytes())) as RSAPrivateCrtKey
    val public = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(private.modulus, private.publicExponent))
    val aesKey = ByteArray(32).also(SecureRandom()::nextBytes)
    val iv = ByteArray(12).also(SecureRandom()::nextBytes)
    val wrap = Cipher.getInstance("RSA/ECB/OAEPPadding")
    wrap.init(Cipher.ENCRYPT_MODE, public,
        OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
    val gcm = Cipher.getInstance("AES/GCM/NoPadding")
    gcm.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
    gcm.updateAAD(ManagedAccountCrypto.AAD.toByteArray())
    val block = wrap.doFinal(aesKey) + iv + gcm.doFinal(inner.toByteArray())
    return "https://accounts.example/start#v=$version&b=" + Base64.getUrlEncoder().withoutPadding().encodeToString(block)
}

class StartLinkTest {
    @Test
    fun `J2 a managed link sealed for the app opens and a tampered one does not`() {
        val sealed = sealManaged("7", "v=6&l=desk12&p=Secret1&w=12&t=off")
        val link = AccountStartLink.parse(sealed)!!
        assertEquals("desk12", link.login)
        assertEquals("Secret1", link.password)
        assertTrue(link.managedPassword)
        assertEquals(false, link.options.transcriptionAllowed)
        val at = sealed.length - 20
        val tampered = sealed.substring(0, at) + (if (sealed[at] == 'A') 'B' else 'A') + sealed.substring(at + 1)
        assertNull(AccountStartLink.parse(tampered))
    }

    @Test
    fun `J4 a start link on the clipboard is taken once, on first run only`() {
        val raw = "https://accounts.example/start#v=2&l=desk12&p=Secret1"
        var clipboard: String? = raw
        var checked = false
        val code = FirstRunStartCode.find(false, false, markChecked = { checked = true }) { clipboard }!!
        assertTrue(checked)
        // Not used, and the clipboard has changed since: nothing is returned or cleared.
        assertNull(code.resolve(false, { "other" }) { clipboard = null })
        assertEquals(raw, clipboard)
        assertEquals("desk12", code.resolve(true, { clipboard }) { clipboard = null }?.login)
        assertNull(clipboard)
        fun find(checked: Boolean, hasAccounts: Boolean, explicit: Boolean, text: String) =
            FirstRunStartCode.find(checked, hasAccounts, explicit, {}) { text }
        assertNull(find(true, false, false, raw))
        assertNull(find(false, true, false, raw))
        assertNull(find(false, false, true, raw))
        assertNull(find(false, false, false, raw.replace("v=2", "v=9")))
        assertNull(find(false, false, false, "bitcaller://konto?v=2&l=desk12&p=Secret1"))
    }
}
