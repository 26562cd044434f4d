/*
 * Replaces credentials, contact details and network or phone identifiers in report text with a
 * fixed placeholder. redact normalises the text and peels up to three layers of URL encoding, then
 * applies a fixed order of regex masks, ending with the caller's identities.
 */
package pl.aldemex.sip.product

import java.net.URLDecoder
import java.text.Normalizer

object ReportPrivacy {
    private const val MASK = "[ukryto]"

    fun redact(input: String, identities: Collection<String> = emptyList()): String {
        var result = canonical(input)
        // Each pass removes one encoding layer; '+' is escaped first so a literal plus survives
        // instead of turning into a space, and a malformed escape keeps the previous text.
        repeat(3) {
            result = runCatching {
                URLDecoder.decode(result.replace("+", "%2B"), "UTF-8")
            }.getOrDefault(result)
        }
        result = canonical(result)

        val labelText = "password|passwd|hasło|haslo|secret|token|login|username|user|kontakt|contact|display.?name|imię|imie|nazwisko|passwort|benutzername|contraseña|mot de passe|utilisateur"
        val label = "(?<![\\p{L}\\p{N}._])(?:$labelText)[\"']?"
        val quoted = "\"[^\"]*\"|'[^']*'"
        val value = "(?:$quoted|[^\\s,;<>\\[\\]{}\"']+)"
        result = Regex("(?is)($label\\s*[=:]\\s*)($value)").replace(result, ::maskValue)
        // Covers a label followed only by spaces and one value alone on its line, such as "token
        // abc123".
        result = Regex("(?im)^([\\t ]*(?:$labelText)[\\t ]+)([^\\s,;<>\\[\\]{}\"']+)[\\t ]*$")
            .replace(result, ::maskValue)
        result = Regex("(?im)((?<![\\p{L}\\p{N}._])(?:authorization|proxy-authorization)[\"']?\\s*(?:[=:]|[\\t ])\\s*)[^\\r\\n]*")
            .replace(result) { "${it.groupValues[1]}$MASK" }

        result = Regex("(?i)(?:sips?|tel|https?|bitcaller)\\s*:[^\\s<>]+").replace(result, MASK)
        result = Regex("(?i)[\\p{L}\\p{N}._%+\\-]+\\s*@\\s*[\\p{L}\\p{N}.\\-]+").replace(result, MASK)
        result = Regex("(?<![\\p{L}\\p{N}])(?:[0-9]{1,3}\\s*\\.\\s*){3}[0-9]{1,3}(?![0-9])").replace(result, MASK)
        result = Regex("(?i)(?<![\\p{L}\\p{N}])\\[?(?:[0-9a-f]{0,4}:){2,}[0-9a-f:.]*(?:%[\\p{L}\\p{N}_.-]+)?\\]?")
            .replace(result, MASK)
        // Requires at least six digits, with optional separators between them, so "+48 (12) 345"
        // is masked while "12345" stays.
        result = Regex("\\+?(?:[0-9][\\s()./\\p{Pd}]*){5,}[0-9]").replace(result, MASK)
        result = Regex("(?i)(?:v=[1-5]&|[?&#]b=)[^\\s<>]+").replace(result, MASK)
        result = Regex("(?i)%[0-9a-f]{2}(?:[^\\s]*)").replace(result, MASK)

        // Longest identities go first, so a shorter one cannot mask part of a longer one and leave
        // its remainder visible.
        identities
            .map(::canonical)
            .filter(String::isNotBlank)
            .distinct()
            .sortedByDescending(String::length)
            .forEach { identity ->
                result = Regex(
                    "(?<![\\p{L}\\p{N}])${Regex.escape(identity)}(?![\\p{L}\\p{N}])",
                    RegexOption.IGNORE_CASE
                ).replace(result, MASK)
            }
        return result
    }

    private fun maskValue(match: MatchResult): String {
        val value = match.groupValues[2]
        val suffix = if (value.startsWith('"') || value.startsWith("'")) {
            ""
        } else {
            // Trailing punctuation of an unquoted value is kept, so "token=abc)." becomes
            // "token=[ukryto]).".
            value.takeLastWhile { it in ".!?)]" }
        }
        return "${match.groupValues[1]}$MASK$suffix"
    }

    private fun canonical(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC)
            .filterNot {
                it.category == CharCategory.FORMAT ||
                    (it.isISOControl() && it !in "\n\r\t")
            }
            .map { character ->
                if (character.isDigit()) {
                    // Converts any Unicode decimal digit to ASCII, such as Arabic-Indic three to
                    // '3', so the digit patterns match it.
                    val digit = Character.digit(character, 10)
                    if (digit >= 0) {
                        ('0'.code + digit).toChar()
                    } else {
                        character
                    }
                } else {
                    character
                }
            }
            .joinToString("")
}
