/*
 * Derives and checks per-login service codes from an HMAC-SHA256 of the normalized login and the
 * recording addon under the given key. create reduces the MAC to a 12-digit dialable code. verify
 * rejects malformed input cheaply, then regenerates the code and compares. grant and granted do
 * the same for a 64-character hex proof under a separate label, so a code never doubles as a
 * proof.
 */
package pl.aldemex.sip.recording

import java.math.BigInteger
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object ServiceCode {
    private const val ADDON = "recording"

    fun isServiceEntry(number: String): Boolean = number.startsWith("*#")
    /**
     * Yields an empty string for anything else, e.g. "*#123456789012#" gives "123456789012" and
     * "*#123#" gives "".
     */
    fun fromDialer(number: String): String =
        if (Regex("""\*#[0-9]{12}#""").matches(number)) number.substring(2, 14) else ""

    fun create(login: String, key: ByteArray): String? {
        val normalized = RecordingUnlock.normalizedLogin(login) ?: return null
        val digest = hmac(key, "bitcaller-svc-v1|$normalized|$ADDON")
        try {
            // Reducing mod 10^11 and left-padding keep the payload at exactly 11 digits, so with
            // the check digit every code has 12.
            val payload = BigInteger(1, digest).mod(BigInteger("100000000000")).toString().padStart(11, '0')
            return payload + checkDigit(payload)
        } finally {
            digest.fill(0)
        }
    }

    // Luhn check digit over the payload digits
    private fun checkDigit(payload: String): Char = ('0' + (
        10 - payload.reversed().mapIndexed { index, digit ->
            val weight = if (index % 2 == 0) 2 else 1
            ((digit - '0') * weight).let { it / 10 + it % 10 }
        }.sum() % 10
    ) % 10)

    fun verify(login: String, code: String, key: ByteArray): Boolean {
        // Format and check digit are tested before the MAC is computed; a login that fails
        // normalization also yields false.
        if (!Regex("""[0-9]{12}""").matches(code) || checkDigit(code.take(11)) != code.last()) return false
        val expected = create(login, key) ?: return false
        return MessageDigest.isEqual(expected.toByteArray(Charsets.US_ASCII), code.toByteArray(Charsets.US_ASCII))
    }

    fun grant(login: String, key: ByteArray): String? {
        val normalized = RecordingUnlock.normalizedLogin(login) ?: return null
        return hmac(key, "bitcaller-svc-grant-v1|$normalized|$ADDON").joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun granted(login: String, proof: String?, key: ByteArray): Boolean {
        if (proof == null || !Regex("""[0-9a-f]{64}""").matches(proof)) return false
        val expected = grant(login, key) ?: return false
        return MessageDigest.isEqual(expected.toByteArray(Charsets.US_ASCII), proof.toByteArray(Charsets.US_ASCII))
    }

    private fun hmac(key: ByteArray, message: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(message.toByteArray(Charsets.UTF_8))
    }
}
