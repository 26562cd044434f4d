/*
 * Thrown by CallNoteRetention.checkNewNote when adding a note would exceed the note limit.
 */
package pl.aldemex.sip.product

class CallNoteLimitException : IllegalStateException("call_note_limit")
