/*
 * Checks an account start link and turns it into login, password and options, or null for anything
 * not accepted. Outer versions 5 and 7 hold an encrypted inner link, which is decrypted and parsed
 * again as an https link with authenticated set; only that path unlocks q and t and sets
 * managedPassword. Other links are split into pairs, decoded, checked per version and packed into
 * AccountStartOptions.
 */
package pl.aldemex.sip.product

import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64

/**
 * Private constructor: every instance comes out of parse, after all its checks.
 */
class AccountStartLink private constructor(
    val login: String,
    val password: String,
    val options: AccountStartOptions = AccountStartOptions()
) {
    val managedPassword: Boolean get() = options.managedPassword

    companion object {
        const val MAX_LENGTH = 2048
        const val MAX_MANAGED_LENGTH = 8192
        const val NUMBER_LIMIT = 10
        val INVALID_MESSAGE: String get() = ProductText.get("pr_invalid_start_code_ask_for_a")
        private val v2Keys = setOf("v", "l", "p", "w", "m", "r")
        private val v3Keys = v2Keys + setOf("n", "o", "d")
        private val v4Keys = v3Keys + "e"
        private val v6Keys = v4Keys + setOf("s", "q")
        private val managedExtensionKeys = v6Keys + "t"
        private val loginPattern = Regex("[A-Za-z0-9_.~+\\-]{1,128}")

        /**
         * The public entry is always unauthenticated, so q, t and a managed password can only come
         * through a managed wrapper.
         */
        fun parse(raw: String?): AccountStartLink? = parse(raw, false)

        private fun parse(raw: String?, authenticated: Boolean): AccountStartLink? {
            // Length is first capped at the larger managed limit; the 2048 limit for plain links
            // is applied after the managed branch.
            if (raw == null || raw.length !in 1..MAX_MANAGED_LENGTH) return null
            return try {
                val uri = URI(raw)
                // Components are compared raw and exactly, so any other host or path, or an extra
                // query or fragment, rejects the link.
                val https = uri.scheme == "https" && uri.rawAuthority == "accounts.example" &&
                    uri.rawPath == "/start" && uri.rawQuery == null
                val legacy = uri.scheme == "bitcaller" && uri.rawAuthority == "konto" &&
                    uri.rawPath.isNullOrEmpty() && uri.rawFragment == null
                if (!https && !legacy) return null
                // The https form carries its payload in the fragment, the legacy form in the
                // query.
                val fragment = (if (https) uri.rawFragment else uri.rawQuery) ?: return null
                if (fragment.startsWith("v=5&") || fragment.startsWith("v=7&")) {
                    // Managed links wrap an encrypted inner link that is parsed as authenticated
                    if (authenticated) return null
                    val outerVersion = if (fragment.startsWith("v=7&")) "7" else "5"
                    if (!fragment.matches(Regex("v=$outerVersion&b=[A-Za-z0-9_-]+"))) return null
                    val inner = ManagedAccountCrypto.decrypt(
                        fragment.removePrefix("v=$outerVersion&b=")) ?: return null
                    // Outer 7 must wrap an inner v=6 link and outer 5 an inner v=4 link.
                    if (!inner.startsWith(if (outerVersion == "7") "v=6&" else "v=4&"))
                        return null
                    val opened = parse("https://accounts.example/start#$inner", true)
                        ?: return null
                    // Inner v4 and v6 links may omit p, but a managed link must supply a password.
                    if (opened.password.isEmpty()) return null
                    return AccountStartLink(opened.login, opened.password, AccountStartOptions(
                        `extension` = opened.options.extension,
                        mainNumber = opened.options.mainNumber,
                        recordingSignature = opened.options.recordingSignature,
                        numbers = opened.options.numbers,
                        accountLabel = opened.options.accountLabel,
                        port = opened.options.port,
                        recordingValidUntil = opened.options.recordingValidUntil,
                        managedPassword = true,
                        server = opened.options.server,
                        recordingPolicy = opened.options.recordingPolicy,
                        transcriptionAllowed = opened.options.transcriptionAllowed))
                }
                if (raw.length > MAX_LENGTH) return null
                val parts = fragment.split('&')
                // Thirteen parts is the number of distinct allowed keys, since duplicates are
                // refused below.
                if (parts.size !in 2..13) return null
                val values = mutableMapOf<String, String>()
                for (part in parts) {
                    val separator = part.indexOf('=')
                    // A separator below 1 means either no '=' or an empty key.
                    if (separator < 1) return null
                    val key = part.substring(0, separator)
                    // Unknown or repeated keys reject the whole link.
                    if (key !in managedExtensionKeys || key in values) return null
                    val encoded = part.substring(separator + 1)
                    if (encoded.any { ch -> ch.code > 127 }) return null
                    // Percent-decode as Latin-1, then strictly reinterpret the bytes as UTF-8
                    val latin = URLDecoder.decode(encoded.replace("+", "%2B"), "ISO-8859-1")
                    values[key] = Charsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(latin.toByteArray(Charsets.ISO_8859_1))).toString()
                }
                val login = values["l"] ?: return null
                val version = values["v"]
                // A missing p is tolerated only for v4 and v6, giving an empty password.
                val password = values["p"] ?: run {
                    if (version !in setOf("4", "6")) return null
                    ""
                }
                // A missing v is null and fails both checks; only the legacy form accepts v1.
                if (https && version !in setOf("2","3","4","6")) return null
                if (!https && version !in setOf("1","2","3","4","6")) return null
                if (version == "2" && !v2Keys.containsAll(values.keys)) return null
                if (version == "3" && !v3Keys.containsAll(values.keys)) return null
                if (version == "4" && !v4Keys.containsAll(values.keys)) return null
                // q and t are accepted only inside an authenticated v6 link that has a password.
                if ("q" in values &&
                    (!authenticated || version != "6" || password.isEmpty())
                ) return null
                if ("t" in values) {
                    if (!authenticated || version != "6" || password.isEmpty())
                        return null
                    if (values["t"] !in setOf("on", "off")) return null
                }
                if (version == "1" && values.keys != setOf("v", "l", "p")) return null
                // && binds tighter than ||: the 1..128 length check is skipped only for v4 or v6
                // without p, where the password is empty; any present password must be printable
                // ASCII without spaces.
                if (!login.matches(loginPattern) ||
                    (version !in setOf("4", "6") || "p" in values) &&
                        password.length !in 1..128 ||
                    password.any { it.code !in 33..126 }
                ) return null
                // d holds base64url UTF-8 text; malformed base64 or UTF-8 throws and ends in the
                // catch below.
                val numbers = values["d"]?.let { encoded ->
                    if (!encoded.matches(Regex("[A-Za-z0-9_-]+"))) return null
                    val bytes = Base64.getUrlDecoder().decode(encoded)
                    // Only the canonical unpadded encoding is accepted
                    if (Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) != encoded)
                        return null
                    val decoded = Charsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes)).toString()
                    // The payload must start with v1 and a newline and decode to 1 to 10 entries,
                    // each with a number accepted by validCityNumber.
                    if (!decoded.startsWith("v1\n")) return null
                    MyNumbers.decode(decoded)?.takeIf { list ->
                        list.size in 1..NUMBER_LIMIT &&
                            list.all { entry -> InternalNumbers.validCityNumber(entry.number) }
                    } ?: return null
                }
                // t maps to null when absent, true for on and false for off; managedPassword is
                // true only on the authenticated path.
                val options = AccountStartOptions(
                    `extension` = values["w"],
                    mainNumber = values["m"],
                    recordingSignature = values["r"],
                    numbers = numbers,
                    accountLabel = values["n"],
                    port = values["o"],
                    recordingValidUntil = values["e"],
                    managedPassword = authenticated,
                    server = values["s"],
                    recordingPolicy = values["q"],
                    transcriptionAllowed = values["t"]?.let { policy -> policy == "on" })
                if (!options.valid()) return null
                AccountStartLink(login, password, options)
            } catch (e: Exception) {
                // Any Exception from URI parsing, decoding or helpers becomes null, so bad input
                // is reported as absence rather than thrown.
                null
            }
        }
    }

    /**
     * Keeps login and password out of logs and string output.
     */
    override fun toString() = "AccountStartLink(redacted)"
}
