/*
 * Holds a set of blocked numbers and a flag for unknown callers, and decides whether a caller is
 * blocked. Instances are immutable, so add and remove return copies. Numbers are stored in
 * normalized form, so entries added from raw text match the normalized lookup in blocks.
 */
package pl.aldemex.sip.product

import pl.aldemex.sip.call.ProductDialNumberPolicy

/**
 * Numery, z których klient nie chce odbierać połączeń.
 */
data class ProductCallBlocking(
    val numbers: Set<String> = emptySet(),
    val blockUnknown: Boolean = false,
) {
    val enabled: Boolean
        get() = blockUnknown || numbers.isNotEmpty()

    /**
     * Restricted callers and numbers that fail normalization count as unknown, so they are blocked
     * only when blockUnknown is set.
     */
    fun blocks(number: String?, restricted: Boolean = false): Boolean {
        val normalized = if (restricted) null else ProductDialNumberPolicy.normalize(number)
        return if (normalized == null) blockUnknown else normalized in numbers
    }

    /**
     * A blocked caller's history result becomes BLOCKED_NUMBER in place of ordinaryResult.
     */
    fun rejectedHistoryResult(
        number: String?,
        ordinaryResult: Int,
        restricted: Boolean = false,
    ): Int = if (blocks(number, restricted)) ProductUserMessages.BLOCKED_NUMBER else ordinaryResult

    /**
     * Returns null for input that cannot be normalized, or for a new number once the set holds
     * MAX_NUMBERS. A number already in the set is still accepted at the limit.
     */
    fun add(raw: String): ProductCallBlocking? {
        val normalized = ProductDialNumberPolicy.normalize(raw) ?: return null
        if (normalized !in numbers && numbers.size >= MAX_NUMBERS) return null
        return copy(numbers = numbers + normalized)
    }

    /**
     * Input that cannot be normalized returns this instance unchanged.
     */
    fun remove(raw: String): ProductCallBlocking =
        ProductDialNumberPolicy.normalize(raw)
            ?.let { copy(numbers = numbers - it) }
            ?: this

    /**
     * Shows only the count, so the blocked numbers themselves stay out of logs.
     */
    override fun toString(): String =
        "ProductCallBlocking(count=${numbers.size}, blockUnknown=$blockUnknown)"

    companion object {
        /** Maksymalna liczba zablokowanych numerów. */
        const val MAX_NUMBERS = 1000
    }
}
