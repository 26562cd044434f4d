/*
 * Outcomes of applying a service code, each tied to a ProductText key whose text getMessage looks
 * up.
 */
package pl.aldemex.sip.recording

import pl.aldemex.sip.product.ProductText

enum class ServiceCodeResult(private val messageKey: String) {
    ACCEPTED("pr_service_code_accepted"),
    INVALID("pr_invalid_service_code"),
    LOCKED("pr_too_many_attempts_try_again_in"),
    UNAVAILABLE("pr_cannot_apply_the_service_code_right");

    fun getMessage(): String = ProductText.get(messageKey)
}
