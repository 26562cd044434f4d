/*
 * Holds a matched number, shown by its entry name when one exists, with a redacted toString.
 */
package pl.aldemex.sip.product

data class DdiDestination(
    val number: String,
    val name: String? = null,
) {
    val label: String
        get() = name ?: number

    val category: String
        get() = if (name == null) "number" else "match"

    override fun toString(): String = "DdiDestination(redacted)"
}
