/*
 * Holds one checked release and answers which notes to show and whether it is newer.
 */
package pl.aldemex.sip.update

import java.net.URI
import java.util.Locale

data class UpdateRelease(
    val version: String,
    val versionCode: Long?,
    val file: String,
    val size: Long,
    val sha256: String,
    val notes: Map<String, String>,
    val url: URI
) {
    /**
     * Given a code, only versionCode counts, and a release without one is never newer. Without a
     * code, the version strings are compared.
     */
    fun newerThan(version: String, code: Long? = null) =
        code?.let { versionCode != null && versionCode > it } ?: (compareVersions(this.version, version) > 0)
    /**
     * For "pl-PL" the lookup tries "pl-pl", then "pl", then "en", then returns an empty string.
     */
    fun notes(language: String) = notes[language.lowercase(Locale.ROOT)]
        ?: notes[language.substringBefore('-').lowercase(Locale.ROOT)]
        ?: notes["en"]
        ?: ""
}
