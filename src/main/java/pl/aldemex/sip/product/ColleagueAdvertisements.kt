/*
 * Turns each new configuration list into withdraw and announce changes for colleague entries on
 * the current Wi-Fi network. update keeps the announced set and network between calls, so callers
 * pass the full list each time.
 */
package pl.aldemex.sip.product

class ColleagueAdvertisements {
    data class Change(val accountId: String?, val action: ColleagueAdvertisementPolicy.Action, val config: ColleagueConfig) {
        override fun toString(): String = "ColleagueAdvertisementChange($action)"
    }

    private var active = linkedMapOf<String?, ColleagueConfig>()
    private var network: Long? = null

    fun update(configs: List<ColleagueConfig>, wifiNetwork: Long?): List<Change> {
        val next = if (wifiNetwork == null) {
            linkedMapOf<String?, ColleagueConfig>()
        } else {
            // Keeps the first MAX eligible configs, one per account id, in input order; no network
            // means nothing is announced.
            LinkedHashMap(eligible(configs).take(MAX).associateBy { it.accountId })
        }
        val networkChanged = wifiNetwork != network
        val changes = mutableListOf<Change>()
        // After a network switch everything is withdrawn and re-announced; otherwise only changed
        // or removed entries are, withdrawals first.
        active.forEach { (id, old) -> if (networkChanged || next[id] != old) changes += Change(id, ColleagueAdvertisementPolicy.Action.WITHDRAW, old) }
        next.forEach { (id, config) -> if (networkChanged || active[id] != config) changes += Change(id, ColleagueAdvertisementPolicy.Action.ANNOUNCE, config) }
        active = next
        network = wifiNetwork
        return changes
    }

    companion object {
        const val MAX = 4
        private fun eligible(configs: List<ColleagueConfig>) = configs.distinctBy { it.accountId }.filter { it.canAdvertise(true) }
        fun overLimit(configs: List<ColleagueConfig>) = eligible(configs).drop(MAX).map { it.accountId }.toSet()
    }
}
