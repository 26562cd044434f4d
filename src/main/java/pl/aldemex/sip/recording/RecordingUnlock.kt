package pl.aldemex.sip.recording

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64

/**
 * Recording-unlock verification. Grants are Ed25519 signatures over
 * `bitcaller-rec-v1|<login>` (or `bitcaller-rec-v2|<login>|<date>` when they
 * expire). Verification uses the platform `Signature` provider when present;
 * otherwise the fallback installed via [installEd25519Fallback] is used.
 */
object RecordingUnlock {
    /** Ed25519 public key, base64 X.509 SubjectPublicKeyInfo. */
    const val PUBLIC_KEY =
        "MCowBQYDK2VwAyEAKWryNzBgl5T42hXuVLp1vKMYpd6Serfpi8eCyBvel2Q="

    /**
     * Receives the raw 32-byte key, not the X.509 encoding.
     */
    interface Ed25519Fallback {
        fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean
    }

    /**
     * Volatile so a fallback installed on one thread is seen by verifying threads. The default
     * rejects every signature.
     */
    @Volatile
    private var ed25519Fallback: Ed25519Fallback = object : Ed25519Fallback {
        override fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray) = false
    }
    private val publicDer = Base64.getDecoder().decode(PUBLIC_KEY)

    fun installEd25519Fallback(verifier: Ed25519Fallback) {
        ed25519Fallback = verifier
    }

    /** Whether the main account unlocks recording in the legacy variant. */
    const val MAIN_ACCOUNT_ENABLED = true

    /**
     * A login with other characters, or over 128 of them, gets no message and never verifies.
     */
    private val pattern = Regex("[A-Za-z0-9_.~+\\-]{1,128}")

    fun normalizedLogin(login: String): String? {
        val value = login.trim()
        return value.takeIf(pattern::matches)
    }

    /**
     * Grants without an expiry sign the v1 message; dated grants sign the v2
     * message including the date, so a dated grant never verifies as perpetual.
     */
    fun message(login: String, validUntil: String? = null): ByteArray? {
        val normalized = normalizedLogin(login) ?: return null
        // A non-strict date yields no message, so that grant cannot verify.
        if (validUntil != null && date(validUntil) == null) return null
        return (
            if (validUntil == null) "bitcaller-rec-v1|$normalized"
            else "bitcaller-rec-v2|$normalized|$validUntil"
        ).toByteArray()
    }

    /** Valid strict YYYY-MM-DD dates only (no coercion, e.g. rollover). */
    fun date(value: String): LocalDate? = runCatching {
        // The regex rejects signed or longer years that parse accepts. Impossible days throw and
        // become null.
        if (!Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(value)) return null
            LocalDate.parse(value).takeIf { it.year in 1..9999 && it.toString() == value }
        }.getOrNull()

    fun isCurrent(validUntil: String?, nowEpochMs: Long): Boolean {
        if (validUntil == null) return true
        val date = date(validUntil) ?: return false
        // Exclusive bound at the next UTC midnight: date D stays current through all of day D in
        // UTC.
        val end = date.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        return nowEpochMs < end
    }

    /** Main account logins end in `001`. */
    fun mainAccount(login: String, otoTelefonProfileAndServer: Boolean): Boolean {
        if (!MAIN_ACCOUNT_ENABLED) return false
        val value = normalizedLogin(login) ?: return false
        return otoTelefonProfileAndServer && value.endsWith("001")
    }

    /**
     * Returns whether [signature] for this account is current and should replace
     * the cached one. Old unversioned grants are never treated as expiring.
     */
    fun replaces(
        login: String,
        oldSignature: String?,
        oldUntil: String?,
        signature: String,
        until: String?,
    ): Boolean {
        // A new grant that fails verification never replaces anything.
        if (!verify(login, signature, until)) return false
        if (verify(login, oldSignature, oldUntil)) {
            // A still-valid cached grant is kept when it is perpetual or the new one ends no
            // later. Plain string order matches date order for strict yyyy-MM-dd.
            if (oldUntil == null || (until != null && until.compareTo(oldUntil) <= 0)) {
                return false
            }
        }
        return true
    }

    fun verify(login: String, signature: String?, validUntil: String? = null): Boolean {
        val message = message(login, validUntil) ?: return false
        val signatureValue = signature ?: return false
        // 86 unpadded URL-safe characters decode to 64 bytes. The re-encode check below rejects
        // non-canonical trailing bits.
        if (!Regex("[A-Za-z0-9_-]{86}").matches(signatureValue)) return false
        return try {
            val bytes = Base64.getUrlDecoder().decode(signatureValue)
            if (bytes.size != 64 || Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) != signatureValue) {
                return false
            }
            // Failure to obtain or run the platform verifier becomes null.
            val platform = runCatching {
                Signature.getInstance("Ed25519").apply {
                    initVerify(
                        KeyFactory.getInstance(
                            "Ed25519",
                        ).generatePublic(X509EncodedKeySpec(publicDer)),
                    )
                    update(message)
                }.verify(bytes)
            }.getOrNull()
            // A platform false is final. The fallback runs only when the platform could not verify
            // at all.
            if (platform != null) return platform
            // Raw 32-byte key is the tail of the X.509 encoding.
            val ed25519PublicKey = publicDer.takeLast(32).toByteArray()
            ed25519Fallback.verify(ed25519PublicKey, message, bytes)
        } catch (e: Exception) {
            false
        } catch (e: LinkageError) {
            false
        }
    }
}
