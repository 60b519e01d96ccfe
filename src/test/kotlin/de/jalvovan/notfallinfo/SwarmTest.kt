/*
 * Tests BleSwarmManager's two transports: a UDP mesh on the loopback address, and BLE advertising,
 * GATT serving and scanning under Robolectric shadows. ALERT, SHELTER and SHELTER_DELETE packets
 * take effect only when their authority signature verifies. SOS_E2EE envelopes are relayed either
 * way but stored only when the imported key opens them. A relayed alert loses one TTL step, and
 * one packet can carry the sender's held shelters, deletions and history. Private state such as
 * currentPayload and udpSocket is read by reflection through TestSupport.swarmField.
 */
package de.jalvovan.notfallinfo

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.view.View
import de.jalvovan.notfallinfo.TestSupport.repository
import de.jalvovan.notfallinfo.TestSupport.signedAlert
import de.jalvovan.notfallinfo.TestSupport.signedShelter
import de.jalvovan.notfallinfo.TestSupport.swarm
import de.jalvovan.notfallinfo.TestSupport.waitUntil
import de.jalvovan.notfallinfo.crypto.CryptoManager
import de.jalvovan.notfallinfo.mesh.BleSwarmManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SwarmTest : AppTest() {

    /** Starts the UDP fast mesh on 127.0.0.1:41112 as startSwarm does. */
    private fun startUdp() {
        // No alert is passed, and the socket is opened asynchronously, so the helper polls until
        // udpSocket is set.
        swarm.startSwarm(null, null)
        waitUntil { TestSupport.swarmField("udpSocket") != null }
    }

    /**
     * A throwaway socket sends one datagram to the swarm's loopback port and is closed by use.
     */
    private fun udpSend(json: String) = DatagramSocket().use {
        val data = json.toByteArray()
        it.send(DatagramPacket(data, data.size, InetAddress.getLoopbackAddress(), 41112))
    }

    @Test
    fun udpAlertIsVerifiedStoredRelayedOrBuffered() {
        repository.setSubscribedRegion("Wiehl")
        repository.saveLastKnownLocation(50.95, 7.55)
        val shown = mutableListOf<Long>()
        val buffered = mutableListOf<Long>()
        swarm.onNewSwarmAlertReceived = { shown += it.id }
        swarm.onBufferedAlertReceived = { buffered += it.id }
        val activity = TestSupport.startActivity().get()
        startUdp()

        val alert = signedAlert(501, "Wiehl", "Gasaustritt", ttl = 3)
        udpSend(TestSupport.alertJson(signedAlert(504, "Morsbach", "Sturm").copy(regionId = "Wiehl", radiusKm = 50.0)))
        // Id changed but signature kept, so the signed payload no longer matches.
        udpSend(TestSupport.alertJson(alert.copy(id = 502, signature = alert.signature)))
        udpSend(TestSupport.alertJson(alert))
        // Of 504, 502 and 501 only the correctly signed 501 reaches the display callback.
        waitUntil { shown.isNotEmpty() }
        assertEquals(listOf(501L), shown)
        assertEquals(501L, repository.getLatestAlert()!!.id)
        // Relaying lowers the received ttl by one: 3 becomes 2. ttl is not in alertPayload, so the
        // signature still holds.
        assertEquals(2, TestSupport.swarmPayload().getInt("ttl"))

        // Signed for Morsbach with a 2 km radius centred about 16 km from the stored location; it
        // goes to the buffered callback, not the display one.
        udpSend(TestSupport.alertJson(signedAlert(503, "Morsbach", "Waldbrand", 50.865, 7.73, 2.0)))
        waitUntil { buffered.isNotEmpty() }
        assertEquals(listOf(503L), buffered)
        assertEquals(501L, repository.getLatestAlertForRegion("Wiehl")!!.id)
        // Both alerts are in the history, newest first, while Wiehl's latest stays 501.
        assertEquals(listOf(503L, 501L), repository.getAllAlertsHistory().map { it.id })
        assertTrue(activity.binding.tvRegionHelp.text.startsWith("1 Warnung"))
    }

    @Test
    fun signedShelterAndDeletionApplyUnsignedDoNot() {
        val added = mutableListOf<Long>()
        val removed = mutableListOf<Long>()
        swarm.onNewShelterReceived = { added += it.id }
        swarm.onShelterRemoved = { removed += it }
        val activity = TestSupport.startActivity().get()
        startUdp()
        // Blank signature.
        udpSend(TestSupport.shelterJson(signedShelter(601, "Ohne Sig").copy(signature = "")))
        // Latitude and info are changed after signing, so only 602 should be added.
        udpSend(TestSupport.shelterJson(signedShelter(603, "Verlegt").copy(latitude = 50.5, info = "[THW] Betten frei")))
        udpSend(TestSupport.shelterJson(signedShelter(602, "Feuerwache Halle")))
        waitUntil { added.isNotEmpty() }
        assertEquals(listOf(602L), repository.getDynamicShelters().map { it.id })
        // The list is redrawn by hand before the empty hint is checked.
        activity.renderShelterList()
        assertEquals(View.GONE, activity.binding.tvNoSheltersYet.visibility)

        // An unsigned deletion must leave 602 in place; only the signed one below removes it.
        udpSend("""{"kind":"SHELTER_DELETE","id":602,"ts":"t","sig":""}""")
        val sig = TestSupport.sign("602|DELETE|16.12.2026 13:00")
        udpSend("""{"kind":"SHELTER_DELETE","id":602,"ts":"16.12.2026 13:00","sig":"$sig"}""")
        waitUntil { removed.isNotEmpty() }
        assertEquals(listOf(602L), removed)
        assertTrue(repository.getDynamicShelters().isEmpty())
        // The stored deletion record keeps the signature that came with the packet.
        assertEquals(sig, repository.getDeletedShelterRecords().single().signature)
        assertEquals(View.VISIBLE, activity.binding.tvNoSheltersYet.visibility)
    }

    @Test
    fun sosEnvelopeIsReadByAuthorityAndCarriedByCitizen() {
        val got = mutableListOf<String>()
        swarm.onNewSosReceived = { got += it.details }
        startUdp()
        val crypto = CryptoManager(TestSupport.app)
        // Builds an SOS_E2EE packet whose envelope only the authority key can open.
        fun sos(id: Long) = """{"kind":"SOS_E2EE","id":$id,"envelope":"${crypto.encryptSosForAuthority(
            """{"id":$id,"ts":"10:00","type":"Unfall","details":"Hilfe $id","loc":"B256"}""")}"}"""

        udpSend(sos(701))
        // Without the key the envelope is still relayed and becomes the current payload, but
        // nothing is stored or reported.
        waitUntil { (swarmPayloadOrNull()?.optLong("id")) == 701L }
        assertTrue(repository.getSosAlerts().isEmpty())
        assertTrue(got.isEmpty())

        TestSupport.login()
        udpSend(sos(702))
        waitUntil { got.isNotEmpty() }
        assertEquals(listOf("Hilfe 702"), got)
        assertEquals(listOf(702L), repository.getSosAlerts().map { it.id })
    }

    /**
     * Unlike swarmPayload, this tolerates a swarm that has no payload yet.
     */
    private fun swarmPayloadOrNull() = (TestSupport.swarmField("currentPayload") as String?)?.let { JSONObject(it) }

    @Test
    fun syncBundleBringsWhatTheSenderHeld() {
        repository.saveShelter(signedShelter(801, "Halle A"))
        repository.removeShelter(802, "16.12.2026 14:00", TestSupport.sign("802|DELETE|16.12.2026 14:00"))
        repository.saveAlertToHistory(signedAlert(803, "Lindlar", "Sturm"))
        // The broadcast packet also bundles what the sender holds: shelter 801, deletion 802 and
        // alert 803.
        swarm.broadcastShelter(signedShelter(804, "Halle B"))
        val packet = TestSupport.swarmField("currentPayload") as String
        // The bundle must stay within 1400 bytes.
        assertTrue(packet.toByteArray().size <= 1400)

        repository.clearAll()
        // Clearing the repository and the singleton makes this swarm a new receiver.
        TestSupport.resetSwarm()
        startUdp()
        // Unsigned packets with the same ids must not keep the signed ones out.
        udpSend("""{"kind":"SHELTER","id":801,"name":"Halle A","sig":""}""")
        udpSend("""{"kind":"SHELTER_DELETE","id":802,"ts":"t","sig":""}""")
        udpSend(packet)
        waitUntil { repository.getDynamicShelters().size == 2 }
        assertEquals(setOf(801L, 804L), repository.getDynamicShelters().map { it.id }.toSet())
        assertTrue(repository.isShelterDeleted(802))
        assertEquals(listOf(803L), repository.getAllAlertsHistory().map { it.id })
    }

    @Test
    fun bleAdvertisesServesAndReadsPackets() {
        val adapter = (TestSupport.app.getSystemService(BluetoothManager::class.java) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        val alert = signedAlert(0x01020304, "ALLE", "Probealarm")
        swarm.startSwarm(alert, alert.signature)
        // Advances the main looper clock 100 ms so work timed by startSwarm runs and advertising
        // is requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        // Robolectric's advertiser keeps no data for the variant with a scan response: the
        // request and the packet it names are checked here, the byte layout on the scan side.
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        // The advertised packet is alert 0x01020304 and is not an SOS.
        assertEquals(listOf(alert.id, false), listOf(TestSupport.swarmField("lastPacketId"), TestSupport.swarmField("isLastSos")))
        val server = TestSupport.swarmField("gattServer") as BluetoothGattServer
        val peer = adapter.getRemoteDevice("11:22:33:44:55:66")
        val char = server.getService(BleSwarmManager.SERVICE_UUID).getCharacteristic(BleSwarmManager.CHAR_UUID)
        // A read request on the swarm characteristic is answered with the bytes of currentPayload.
        shadowOf(server).gattServerCallback.onCharacteristicReadRequest(peer, 1, 0, char)
        assertEquals(TestSupport.swarmField("currentPayload"), String(shadowOf(server).responses.last()))

        val incoming = signedAlert(0x0A0B0C0D, "ALLE", "Sirenenprobe")
        val record = ScanRecord.parseFromBytes(byteArrayOf(8, 0x16, 0xA0.toByte(), 0xBB.toByte(), 'A'.code.toByte(), 0x0D, 0x0C, 0x0B, 0x0A))
        // A scan result from the peer makes the scanner callback open a GATT connection, which the
        // next line picks up.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(peer, record, -50, 0L))
        val gatt: BluetoothGatt = shadowOf(peer).bluetoothGatts.single()
        // Nothing is stored until the characteristic is actually read.
        assertNull(repository.getAllAlertsHistory().find { it.id == incoming.id })
        // The read value goes through the same verification as UDP packets, so the signed alert
        // becomes latest.
        shadowOf(gatt).gattCallback.onCharacteristicRead(gatt, char, TestSupport.alertJson(incoming).toByteArray(), BluetoothGatt.GATT_SUCCESS)
        TestSupport.idle()
        assertEquals(incoming.id, repository.getLatestAlert()!!.id)
        assertFalse(repository.getAllAlertsHistory().isEmpty())

        // A peer still connected when Bluetooth goes off must not hold the carousel back afterwards.
        shadowOf(server).gattServerCallback.onConnectionStateChange(peer, 0, BluetoothProfile.STATE_CONNECTED)
        TestSupport.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        TestSupport.idle()
        assertTrue((TestSupport.swarmField("connectedGattDevices") as Set<*>).isEmpty())
    }

    @Test
    fun stopSwarmReleasesUdpSocketLockAndHeartbeat() {
        // startSwarm takes one WifiManager lock for the UDP mesh.
        val wifi = shadowOf(TestSupport.app.getSystemService(WifiManager::class.java))
        startUdp()
        assertEquals(1, wifi.activeLockCount)
        swarm.stopSwarm()
        // Passes when the socket is either null or closed.
        assertTrue((TestSupport.swarmField("udpSocket") as DatagramSocket?)?.isClosed != false)
        // The heartbeat runnable must no longer be queued on the swarm's handler.
        assertFalse((TestSupport.swarmField("mainHandler") as Handler).hasCallbacks(TestSupport.swarmField("udpHeartbeatRunnable") as Runnable))
        // The lock may be released after stopSwarm returns, so its count is polled.
        waitUntil { wifi.activeLockCount == 0 }
    }
}
