package pl.aldemex.sip.product

// Dopuszczalne okresy przechowywania nagrań rozmów w dniach;
// wartość 0 (NEVER) oznacza „nie usuwaj”.
object RecordingRetention {
    const val NEVER = 0
    const val DEFAULT_DAYS = 30

    fun valid(days: Int): Boolean = days in OPTIONS

    fun label(days: Int) =
        if (days == NEVER) ProductText.get("pr_never")
        else ProductText.quantity("pr_after_days", days, days)

    /**
     * NEVER is listed so that 0 passes valid. Any other count, e.g. 14, is rejected.
     */
    val OPTIONS = listOf(7, 30, 90, NEVER)
}
