/*
 * Separates fetching a parsed manifest from downloading a release into a directory with progress
 * callbacks.
 */
package pl.aldemex.sip.update

import java.io.File

interface UpdateTransport {
    fun manifest(type: UpdatePackage): UpdateRelease
    fun download(release: UpdateRelease, directory: File, progress: (Int) -> Unit): File
}
