package de.jalvovan.notfallinfo

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayout
import de.jalvovan.notfallinfo.data.AlertRepository
import de.jalvovan.notfallinfo.databinding.ActivityMainBinding
import de.jalvovan.notfallinfo.network.MastConnector
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource

/**
 * Hauptansicht mit vier Reitern: Warnung, Karte, Behörde und Checkliste.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"

        /** Basis-URL der Kartenkacheln; ohne Einstellung die öffentliche OSM-Karte. */
        const val PROP_TILE_URL = "notfallinfo.tiles.url"
    }

    lateinit var binding: ActivityMainBinding
    lateinit var repository: AlertRepository
    lateinit var connector: MastConnector

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid braucht Einstellungen und User-Agent, bevor die MapView entsteht.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        Configuration.getInstance().userAgentValue = packageName

        repository = AlertRepository(this)
        connector = MastConnector(this)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        setupTabs()
        setupMap()

        updateAlertUI()
        renderShelterList()
        renderMapOverlays()
    }

    private fun setupTabs() {
        val tabs = binding.tabLayout
        listOf(R.string.tab_alert, R.string.tab_map, R.string.tab_commander, R.string.tab_checklist)
            .forEach { tabs.addTab(tabs.newTab().setText(it)) }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        showTab(tabs.selectedTabPosition.coerceAtLeast(0))
    }

    private fun showTab(position: Int) {
        val pages = listOf(binding.layoutAlertView, binding.layoutMapView, binding.layoutCommanderView, binding.layoutChecklistView)
        pages.forEachIndexed { index, page -> page.visibility = if (index == position) View.VISIBLE else View.GONE }
    }

    private fun setupMap() {
        val tileUrl = System.getProperty(PROP_TILE_URL)
        binding.mapView.setTileSource(
            if (tileUrl.isNullOrEmpty()) TileSourceFactory.MAPNIK
            else XYTileSource("Mapnik", 0, 19, 256, ".png", arrayOf(tileUrl))
        )
        binding.mapView.setMultiTouchControls(true)
        binding.mapView.controller.setZoom(11.0)
    }

    fun updateAlertUI() {
        Log.d(TAG, "updateAlertUI")
    }

    fun renderShelterList() {
        Log.d(TAG, "renderShelterList")
    }

    fun renderMapOverlays() {
        Log.d(TAG, "renderMapOverlays")
    }

    fun resetScanButton() {
        binding.btnManualScan.isEnabled = true
        binding.btnManualScan.setText(R.string.scan_manual)
    }
}
