/*
 * Skins are read back from stored names; null, unknown or differently cased names fall back to
 * CLASSIC.
 */
package pl.aldemex.sip.product

enum class ProductSkin {
    CLASSIC,
    GRANAT,
    NOC,
    PAPIER,
    POMARANCZ;

    companion object {
        fun fromStored(value: String?): ProductSkin =
            entries.firstOrNull { it.name == value } ?: CLASSIC
    }
}
