/*
 * Tests UpdateManifest.read turning release JSON into an UpdateRelease for a given package type.
 * It also covers version comparison, release notes looked up by language, and when
 * UpdateState.showCard shows the card. The second test lists manifests that must raise
 * UpdateManifestException.
 */
package pl.aldemex.sip.update

import java.net.URI
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class UpdateManifestTest {
    private val sha = "AB".repeat(32)
    private val deb = """{"file":"softphone.deb","size":1024,"sha256":"$sha"}"""

    @Test
    fun `a release manifest is read, compared and shown`() {
        val release = UpdateManifest.read("""{"version":"1.10.0","files":{"deb":$deb},
            "releaseNotes":{"pl":"Poprawki","EN":"Fixes"}}""", UpdatePackage.DEB)
        // The SHA-256 hex and note language keys come out lowercase, and the URL is built from the
        // file name.
        assertEquals(UpdateRelease("1.10.0", null, "softphone.deb", 1024, "ab".repeat(32),
            mapOf("pl" to "Poprawki", "en" to "Fixes"), URI("https://downloads.example/pobierz/linux/softphone.deb")), release)
        // Components compare numerically, so 1.10.0 is newer than 1.9.0.
        assertTrue(release.newerThan("1.9.0"))
        assertFalse(release.newerThan("1.10.0"))
        // A deb release has no versionCode, so a compare that passes a code finds it not newer.
        assertFalse(release.newerThan("1.0.0", code = 1))
        // "pl-PL" falls back to "pl", "PL" matches regardless of case, and "de" gets the English
        // notes; with no notes the result is "".
        assertEquals(listOf("Poprawki", "Poprawki", "Fixes"), listOf("pl-PL", "PL", "de").map(release::notes))
        assertEquals("", release.copy(notes = emptyMap()).notes("pl"))
        // APK manifests have top-level file fields and a versionCode, and the code decides: 42
        // beats 41 whatever the version text.
        val apk = UpdateManifest.read("""{"version":"2.0.1a","versionCode":42,"file":"app.apk","size":5,"sha256":"$sha"}""", UpdatePackage.APK)
        assertTrue(apk.newerThan("9.9.9", code = 41))
        assertFalse(apk.newerThan("0.0.1", code = 42))
        assertEquals(1, compareVersions("1.10.0", "1.9.9"))
        // Leading zeros are ignored, and a letter suffix throws.
        assertEquals(0, compareVersions("01.2.3", "1.2.3"))
        assertFailsWith<IllegalArgumentException> { compareVersions("1.2.3a", "1.2.3") }
        assertFalse(UpdateState(release = release).showCard(inCall = true, now = 0))
        assertFalse(UpdateState(release = release, deferredUntil = 10).showCard(false, 9))
        assertFalse(UpdateState().showCard(false, 0))
    }

    @Test
    fun `a manifest that breaks a rule is refused`() {
        // Refused: an APK without versionCode, a suffixed version, a wrong or mismatched package
        // key, a two-part version, a path in the file name, zero or fractional size, non-hex SHA,
        // a duplicate key, trailing text, twelve nested arrays, and a top-level array.
        val bad = listOf(
            """{"version":"2.0.1","file":"app.apk","size":5,"sha256":"$sha"}""" to UpdatePackage.APK,
            """{"version":"1.2.0a","files":{"deb":$deb}}""" to UpdatePackage.DEB,
            """{"version":"1.2.0","files":{"msi":$deb}}""" to UpdatePackage.DEB,
            """{"version":"1.2.0","files":{"deb":$deb}}""" to UpdatePackage.APPIMAGE,
            """{"version":"1.2","files":{"deb":$deb}}""" to UpdatePackage.DEB,
            """{"version":"1.2.0","files":{"deb":${deb.replace("softphone", "../x")}}}""" to UpdatePackage.DEB,
            """{"version":"1.2.0","files":{"deb":${deb.replace("1024", "0")}}}""" to UpdatePackage.DEB,
            """{"version":"1.2.0","files":{"deb":${deb.replace("1024", "1.5")}}}""" to UpdatePackage.DEB,
            """{"version":"1.2.0","files":{"deb":${deb.replace("AB", "G")}}}""" to UpdatePackage.DEB,
            """{"version":"1.2.0","version":"1.3.0","files":{"deb":$deb}}""" to UpdatePackage.DEB,
            """{"version":"1.2.0","files":{"deb":$deb}} x""" to UpdatePackage.DEB,
            """{"version":"1.2.0","files":{"deb":$deb},"x":${"[".repeat(12)}${"]".repeat(12)}}""" to UpdatePackage.DEB,
            """["version"]""" to UpdatePackage.DEB,
        )
        for ((json, type) in bad) assertFailsWith<UpdateManifestException>(json) { UpdateManifest.read(json, type) }
    }
}
