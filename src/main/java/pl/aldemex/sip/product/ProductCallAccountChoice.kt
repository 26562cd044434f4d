/*
 * Lists the ways an account is picked for a call, each looking up its label and explanation
 * through ProductText on every read.
 */
package pl.aldemex.sip.product

enum class ProductCallAccountChoice(
    private val labelKey: String,
    private val explanationKey: String,
) {
    DEFAULT_ACCOUNT("pr_always_use_the_default_account", "pr_every_call_is_made_from_the"),
    CALLBACK_ACCOUNT("pr_default_account_call_back_from_the", "pr_make_new_calls_from_the_default"),
    ASK("pr_always_ask", "pr_choose_an_account_before_every_call");

    val label: String get() = ProductText.get(labelKey)

    val explanation: String get() = ProductText.get(explanationKey)

    companion object {
        val DEFAULT = CALLBACK_ACCOUNT
        // Matches the stored enum name exactly, so null or any unknown name falls back to
        // CALLBACK_ACCOUNT.
        fun fromStored(value: String?): ProductCallAccountChoice =
            entries.firstOrNull { it.name == value } ?: DEFAULT
    }
}
