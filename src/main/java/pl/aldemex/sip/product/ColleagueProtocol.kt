/*
 * Derives a group tag and AES key from a server and login, then seals and opens the DNS-SD TXT
 * records that installations in one group use to announce a directory entry. encode packs a Peer
 * into AES-GCM with version and tag as associated data, and txt Base64-encodes it; parseTxt undoes
 * the Base64 and decode authenticates, unpacks and validates. Malformed, foreign or own records
 * yield null rather than an exception.
 */
package pl.aldemex.sip.product

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

object ColleagueProtocol {
    const val TYPE = "_bitcaller._udp"
    const val SCAN_MS = 30000L
    private val version = byteArrayOf(1)
    private val random = SecureRandom()
    fun legacyMdnsInterface(up: Boolean, loopback: Boolean, pointToPoint: Boolean, multicast: Boolean, broadcast: Boolean) = up && !loopback && !pointToPoint && (multicast || broadcast)

    /**
     * With an account, a name-based UUID of a fixed label, the installation and the account gives
     * a stable name per installation and account; without one the installation UUID is used.
     */
    fun serviceName(installation: UUID, accountId: String?) = accountId?.let {
        UUID.nameUUIDFromBytes("bitCaller NSD account v1\u0000$installation\u0000$it".toByteArray()).toString()
    } ?: installation.toString()

    class Group {
        val tag: ByteArray
        val key: ByteArray
        constructor(tag: ByteArray, key: ByteArray) { this.tag = tag; this.key = key }
        override fun toString() = "ColleagueGroup(redacted)"
    }

    fun group(server: String, login: String): Group? {
        // The login must end in digits that get stripped: "desk12" gives "desk", while "desk"
        // (nothing stripped) and "12" (nothing left) both return null.
        val namespaceLogin = login.trim().dropLastWhile(Char::isDigit)
        if (namespaceLogin.isEmpty() || namespaceLogin.length == login.trim().length || server.isBlank() || server.length > 253 || login.length > 256 || (server + namespaceLogin).any(Char::isISOControl)) return null
        val namespace = ProductServiceProfile.networkNamespace(server.trim())
        // Logins differing only in case or trailing digits share one secret, and the buffer is
        // zeroed in the finally block once tag and key are derived.
        val secret = "$namespace\u0000${namespaceLogin.lowercase()}".toByteArray()
        return try {
            Group(hmac(secret, "bitCaller NSD group v1".toByteArray()).copyOf(16),
                hkdf(secret, "bitCaller NSD salt v1".toByteArray(), "bitCaller NSD AES-GCM v1".toByteArray(), 32))
        } finally { secret.fill(0) }
    }

    data class Peer(val installation: UUID, val entry: InternalDirectoryEntry) { override fun toString() = "ColleaguePeer(redacted)" }

    private fun hmac(key: ByteArray, input: ByteArray) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256")); doFinal(input)
    }

    private inline fun ByteArray.ifEmpty(defaultValue: () -> ByteArray) = if (isEmpty()) defaultValue() else this

    fun hkdf(input: ByteArray, salt: ByteArray, info: ByteArray, size: Int): ByteArray {
        // Each round yields one 32-byte HMAC block and the counter fits in one byte, hence at most
        // 255 blocks.
        require(size in 1..255 * 32)
        val prk = hmac(salt.ifEmpty { ByteArray(32) }, input)
        var previous = ByteArray(0)
        val result = ByteArray(size)
        var offset = 0
        var counter = 1
        try {
            while (offset < size) {
                // Each block chains the previous one; for size 40 the first round copies 32 bytes
                // and the second copies the remaining 8.
                val next = hmac(prk, previous + info + byteArrayOf(counter.toByte()))
                previous.fill(0)
                previous = next
                val copied = min(previous.size, size - offset)
                previous.copyInto(result, offset, 0, copied)
                offset += copied
                counter++
            }
        } finally {
            prk.fill(0)
            previous.fill(0)
        }
        return result
    }

    fun encode(group: Group, peer: Peer): Map<String, ByteArray> {
        require(InternalDirectory.validEntry(peer.entry))
        val name = peer.entry.name.toByteArray()
        val number = peer.entry.number.toByteArray(Charsets.US_ASCII)
        // Layout is 16 bytes of installation UUID, one length byte, ASCII number, one length byte,
        // UTF-8 name; the 18 covers the UUID and both length bytes.
        val plain = ByteBuffer.allocate(18 + number.size + name.size)
            .putLong(peer.installation.mostSignificantBits)
            .putLong(peer.installation.leastSignificantBits)
            .put(number.size.toByte()).put(number)
            .put(name.size.toByte()).put(name)
            .array()
        val nonce = ByteArray(12).also(random::nextBytes)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(group.key, "AES"), GCMParameterSpec(128, nonce))
            // Version and group tag are authenticated but not encrypted, so a record whose v or g
            // was altered fails decryption.
            cipher.updateAAD(version + group.tag)
            mapOf("v" to version.copyOf(), "g" to group.tag.copyOf(), "p" to nonce + cipher.doFinal(plain))
        } finally { plain.fill(0) }
    }

    fun txt(record: Map<String, ByteArray>) = record.mapValues {
        Base64.getEncoder().encodeToString(it.value).also { value -> require(value.length <= 240) }
    }

    fun parseTxt(group: Group, txt: Map<String, ByteArray>, own: UUID): Peer? = try {
        if (txt.keys != setOf("v", "g", "p") || txt.values.any { it.size > 240 }) return null
        decode(group, txt.mapValues { Base64.getDecoder().decode(it.value) }, own)
    } catch (e: Exception) { null }

    fun decode(group: Group, txt: Map<String, ByteArray>, own: UUID): Peer? = try {
        if (txt.keys != setOf("v", "g", "p") || !version.contentEquals(txt["v"]) || !MessageDigest.isEqual(group.tag, txt["g"])) return null
        val sealed = txt.getValue("p")
        // nonce and GCM tag plus the smallest and largest possible payload
        if (sealed.size !in 48..212) return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(group.key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
        cipher.updateAAD(version + group.tag)
        // A wrong key or tampered bytes make doFinal throw AEADBadTagException, which the outer
        // catch turns into null.
        val plain = cipher.doFinal(sealed, 12, sealed.size - 12)
        try {
            val input = ByteBuffer.wrap(plain)
            val installation = UUID(input.long, input.long)
            // Masking with 255 reads the length byte as unsigned, so 0xC8 becomes 200 rather than
            // -56.
            val numberLength = input.get().toInt() and 255
            // Records carrying this installation's own UUID are ignored, and one byte must remain
            // after the number for the name length.
            if (installation == own || numberLength !in 1..6 || input.remaining() < numberLength + 1) return null
            val number = ByteArray(numberLength).also(input::get).toString(Charsets.US_ASCII)
            val nameLength = input.get().toInt() and 255
            if (nameLength !in 1..160 || input.remaining() != nameLength) return null
            val name = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(input).toString()
            InternalDirectoryEntry(name, number).takeIf(InternalDirectory::validEntry)?.let { Peer(installation, it) }
        } finally { plain.fill(0) }
    } catch (e: Exception) { null }
}
