/*
 * Limits service-code entry using a State persisted through the read and write callbacks. The
 * failure is written before apply runs, so an interrupted attempt still counts. From five failures
 * on, attempts return LOCKED until LOCK_MS has passed, timed by elapsed time within one boot and
 * by wall time otherwise.
 */
package pl.aldemex.sip.recording

class ServiceCodeAttempts(
    private val read: () -> State,
    private val write: (State) -> Boolean
) {
    data class State(val failures: Int = 0, val wall: Long = 0, val elapsed: Long = 0, val boot: Int = -1)

    fun attempt(wall: Long, elapsed: Long, boot: Int, apply: () -> ServiceCodeResult): ServiceCodeResult {
        var state = read()
        if (state.failures >= 5) {
            val after = if (state.boot == boot) elapsed - state.elapsed else wall - state.wall
            if (after < LOCK_MS) return ServiceCodeResult.LOCKED
            state = State()
        }

        // Count the attempt before applying the code
        val reserved = State(state.failures + 1, wall, elapsed, boot)
        if (!write(reserved)) return ServiceCodeResult.UNAVAILABLE
        val result = apply()
        /**
         * An accepted code clears the counter, an unavailable one restores the earlier state so it
         * is not counted, and an invalid one keeps the reservation.
         */
        if ((result == ServiceCodeResult.ACCEPTED || result == ServiceCodeResult.UNAVAILABLE) &&
            !write(if (result == ServiceCodeResult.ACCEPTED) State() else state)) {
            return ServiceCodeResult.UNAVAILABLE
        }
        return if (result == ServiceCodeResult.INVALID && reserved.failures >= 5) ServiceCodeResult.LOCKED else result
    }

    companion object { const val LOCK_MS = 15 * 60 * 1000L }
}
