/*
 * Tells the provider profile from a custom one by server address alone, then derives the namespace
 * that accounts on that server share.
 */
package pl.aldemex.sip.product

/**
 * The provider's profile has internal numbers; a custom server has none.
 */
enum class ProductServiceProfile(val internalNumbersSupported: Boolean) {
    OTOTELEFON(true),
    CUSTOM(false);

    companion object {
        /** The provider's SIP server, used when a start link names no server of its own. */
        const val SERVER = "203.0.113.66"

        /**
         * A surrounding space or a different letter case still counts as the provider server.
         */
        fun forServer(server: String): ProductServiceProfile =
            if (server.trim().equals(SERVER, ignoreCase = true)) OTOTELEFON else CUSTOM

        /**
         * Every provider server shares one namespace; any other server is its own, case aside.
         */
        fun networkNamespace(server: String): String =
            if (forServer(server) == OTOTELEFON) SERVER else server.trim().lowercase()
    }
}
