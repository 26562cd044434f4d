/*
 * Caps stored call entries: the first RECENT entries are always kept, later ones only with a
 * non-blank note, and checkNewNote refuses a new note once NOTES is reached.
 */
package pl.aldemex.sip.product

object CallNoteRetention {
    const val RECENT = 500

    const val NOTES = 5000

    const val MAX_ENTRIES = RECENT + NOTES

    fun <T> retain(entries: List<T>, note: (T) -> String): List<T> =
        entries.filterIndexed { index, entry -> index < RECENT || note(entry).isNotBlank() }

    fun checkNewNote(previous: String, next: String, count: Int) {
        if (previous.isBlank() && next.isNotBlank() && count >= NOTES) throw CallNoteLimitException()
    }
}
