/*
 * Tells whether a timestamp falls in a calendar-day window ending now: TODAY from local midnight,
 * WEEK from midnight six days back (seven days), MONTH thirty days; later timestamps are excluded.
 */
package pl.aldemex.sip.product

import java.time.ZonedDateTime

enum class ConversationPeriod(val label: String) {
    TODAY("call_search_today"), WEEK("call_search_week"), MONTH("call_search_month"), ALL("call_search_all");

    fun includes(epochMillis: Long, now: ZonedDateTime = ZonedDateTime.now()): Boolean {
        if (this == ALL) return true
        val days = when (this) { TODAY -> 0L; WEEK -> 6L; MONTH -> 29L; ALL -> 0L }
        val start = now.toLocalDate().minusDays(days).atStartOfDay(now.zone).toInstant().toEpochMilli()
        return epochMillis in start..now.toInstant().toEpochMilli()
    }
}
