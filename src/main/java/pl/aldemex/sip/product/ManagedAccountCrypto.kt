/*
 * Decrypts a URL-safe Base64 block by unwrapping an AES key with RSA-OAEP (SHA-256) and then
 * decrypting AES-GCM ciphertext bound to a fixed AAD. The result is strictly decoded as UTF-8
 * text. The public decrypt loads the private key from ManagedAccountKey and zeroes it afterwards.
 * The overload that takes a key turns every exception into null. Both check the block's length and
 * alphabet before doing any crypto work.
 */
package pl.aldemex.sip.product

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.KeyFactory
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

object ManagedAccountCrypto {
    private const val WRAPPED_KEY_SIZE = 256
    private const val IV_SIZE = 12
    private const val TAG_SIZE = 16
    const val AAD = "bitcaller-managed-v1"

    /**
     * The key is fetched only after validBlock passes. It is zeroed in finally even if decryption
     * fails.
     */
    fun decrypt(block: String): String? {
        if (!validBlock(block)) {
            return null
        }
        val key = ManagedAccountKey.bytes()
        return try {
            decrypt(block, key)
        } finally {
            key.fill(0)
        }
    }

    // Block layout: RSA-OAEP wrapped AES key, GCM IV, then ciphertext with tag.
    internal fun decrypt(block: String, privateKeyPkcs8: ByteArray): String? {
        if (!validBlock(block)) {
            return null
        }
        var aesKey: ByteArray? = null
        var plaintext: ByteArray? = null
        return try {
            val encoded = Base64.getUrlDecoder().decode(block)
            // Re-encoding must reproduce the input exactly, so only the canonical unpadded form of
            // the bytes is accepted.
            if (Base64.getUrlEncoder().withoutPadding().encodeToString(encoded) != block) {
                return null
            }
            // Minimum is 256 + 12 + 16 + 1 = 285 bytes, which requires at least one ciphertext
            // byte. Maximum is 2332 bytes.
            val minimumSize = WRAPPED_KEY_SIZE + IV_SIZE + TAG_SIZE + 1
            val maximumSize = WRAPPED_KEY_SIZE + IV_SIZE + TAG_SIZE + 2048
            if (encoded.size !in minimumSize..maximumSize) {
                return null
            }
            val privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(privateKeyPkcs8))
            val wrap = Cipher.getInstance("RSA/ECB/OAEPPadding")
            wrap.init(
                Cipher.DECRYPT_MODE,
                privateKey,
                OAEPParameterSpec(
                    "SHA-256",
                    "MGF1",
                    MGF1ParameterSpec.SHA256,
                    PSource.PSpecified.DEFAULT
                )
            )
            // Only the first 256 bytes are unwrapped. Any result that is not 32 bytes (AES-256) is
            // rejected.
            aesKey = wrap.doFinal(encoded, 0, WRAPPED_KEY_SIZE)
            if (aesKey.size != 32) {
                return null
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(aesKey, "AES"),
                GCMParameterSpec(TAG_SIZE * 8, encoded, WRAPPED_KEY_SIZE, IV_SIZE)
            )
            // The AAD must match the encrypting side byte for byte. Otherwise tag verification
            // fails in doFinal and the catch returns null.
            cipher.updateAAD(AAD.toByteArray(Charsets.US_ASCII))
            val encryptedOffset = WRAPPED_KEY_SIZE + IV_SIZE
            plaintext = cipher.doFinal(
                encoded,
                encryptedOffset,
                encoded.size - encryptedOffset
            )
            // REPORT makes invalid UTF-8 throw, which yields null instead of text with replacement
            // characters.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(plaintext))
                .toString()
        } catch (_: Exception) {
            null
        } finally {
            aesKey?.fill(0)
            plaintext?.fill(0)
        }
    }

    /**
     * 380 characters is the unpadded Base64 length of the 285-byte minimum (285 × 4 / 3). The byte
     * check in decrypt is stricter than the upper bound here.
     */
    private fun validBlock(block: String): Boolean =
        block.length in 380..8192 &&
            block.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' }
}
