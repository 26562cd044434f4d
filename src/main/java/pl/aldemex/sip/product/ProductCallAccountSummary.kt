/*
 * Immutable holder pairing an account id and name with a DDI flag and an optional main number.
 */
package pl.aldemex.sip.product

data class ProductCallAccountSummary(
    val accountId: String,
    val name: String,
    val ddiEnabled: Boolean,
    val mainNumber: String? = null,
)
