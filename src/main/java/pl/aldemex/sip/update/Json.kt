package pl.aldemex.sip.update

internal class Json(private val input: String) {
    /**
     * Skips a leading byte-order mark.
     */
    private var at = if (input.startsWith("\uFEFF")) 1 else 0

    fun read(): Any? {
        require(input.length <= 65_536)
        val result = value(0)
        space()
        // Anything after the value other than whitespace is rejected, for example "1 2".
        require(at == input.length)
        return result
    }

    private fun space() {
        while (at < input.length && input[at] in " \n\r\t") at++
    }

    private fun take(character: Char) {
        space()
        // Skips whitespace, then consumes exactly the given character.
        require(at < input.length && input[at++] == character)
    }

    private fun string(): String {
        take('"')
        val output = StringBuilder()
        while (at < input.length) {
            val current = input[at++]
            if (current == '"') return output.toString()
            // Raw control characters are rejected, so they must appear escaped.
            require(current >= ' ')
            output.append(
                if (current == '\\') {
                    require(at < input.length)
                    when (val escaped = input[at++]) {
                        '"', '\\', '/' -> escaped
                        'b' -> '\b'
                        'f' -> '\u000C'
                        'n' -> '\n'
                        'r' -> '\r'
                        't' -> '\t'
                        'u' -> {
                            require(at + 4 <= input.length)
                            input.substring(at, at + 4).toInt(16).toChar()
                                .also { at += 4 }
                        }
                        else -> error("JSON escape")
                    }
                } else {
                    current
                },
            )
        }
        // Reached when the input ends before the closing quote.
        error("JSON string")
    }

    private fun value(depth: Int): Any? {
        // The top-level value is depth 0, so a value nested 12 containers deep is rejected.
        require(depth < 12)
        space()
        require(at < input.length)
        return when (input[at]) {
            '{' -> {
                at++
                space()
                val result = linkedMapOf<String, Any?>()
                if (at < input.length && input[at] == '}') {
                    at++
                    return result
                }
                while (true) {
                    val key = string()
                    // Duplicate keys are rejected.
                    require(key !in result)
                    take(':')
                    result[key] = value(depth + 1)
                    space()
                    require(at < input.length)
                    val next = input[at++]
                    if (next == '}') return result
                    // After a comma the loop calls string(), so a trailing comma before '}' fails
                    // on the missing quote.
                    require(next == ',')
                }
            }
            '[' -> {
                at++
                space()
                val result = mutableListOf<Any?>()
                if (at < input.length && input[at] == ']') {
                    at++
                    return result
                }
                while (true) {
                    result += value(depth + 1)
                    space()
                    require(at < input.length)
                    val next = input[at++]
                    if (next == ']') return result
                    // A trailing comma before ']' reaches the bare-token branch with an empty
                    // token, which the number pattern rejects.
                    require(next == ',')
                }
            }
            '"' -> string()
            else -> {
                val start = at
                // A bare token ends at whitespace, a comma, ']' or '}'.
                while (at < input.length && input[at] !in " ,]}\n\r\t") at++
                val token = input.substring(start, at)
                when (token) {
                    "true" -> true
                    "false" -> false
                    "null" -> null
                    else -> {
                        // Allows no leading zeros, no '+' sign and no '.' without digits after it.
                        require(token.matches(Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")))
                        // Fractions, exponents and out-of-range integers are only marked, not parsed.
                        if (token.none { it == '.' || it == 'e' || it == 'E' }) {
                            // For example, 9223372036854775808 overflows Long and becomes the
                            // marker, and -0 becomes 0.
                            token.toLongOrNull() ?: JsonNonInteger
                        } else {
                            JsonNonInteger
                        }
                    }
                }
            }
        }
    }
}
