/*
 * Groups an account's slot, endpoint, settings and default flag, exposing the settings' accountId.
 */
package pl.aldemex.sip.product

data class ProductAccount(
    val slot: String,
    val endpoint: ProductEndpoint,
    val settings: ProductAccountSettings,
    val isDefault: Boolean,
) {
    val accountId: String get() = settings.accountId
}
