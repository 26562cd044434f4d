/*
 * Holds a directory entry whose toString hides its name and number.
 */
package pl.aldemex.sip.product

data class InternalDirectoryEntry(val name: String, val number: String) {
    override fun toString() = "InternalDirectoryEntry(redacted)"
}
