/*
 * Tests UpdateController and HttpsUpdateTransport over FakeConnection, which answers every request
 * with bytes from served, looked up by URI path. publish writes a manifest giving the package's
 * size and SHA-256 hex, then the package body. check reads the manifest, download fetches and
 * verifies the file into a temporary directory, and defer hides the update card. Failure cases
 * assert the status key and that no file is left behind.
 */
package pl.aldemex.sip.update

import java.io.ByteArrayInputStream
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import java.security.cert.Certificate
import javax.net.ssl.HttpsURLConnection
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Answers every request with the body the test serves for its path; no server is involved. */
private class FakeConnection(uri: URI, private val body: ByteArray) : HttpsURLConnection(uri.toURL()) {
    override fun connect() {}
    override fun disconnect() {}
    override fun usingProxy() = false
    override fun getCipherSuite() = ""
    override fun getLocalCertificates(): Array<Certificate>? = null
    override fun getServerCertificates(): Array<Certificate> = emptyArray()
    override fun getResponseCode() = HTTP_OK
    override fun getInputStream() = ByteArrayInputStream(body)
    /**
     * A length of -1 reports no Content-Length, so the download cannot size itself from headers.
     */
    override fun getContentLengthLong() = -1L
}

class UpdateDownloadTest {
    private val served = mutableMapOf<String, ByteArray>()
    /**
     * getValue throws for an unpublished path, which is how a check fails before anything is
     * published.
     */
    private val transport = HttpsUpdateTransport { uri -> FakeConnection(uri, served.getValue(uri.path)) }
    private val directory = Files.createTempDirectory("update").toFile()

    /**
     * size and hashOf let a test publish a manifest that disagrees with the served bytes.
     */
    private fun publish(version: String, content: ByteArray, size: Int = content.size, hashOf: ByteArray = content) {
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        val sha = MessageDigest.getInstance("SHA-256").digest(hashOf).joinToString("") { "%02x".format(it) }
        served["/pobierz/linux/wersja-linux.json"] =
            """{"version":"$version","files":{"deb":{"file":"softphone.deb","size":$size,"sha256":"$sha"}}}""".toByteArray()
        served["/pobierz/linux/softphone.deb"] = content
    }

    @Test
    fun `check, download and defer an update`() {
        val controller = UpdateController(UpdatePackage.DEB, directory, transport)
        publish("1.2.0", ByteArray(300_000) { it.toByte() })
        controller.check("1.0.0")
        assertEquals("1.2.0", controller.state.release?.version)
        controller.download()
        val ready = controller.state.ready!!
        assertEquals(100, controller.state.progress)
        assertEquals(300_000, ready.length())
        assertTrue(controller.state.showCard(false, 0))
        // Deferring at 1_000 hides the card until 1_000 + UPDATE_DAY: still hidden at UPDATE_DAY,
        // shown at UPDATE_DAY + 1_000.
        controller.defer(1_000)
        assertFalse(controller.state.showCard(false, UPDATE_DAY))
        assertTrue(controller.state.showCard(false, UPDATE_DAY + 1_000))
        // Checking from the released version leaves no release.
        controller.check("1.2.0")
        assertNull(controller.state.release)
    }

    @Test
    fun `a failed check or download leaves its key and no verified file`() {
        val controller = UpdateController(UpdatePackage.DEB, directory, transport)
        controller.check("1.0.0")
        assertEquals("update_check_failed", controller.state.status)
        val cases = mapOf(
            "update_hash_failed" to { publish("1.2.0", ByteArray(10), hashOf = ByteArray(11)) },
            "update_download_failed" to { publish("1.2.0", ByteArray(10), size = 9) },
        )
        // The same controller runs both cases; the empty directory shows a failed download leaves
        // no partial file.
        for ((key, publishBroken) in cases) {
            publishBroken()
            controller.check("1.0.0")
            controller.download()
            assertEquals(key, controller.state.status)
            assertNull(controller.state.ready)
            assertEquals(emptyList(), directory.list()!!.toList())
        }
    }

    @Test
    fun `the transport refuses an oversized manifest and another host`() {
        // A manifest one byte over MAX_BYTES is rejected with IllegalStateException.
        served["/pobierz/linux/wersja-linux.json"] = ByteArray(UpdateManifest.MAX_BYTES + 1) { ' '.code.toByte() }
        assertFailsWith<IllegalStateException> { transport.manifest(UpdatePackage.DEB) }
        publish("1.2.0", ByteArray(10))
        // A URL on another host is refused with IllegalArgumentException.
        val release = transport.manifest(UpdatePackage.DEB).copy(url = URI("https://downloads.example.org/pobierz/a.deb"))
        assertFailsWith<IllegalArgumentException> { transport.download(release, directory) {} }
        assertFailsWith<IllegalArgumentException> {
            // A path outside the download folder, with another target file, is refused too.
            transport.download(release.copy(url = URI("https://downloads.example/inne/a.deb")), File(directory, "x")) {}
        }
    }
}
