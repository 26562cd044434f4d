/*
 * Pairs account settings with a display name and default flag; server and port default to empty.
 */
package pl.aldemex.sip.product

data class ProductAccountEntry(
    val settings: ProductAccountSettings,
    val name: String,
    val isDefault: Boolean,
    val server: String = "",
    val port: String = ""
) {
    /**
     * Read from settings on each access rather than stored.
     */
    val accountId: String get() = settings.accountId
    val profile: ProductServiceProfile get() = settings.serviceProfile
}
