/*
 * Tests the authority tab: logging in with the private key by hand or through a scanner intent,
 * revoking the key, and broadcasting a signed alert. The send form is shown only while a key is
 * stored, which locked() checks. A broadcast must be saved in the repository with a signature that
 * CryptoManager verifies. It must also go out as a swarm payload and reach the mast started by
 * startMast.
 */
package de.jalvovan.notfallinfo

import android.app.Activity
import android.content.Intent
import android.view.View
import de.jalvovan.notfallinfo.TestSupport.repository
import de.jalvovan.notfallinfo.TestSupport.waitUntil
import de.jalvovan.notfallinfo.crypto.CryptoManager
import de.jalvovan.notfallinfo.model.RegionConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CommanderTest : AppTest() {

    /**
     * Opens the manual key dialog and submits the given text through it.
     */
    private fun enterKey(activity: MainActivity, key: String) {
        activity.binding.btnEnterKeyManual.performClick()
        TestSupport.submitDialog(key)
    }

    /**
     * Locked means both conditions hold: the login box is visible and the send form is gone.
     */
    private fun locked(activity: MainActivity) =
        activity.binding.boxLoginRequired.visibility == View.VISIBLE && activity.binding.boxCommanderSendForm.visibility == View.GONE

    @Test
    fun loginByHandOrScannerAndRevoke() {
        val activity = TestSupport.startActivity().get()
        val b = activity.binding
        assertTrue(locked(activity))
        enterKey(activity, "")
        assertEquals("Bitte den Behörden-Schlüssel eingeben.", ShadowToast.getTextOfLatestToast())
        // Overwriting characters 60 to 63 of the valid key must be refused with the invalid-key
        // toast, and the tab must stay locked.
        enterKey(activity, TestSupport.authorityKey.replaceRange(60, 64, "AAAA"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Schlüssel ungültig"))
        assertTrue(locked(activity))

        // Institution index 2 is the THW entry. The status line and the commander's institution
        // spinner then take it over.
        b.spinnerLoginInstitution.setSelection(2)
        enterKey(activity, TestSupport.authorityKey)
        assertEquals(View.VISIBLE, b.boxCommanderSendForm.visibility)
        assertEquals("🔓 Angemeldet: ⚙️ Technisches Hilfswerk (THW)", b.tvCommanderAuthStatus.text.toString())
        assertEquals("⚙️ Technisches Hilfswerk (THW)", b.spinnerCommanderInstitution.selectedItem)

        b.btnRevokeAuth.performClick()
        assertTrue(locked(activity))
        b.btnScanQrCamera.performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.SCANNER_ACTION, scan.intent.action)
        // The scanner returns the key in the SCAN_RESULT extra, and it is imported like a typed
        // key.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", TestSupport.authorityKey))
        assertEquals(View.VISIBLE, b.boxCommanderSendForm.visibility)

        b.btnRevokeAuth.performClick()
        // With checkActivities(true), Robolectric fails to start an intent that no installed
        // activity handles, so the scanner launch fails and the app shows its fallback toast.
        shadowOf(TestSupport.app).checkActivities(true)
        b.btnScanQrCamera.performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kein QR-Scanner installiert"))
        assertTrue(locked(activity))
    }

    @Test
    fun broadcastSignedAlertToMastSwarmAndAlertTab() {
        val mast = startMast()
        TestSupport.login()
        repository.setSubscribedRegion("Engelskirchen")
        val activity = TestSupport.startActivity().get()
        val b = activity.binding
        b.spinnerCommanderInstitution.setSelection(2)
        b.spinnerCommanderRegion.setSelection(RegionConfig.REGIONS.indexOf("Engelskirchen"))
        TestSupport.idle()
        assertEquals("Die Meldung beginnt mit: [⚙️ Technisches Hilfswerk (THW)]", b.tvCommanderInstitutionHint.text.toString())
        b.etCommanderMsg.setText("Hochwasser an der Agger")
        // Only the typed text is counted, 23 characters here, against the 90-character limit; the
        // institution prefix is not included.
        assertEquals("23 / 90 Zeichen (Funk-Telegramm-Limit)", b.tvCommanderCharCounter.text.toString())
        b.etCommanderRadius.setText("5")
        b.btnBroadcastSwarm.performClick()

        // The stored message gains the institution prefix on a line of its own, and its center is
        // the configured coordinates of the chosen region.
        val alert = repository.getLatestAlert()!!
        assertEquals("[⚙️ Technisches Hilfswerk (THW)]\nHochwasser an der Agger", alert.message)
        assertEquals(Triple("Engelskirchen", 5.0, RegionConfig.getRegionCoordinates("Engelskirchen")),
            Triple(alert.regionId, alert.radiusKm, alert.centerLat to alert.centerLon))
        // A separate CryptoManager verifies the stored fields, which shows the signed text was
        // built from exactly these values.
        assertTrue(CryptoManager(activity).verifyMessage(alert.id, alert.timestamp, alert.message, alert.signature,
            alert.regionId, alert.centerLat, alert.centerLon, alert.radiusKm))
        assertEquals(alert.id, TestSupport.swarmPayload().getLong("id"))
        assertEquals("Hochwasser an der Agger", b.tvMessageBody.text.toString())
        // The mast's reply arrives asynchronously. The toast confirms the app took the alert over
        // from the mast, and the mast must have received exactly one alert with this id.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Warnung vom LoRa-Mast übernommen." }
        assertTrue(mast.alerts.single().contains("\"id\":${alert.id}"))
    }

    @Test
    fun emptyMessageIsRefused() {
        val mast = startMast()
        TestSupport.login()
        val activity = TestSupport.startActivity().get()
        // Broadcasting with an empty text field must store nothing and send no request to the
        // mast.
        activity.binding.btnBroadcastSwarm.performClick()
        TestSupport.idle()
        assertEquals("Bitte eine Warnmeldung eingeben.", ShadowToast.getTextOfLatestToast())
        assertNull(repository.getLatestAlert())
        assertTrue(mast.requests.isEmpty())
    }
}
