/*
 * Fetches an update manifest and a package file over HTTPS, and both requests go through open,
 * which rejects a URI outside the fixed host and path prefix and turns off redirects, caching and
 * compression. manifest reads the body into memory, capped at UpdateManifest.MAX_BYTES, and passes
 * the UTF-8 text to UpdateManifest.read. download streams the package into a temporary file while
 * hashing it, checks the length and SHA-256 against the release, and only then renames the file to
 * its final name. Failed checks surface as exceptions, two of them carrying the message keys that
 * callers look for.
 */
package pl.aldemex.sip.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

/**
 * The default factory casts to HttpsURLConnection, which holds because open accepts only https
 * URIs.
 */
internal class HttpsUpdateTransport(
    private val connectionFactory: (URI) -> HttpsURLConnection = { uri ->
        uri.toURL().openConnection() as HttpsURLConnection
    },
) : UpdateTransport {
    // A port of -1 means the URI names no port, so the scheme's default port is used; a rejected
    // URI throws IllegalArgumentException before any connection is made.
    private fun open(uri: URI): HttpsURLConnection {
        // Only plain HTTPS download paths on the update host are accepted.
        require(
            uri.scheme == "https" && uri.host == "downloads.example" && uri.port == -1 &&
                uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null &&
                uri.path.startsWith("/pobierz/"),
        )
        return connectionFactory(uri).apply {
            // With redirects off, a 3xx answer fails the callers' HTTP_OK check instead of being
            // followed to an unchecked location.
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 30_000
            useCaches = false
            // Identity encoding keeps the bytes counted and hashed equal to the bytes announced in
            // the release.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("User-Agent", "softphone-update")
        }
    }

    override fun manifest(type: UpdatePackage): UpdateRelease {
        val connection = open(type.uri)
        try {
            check(connection.responseCode == HttpsURLConnection.HTTP_OK)
            val body = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The check runs before the write, so the buffer never exceeds MAX_BYTES; an
                    // overflowing read throws and the partial body is dropped.
                    check(body.size() + count <= UpdateManifest.MAX_BYTES)
                    body.write(buffer, 0, count)
                }
            }
            return UpdateManifest.read(body.toByteArray().toString(Charsets.UTF_8), type)
        } finally {
            connection.disconnect()
        }
    }

    override fun download(release: UpdateRelease, directory: File, progress: (Int) -> Unit): File {
        // Fails when the directory neither exists nor can be created.
        check(directory.isDirectory || directory.mkdirs())
        val temp = File(directory, "package.part")
        val verified = File(directory, "package-${release.file}")
        // Leftovers from an earlier run are removed first, so a stale file cannot pass as this
        // download.
        Files.deleteIfExists(temp.toPath())
        Files.deleteIfExists(verified.toPath())
        val connection = open(release.url)
        try {
            check(connection.responseCode == HttpsURLConnection.HTTP_OK)
            val announced = connection.contentLengthLong
            // A length of -1 means the server sent none; the running total in the loop then
            // enforces the size.
            check(announced == -1L || announced == release.size)
            // At least 1,048,576 bytes must stay free beyond the package itself.
            check(directory.usableSpace > release.size + 1_048_576)
            var total = 0L
            var previous = -1
            val digest = MessageDigest.getInstance("SHA-256")
            connection.inputStream.use { input ->
                FileOutputStream(temp).use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        // Cancellation is seen between chunks only; a read that is already blocked
                        // is not cut short here.
                        check(!Thread.currentThread().isInterrupted)
                        val count = input.read(buffer)
                        if (count < 0) break
                        total += count
                        check(total <= release.size)
                        output.write(buffer, 0, count)
                        digest.update(buffer, 0, count)
                        // For example, size 200,000 and total 65,536 gives 6,553,600 / 200,000 =
                        // 32; previous starts at -1, so the first chunk always reports.
                        val percent = (total * 100 / release.size).toInt()
                        if (percent != previous) {
                            previous = percent
                            progress(percent)
                        }
                    }
                    // The bytes are forced to disk before they are verified and renamed.
                    output.fd.sync()
                }
            }
            check(total == release.size) { "update_download_failed" }
            // Each byte becomes two lowercase hex digits, so release.sha256 must be lowercase hex
            // to match.
            check(digest.digest().joinToString("") { byte -> "%02x".format(byte) } == release.sha256) {
                "update_hash_failed"
            }
            // The rename happens only after both checks have passed, so the final name only ever
            // holds a verified package.
            Files.move(temp.toPath(), verified.toPath(), StandardCopyOption.REPLACE_EXISTING)
            return verified
        } finally {
            connection.disconnect()
            // After a successful move the temporary file no longer exists; after a failure this
            // removes the partial file.
            Files.deleteIfExists(temp.toPath())
        }
    }
}
