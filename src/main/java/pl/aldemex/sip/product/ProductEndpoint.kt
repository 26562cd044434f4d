/*
 * Server, port and transport name of an endpoint, with UDP as a constant.
 */
package pl.aldemex.sip.product

data class ProductEndpoint(
    val server: String,
    val port: Int,
    val transport: String,
) {
    companion object {
        const val TRANSPORT_UDP = "UDP"
    }
}
