/*
 * Parses update manifest JSON for one package type and checks it into an UpdateRelease. The
 * package type decides whether the artifact fields come from the top level or from a "files"
 * entry, and which version forms are allowed. Any exception raised inside, whether during parsing
 * or a failed check, is rethrown as UpdateManifestException.
 */
package pl.aldemex.sip.update

import java.util.Locale

object UpdateManifest {
    const val MAX_BYTES = 65_536

    fun read(json: String, type: UpdatePackage): UpdateRelease = try {
        val root = checkNotNull(Json(json).read() as? Map<*, *>) { "Manifest object required" }
        val version = checkNotNull(root["version"] as? String) { "Version required" }
        // The version is three dotted numbers with an optional lowercase letter, such as
        // "2.10.0b", and at most 40 characters.
        require(version.length <= 40 && version.matches(Regex("""[0-9]+\.[0-9]+\.[0-9]+[a-z]?""")))
        // Desktop packages need a plain numeric x.y.z version; the call throws otherwise.
        if (type != UpdatePackage.APK) compareVersions(version, version)
        val versionCode = (root["versionCode"] as? Long)
        if (type == UpdatePackage.APK) require(requireNotNull(versionCode) in 1..Int.MAX_VALUE)
        // APK has no key, so its file, size and sha256 are read from the root object. Other types
        // read them from files[key], and a missing entry is rejected.
        val artifact = type.key?.let { key -> (root["files"] as? Map<*, *>)?.get(key) as? Map<*, *> ?: error("Artifact required") } ?: root
        val file = checkNotNull(artifact["file"] as? String) { "Filename required" }
        require(file.length <= 180 && file.matches(Regex("""[A-Za-z0-9][A-Za-z0-9._-]+""")) && ".." !in file && file.endsWith(type.extension))
        val size = checkNotNull(artifact["size"] as? Long) { "Size required" }
        // 1 shl 30 caps the size at 1 GiB.
        require(size in 1..(1L shl 30))
        val hash = checkNotNull(artifact["sha256"] as? String) { "SHA required" }
        require(hash.matches(Regex("[a-fA-F0-9]{64}")))
        // Bad or oversized note entries are dropped rather than rejecting the manifest. Keys are
        // lowercased for lookup.
        val notes = (root["releaseNotes"] as? Map<*, *>)?.mapNotNull { (k, v) ->
            if (k is String && k.length <= 12 && v is String && v.length <= 3000) k.lowercase(Locale.ROOT) to v else null
        }?.toMap() ?: emptyMap()
        // The file name resolves against the manifest URI, so "app.msi" lands in the same
        // directory as the MSI manifest.
        UpdateRelease(version, versionCode, file, size, hash.lowercase(Locale.ROOT), notes, type.uri.resolve(file))
    } catch (e: Exception) { throw UpdateManifestException() }
}
