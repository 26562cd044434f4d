package pl.aldemex.sip.update

import java.io.File

/**
 * One day in milliseconds: 24 × 60 × 60 × 1000.
 */
const val UPDATE_DAY = 86_400_000L

/**
 * Finds, downloads and defers the update of one package. Callers read [state]; a failure leaves
 * its text key in [UpdateState.status].
 */
class UpdateController(
    private val type: UpdatePackage,
    private val directory: File,
    private val transport: UpdateTransport = HttpsUpdateTransport(),
) {
    @Volatile
    var state = UpdateState()
        private set

    /** With [currentCode], only the version code decides, as in [UpdateRelease.newerThan]. */
    fun check(currentVersion: String, currentCode: Long? = null) {
        state = state.copy(working = true, status = null)
        state = try {
            val release = transport.manifest(type)
            state.copy(working = false, release = release.takeIf { it.newerThan(currentVersion, currentCode) })
        } catch (e: Exception) {
            state.copy(working = false, status = "update_check_failed")
        }
    }

    /** Downloads the release found by [check]; does nothing when there is none. */
    fun download() {
        val release = state.release ?: return
        state = state.copy(working = true, status = null, progress = 0, ready = null)
        state = try {
            val file = transport.download(release, directory) { percent -> state = state.copy(progress = percent) }
            state.copy(working = false, ready = file)
        } catch (e: Exception) {
            // The transport's own keys are the hash failure and the download failure; anything
            // else counts as the latter.
            state.copy(working = false, status = if (e.message == "update_hash_failed") e.message else "update_download_failed")
        }
    }

    /** Hides the card for a day; see [UpdateState.showCard]. */
    fun defer(now: Long) {
        state = state.copy(deferredUntil = now + UPDATE_DAY)
    }
}
