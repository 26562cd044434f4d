/*
 * Keeps one ColleagueAdvertisements instance, whose state carries over between update calls, and
 * reduces its results for a single config to the actions alone.
 */
package pl.aldemex.sip.product

/** Stateful enable/disable announcement policy. */
class ColleagueAdvertisementPolicy {
    enum class Action {
        WITHDRAW,
        ANNOUNCE
    }

    private val advertisements = ColleagueAdvertisements()

    fun update(config: ColleagueConfig, wifiNetwork: Long?): List<Action> =
        advertisements.update(listOf(config), wifiNetwork).map { it.action }
}
