package pl.aldemex.sip.product

/**
 * Policy for an incoming call while another one is active. Only
 * [SecondCallPolicy.NOTIFY] is honoured; every other value behaves as
 * [SecondCallPolicy.BUSY] through [SecondCallPolicy.effective].
 */
enum class SecondCallPolicy {
    BUSY,
    SIGNAL_ONLY,
    CALL_WAITING,
    NOTIFY;

    fun effective(): SecondCallPolicy = if (this == NOTIFY) NOTIFY else BUSY

    fun rejects(
        currentGeneration: Long?,
        currentCallId: Long?,
        generation: Long,
        callId: Long,
        managedCallActive: Boolean = false
    ): Boolean = when (effective()) {
        BUSY -> {
            // The dialog already in progress, matched on both generation and call id, is never
            // rejected as a second call.
            val isCurrentDialog = currentGeneration == generation && currentCallId == callId
            !isCurrentDialog && (managedCallActive || currentCallId != null)
        }
        else -> false
    }

    companion object {
        /**
         * Null, unknown and non-NOTIFY stored names all load as BUSY.
         */
        fun fromStored(value: String?): SecondCallPolicy =
            entries.firstOrNull { it.name == value }?.effective() ?: BUSY
    }
}
