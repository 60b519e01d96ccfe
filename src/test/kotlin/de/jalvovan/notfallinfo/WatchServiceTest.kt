/*
 * Robolectric tests that drive EmergencyMonitorService through the watch switch in MainActivity
 * and through TestSupport's mast and swarm helpers. They then check the notifications, alarm
 * sound, swarm listeners and screen text that result. switchWatch clicks the switch, takes the
 * Intent that the click started and feeds it to one shared ServiceController, so both clicks in a
 * test reach the same service instance. Alerts come either from a mast whose alerts list is filled
 * before the switch is flipped, or from TestSupport.swarmReceive. Home-region alerts are expected
 * under notification id 1120, and an SOS under its own id.
 */
package de.jalvovan.notfallinfo

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import de.jalvovan.notfallinfo.TestSupport.repository
import de.jalvovan.notfallinfo.TestSupport.signedAlert
import de.jalvovan.notfallinfo.TestSupport.waitUntil
import de.jalvovan.notfallinfo.audio.AlarmSoundManager
import de.jalvovan.notfallinfo.crypto.CryptoManager
import de.jalvovan.notfallinfo.service.EmergencyMonitorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class WatchServiceTest : AppTest() {
    /**
     * Nullable so that stopService can skip tests that never built a service; a test that destroys
     * the service itself sets this back to null, so it is not destroyed twice.
     */
    private var service: ServiceController<EmergencyMonitorService>? = null
    /**
     * A getter, so the manager is looked up again on every use rather than held across tests.
     */
    private val nm get() = TestSupport.app.getSystemService(NotificationManager::class.java)!!

    @After
    fun stopService() {
        service?.destroy()
    }

    /** Flips the switch in MainActivity and runs the service with the intent the switch sent. */
    private fun switchWatch(activity: MainActivity): Intent {
        activity.binding.switchWachdienst.performClick()
        val intent = shadowOf(TestSupport.app).nextStartedService
        // The controller is created only on the first call, with the first intent; later calls
        // reuse it, so the stop intent reaches the same instance that was started. The
        // startCommand arguments are flags 0 and startId 1.
        service = (service ?: Robolectric.buildService(EmergencyMonitorService::class.java, intent).create())
            .withIntent(intent).startCommand(0, 1)
        return intent
    }

    @Test
    fun switchStartsAndStopsForegroundWatch() {
        val activity = TestSupport.startActivity().get()
        assertEquals(EmergencyMonitorService.ACTION_START, switchWatch(activity).action)
        // The shadow is kept across the stop so that the stop assertions check the instance that
        // went into the foreground.
        val shadow = shadowOf(service!!.get())
        assertEquals("EMERGENCY_SERVICE_CHANNEL", shadow.lastForegroundNotification.channelId)
        assertTrue(activity.binding.tvWachdienstStatus.text.startsWith("🟢 Wachdienst aktiv"))

        assertEquals(EmergencyMonitorService.ACTION_STOP, switchWatch(activity).action)
        assertTrue(shadow.isForegroundStopped)
        assertTrue(shadow.notificationShouldRemoved)
        assertTrue(shadow.isStoppedBySelf)
        assertEquals("Wachdienst ist aus.", activity.binding.tvWachdienstStatus.text.toString())

        // The destroyed service leaves no callbacks in the swarm and stops its UDP mesh.
        service!!.destroy()
        // Cleared so that the @After hook does not destroy the controller a second time.
        service = null
        val swarm = TestSupport.swarm
        assertNull(swarm.onNetworkStateChanged)
        assertTrue(swarm.onNewSosReceivedListeners.isEmpty() && swarm.onNewShelterReceivedListeners.isEmpty())
        // Exactly one swarm-alert listener is expected to remain after the destroy.
        assertEquals(1, swarm.onNewSwarmAlertReceivedListeners.size)
        assertEquals(false, TestSupport.swarmField("udpRunning"))
    }

    @Test
    fun newHomeAlertOnMastNotifiesOnceAndShows() {
        val mast = startMast()
        repository.setSubscribedRegion("Wiehl")
        val alert = signedAlert(901, "Wiehl", "[🚒 Feuerwehr OBK]\nEvakuierung Ortsteil Bielstein")
        mast.alerts.add(TestSupport.alertJson(alert))
        AlarmSoundManager.setCustomRingtone(TestSupport.app, TestSupport.playableTone(), "Gong")
        val activity = TestSupport.startActivity().get()
        switchWatch(activity)

        waitUntil { shadowOf(nm).getNotification(1120) != null }
        val notification = shadowOf(nm).getNotification(1120)
        assertEquals("EMERGENCY_HIGH_PRIORITY_CHANNEL", notification.channelId)
        assertEquals(alert.message, notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(repository.isAlertNotified(901))
        waitUntil { AlarmSoundManager.isCurrentlyPlaying() }
        waitUntil { activity.binding.tvMessageBody.text.toString() == "Evakuierung Ortsteil Bielstein" }

        // Cancelling the notification first means that any repost after the network change would
        // show up as a non-null 1120.
        nm.cancel(1120)
        val before = mast.requests.size
        TestSupport.swarm.onNetworkStateChanged!!.invoke()
        // The strict > waits for at least two new mast requests: if before is 5, it waits until
        // there are 7.
        waitUntil { mast.requests.size > before + 1 }
        TestSupport.idle()
        // Alert 901 was already marked as notified, so the fresh pull must not post it again.
        assertNull(shadowOf(nm).getNotification(1120))
    }

    @Test
    fun homeAlertFromSwarmNotifiesAndShows() {
        val activity = TestSupport.startActivity().get()
        switchWatch(activity)
        val alert = signedAlert(905, "Bergneustadt", "Gasaustritt Kölner Straße", 51.02, 7.56, 2.0, ttl = 3)
        TestSupport.swarmReceive(TestSupport.alertJson(alert))

        waitUntil { shadowOf(nm).getNotification(1120) != null }
        val notification = shadowOf(nm).getNotification(1120)
        assertEquals("EMERGENCY_HIGH_PRIORITY_CHANNEL", notification.channelId)
        assertEquals(alert.message, notification.extras.getString(Notification.EXTRA_TEXT))
        waitUntil { activity.binding.tvMessageBody.text.toString() == alert.message }
    }

    @Test
    fun alertForOtherRegionRefreshesWithoutNotification() {
        val mast = startMast()
        repository.setSubscribedRegion("Wiehl")
        mast.alerts.add(TestSupport.alertJson(signedAlert(902, "Morsbach", "Waldbrand")))
        val activity = TestSupport.startActivity().get()
        // The leading count in tvRegionHelp is 0 before the watch starts and 1 after the Morsbach
        // alert is pulled, although no notification follows for a region other than Wiehl.
        assertTrue(activity.binding.tvRegionHelp.text.startsWith("0 "))
        switchWatch(activity)
        waitUntil { activity.binding.tvRegionHelp.text.startsWith("1 ") }
        assertNull(shadowOf(nm).getNotification(1120))
    }

    @Test
    fun swarmSosNotifiesOnlyAuthority() {
        // The service is only created, not started through the switch, so the SOS path runs
        // without any start intent.
        service = Robolectric.buildService(EmergencyMonitorService::class.java).create()
        val crypto = CryptoManager(TestSupport.app)
        // The outer id and the id inside the encrypted payload are always the same value.
        fun sos(id: Long) = """{"kind":"SOS_E2EE","id":$id,"envelope":"${crypto.encryptSosForAuthority(
            """{"id":$id,"ts":"10:00","type":"Feuer","details":"Dachstuhl","loc":"Wiehl"}""")}"}"""
        TestSupport.swarmReceive(sos(903))
        TestSupport.idle()
        // Before login, a received SOS posts nothing at all.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        TestSupport.login()
        TestSupport.swarmReceive(sos(904))
        TestSupport.idle()
        // The notification id equals the SOS id, 904.
        val notification = shadowOf(nm).getNotification(904)
        assertEquals("🚨 EINGEHENDER BÜRGER-NOTRUF: FEUER", notification.extras.getString(Notification.EXTRA_TITLE))
        // A count of one also shows that SOS 903 was not posted late, after the login.
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }
}
