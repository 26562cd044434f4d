/*
 * Checks how a device shares its extension with colleagues on the local network. It covers which
 * account configs may be announced and how a capped set of announcements follows changing configs.
 * It also covers how a peer record is sealed for a group, carried in TXT values and opened only by
 * another device of that group. A key-derivation output and the order of discovered peers are
 * fixed as well.
 */
package pl.aldemex.sip.product

import java.util.Locale
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import pl.aldemex.sip.product.ColleagueAdvertisementPolicy.Action.ANNOUNCE
import pl.aldemex.sip.product.ColleagueAdvertisementPolicy.Action.WITHDRAW

class ColleaguesTest {
    init { ProductText.install(ProductTextResources(Locale.ENGLISH)) }

    private fun config(login: String, extension: String = "12", name: String = "Anna") = ColleagueConfig(ProductServiceProfile.SERVER,
        login, ProductServiceProfile.OTOTELEFON, enabled = true, confirmed = true, extension = extension, name = name, accountId = login)

    @Test
    fun `which accounts a device announces on the LAN and when it withdraws them`() {
        val anna = config("desk12")
        // Announcing needs Wi-Fi and a visible, confirmed provider account. Hiding the account,
        // leaving it unconfirmed, a custom profile, the login desk, or a seven-digit extension
        // each stops it.
        assertTrue(anna.canAdvertise(wifi = true))
        for (off in listOf(anna.copy(visible = false), anna.copy(confirmed = false), anna.copy(profile = ProductServiceProfile.CUSTOM),
            anna.copy(login = "desk"), anna.copy(extension = "1234567"))) assertFalse(off.canAdvertise(true))
        assertFalse(anna.canAdvertise(wifi = false))
        // A name made only of spaces, a zero-width space and an emoji is replaced by the
        // catalogue's default colleague name.
        assertEquals(InternalDirectoryEntry("Colleague", "12"), anna.copy(name = " \u200B😀 ").entry())
        val configs = (1..6).map { config("desk$it", "$it") }
        val ads = ColleagueAdvertisements()
        // At most four accounts are announced, so desk5 and desk6 are over the limit. Repeating
        // the update with the same second argument changes nothing, and a new value withdraws all
        // four and announces them again. Hiding one account withdraws just that one, and null
        // withdraws all that remain.
        assertEquals(configs.take(4).map { ColleagueAdvertisements.Change(it.accountId, ANNOUNCE, it) }, ads.update(configs, 1))
        assertEquals(setOf("desk5", "desk6"), ColleagueAdvertisements.overLimit(configs))
        assertEquals(emptyList(), ads.update(configs, 1))
        assertEquals(List(4) { WITHDRAW } + List(4) { ANNOUNCE }, ads.update(configs, 2).map { it.action })
        assertEquals(listOf(ColleagueAdvertisements.Change("desk1", WITHDRAW, configs[0])),
            ads.update(configs.drop(1).take(3) + configs[0].copy(visible = false), 2))
        assertEquals(List(3) { WITHDRAW }, ads.update(configs.drop(1).take(3), null).map { it.action })
        val policy = ColleagueAdvertisementPolicy()
        assertEquals(listOf(ANNOUNCE), policy.update(anna, 1))
        // A changed name is announced again by withdrawing first, and null withdraws.
        assertEquals(listOf(WITHDRAW, ANNOUNCE), policy.update(anna.copy(name = "Ania"), 1))
        assertEquals(listOf(WITHDRAW), policy.update(anna, null))
        assertTrue(ColleagueProtocol.legacyMdnsInterface(true, false, false, false, true))
        assertFalse(ColleagueProtocol.legacyMdnsInterface(true, false, true, true, true))
        val installation = UUID.randomUUID()
        // Service names are stable for each installation and account, and fall back to the bare
        // installation id when no account is given.
        assertEquals(ColleagueProtocol.serviceName(installation, "a"), ColleagueProtocol.serviceName(installation, "a"))
        assertNotEquals(ColleagueProtocol.serviceName(installation, "a"), ColleagueProtocol.serviceName(installation, "b"))
        assertEquals(installation.toString(), ColleagueProtocol.serviceName(installation, null))
    }

    @Test
    fun `a colleague record sealed for a group opens on another device of that group`() {
        val mine = UUID.randomUUID()
        val peer = ColleagueProtocol.Peer(mine, config("desk12", name = "Zażółć").entry())
        val txt = ColleagueProtocol.txt(ColleagueProtocol.encode(ColleagueProtocol.group(ProductServiceProfile.SERVER, "desk12")!!, peer))
            .mapValues { it.value.toByteArray() }
        // A group built with spaces around the server and an upper-case login that differs only in
        // its digits opens the record. The login room7, or another server, does not.
        val colleague = ColleagueProtocol.group(" ${ProductServiceProfile.SERVER} ", "DESK7")!!
        assertEquals(peer, ColleagueProtocol.parseTxt(colleague, txt, UUID.randomUUID()))
        // A record carrying the reader's own installation id is ignored.
        assertNull(ColleagueProtocol.parseTxt(colleague, txt, mine))
        assertNull(ColleagueProtocol.parseTxt(ColleagueProtocol.group(ProductServiceProfile.SERVER, "room7")!!, txt, UUID.randomUUID()))
        assertNull(ColleagueProtocol.parseTxt(ColleagueProtocol.group("sip.example.org", "desk7")!!, txt, UUID.randomUUID()))
        val bytes = ColleagueProtocol.encode(colleague, peer)
        // Changing one byte of the sealed p value, or putting 16 other bytes in g, makes decoding
        // fail.
        val altered = bytes.getValue("p").copyOf().also { it[20] = (it[20] + 1).toByte() }
        assertNull(ColleagueProtocol.decode(colleague, bytes + ("p" to altered), UUID.randomUUID()))
        assertNull(ColleagueProtocol.decode(colleague, bytes + ("g" to ByteArray(16)), UUID.randomUUID()))
        // parseTxt refuses a 241-byte p value, and txt throws when asked to carry a 181-byte
        // value.
        assertNull(ColleagueProtocol.parseTxt(colleague, txt + ("p" to ByteArray(241) { 'A'.code.toByte() }), UUID.randomUUID()))
        assertFailsWith<IllegalArgumentException> { ColleagueProtocol.txt(mapOf("p" to ByteArray(181))) }
        // group refuses a login without digits, a login without letters, a blank server and a
        // login containing a NUL character.
        for ((server, login) in listOf("h" to "desk", "h" to "12", " " to "desk1", "h" to "de\u0000sk1")) assertNull(ColleagueProtocol.group(server, login))
        // Fixed inputs and a length of 42 give 42 bytes, compared as 84 hex digits.
        val okm = ColleagueProtocol.hkdf(ByteArray(22) { 0x0b }, ByteArray(13) { it.toByte() }, ByteArray(10) { (0xf0 + it).toByte() }, 42)
        assertEquals("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865",
            okm.joinToString("") { "%02x".format(it) })
        val peers = ColleaguePeers()
        peers.put("s1", ColleagueProtocol.Peer(mine, InternalDirectoryEntry("Ewa", "14")))
        peers.put("s2", peer)
        peers.put("s3", ColleagueProtocol.Peer(mine, InternalDirectoryEntry("Ala", "12")))
        // Entries are ordered by extension, and peers with the same extension appear once, the
        // earlier put winning. Removing s2 reveals s3.
        assertEquals(listOf("Zażółć", "Ewa"), peers.entries().map { it.name })
        peers.remove("s2")
        assertEquals(listOf("Ala", "Ewa"), peers.entries().map { it.name })
    }
}
