/*
 * Account registration states, each looking up its label through ProductText on every read.
 */
package pl.aldemex.sip.product

enum class ProductAccountStatus(private val labelKey: String) {
    REGISTERED("pr_account_registered"),
    OUTGOING_ONLY("pr_outgoing_only"),
    CONNECTING("pr_connecting"),
    UNAVAILABLE("pr_unavailable");

    val label: String get() = ProductText.get(labelKey)
}
