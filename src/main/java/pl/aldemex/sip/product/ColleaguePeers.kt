/*
 * Keeps discovered peers by service name and lists their entries deduplicated and sorted by
 * number.
 */
package pl.aldemex.sip.product

/** Bounded in-memory list of discovered peers. */
class ColleaguePeers {
    private val services = linkedMapOf<String, ColleagueProtocol.Peer>()
    fun put(service: String, peer: ColleagueProtocol.Peer) {
        // Existing services are always updated; new ones are dropped once 200 are stored.
        if (service in services || services.size < 200) services[service] = peer
    }
    fun remove(service: String) { services -= service }
    fun clear() = services.clear()
    fun entries(): List<InternalDirectoryEntry> = services.values.map { it.entry }.distinctBy { it.number }.sortedBy { it.number }
}
