/*
 * Records one account's registration status in a native slot; code is null unless supplied.
 */
package pl.aldemex.sip.product

data class ProductAccountRegistration(
    val accountId: String,
    val nativeSlot: Int,
    val receivesCalls: Boolean,
    val status: ProductRegistrationStatus,
    val code: Int? = null
)
