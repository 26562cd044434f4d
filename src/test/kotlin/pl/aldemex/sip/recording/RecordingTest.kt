/*
 * Tests recording rules. RecordingCapabilityPolicy sets a build's mode and whether recording is
 * on. RecordingEntitlement.resolve picks a grant kind from provider policy or legacy unlocks.
 * RecordingUnlock checks signatures and dates, ServiceCode reads and verifies dialler codes, and
 * ServiceCodeAttempts locks after repeated failures with state kept in a caller-supplied store.
 * The march timestamp fixes "now" at 2030-03-01T12:00Z so date comparisons do not depend on the
 * clock.
 */
package pl.aldemex.sip.recording

import java.time.Instant
import java.util.Locale
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import pl.aldemex.sip.product.ProductText
import pl.aldemex.sip.product.ProductTextResources

class RecordingTest {
    init { ProductText.install(ProductTextResources(Locale.ENGLISH)) }

    private val march = Instant.parse("2030-03-01T12:00:00Z").toEpochMilli()

    @Test
    fun `the recording mode of a build and whether it is on`() {
        // With a false first argument ON becomes SELECTED; with true, OFF stays OFF and the
        // default is SELECTED.
        assertEquals(RecordingAvailability.SELECTED, RecordingCapabilityPolicy.mode(false, RecordingAvailability.ON))
        assertEquals(RecordingAvailability.OFF, RecordingCapabilityPolicy.mode(true, RecordingAvailability.OFF))
        assertEquals(RecordingAvailability.SELECTED, RecordingCapabilityPolicy.mode(true))
        val selected = RecordingCapabilityPolicy.mode(false)
        // SELECTED is enabled only when the second argument is true, while OFF is never enabled.
        assertEquals(listOf(false, true), listOf(false, true).map { RecordingCapabilityPolicy.isEnabled(selected, it) })
        assertFalse(RecordingCapabilityPolicy.isEnabled(RecordingAvailability.OFF, true))
        // parse trims whitespace but is case-sensitive: " ON\n" gives ON, while "on" and null give
        // null.
        assertEquals(RecordingAvailability.ON, RecordingCapabilityPolicy.parse(" ON\n"))
        assertEquals(listOf(null, null), listOf("on", null).map(RecordingCapabilityPolicy::parse))
    }

    /**
     * Defaults describe a provider account with no signature, unmanaged and not legacy, evaluated
     * at march.
     */
    private fun resolve(login: String = "desk12", provider: Boolean = true, signature: String? = null, until: String? = null,
                        service: Boolean = false, managed: Boolean = false, policy: String? = null, legacy: Boolean = false) =
        RecordingEntitlement.resolve(login, provider, signature, until, service, march, managed, policy, legacy)

    @Test
    fun `who may record, by provider policy or by the legacy unlocks`() {
        assertEquals(RecordingGrantKind.PERPETUAL, resolve().kind)
        assertEquals(RecordingGrantKind.PERPETUAL, resolve(policy = "default").kind)
        // A managed policy date equal to today still counts, giving TIMED with that date.
        assertEquals(RecordingEntitlement(RecordingGrantKind.TIMED, "2030-03-01"), resolve(managed = true, policy = "2030-03-01"))
        // NONE for a date already past, a month without a leading zero, "off", a date on an
        // unmanaged account, and a non-provider account.
        val none = mapOf("ended" to resolve(managed = true, policy = "2030-02-28"), "malformed" to resolve(managed = true, policy = "2030-3-31"),
            "off" to resolve(managed = true, policy = "off"), "unmanaged" to resolve(policy = "2030-03-31"), "custom" to resolve(provider = false))
        for ((case, entitlement) in none) assertEquals(RecordingGrantKind.NONE, entitlement.kind, case)
        // Transcription needs both a provider account and the account's own permission.
        assertTrue(resolve().transcriptionAvailable())
        assertFalse(resolve().transcriptionAvailable(accountAllowsTranscription = false))
        assertFalse(resolve(provider = false).transcriptionAvailable())
        // With the legacy flag, desk001 plus service gives MAIN_ACCOUNT, but not off-provider;
        // desk12 with service gives PERPETUAL.
        assertEquals(RecordingGrantKind.MAIN_ACCOUNT, resolve(login = "desk001", service = true, legacy = true).kind)
        assertEquals(RecordingGrantKind.NONE, resolve(login = "desk001", provider = false, legacy = true).kind)
        assertEquals(RecordingGrantKind.PERPETUAL, resolve(service = true, legacy = true).kind)
        // Signed unlocks: none is made here, so every signature is refused.
        val forged = "A".repeat(86)
        assertEquals(RecordingGrantKind.NONE, resolve(signature = forged, until = "2030-03-31", legacy = true).kind)
        assertEquals(RecordingGrantKind.NONE, resolve(legacy = true).kind)
        assertFalse(RecordingUnlock.verify("desk12", forged))
        assertFalse(RecordingUnlock.verify("desk12", "A".repeat(85) + "B"))
        assertFalse(RecordingUnlock.replaces("desk12", null, null, forged, null))
        assertNull(RecordingUnlock.message("desk 12"))
        assertNull(RecordingUnlock.message("desk12", "2030-02-30"))
        // Only a strict four-digit-year yyyy-MM-dd naming a real day is accepted.
        for (bad in listOf("2030-02-30", "+2030-01-01", "2030-1-01", "20300-01-01")) assertNull(RecordingUnlock.date(bad), bad)
        // A date stays current through the last millisecond of that day in UTC.
        assertTrue(RecordingUnlock.isCurrent("2030-03-01", Instant.parse("2030-03-01T23:59:59.999Z").toEpochMilli()))
        assertFalse(RecordingUnlock.isCurrent("2030-03-01", Instant.parse("2030-03-02T00:00:00Z").toEpochMilli()))
    }

    @Test
    fun `a service code from the dialler is checked, with attempts limited`() {
        // fromDialer needs the "*#" prefix, exactly twelve digits and a closing '#'; anything else
        // gives "".
        assertTrue(ServiceCode.isServiceEntry("*#123"))
        assertEquals("000000000000", ServiceCode.fromDialer("*#000000000000#"))
        for (bad in listOf("*#00000000000#", "*#0000000000000#", "#*000000000000#", "*#000000000000")) assertEquals("", ServiceCode.fromDialer(bad))
        val throwaway = ByteArray(32) { 7 }
        // A right check digit still needs the app's key; a wrong one or a malformed code is refused first.
        for (code in listOf("000000000000", "000000000001", "00000000000a", "")) assertFalse(ServiceCode.verify("desk12", code, throwaway), code)
        assertFalse(ServiceCode.granted("desk12", "0".repeat(64), throwaway))
        assertFalse(ServiceCode.granted("desk12", null, throwaway))

        // The store reads from stored; the writer saves only while writable is true and returns
        // whether it did.
        var stored = ServiceCodeAttempts.State()
        var writable = true
        val attempts = ServiceCodeAttempts({ stored }) { state -> writable.also { if (it) stored = state } }
        var applied = 0
        // applied counts how often the code check actually runs.
        fun attempt(wall: Long, elapsed: Long, boot: Int, result: ServiceCodeResult) = attempts.attempt(wall, elapsed, boot) { applied++; result }
        // The fifth failure, at elapsed 5, returns LOCKED and starts the lock.
        val invalid = (1..5).map { attempt(it.toLong(), it.toLong(), 1, ServiceCodeResult.INVALID) }
        assertEquals(List(4) { ServiceCodeResult.INVALID } + ServiceCodeResult.LOCKED, invalid)
        val lock = ServiceCodeAttempts.LOCK_MS
        // On the same boot (1), elapsed time decides: lock+4 is one ms short of 5+lock, so it
        // stays locked. On boot 2, wall time lock+4 is compared with the wall time 5, also short.
        // Neither runs the check.
        assertEquals(ServiceCodeResult.LOCKED, attempt(lock * 9, lock + 4, 1, ServiceCodeResult.ACCEPTED))
        assertEquals(ServiceCodeResult.LOCKED, attempt(lock + 4, 0, 2, ServiceCodeResult.ACCEPTED))
        assertEquals(5, applied)
        // Elapsed lock+5 on boot 1 clears the lock even with wall time 0. Acceptance resets the
        // stored state.
        assertEquals(ServiceCodeResult.ACCEPTED, attempt(0, lock + 5, 1, ServiceCodeResult.ACCEPTED))
        assertEquals(ServiceCodeAttempts.State(), stored)
        attempt(1, 1, 1, ServiceCodeResult.INVALID)
        // UNAVAILABLE does not count as a failure, so failures stays 1.
        assertEquals(ServiceCodeResult.UNAVAILABLE, attempt(2, 2, 1, ServiceCodeResult.UNAVAILABLE))
        assertEquals(1, stored.failures)
        writable = false
        // With the store unwritable the check is not run (applied stays 8) and the result is
        // UNAVAILABLE.
        assertEquals(ServiceCodeResult.UNAVAILABLE, attempt(3, 3, 1, ServiceCodeResult.ACCEPTED))
        assertEquals(8, applied)
        assertEquals("Too many attempts. Try again in 15 minutes.", ServiceCodeResult.LOCKED.getMessage())
    }
}
