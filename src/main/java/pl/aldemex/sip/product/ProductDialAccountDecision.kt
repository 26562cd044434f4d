/*
 * Result of choosing a dialing account: use an id, or ask with one highlighted.
 */
package pl.aldemex.sip.product

internal sealed interface ProductDialAccountDecision {
    data class Use(val accountId: String?) : ProductDialAccountDecision
    data class Ask(val highlightedAccountId: String?) : ProductDialAccountDecision
}
