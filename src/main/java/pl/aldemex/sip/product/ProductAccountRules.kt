/*
 * Checks a list of account settings against count, id, label and default-account rules. It
 * collects every broken rule instead of stopping at the first one. canAdd runs the same check on
 * the list with a proposed account appended.
 */
package pl.aldemex.sip.product

object ProductAccountRules {
    const val MAX_ACCOUNTS = 10
    const val MAX_OTHER_OPERATOR_ACCOUNTS = 1

    enum class Violation {
        TOO_MANY_ACCOUNTS,
        TOO_MANY_OTHER_OPERATOR_ACCOUNTS,
        DUPLICATE_ACCOUNT_ID,
        BLANK_ACCOUNT_ID,
        INVALID_LABEL,
        MISSING_DEFAULT,
        UNKNOWN_DEFAULT
    }

    fun violations(accounts: List<ProductAccountSettings>, defaultAccountId: String?): Set<Violation> {
        val violations = mutableSetOf<Violation>()
        if (accounts.size > MAX_ACCOUNTS) violations += Violation.TOO_MANY_ACCOUNTS
        // Every profile other than OTOTELEFON uses the single other-operator slot.
        val otherOperatorCount = accounts.count { it.serviceProfile != ProductServiceProfile.OTOTELEFON }
        if (otherOperatorCount > MAX_OTHER_OPERATOR_ACCOUNTS) {
            violations += Violation.TOO_MANY_OTHER_OPERATOR_ACCOUNTS
        }
        if (accounts.any { it.accountId.isBlank() }) violations += Violation.BLANK_ACCOUNT_ID
        // Duplicate ids make the set smaller than the list: ids [a, a, b] give a set of 2 against
        // a size of 3.
        if (accounts.map { it.accountId }.toSet().size != accounts.size) {
            violations += Violation.DUPLICATE_ACCOUNT_ID
        }
        if (accounts.any { ProductAccountSettings.normalizedLabel(it.label) == null }) {
            violations += Violation.INVALID_LABEL
        }
        // An empty list with a null default adds no violation here.
        if (accounts.isNotEmpty() && defaultAccountId == null) {
            violations += Violation.MISSING_DEFAULT
        }
        if (defaultAccountId != null && accounts.none { it.accountId == defaultAccountId }) {
            violations += Violation.UNKNOWN_DEFAULT
        }
        return violations
    }

    fun canAdd(existing: List<ProductAccountSettings>, candidate: ProductAccountSettings): Set<Violation> =
        violations(existing + candidate, defaultAccountId = existing.firstOrNull()?.accountId ?: candidate.accountId)
}
