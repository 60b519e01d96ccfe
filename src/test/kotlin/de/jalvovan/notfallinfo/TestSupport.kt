package de.jalvovan.notfallinfo

import MastStandIn
import android.app.Application
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import de.jalvovan.notfallinfo.audio.AlarmSoundManager
import de.jalvovan.notfallinfo.crypto.CryptoManager
import de.jalvovan.notfallinfo.data.AlertRepository
import de.jalvovan.notfallinfo.mesh.BleSwarmManager
import de.jalvovan.notfallinfo.model.EmergencyAlert
import de.jalvovan.notfallinfo.model.EmergencyShelter
import de.jalvovan.notfallinfo.network.MastConnector
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Gemeinsame Hilfen der Tests: Behörden-Schlüssel aus stubs/, Start der MainActivity, Mast. */
object TestSupport {
    /**
     * Lazily reads the last non-blank, non-# line of the file, relative to the working directory,
     * as the Base64 PKCS8 key that sign and login use.
     */
    val authorityKey: String by lazy {
        File("stubs/authority-key.txt").readLines().last { it.isNotBlank() && !it.startsWith("#") }.trim()
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access builds a new AlertRepository on the current application.
     */
    val repository: AlertRepository get() = AlertRepository(app)
    val swarm: BleSwarmManager get() = BleSwarmManager.getInstance(app)

    /**
     * setup() takes the activity through create, start and resume; idle then runs whatever it
     * posted.
     */
    fun startActivity(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs posted work until [condition] holds; background threads get time between rounds. */
    fun waitUntil(condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not reached")
    }

    /**
     * check throws IllegalStateException if importAuthorityKey returns false.
     */
    fun login() = check(CryptoManager(app).importAuthorityKey(authorityKey))

    /** Signs as the authority does, with the stubs/ key. */
    fun sign(payload: String): String {
        // Decodes the Base64 key as PKCS8 EC, signs the UTF-8 bytes with SHA256withECDSA and
        // returns the signature in Base64 without line breaks.
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(authorityKey, Base64.NO_WRAP)))
        return Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(payload.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
    }

    /**
     * The signature covers alertPayload's id, timestamp, message, region and geometry but not ttl,
     * so a copy with another ttl still verifies while any other change fails.
     */
    fun signedAlert(id: Long, region: String, msg: String, lat: Double = 0.0, lon: Double = 0.0, rad: Double = 0.0, ttl: Int = 5) =
        EmergencyAlert(id, "16.12.2026 10:00", msg, true, region, lat, lon, rad, ttl,
            sign(CryptoManager.alertPayload(id, "16.12.2026 10:00", msg, region, lat, lon, rad)))

    /**
     * Every field except id, name and address is fixed, and all of them are inside the signed
     * shelterPayload.
     */
    fun signedShelter(id: Long, name: String, addr: String = "Hauptstraße 1") =
        EmergencyShelter(id, name, addr, "[THW] Feldbetten", "80 Plätze", 51.03, 7.56, "16.12.2026 11:00",
            sign(CryptoManager.shelterPayload(id, "16.12.2026 11:00", name, addr, "[THW] Feldbetten", "80 Plätze", 51.03, 7.56)))

    /** A picked tone that Robolectric's MediaPlayer can play (its AudioTrack plays no static track). */
    fun playableTone(): Uri = Uri.parse("content://media/internal/audio/media/7").also {
        // Registers a 5000 ms duration with no preparation delay for this URI so the shadow
        // MediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, it), ShadowMediaPlayer.MediaInfo(5000, 0))
    }

    /**
     * Uses the swarm packet keys: ts, msg, sig, reg, lat, lon, rad and ttl.
     */
    fun alertJson(alert: EmergencyAlert): String = JSONObject().put("kind", "ALERT").put("id", alert.id)
        .put("ts", alert.timestamp).put("msg", alert.message).put("sig", alert.signature).put("reg", alert.regionId)
        .put("lat", alert.centerLat).put("lon", alert.centerLon).put("rad", alert.radiusKm).put("ttl", alert.ttl).toString()

    fun shelterJson(s: EmergencyShelter): String = JSONObject().put("kind", "SHELTER")
        .put("id", s.id).put("name", s.name).put("addr", s.address).put("info", s.info).put("cap", s.capacity)
        .put("lat", s.latitude).put("lon", s.longitude).put("ts", s.timestamp).put("sig", s.signature).toString()

    fun startMast(): MastStandIn = MastStandIn(0).start().also {
        // port() gives the port the server actually listens on, and it is written where
        // MastConnector reads the host.
        System.setProperty(MastConnector.PROP_MAST_HOST, "127.0.0.1:${it.port()}")
    }

    /** The swarm's private state, as the app holds it. */
    fun swarmField(name: String): Any? =
        BleSwarmManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(swarm)

    fun swarmPayload(): JSONObject = JSONObject(swarmField("currentPayload") as String)

    /** Hands a packet to the swarm as its UDP and GATT receivers do. */
    fun swarmReceive(json: String) {
        BleSwarmManager::class.java.getDeclaredMethod("processReceivedSwarmPayload", String::class.java)
            .apply { isAccessible = true }.invoke(swarm, json)
    }

    /** The singleton outlives a test's application: stop it and forget it. */
    fun resetSwarm() {
        val field = BleSwarmManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
        // Returns early when no instance exists yet.
        val old = field.get(null) as BleSwarmManager? ?: return
        // Stopping first closes the old socket, lock and heartbeat before the field is cleared and
        // the next getInstance builds afresh.
        old.stopSwarm()
        field.set(null, null)
    }

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Types [text] into the latest dialog's only text field and confirms it. */
    fun submitDialog(text: String) {
        val dialog = latestDialog()
        viewsIn<android.widget.EditText>(dialog.window!!.decorView).single().setText(text)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun allViews(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

    inline fun <reified T : View> viewsIn(root: View): List<T> = allViews(root).filterIsInstance<T>()
}

/** Base of the app's tests: a fresh swarm, no mast unless a test starts the stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Set only through startMast, so stopMast stops whatever a test started.
     */
    var mast: MastStandIn? = null

    @Before
    fun freshApp() {
        TestSupport.resetSwarm()
        // Silences an alarm left playing by an earlier test.
        AlarmSoundManager.stopAlarm()
        System.setProperty(MastConnector.PROP_MAST_HOST, "127.0.0.1:9")
    }

    @After
    fun stopMast() {
        mast?.stop()
        // Resetting again ensures no swarm socket or lock carries into the next test.
        TestSupport.resetSwarm()
    }

    fun startMast(): MastStandIn = TestSupport.startMast().also { mast = it }
}
