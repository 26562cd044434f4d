/*
 * Holds one account's settings as an immutable value, and its companion decides whether a changed
 * endpoint or login keeps them or replaces them. By default myNumbers comes from the city number
 * in internalNumbers, and only its first entry can take the confirmed flag of internalNumbers.
 */
package pl.aldemex.sip.product

import java.util.UUID

data class ProductAccountSettings(
    val accountId: String = UUID.randomUUID().toString(),
    val presentedName: String = "",
    val serviceProfile: ProductServiceProfile = ProductServiceProfile.CUSTOM,
    val internalNumbers: InternalNumbers = InternalNumbers(),
    val myNumbers: List<DdiEntry> = MyNumbers.migrate(internalNumbers.cityNumber, emptyList())
        .mapIndexed { idx, entry ->
            entry.copy(confirmed = idx == 0 && internalNumbers.confirmed)
        },
    val secondCallPolicy: SecondCallPolicy = SecondCallPolicy.BUSY,
    val label: String = "",
    val receivesCalls: Boolean = true,
    val managedPassword: Boolean = false,
    val recordingSignature: String? = null,
    val serviceCodeGrant: String? = null,
    val recordingValidUntil: String? = null,
    val recordingPolicy: String? = null,
    val transcriptionAllowed: Boolean = true,
) {
    companion object {
        const val LABEL_MAX_LENGTH = 30

        fun normalizedLabel(value: String): String? {
            val label = value.trim()
            return label.takeIf {
                // Runs on the trimmed text and counts code points, not chars, so a character
                // outside the basic plane counts once; null means the label is over 30 or still
                // holds a control character.
                it.codePointCount(0, it.length) <= LABEL_MAX_LENGTH && it.none(Char::isISOControl)
            }
        }

        // The previous settings are kept only when the login is unchanged and
        // either the endpoint is the same, or the previous settings had the
        // OTOTELEFON profile and both endpoints use the same transport on
        // OTOTELEFON servers. Otherwise fresh settings are created.
        fun forCandidate(
            previous: ProductAccountSettings?,
            previousEndpoint: ProductEndpoint?,
            previousLogin: ByteArray?,
            endpoint: ProductEndpoint,
            login: ByteArray,
        ): ProductAccountSettings {
            val identityUnchanged = previousEndpoint == endpoint
            val bootstrapToManaged = previous?.serviceProfile == ProductServiceProfile.OTOTELEFON &&
                previousEndpoint != null &&
                previousEndpoint.transport == endpoint.transport &&
                ProductServiceProfile.forServer(previousEndpoint.server) == ProductServiceProfile.OTOTELEFON &&
                ProductServiceProfile.forServer(endpoint.server) == ProductServiceProfile.OTOTELEFON
            // contentEquals compares the login bytes, since == on arrays compares references; a
            // null previousLogin makes this false.
            val managedIdentityMatches = previous != null &&
                previousLogin?.contentEquals(login) == true &&
                (identityUnchanged || bootstrapToManaged)
            return if (managedIdentityMatches) {
                // The !! cannot throw here because managedIdentityMatches already requires
                // previous to be non-null.
                previous!!
            } else {
                // Fresh settings take a new random accountId and a profile chosen from the new
                // server, with every other field at its default.
                ProductAccountSettings(
                    serviceProfile = ProductServiceProfile.forServer(endpoint.server),
                )
            }
        }
    }
}
