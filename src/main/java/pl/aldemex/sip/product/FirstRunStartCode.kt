/*
 * Finds an account start link in text read on first run and later hands it back, clearing that
 * text if it is unchanged.
 */
package pl.aldemex.sip.product

/** One-shot first-run link recovery; only a syntactically valid link is armed as a value. */
class FirstRunStartCode private constructor(
    private val link: String,
    private val draft: AccountStartLink
) {
    override fun toString(): String = "FirstRunStartCode(redacted)"

    fun resolve(use: Boolean, readText: () -> String?, clear: () -> Unit): AccountStartLink? {
        // Clears even when use is false, but only if the text still equals the captured link.
        if (readText() == link) clear()
        return draft.takeIf { use }
    }

    companion object {
        fun find(
            checked: Boolean,
            hasAccounts: Boolean,
            explicitLink: Boolean = false,
            markChecked: () -> Unit,
            readText: () -> String?
        ): FirstRunStartCode? {
            if (checked) return null
            // Recorded before the other checks, so later calls return null even if nothing was
            // found.
            markChecked()
            if (hasAccounts || explicitLink) return null
            val raw = readText() ?: return null
            if (!raw.startsWith("https://accounts.example/start#")) return null
            val link = AccountStartLink.parse(raw) ?: return null
            return FirstRunStartCode(raw, link)
        }
    }
}
