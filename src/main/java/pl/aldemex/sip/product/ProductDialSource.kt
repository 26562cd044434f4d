/*
 * Places a dial can start from; only HISTORY and REDIAL have callback set.
 */
package pl.aldemex.sip.product

internal enum class ProductDialSource(val callback: Boolean) {
    DIALER(false),
    CONTACT(false),
    HISTORY(true),
    REDIAL(true),
    ;
}
