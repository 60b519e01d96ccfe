/*
 * Tests the map tab: the overlay stack and marker counts, the legend and centring button, deleting
 * a dynamic shelter from its marker, and downloading offline tiles. Expected marker totals are 14
 * shelters at the start plus the emergency bases from EmergencyPoiCatalog plus 5 masts. The
 * offline test points MainActivity.PROP_TILE_URL at a local TileStandIn server and resets the
 * property afterwards.
 */
package de.jalvovan.notfallinfo

import TileStandIn
import android.content.DialogInterface
import android.view.View
import de.jalvovan.notfallinfo.TestSupport.repository
import de.jalvovan.notfallinfo.TestSupport.waitUntil
import de.jalvovan.notfallinfo.model.EmergencyPoiCatalog
import de.jalvovan.notfallinfo.model.OfflineBaseMapOverlay
import de.jalvovan.notfallinfo.model.RegionConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.config.Configuration
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

class MapTest : AppTest() {
    /**
     * Number of emergency bases, used in every expected marker total.
     */
    private val bases = EmergencyPoiCatalog.ALL_EMERGENCY_BASES.size

    private fun markers(activity: MainActivity) = activity.binding.mapView.overlays.filterIsInstance<Marker>()

    @Test
    fun overlaysShowSheltersBasesMastsAndAlertCircle() {
        repository.saveAlert(TestSupport.signedAlert(40, "ALLE", "Großbrand", 51.02, 7.56, 4.0))
        val activity = TestSupport.startActivity().get()
        val overlays = activity.binding.mapView.overlays
        // The offline base map must be the first overlay, drawn beneath every marker and the alert
        // circle.
        assertTrue(overlays.first() is OfflineBaseMapOverlay)
        assertEquals(14 + bases + 5, markers(activity).size)
        // The stored alert with a 4.0 km radius draws exactly one polygon, its warning circle,
        // which the status line reports as 4,0 km.
        assertEquals(1, overlays.filterIsInstance<Polygon>().size)
        assertTrue(markers(activity).any { it.title == "⚙️ Technisches Hilfswerk (THW): THW Ortsverband Gummersbach" })
        assertEquals("🏠 14 Unterkünfte · 🚒 $bases Stützpunkte · 📡 5 Masten · ⚠️ Warnkreis 4,0 km", activity.binding.tvMapStatus.text.toString())

        repository.saveShelter(TestSupport.signedShelter(8001, "Notzelt"))
        // renderMapOverlays rebuilds the markers from the repository, so adding or removing a
        // shelter moves the count by one.
        activity.renderMapOverlays()
        assertEquals(15 + bases + 5, markers(activity).size)
        repository.removeShelter(900001)
        activity.renderMapOverlays()
        assertEquals(14 + bases + 5, markers(activity).size)
    }

    @Test
    fun legendTogglesAndCentringUsesPositionOrRegion() {
        repository.setSubscribedRegion("Morsbach")
        val activity = TestSupport.startActivity().get()
        val b = activity.binding
        b.tabLayout.getTabAt(1)!!.select()
        TestSupport.idle()
        assertEquals("⚙️ Technisches Hilfswerk (THW)", b.tvLegendThw.text.toString())
        b.btnToggleLegend.performClick()
        assertEquals(View.VISIBLE, b.cardMapLegend.visibility)
        b.btnToggleLegend.performClick()
        assertEquals(View.GONE, b.cardMapLegend.visibility)

        fun centreAfterClick(): List<Double> {
            b.fabCenterLocation.performClick()
            return b.mapView.mapCenter.let { listOf(it.latitude, it.longitude) }
        }
        // Without a saved position, the button centres on the subscribed region's coordinates;
        // once a position is saved, the position is used. The 1e-4 degree tolerance allows for map
        // rounding.
        val (lat, lon) = RegionConfig.getRegionCoordinates("Morsbach")
        assertArrayEquals(doubleArrayOf(lat, lon), centreAfterClick().toDoubleArray(), 1e-4)
        repository.saveLastKnownLocation(51.1, 7.4)
        assertArrayEquals(doubleArrayOf(51.1, 7.4), centreAfterClick().toDoubleArray(), 1e-4)
    }

    @Test
    fun commanderDeletesDynamicShelterFromItsMarker() {
        val mast = startMast()
        TestSupport.login()
        repository.saveShelter(TestSupport.signedShelter(8002, "Sammelstelle"))
        val activity = TestSupport.startActivity().get()
        val marker = markers(activity).single { it.title == "🏠 Sammelstelle" }
        // The click listener is read through reflection from osmdroid's private field, so the test
        // can run the app's handler directly.
        val listener = Marker::class.java.getDeclaredField("mOnMarkerClickListener").apply { isAccessible = true }
            .get(marker) as Marker.OnMarkerClickListener
        listener.onMarkerClick(marker, activity.binding.mapView)
        // Confirming deletes the shelter locally, records id 8002 as deleted and later reports the
        // deletion to the mast.
        TestSupport.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertTrue(repository.getDynamicShelters().isEmpty())
        assertEquals(14 + bases + 5, markers(activity).size)
        assertEquals(8002L, repository.getDeletedShelterRecords().single().id)
        waitUntil { mast.deletedShelters.isNotEmpty() }
    }

    @Test
    fun offlineDownloadFillsCacheAndReportsFailure() {
        val tiles = TileStandIn(0).start()
        // The tile URL property is set to the local server's port before the activity starts.
        System.setProperty(MainActivity.PROP_TILE_URL, "http://127.0.0.1:${tiles.port()}/")
        try {
            val activity = TestSupport.startActivity().get()
            activity.binding.btnDownloadOfflineMap.performClick()
            waitUntil { activity.binding.tvMapStatus.text.startsWith("Offline-Karte gespeichert") }
            // The first number in the status text is the saved tile count, which cannot exceed the
            // number of tiles the server handed out.
            val count = Regex("\\d+").find(activity.binding.tvMapStatus.text)!!.value.toInt()
            assertTrue(count > 0 && tiles.served.get() >= count)
            assertTrue(Configuration.getInstance().osmdroidTileCache.walkTopDown().any { it.isFile && it.length() > 0 })

            // With the server stopped, a second download for another region must report failure.
            tiles.stop()
            repository.setSubscribedRegion("Morsbach")
            activity.binding.btnDownloadOfflineMap.performClick()
            waitUntil { activity.binding.tvMapStatus.text.startsWith("Offline-Karte fehlgeschlagen") }
        } finally {
            tiles.stop()
            // Resets the tile URL after the test, so later tests do not use this server.
            System.setProperty(MainActivity.PROP_TILE_URL, "http://127.0.0.1:9/")
        }
    }
}
