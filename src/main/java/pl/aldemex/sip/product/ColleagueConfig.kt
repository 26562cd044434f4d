package pl.aldemex.sip.product

data class ColleagueConfig(
    val server: String = "",
    val login: String = "",
    val profile: ProductServiceProfile = ProductServiceProfile.CUSTOM,
    val enabled: Boolean = false,
    /** Confirmation required besides [enabled] before the entry is advertised. */
    val confirmed: Boolean = false,
    /** Opt-out from advertising the entry. */
    val visible: Boolean = true,
    val extension: String = "",
    val name: String = "",
    val accountId: String? = null,
) {
    fun canBrowse(): Boolean = profile == ProductServiceProfile.OTOTELEFON && enabled && ColleagueProtocol.group(server, login) != null
    /**
     * Drops control, format, surrogate and line or paragraph separator characters, so an emoji
     * disappears entirely. Then the name is trimmed and cut to 40 chars, and a blank result falls
     * back to the localized default.
     */
    fun entry(): InternalDirectoryEntry = InternalDirectoryEntry(
        name.filter { !Character.isISOControl(it) && Character.getType(it) != Character.FORMAT.toInt() && !Character.isSurrogate(it) && it != '\u2028' && it != '\u2029' }.trim().take(40).ifBlank { ProductText.get("pr_colleague") },
        extension,
    )
    /** Advertised only on Wi-Fi, when browsing is possible and the entry is confirmed, visible and valid. */
    fun canAdvertise(wifi: Boolean): Boolean = wifi && canBrowse() && confirmed && visible && InternalDirectory.validEntry(entry())
    /**
     * Keeps server, login and names out of logs.
     */
    override fun toString(): String = "ColleagueConfig(redacted)"
}
