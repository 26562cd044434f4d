/*
 * Immutable value holding one account's connection, profile, label and call-receiving fields.
 */
package pl.aldemex.sip.product

data class ProductAccountDetails(
    val accountId: String,
    val login: String,
    val server: String,
    val port: String,
    val profile: ProductServiceProfile,
    val label: String,
    val receivesCalls: Boolean
) {
    /**
     * Replaces the generated toString, so printing shows no field values.
     */
    override fun toString(): String = "ProductAccountDetails(redacted)"
}
