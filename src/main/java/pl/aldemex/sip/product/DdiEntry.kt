/*
 * A named direct-dial number with a confirmation flag, and a toString that hides both.
 */
package pl.aldemex.sip.product

data class DdiEntry(
    val name: String,
    val number: String,
    val confirmed: Boolean = false,
) {
    override fun toString(): String = "DdiEntry(redacted)"
}
