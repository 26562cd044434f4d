/*
 * Holds update UI state. The card shows only outside a call, once a release is known and now has
 * reached deferredUntil.
 */
package pl.aldemex.sip.update

import java.io.File

data class UpdateState(
    val automatic: Boolean = true,
    val release: UpdateRelease? = null,
    val status: String? = null,
    val working: Boolean = false,
    val progress: Int? = null,
    val ready: File? = null,
    val deferredUntil: Long = 0
) {
    fun showCard(inCall: Boolean, now: Long) = !inCall && release != null && now >= deferredUntil
}
