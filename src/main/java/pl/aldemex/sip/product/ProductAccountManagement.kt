/*
 * Holds the account-management rules for an account settings screen. It turns stored accounts into
 * display entries, checks names, credentials and endpoints, and picks which save or delete path
 * applies. The entries from entries() are the input to saveRoute, deleteRoute,
 * defaultAfterRemoval, deleteConfirmation and status, which match accounts by accountId. Each
 * message property looks up its text through ProductText every time it is read, and no state is
 * kept between calls.
 */
package pl.aldemex.sip.product

object ProductAccountManagement {
    const val NEW_ACCOUNT = "new"
    const val MAX_ACCOUNTS = 10

    val LIMIT_MESSAGE: String get() = ProductText.get("pr_you_can_have_up_to_accounts")

    val OTHER_OPERATOR_LOCKED: String get() =
        ProductText.get("pr_you_already_have_an_account_with")

    val BATTERY_NOTE: String get() =
        ProductText.get("pr_each_account_that_receives_calls_uses")

    val OUTGOING_ONLY_NOTE: String get() =
        ProductText.get("pr_an_outgoing_only_account_cannot_receive")

    val LABEL_TOO_LONG: String get() = ProductText.get("pr_account_names_can_have_up_to")

    /**
     * Display names are numbered from 1 in list order, so the third account is passed position 3.
     * The port is carried as text.
     */
    fun entries(accounts: List<ProductAccount>): List<ProductAccountEntry> = accounts.mapIndexed { index, it ->
        ProductAccountEntry(
            it.settings,
            ProductCallAccounts.displayName(it.settings, index + 1),
            it.isDefault,
            it.endpoint.server,
            it.endpoint.port.toString(),
        )
    }

    /**
     * With MAX_ACCOUNTS at 10, a count of 9 still allows an add and a count of 10 does not.
     */
    fun canAdd(count: Int): Boolean = count < MAX_ACCOUNTS

    /**
     * Returns true only when no account other than the one being edited has a profile other than
     * OTOTELEFON. Passing null for a new account makes every existing account count.
     */
    fun otherOperatorAllowed(
        accounts: List<ProductAccountSettings>,
        editing: String?,
    ): Boolean = accounts.none {
        it.serviceProfile != ProductServiceProfile.OTOTELEFON &&
            it.accountId != editing
    }

    fun initialProfile() = ProductServiceProfile.OTOTELEFON

    fun suggestedName(
        server: String,
        existingNames: Collection<String>,
        operatorLabel: String? = null,
    ): String {
        // A non-blank operator label is used as is, without length or uniqueness checks
        operatorLabel?.takeIf(String::isNotBlank)?.let { return it }
        // The base name is "otoTelefon" when the server maps to that profile. Otherwise it is the
        // trimmed, lowercased server. It is cut to 30 characters, and a blank result returns "".
        val base = (if (ProductServiceProfile.forServer(server) ==
                ProductServiceProfile.OTOTELEFON) "otoTelefon"
            else server.trim().lowercase()).take(30)
            .takeIf(String::isNotBlank) ?: return ""
        // Existing names are matched after trimming and lowercasing, so "Abc " already takes
        // "abc".
        val taken = existingNames.mapTo(mutableSetOf()) { it.trim().lowercase() }
        if (base.lowercase() !in taken) return base
        var suffix = 2
        while (true) {
            val added = " $suffix"
            // The base is shortened so that the name plus its suffix stays within 30 characters.
            // For example, a 30-character base with suffix 2 keeps its first 28 characters and
            // adds " 2".
            val candidate = "${base.take(30 - added.length)}$added"
            if (candidate.lowercase() !in taken) return candidate
            suffix++
        }
    }

    fun labelError(label: String): String? =
        if (ProductAccountSettings.normalizedLabel(label) == null) {
            LABEL_TOO_LONG
        } else null

    /**
     * Removes all whitespace and control characters, so " a b\n" becomes "ab".
     */
    fun credentialInput(value: String): String =
        value.filterNot { it.isWhitespace() || it.isISOControl() }

    /**
     * Keeps spaces but drops control characters and the Unicode line and paragraph separators.
     */
    fun singleLineInput(value: String): String =
        value.filterNot { it.isISOControl() || it == '\u2028' || it == '\u2029' }

    fun credentialsError(
        login: String,
        password: String,
        passwordStored: Boolean,
        desktop: Boolean = false,
    ): String? {
        // An empty password is accepted when one is already stored. The checks run in order, and
        // the first one that fails gives the message.
        if (login.isBlank() || (password.isEmpty() && !passwordStored)) {
            return CREDENTIALS_REQUIRED
        }
        // The login limit is 128 characters on desktop and 256 otherwise.
        if (login.length > if (desktop) 128 else 256) {
            return ProductText.get("pr_username_too_long")
        }
        if (login.any { it !in 'A'..'Z' && it !in 'a'..'z' && it !in '0'..'9' && it !in "-._~+" }) {
            return ProductText.get("pr_username_invalid_character")
        }
        // Length is counted in UTF-8 bytes, so "é" counts as 2 toward the 128 or 1024 limit.
        if (password.toByteArray().size > if (desktop) 128 else 1024) {
            return ProductText.get("pr_password_too_long")
        }
        // On desktop, only printable ASCII from '!' to '~' is allowed, which also rules out the
        // space.
        if (password.any { it.isWhitespace() || it.isISOControl() || (desktop && it !in '!'..'~') }) {
            return ProductText.get("pr_password_invalid_character")
        }
        return null
    }

    val CREDENTIALS_REQUIRED: String get() = ProductText.get("pr_enter_a_username_and_password_both")

    fun endpointError(server: String, port: String): String? = when {
        !AccountStartOptions.validServer(server) ->
            ProductText.get("pr_invalid_server")
        // A port that is not a number parses to null, which is outside 1..65535, so it is reported
        // as an invalid port.
        port.toIntOrNull() !in 1..65535 ->
            ProductText.get("pr_invalid_port")
        else -> null
    }

    /**
     * When several violations are present, the account limit comes first, then the operator lock,
     * then the label. Any other violation gets the generic message.
     */
    fun violationMessage(violations: Set<ProductAccountRules.Violation>): String? = when {
        violations.isEmpty() -> null
        violations.contains(ProductAccountRules.Violation.TOO_MANY_ACCOUNTS) ->
            LIMIT_MESSAGE
        violations.contains(ProductAccountRules.Violation.TOO_MANY_OTHER_OPERATOR_ACCOUNTS) ->
            OTHER_OPERATOR_LOCKED
        violations.contains(ProductAccountRules.Violation.INVALID_LABEL) ->
            LABEL_TOO_LONG
        else -> ProductText.get("pr_could_not_save_the_account")
    }

    val ACCOUNT_GONE: String get() = ProductText.get("pr_this_account_no_longer_exists")

    val BUSY: String get() = ProductText.get("pr_wait_for_the_current_account_operation")

    val IN_CALL: String get() = ProductText.get("pr_end_the_call_before_removing_the")

    val SINGLE_ACCOUNT_RECEIVES: String get() =
        ProductText.get("pr_single_account_receives")

    enum class SaveRoute { RUNTIME_PRIMARY, ADD, EDIT_EXTRA, GONE }

    fun saveRoute(
        accountId: String?,
        accounts: List<ProductAccountEntry>,
        runtimePrimaryId: String?,
    ): SaveRoute = when {
        // NEW_ACCOUNT is checked before the existence lookup because "new" never matches a stored
        // id.
        accounts.isEmpty() || accountId == null -> SaveRoute.RUNTIME_PRIMARY
        accountId == NEW_ACCOUNT -> SaveRoute.ADD
        accounts.none { it.accountId == accountId } -> SaveRoute.GONE
        accountId == runtimePrimaryId -> SaveRoute.RUNTIME_PRIMARY
        else -> SaveRoute.EDIT_EXTRA
    }

    enum class DeleteRoute { LAST_ACCOUNT, RUNTIME_PRIMARY, EXTRA, GONE }

    fun deleteRoute(
        accountId: String,
        accounts: List<ProductAccountEntry>,
        runtimePrimaryId: String?,
    ): DeleteRoute = when {
        // An id that is no longer in the list is reported as GONE before the single-account case
        // is checked.
        accounts.none { it.accountId == accountId } -> DeleteRoute.GONE
        accounts.size == 1 -> DeleteRoute.LAST_ACCOUNT
        accountId == runtimePrimaryId -> DeleteRoute.RUNTIME_PRIMARY
        else -> DeleteRoute.EXTRA
    }

    fun defaultAfterRemoval(accounts: List<ProductAccountEntry>, removedId: String): String? {
        val remaining = accounts.filterNot { it.accountId == removedId }
        // The remaining default account is preferred, then the first remaining entry. The result
        // is null when nothing is left.
        return remaining.firstOrNull { it.isDefault }?.accountId
            ?: remaining.firstOrNull()?.accountId
    }

    fun deleteConfirmation(accounts: List<ProductAccountEntry>, removedId: String): String {
        val removed = accounts.firstOrNull { it.accountId == removedId }
        val base = ProductText.get("pr_the_username_password_and_settings_for")
        // The extra sentence is added only when the removed account was the default and another
        // account remains.
        if (removed?.isDefault != true) return base
        val newDefault = defaultAfterRemoval(accounts, removedId)
            ?.let { id -> accounts.firstOrNull { it.accountId == id } } ?: return base
        return ProductText.get("pr_s_s_will_become_the_default", base, newDefault.name)
    }

    fun removalMessage(removedName: String, newDefaultName: String?): String {
        val start = ProductText.get("pr_account_s_removed", removedName)
        val end = newDefaultName?.let { ProductText.get("pr_s_is_now_the_default_account", it) }.orEmpty()
        return "$start$end"
    }

    fun status(
        entry: ProductAccountEntry,
        multiple: Boolean,
        registration: ProductAccountRegistration?,
        runtimeStatus: ProductRegistrationStatus,
    ): ProductAccountStatus {
        // A per-account registration status, when present, overrides the runtime status.
        val status = registration?.status ?: runtimeStatus
        // Outgoing-only is shown only when there are several accounts, so a lone registered
        // account reads REGISTERED even if it does not receive calls.
        val outgoingOnly = multiple && !entry.settings.receivesCalls
        return when (status) {
            ProductRegistrationStatus.REGISTERED ->
                if (outgoingOnly) ProductAccountStatus.OUTGOING_ONLY
                else ProductAccountStatus.REGISTERED
            ProductRegistrationStatus.REGISTERING,
            ProductRegistrationStatus.RECONNECTING -> ProductAccountStatus.CONNECTING
            else -> ProductAccountStatus.UNAVAILABLE
        }
    }

    fun countLabel(count: Int): String = ProductText.quantity("pr_account_count", count, count)
}
