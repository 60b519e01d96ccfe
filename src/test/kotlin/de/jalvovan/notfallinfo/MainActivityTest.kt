/*
 * Checks the activity shell and the application. There are four tabs with fixed titles, and each
 * selection shows only its own page; the action bar title is also checked. The application must
 * create two notification channels, with high importance for alerts and low importance for the
 * service.
 */
package de.jalvovan.notfallinfo

import android.app.NotificationManager
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun fourTabsShowTheirPageOneAtATime() {
        val activity = TestSupport.startActivity().get()
        val b = activity.binding
        val pages = listOf(b.layoutAlertView, b.layoutMapView, b.layoutCommanderView, b.layoutChecklistView)
        assertEquals(listOf("Warnung", "Karte", "Behörde", "Checkliste"),
            (0 until b.tabLayout.tabCount).map { b.tabLayout.getTabAt(it)!!.text.toString() })
        for (i in pages.indices) {
            b.tabLayout.getTabAt(i)!!.select()
            TestSupport.idle()
            // Compares the visibility pattern as a whole, so for tab i only page i may be visible
            // and every other page must be hidden.
            assertEquals(pages.map { it === pages[i] }, pages.map { it.visibility == View.VISIBLE })
        }
        assertEquals("Notfall-Info", activity.supportActionBar!!.title)
    }

    @Test
    fun applicationCreatesBothNotificationChannels() {
        // The channels are read from the application's notification manager, without starting an
        // activity.
        val nm = RuntimeEnvironment.getApplication()
            .getSystemService(NotificationManager::class.java)!!
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            nm.getNotificationChannel(JalvovanApplication.CHANNEL_ALERT_ID).importance)
        assertEquals(NotificationManager.IMPORTANCE_LOW,
            nm.getNotificationChannel(JalvovanApplication.CHANNEL_SERVICE_ID).importance)
    }
}
