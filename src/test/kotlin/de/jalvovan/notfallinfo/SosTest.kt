/*
 * Covers the citizen SOS flow and the authority inbox. A described emergency is stored as the
 * citizen's own SOS, broadcast by the swarm as an SOS_E2EE envelope that only the imported
 * authority key opens, and sent to the mast. Cancelling removes it from repository, swarm and
 * screen, and blocks its return. An authority receiving envelopes lists them newest first and
 * dismisses them one by one.
 */
package de.jalvovan.notfallinfo

import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import de.jalvovan.notfallinfo.TestSupport.repository
import de.jalvovan.notfallinfo.TestSupport.waitUntil
import de.jalvovan.notfallinfo.crypto.CryptoManager
import de.jalvovan.notfallinfo.service.EmergencyMonitorService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class SosTest : AppTest() {

    private fun sendSos(activity: MainActivity, details: String) {
        activity.binding.btnSosCall.performClick()
        // The SOS dialog has one text field for the details; submitDialog fills it and confirms.
        TestSupport.submitDialog(details)
    }

    @Test
    fun citizenSendsSosToSwarmAndMast() {
        val mast = startMast()
        val activity = TestSupport.startActivity().get()
        // Empty details are refused with a toast and nothing is stored.
        sendSos(activity, "")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bitte beschreiben"))
        assertTrue(repository.getSosAlerts().isEmpty())

        sendSos(activity, "Rauch im Keller")
        val sos = repository.getSosAlerts().single()
        assertEquals(sos.id, repository.getMyOwnSosId())
        // The id is nonzero and fits an unsigned 32-bit value.
        assertTrue(sos.id in 1..0xFFFFFFFFL)
        assertEquals("Feuer", sos.type)
        assertTrue(sos.locationInfo.startsWith("Regionszentrum ALLE"))
        assertEquals(View.VISIBLE, activity.binding.cardActiveCitizenSos.visibility)
        assertEquals("🆘 Ihr Notruf ist aktiv: Feuer", activity.binding.tvActiveCitizenSosTitle.text.toString())

        val payload = TestSupport.swarmPayload()
        assertEquals("SOS_E2EE", payload.getString("kind"))
        // The authority key is imported only now, after sending, so the envelope was built without
        // it and must open with it.
        TestSupport.login()
        val opened = JSONObject(CryptoManager(activity).decryptSosWithPrivateKey(payload.getString("envelope"))!!)
        assertEquals(listOf(sos.id.toString(), "Feuer", "Rauch im Keller", sos.locationInfo),
            listOf("id", "type", "details", "loc").map { opened.getString(it) })
        waitUntil { mast.sos.isNotEmpty() }
        // The mast receives the details with the location appended in brackets, e.g. "Rauch im
        // Keller [<locationInfo>]".
        assertEquals(listOf("Feuer", "Rauch im Keller [${sos.locationInfo}]"), mast.sos.single().toList())

        // A new activity still shows the card because the own SOS id is kept in the repository.
        TestSupport.startActivity().get().let { again ->
            assertEquals(View.VISIBLE, again.binding.cardActiveCitizenSos.visibility)
        }
    }

    @Test
    fun cancellingWithdrawsOwnSos() {
        val activity = TestSupport.startActivity().get()
        sendSos(activity, "Eingeklemmt im Auto")
        val sos = repository.getSosAlerts().single()
        activity.binding.btnCancelCitizenSos.performClick()
        assertEquals(View.GONE, activity.binding.cardActiveCitizenSos.visibility)
        assertTrue(repository.getSosAlerts().isEmpty())
        assertEquals(null, repository.getMyOwnSosId())
        @Suppress("UNCHECKED_CAST")
        assertFalse((TestSupport.swarmField("activeSosEnvelopes") as Map<Long, String>).containsKey(sos.id))
        // The withdrawn id is refused if a relayed copy comes back.
        assertFalse(repository.saveIncomingSos(sos))
        // With no alert stored, the swarm is left with nothing to broadcast.
        assertNull(TestSupport.swarmField("currentPayload"))

        // With a signed alert at hand the swarm goes back to it, not to the withdrawn SOS.
        val alert = TestSupport.signedAlert(311, "ALLE", "Unwetter")
        repository.saveAlert(alert)
        sendSos(activity, "Keller unter Wasser")
        activity.binding.btnCancelCitizenSos.performClick()
        assertEquals(listOf("ALERT", alert.id), TestSupport.swarmPayload().let { listOf(it.getString("kind"), it.getLong("id")) })
    }

    @Test
    fun authorityInboxListsAndDismissesSwarmSos() {
        TestSupport.login()
        Robolectric.buildService(EmergencyMonitorService::class.java).create()
        val activity = TestSupport.startActivity().get()
        assertEquals(View.VISIBLE, activity.binding.tvNoSosYet.visibility)
        val crypto = CryptoManager(activity)
        for ((id, type) in listOf(301L to "Feuer", 302L to "Unfall")) {
            // Each SOS is encrypted for the authority and then handed to the swarm's receiver as a
            // received SOS_E2EE packet.
            val env = crypto.encryptSosForAuthority("""{"id":$id,"ts":"10:0$id","type":"$type","details":"Hilfe $id","loc":"GPS 51.0, 7.5"}""")
            TestSupport.swarmReceive("""{"kind":"SOS_E2EE","id":$id,"envelope":"$env"}""")
        }
        TestSupport.idle()
        val inbox = activity.binding.llSosInboxContainer
        // Newest first: 302 Unfall lists above 301 Feuer.
        assertEquals(listOf("🆘 Unfall", "🆘 Feuer"), TestSupport.viewsIn<TextView>(inbox)
            .filter { it !is MaterialButton }.map { it.text.lines().first() })
        assertEquals(View.GONE, activity.binding.tvNoSosYet.visibility)
        // The first button belongs to the top entry, 302, so only 301 remains; the last button
        // then empties the inbox and brings back the empty hint.
        TestSupport.viewsIn<MaterialButton>(inbox).first().performClick()
        assertEquals(listOf(301L), repository.getSosAlerts().map { it.id })
        TestSupport.viewsIn<MaterialButton>(inbox).single().performClick()
        assertEquals(View.VISIBLE, activity.binding.tvNoSosYet.visibility)
    }
}
