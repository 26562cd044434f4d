/*
 * Builds per-account summaries for placing or describing calls and joins short texts naming the
 * account and DDI destination a call uses. The of factory turns account settings into summaries
 * with a display name, a main number grouped in threes and a DDI flag. It keeps the default id
 * only if one of the given accounts has it. The calledAccount, destination, line and description
 * functions chain together: pick the called account, resolve its destination, then join the labels
 * into one string.
 */
package pl.aldemex.sip.product

/**
 * Konta dostępne przy wykonywaniu połączenia.
 */
data class ProductCallAccounts(
    val accounts: List<ProductCallAccountSummary> = emptyList(),
    val defaultAccountId: String? = null,
) {
    /**
     * Names are shown only with two or more accounts, so label returns null for zero or one.
     */
    val multiple: Boolean
        get() = accounts.size >= 2

    /**
     * A null id returns null without a scan, and if ids repeat the first match wins.
     */
    fun find(accountId: String?): ProductCallAccountSummary? =
        accountId?.let { id -> accounts.firstOrNull { it.accountId == id } }

    fun label(accountId: String?): String? =
        if (multiple) find(accountId)?.name else null

    companion object {
        fun of(
            accounts: List<ProductAccountSettings>,
            defaultAccountId: String? = null,
        ): ProductCallAccounts {
            // The fallback name uses a 1-based position, so the third account with no label and no
            // number gets 3.
            val summaries = accounts.mapIndexed { position, account ->
                ProductCallAccountSummary(
                    accountId = account.accountId,
                    name = displayName(account, position + 1),
                    ddiEnabled = DdiNumbers.enabled(
                        account.serviceProfile,
                        account.myNumbers,
                    ),
                    mainNumber = mainNumber(account),
                )
            }
            // A default id that matches none of the accounts becomes null instead of being kept.
            val validDefault = defaultAccountId
                ?.takeIf { id -> accounts.any { it.accountId == id } }
            return ProductCallAccounts(
                accounts = summaries,
                defaultAccountId = validDefault,
            )
        }

        /**
         * Only the first number is used and it is split into groups of three, for example
         * "123456789" becomes "123 456 789" and "12345" becomes "123 45". An empty number gives
         * null.
         */
        fun mainNumber(account: ProductAccountSettings): String? =
            account.myNumbers.firstOrNull()?.number
                ?.takeIf(String::isNotEmpty)
                ?.chunked(3)
                ?.joinToString(" ")

        /**
         * The order of choice is a non-empty normalized label, then the formatted main number,
         * then the positional text.
         */
        fun displayName(account: ProductAccountSettings, position: Int): String {
            ProductAccountSettings.normalizedLabel(account.label)
                ?.takeIf { it.isNotEmpty() }
                ?.let { return it }
            return mainNumber(account) ?: ProductText.get("pr_account_s", position)
        }

        /**
         * Returns primary when the id is null or equals primary's id, so lookup runs only for
         * another account. A null from lookup gives null.
         */
        fun calledAccount(
            accountId: String?,
            primary: ProductAccountSettings?,
            lookup: (String) -> ProductAccountSettings?,
        ): ProductAccountSettings? =
            if (accountId != null && accountId != primary?.accountId) lookup(accountId) else primary

        /**
         * With no called account, the CUSTOM profile and an empty number list are passed on.
         */
        fun destination(
            called: ProductAccountSettings?,
            to: String?,
        ): DdiDestination? =
            DdiNumbers.destination(
                called?.serviceProfile ?: ProductServiceProfile.CUSTOM,
                called?.myNumbers.orEmpty(),
                to,
            )

        /**
         * Joined with " · ". If both parts are null the empty result becomes null.
         */
        fun line(
            accountLabel: String?,
            destination: DdiDestination?,
        ): String? = listOfNotNull(
            accountLabel,
            destination?.let { ProductText.get("pr_to_s", it.label) },
        ).joinToString(" · ").takeIf { it.isNotEmpty() }

        /**
         * incoming changes only the account part. The destination wording depends on whether an
         * account label is present. Parts are joined with ", ", and the result is null when both
         * are absent.
         */
        fun description(
            accountLabel: String?,
            destination: DdiDestination?,
            incoming: Boolean = true,
        ): String? = listOfNotNull(
            accountLabel?.let {
                if (incoming) ProductText.get("pr_incoming_call_on_account_s", it) else ProductText.get("pr_call_from_account_s", it)
            },
            destination?.let {
                if (accountLabel == null) ProductText.get("pr_incoming_call_to_s", it.label) else ProductText.get("pr_to_number", it.label)
            },
        ).joinToString(", ").takeIf { it.isNotEmpty() }
    }
}
