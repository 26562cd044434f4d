package pl.aldemex.sip.product

import java.util.Locale
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class AccountsTest {
    init { ProductText.install(ProductTextResources(Locale.ENGLISH)) }

    private fun account(id: String, label: String = "", receives: Boolean = true, default: Boolean = false) = ProductAccount(
        id, ProductEndpoint(ProductServiceProfile.SERVER, 5060, ProductEndpoint.TRANSPORT_UDP),
        ProductAccountSettings(accountId = id, label = label, receivesCalls = receives,
            serviceProfile = ProductServiceProfile.OTOTELEFON), default)

    @Test
    fun `J9 account list with registration status`() {
        val entries = ProductAccountManagement.entries(listOf(account("a", "Biuro", default = true), account("b", receives = false)))
        assertEquals(listOf("Biuro", "5060", "Account 2"), listOf(entries[0].name, entries[0].port, entries[1].name))
        val registered = ProductAccountRegistration("b", 1, false, ProductRegistrationStatus.REGISTERED)
        val cases = listOf(
            Triple(registered, ProductRegistrationStatus.UNREGISTERED, ProductAccountStatus.OUTGOING_ONLY),
            Triple(null, ProductRegistrationStatus.RECONNECTING, ProductAccountStatus.CONNECTING),
            Triple(null, ProductRegistrationStatus.REGISTERING, ProductAccountStatus.CONNECTING),
            Triple(null, ProductRegistrationStatus.UNREGISTERED, ProductAccountStatus.UNAVAILABLE),
        )
        for ((registration, runtime, expected) in cases) {
            assertEquals(expected, ProductAccountManagement.status(entries[1], true, registration, runtime))
        }
        assertEquals("Outgoing only", ProductAccountStatus.OUTGOING_ONLY.label)
        // Outgoing-only is shown only when there are several accounts.
        assertEquals(ProductAccountStatus.REGISTERED,
            ProductAccountManagement.status(entries[1], false, registered, ProductRegistrationStatus.UNREGISTERED))
    }
}
