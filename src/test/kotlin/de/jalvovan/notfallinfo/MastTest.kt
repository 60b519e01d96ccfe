/*
 * Exercises MastConnector and the manual-scan button against a local MastStandIn server that
 * records each request as method, path and body. Seeded mast content is pulled, checked against
 * the authority signature and stored in AlertRepository. Local signed shelters and deletions are
 * pushed before shelters are pulled. Every publish call returns false once the server is stopped.
 * Tests that need the mast call startMast first so the host property points at it, and AppTest
 * stops it afterwards.
 */
package de.jalvovan.notfallinfo

import android.content.Context
import android.net.ConnectivityManager
import de.jalvovan.notfallinfo.TestSupport.repository
import de.jalvovan.notfallinfo.TestSupport.signedAlert
import de.jalvovan.notfallinfo.TestSupport.signedShelter
import de.jalvovan.notfallinfo.TestSupport.waitUntil
import de.jalvovan.notfallinfo.network.MastConnector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MastTest : AppTest() {
    /**
     * A getter, so every use builds a new MastConnector on the current application after the test
     * body has started its mast.
     */
    private val connector get() = MastConnector(TestSupport.app)

    @Test
    fun manualScanStoresSignedDataAndDropsForgedData() {
        val mast = startMast()
        // Alerts 101 and 102 are the ones that would reach this subscribed region if their
        // signatures were not checked.
        repository.setSubscribedRegion("Wiehl")
        val good = signedAlert(100, "Wiehl", "[🚒 Feuerwehr OBK]\nBrücke gesperrt")
        mast.alerts.add(TestSupport.alertJson(good))
        // Keeps alert 100's signature but changes id and message, both part of alertPayload, so
        // verification must fail and the alert must be dropped.
        mast.alerts.add(TestSupport.alertJson(good.copy(id = 101, message = "Gefälscht")))
        // Signed for Morsbach, then relabelled Wiehl; the region is inside the signed
        // alertPayload, so this one fails too.
        mast.alerts.add(TestSupport.alertJson(signedAlert(102, "Morsbach", "Waldbrand").copy(regionId = "Wiehl")))
        mast.shelters[5001] = TestSupport.shelterJson(signedShelter(5001, "Turnhalle Nord"))
        // Latitude and capacity are changed after signing; both are in shelterPayload, so 5008
        // must be rejected.
        mast.shelters[5008] = TestSupport.shelterJson(signedShelter(5008, "Halle Ost").copy(latitude = 50.9, capacity = "900 Plätze"))
        mast.shelters[5002] = """{"id":5002,"name":"Ohne Signatur","addr":"X","ts":"t"}"""

        val activity = TestSupport.startActivity().get()
        activity.binding.btnManualScan.performClick()
        // While the scan runs the button is disabled and relabelled; waitUntil polls the looper
        // until the scan re-enables it.
        assertFalse(activity.binding.btnManualScan.isEnabled)
        assertEquals("Suche Mast…", activity.binding.btnManualScan.text.toString())
        waitUntil { activity.binding.btnManualScan.isEnabled }

        assertEquals("Mast jetzt abfragen", activity.binding.btnManualScan.text.toString())
        assertTrue(activity.binding.tvLastScanTime.text.startsWith("Letzter Scan:"))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("erfolgreich vom LoRa-Mast synchronisiert"))
        // Of alerts 100, 101 and 102 only the verified 100 becomes latest, and the body shows the
        // message without its bracketed tag line.
        assertEquals(100L, repository.getLatestAlert()!!.id)
        assertEquals("Brücke gesperrt", activity.binding.tvMessageBody.text.toString())
        assertEquals(listOf(100L), repository.getAllAlertsHistory().map { it.id })
        // Of shelters 5001, 5008 and 5002 only 5001 verifies.
        assertEquals(listOf(5001L), repository.getDynamicShelters().map { it.id })
    }

    @Test
    fun signedDeletionOnMastRemovesShelterOnNextScan() {
        val mast = startMast()
        repository.saveShelter(signedShelter(5003, "Halle Süd"))
        // A deletion is signed over "id|DELETE|timestamp", the same form ShelterTest verifies.
        val sig = TestSupport.sign("5003|DELETE|16.12.2026 12:00")
        mast.deletedShelters.add("""{"id":5003,"ts":"16.12.2026 12:00","sig":"$sig"}""")
        // Reuses 5003's signature for id 5004, so the signed text no longer matches and 5004 must
        // stay.
        mast.deletedShelters.add("""{"id":5004,"ts":"16.12.2026 12:00","sig":"$sig"}""")
        repository.saveShelter(signedShelter(5004, "Halle West"))

        // Calls syncWithMast directly, without the activity; the result names only the shelters it
        // actually removed.
        val result = runBlocking { connector.syncWithMast() }
        assertEquals(listOf(5003L), result.deletedShelterIds)
        assertEquals(listOf(5004L), repository.getDynamicShelters().map { it.id })
    }

    @Test
    fun syncPushesSignedStateBeforePulling() {
        val mast = startMast()
        repository.saveShelter(signedShelter(5005, "Schule"))
        // Stores a signed deletion record for 5006, which was never saved, so the sync has a
        // deletion to push.
        repository.removeShelter(5006, "16.12.2026 12:00", TestSupport.sign("5006|DELETE|16.12.2026 12:00"))
        runBlocking { connector.syncWithMast() }
        // Keeps method and path only, e.g. "POST /api/shelters {...}" becomes "POST
        // /api/shelters".
        val paths = mast.requests.map { it.substringBefore(" {") }
        // The message is fetched first, then local deletions and shelters are pushed, and only
        // then are shelters pulled back.
        assertEquals(listOf("GET /api/message", "POST /api/shelter/delete", "POST /api/shelters", "GET /api/shelters"), paths)
        assertTrue(mast.shelters.containsKey(5005L))
        assertTrue(mast.deletedShelters.single().contains("\"id\":5006"))
    }

    @Test
    fun publishCallsReachMastAndFailQuietlyWithoutIt() {
        val mast = startMast()
        val alert = signedAlert(200, "Lindlar", "Stromausfall")
        val shelter = signedShelter(5007, "Bürgerhaus")
        runBlocking {
            // Each publish call returns true once the running mast has taken the request.
            assertTrue(connector.publishAlertToMast(alert, alert.signature))
            assertTrue(connector.publishShelterToMast(shelter))
            assertTrue(connector.deleteShelterOnMast(5007, "ts1", "sig1"))
            assertTrue(connector.sendSos("Feuer", "Rauch [GPS]"))
        }
        assertTrue(mast.alerts.single().contains("\"msg\":\"Stromausfall\""))
        assertTrue(mast.shelters.isEmpty())
        assertEquals("""{"id":5007,"ts":"ts1","sig":"sig1"}""", mast.deletedShelters.single())
        // An SOS reaches the mast as a type and details pair.
        assertEquals(listOf("Feuer", "Rauch [GPS]"), mast.sos.single().toList())
        // With the server stopped, the same four calls must return false instead of throwing.
        mast.stop()
        runBlocking {
            assertFalse(connector.publishAlertToMast(alert, alert.signature))
            assertFalse(connector.publishShelterToMast(shelter))
            assertFalse(connector.deleteShelterOnMast(5007, "ts1", "sig1"))
            assertFalse(connector.sendSos("Feuer", "x"))
        }
    }

    @Test
    fun scanWithNothingNewEndsInWifiFallbackAndResetsButton() {
        val activity = TestSupport.startActivity().get()
        activity.binding.btnManualScan.performClick()
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The callback is only registered after the mast requests have failed, so the test polls
        // until it appears.
        waitUntil { shadowOf(cm).networkCallbacks.isNotEmpty() }
        assertFalse(activity.binding.btnManualScan.isEnabled)
        // Reporting the network as unavailable ends the scan, re-enables the button and shows the
        // no-mast toast.
        shadowOf(cm).networkCallbacks.forEach { it.onUnavailable() }
        TestSupport.idle()
        assertTrue(activity.binding.btnManualScan.isEnabled)
        assertEquals("Kein Mast in Reichweite.", ShadowToast.getTextOfLatestToast())
        assertNull(repository.getLatestAlert())
    }
}
