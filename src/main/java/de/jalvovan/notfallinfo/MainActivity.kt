/*
 * Drives the app's main screen, whose four tab pages share one layout and are switched by
 * visibility alone. onCreate builds the repository, connector, crypto and swarm objects before any
 * setup method runs, because every tab reads them while it is wired. refreshAll then rebuilds the
 * alert text, shelter lists, map overlays and SOS inbox from the repository; it runs on every
 * start, on service broadcasts while the activity is started, and on swarm callbacks. Each user
 * action writes to the repository first, then hands the same object to the BLE swarm and, in a
 * lifecycleScope coroutine, to the mast. Commander actions need a signature from cryptoManager and
 * stop with a toast when there is none.
 */
package de.jalvovan.notfallinfo

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import de.jalvovan.notfallinfo.audio.AlarmSoundManager
import de.jalvovan.notfallinfo.crypto.CryptoManager
import de.jalvovan.notfallinfo.data.AlertRepository
import de.jalvovan.notfallinfo.databinding.ActivityMainBinding
import de.jalvovan.notfallinfo.mesh.BleSwarmManager
import de.jalvovan.notfallinfo.model.EmergencyAlert
import de.jalvovan.notfallinfo.model.EmergencyPoiCatalog
import de.jalvovan.notfallinfo.model.EmergencyShelter
import de.jalvovan.notfallinfo.model.OfflineBaseMapOverlay
import de.jalvovan.notfallinfo.model.PoiCategory
import de.jalvovan.notfallinfo.model.RegionConfig
import de.jalvovan.notfallinfo.model.SosAlert
import de.jalvovan.notfallinfo.network.MastConnector
import de.jalvovan.notfallinfo.service.EmergencyMonitorService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.cachemanager.CacheManager
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

/**
 * Hauptansicht mit vier Reitern: Warnung, Karte, Behörde und Checkliste.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Holds the request codes, preference keys and the packet id counter shared by every instance
     * of this activity.
     */
    companion object {
        private const val TAG = "MainActivity"

        /** Basis-URL der Kartenkacheln; ohne Einstellung die öffentliche OSM-Karte. */
        const val PROP_TILE_URL = "notfallinfo.tiles.url"

        /**
         * Request codes that onActivityResult uses to tell the ringtone picker result from the key
         * scanner result.
         */
        const val REQUEST_RINGTONE = 4101
        const val REQUEST_SCAN_KEY = 4102
        /**
         * Intent action for an external QR scanner app; scanKey starts it and onActivityResult
         * reads its SCAN_RESULT extra.
         */
        const val SCANNER_ACTION = "com.google.zxing.client.android.SCAN"

        /**
         * Keys in this activity's own preferences file from getPreferences, not in the repository.
         */
        private const val KEY_LOGIN_INSTITUTION = "login_institution"
        private const val KEY_WACHDIENST = "wachdienst_on"

        /**
         * In-memory only, so each new process starts again from the clock value.
         */
        private var lastPacketId = 0L

        /** Ids passen in 32 Bit (die BLE-Werbung trägt 4 Id-Bytes) und steigen an. */
        @Synchronized
        fun newPacketId(): Long {
            // Takes the current Unix seconds, but at least one more than the last id, then keeps
            // the low 32 bits. Example: if the clock reads 1000 and the last id is also 1000, the
            // next id is 1001, so two packets made in the same second still get different, rising
            // ids. @Synchronized serializes concurrent callers on the companion.
            lastPacketId = maxOf(System.currentTimeMillis() / 1000, lastPacketId + 1) and 0xFFFFFFFFL
            return lastPacketId
        }
    }

    /**
     * All five are assigned in onCreate before setContentView and the setup methods, which read
     * them at once.
     */
    lateinit var binding: ActivityMainBinding
    lateinit var repository: AlertRepository
    lateinit var connector: MastConnector
    lateinit var cryptoManager: CryptoManager
    lateinit var bleSwarmManager: BleSwarmManager

    /**
     * Renders times as day.month.year hours:minutes; now() and the last-scan label both use it, so
     * stored and shown timestamps share one format.
     */
    private val timeFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
    /**
     * Lazy because resources can only be read once the activity is attached; first use is in
     * setupCommanderTab.
     */
    private val institutions: Array<String> by lazy { resources.getStringArray(R.array.institutions) }

    /**
     * Ignores the intent content: any of the three actions registered in onStart leads to a full
     * refresh.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshAll()
        }
    }

    /**
     * Order matters: osmdroid is configured before inflation, the helpers exist before the setup
     * methods use them, and the swarm callbacks are attached last, once the views they refresh
     * exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid braucht Einstellungen und User-Agent, bevor die MapView entsteht.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        // Sets osmdroid's user agent for tile requests to the package name.
        Configuration.getInstance().userAgentValue = packageName

        repository = AlertRepository(this)
        connector = MastConnector(this)
        cryptoManager = CryptoManager(this)
        // The swarm manager comes from getInstance, while the other three helpers are new objects
        // for this activity.
        bleSwarmManager = BleSwarmManager.getInstance(this)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        setupTabs()
        setupAlertTab()
        setupMap()
        setupCommanderTab()
        setupChecklist()

        // runOnUiThread moves the refresh onto the main thread whichever thread invokes these
        // callbacks, since refreshAll touches views.
        bleSwarmManager.onNewSwarmAlertReceived = { runOnUiThread { refreshAll() } }
        bleSwarmManager.onBufferedAlertReceived = { runOnUiThread { refreshAll() } }
        bleSwarmManager.onShelterRemoved = { runOnUiThread { refreshAll() } }
    }

    /**
     * Registers for service broadcasts only while visible, and refreshes once to pick up anything
     * that changed while stopped.
     */
    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().apply {
            addAction(EmergencyMonitorService.ACTION_NEW_ALERT_BROADCAST)
            addAction(EmergencyMonitorService.ACTION_NEW_SHELTER_BROADCAST)
            addAction(EmergencyMonitorService.ACTION_NEW_SOS_BROADCAST)
        }
        // From API 33 a runtime receiver must declare whether it is exported; NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(updateReceiver, filter)
        }
        refreshAll()
    }

    override fun onStop() {
        // Any exception from unregistering, such as when the receiver is not registered, is
        // swallowed so onStop always reaches super.
        try { unregisterReceiver(updateReceiver) } catch (e: Exception) {}
        super.onStop()
    }

    /**
     * Rebuilds every data-driven view; each called method reads the repository afresh.
     */
    private fun refreshAll() {
        updateAlertUI()
        renderShelterList()
        renderMapOverlays()
        renderSosInbox()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun now(): String = timeFormat.format(Date())

    // --- Reiter ---

    private fun setupTabs() {
        // The tab order must match the page order in showTab, since positions are mapped by index.
        val tabs = binding.tabLayout
        listOf(R.string.tab_alert, R.string.tab_map, R.string.tab_commander, R.string.tab_checklist)
            .forEach { tabs.addTab(tabs.newTab().setText(it)) }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The first addTab selects tab 0 before the listener exists, so the page is shown here by
        // hand; a position of -1 with no selection becomes 0.
        showTab(tabs.selectedTabPosition.coerceAtLeast(0))
    }

    private fun showTab(position: Int) {
        // Exactly one page is VISIBLE; the others are GONE so they take no layout space.
        val pages = listOf(binding.layoutAlertView, binding.layoutMapView, binding.layoutCommanderView, binding.layoutChecklistView)
        pages.forEachIndexed { index, page -> page.visibility = if (index == position) View.VISIBLE else View.GONE }
    }

    /**
     * Uses the platform's stock spinner rows for the closed and the dropdown views.
     */
    private fun spinnerAdapter(items: Array<String>) =
        ArrayAdapter(this, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    /**
     * Reduces a selection listener to the position; an empty selection does nothing. Spinners also
     * report their first selection after layout, so callers must cope with a call that the user
     * did not trigger.
     */
    private fun onSelected(spinner: Spinner, action: (Int) -> Unit) {
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = action(position)
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    // --- Warnung ---

    private fun regionIndex(region: String): Int {
        // An exact case-insensitive match wins; otherwise the first region starting with the
        // stored text, case-insensitive; with no match indexOfFirst gives -1, which becomes 0, the
        // first region.
        val regions = RegionConfig.REGIONS
        val exact = regions.indexOfFirst { it.equals(region, ignoreCase = true) }
        if (exact >= 0) return exact
        return regions.indexOfFirst { it.startsWith(region, ignoreCase = true) }.coerceAtLeast(0)
    }

    private fun setupAlertTab() {
        binding.spinnerCitizenRegion.adapter = spinnerAdapter(RegionConfig.REGIONS)
        // Restores the saved region before the listener is attached.
        binding.spinnerCitizenRegion.setSelection(regionIndex(repository.getSubscribedRegion()))
        // The comparison with the saved region filters out the spinner's initial callback, so only
        // a real change is saved and redrawn.
        onSelected(binding.spinnerCitizenRegion) { position ->
            if (position != regionIndex(repository.getSubscribedRegion())) {
                repository.setSubscribedRegion(RegionConfig.REGIONS[position])
                updateAlertUI()
                renderMapOverlays()
            }
        }

        binding.btnManualScan.setOnClickListener { startManualScan() }
        showLastScanTime()

        // The switch is restored before its listener is attached, so restoring the saved state
        // does not start or stop the service again.
        binding.switchWachdienst.isChecked = getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_WACHDIENST, false)
        showWachdienstStatus(binding.switchWachdienst.isChecked)
        binding.switchWachdienst.setOnCheckedChangeListener { _, isChecked -> setWachdienst(isChecked) }

        binding.btnSosCall.setOnClickListener { showSosDialog() }
        binding.btnCancelCitizenSos.setOnClickListener { cancelOwnSos() }

        binding.btnSelectAlarmSound.setOnClickListener { showAlarmSoundDialog() }
        binding.btnTestAlarmSound.setOnClickListener { toggleTestAlarm() }
        binding.tvCurrentAlarmSound.text = AlarmSoundManager.getActiveSoundDisplayName(this)
    }

    /**
     * Shows the newest alert for the subscribed region, or clears every field when there is none,
     * then updates the buffer count, the position line and the own SOS card.
     */
    fun updateAlertUI() {
        val region = repository.getSubscribedRegion()
        val alert = repository.getLatestAlertForRegion(region)
        if (alert == null) {
            binding.tvBadge.text = "Keine Warnung"
            binding.tvKryptoBadge.text = ""
            binding.tvAlertInstitution.text = ""
            binding.tvMessageBody.text = "Keine aktuelle Warnung für $region."
            binding.tvMessageId.text = ""
            binding.tvTimestamp.text = ""
            binding.tvAlertRegionAndRadius.text = ""
        } else {
            // The signature is checked here over the id, time, message, region, centre and radius;
            // an empty signature skips the check and counts as unsigned.
            val signed = alert.signature.isNotEmpty() &&
                cryptoManager.verifyMessage(alert.id, alert.timestamp, alert.message, alert.signature,
                    alert.regionId, alert.centerLat, alert.centerLon, alert.radiusKm)
            // The two badges are independent: one shows the stored isVerified flag, the other the
            // signature check just made.
            binding.tvBadge.text = if (alert.isVerified) "✅ Verifizierte Behördenwarnung" else "⚠️ Unbestätigte Meldung"
            binding.tvKryptoBadge.text = if (signed) "🔐 ECDSA-Signatur der Kreisbehörde gültig" else "🔓 Ohne gültige Signatur"
            binding.tvAlertInstitution.text = alert.institution
            binding.tvMessageBody.text = alert.cleanMessage
            binding.tvMessageId.text = "Meldung #${alert.id}"
            binding.tvTimestamp.text = "Stand: ${alert.timestamp}"
            // The radius is added only when positive and is printed with a German decimal comma,
            // e.g. 2.5 becomes " · Radius 2,5 km".
            binding.tvAlertRegionAndRadius.text = "Region: ${alert.regionId}" +
                if (alert.radiusKm > 0.0) String.format(Locale.GERMANY, " · Radius %.1f km", alert.radiusKm) else ""
        }

        // Counts alerts held for other regions; only the size is shown.
        val buffered = repository.getBufferedAlertsForOtherRegions(region).size
        binding.tvRegionHelp.text = "$buffered Warnung(en) für andere Regionen im Puffer."

        val position = repository.getLastKnownLocation()
        binding.tvCitizenGeoStatus.text = if (position == null) {
            "Noch keine Position bekannt – das Zentrum der Region wird verwendet."
        } else {
            // Whole minutes by integer division: 150000 ms ago shows as 2 minutes.
            val minutes = (System.currentTimeMillis() - repository.getLastKnownLocationTimestamp()) / 60000
            // Locale.US keeps a decimal point in the coordinates whatever the device language.
            String.format(Locale.US, "Position: %.5f, %.5f (vor %d Min.)", position.first, position.second, minutes)
        }
        renderOwnSos()
    }

    /**
     * The button stays disabled and relabelled until resetScanButton runs.
     */
    private fun startManualScan() {
        binding.btnManualScan.isEnabled = false
        binding.btnManualScan.setText(R.string.scan_running)
        // The sync runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch { syncLoraMast(this@MainActivity) }
    }

    /**
     * Besides restoring the button, this is where the scan time is recorded and shown.
     */
    fun resetScanButton() {
        binding.btnManualScan.isEnabled = true
        binding.btnManualScan.setText(R.string.scan_manual)
        repository.updateLastScanTime()
        showLastScanTime()
    }

    private fun showLastScanTime() {
        val last = repository.getLastScanTime()
        // A stored value of 0 or less means no scan yet and shows the "never" text.
        binding.tvLastScanTime.text = if (last > 0) "Letzter Scan: ${timeFormat.format(Date(last))}" else getString(R.string.scan_never)
    }

    /**
     * The choice is saved first, so setupAlertTab restores it on the next start.
     */
    private fun setWachdienst(on: Boolean) {
        getPreferences(Context.MODE_PRIVATE).edit().putBoolean(KEY_WACHDIENST, on).apply()
        val intent = Intent(this, EmergencyMonitorService::class.java)
        if (on) {
            // Starting uses startForegroundService on newer platforms, which obliges the service
            // to go to the foreground soon after; stopping sends the stop action through an
            // ordinary startService.
            ContextCompat.startForegroundService(this, intent.setAction(EmergencyMonitorService.ACTION_START))
        } else {
            startService(intent.setAction(EmergencyMonitorService.ACTION_STOP))
        }
        showWachdienstStatus(on)
    }

    private fun showWachdienstStatus(on: Boolean) {
        binding.tvWachdienstStatus.text = if (on) "🟢 Wachdienst aktiv: Mast und Schwarm werden überwacht." else getString(R.string.wachdienst_off)
    }

    // --- Alarmton ---

    private fun showAlarmSoundDialog() {
        // The list index which is the index into PRESETS, so both must keep the same order.
        val presets = AlarmSoundManager.PRESETS
        AlertDialog.Builder(this)
            .setTitle(R.string.alarm_select)
            .setItems(presets.map { "${it.title}\n${it.subtitle}" }.toTypedArray()) { _, which ->
                val preset = presets[which]
                // The custom entry opens the system ringtone picker instead of saving at once; its
                // result arrives in onActivityResult under REQUEST_RINGTONE.
                if (preset.id == AlarmSoundManager.CUSTOM_RINGTONE) {
                    val picker = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, preset.title)
                    // Devices without a picker activity get a toast instead of a crash.
                    try {
                        startActivityForResult(picker, REQUEST_RINGTONE)
                    } catch (e: ActivityNotFoundException) {
                        toast("Keine Klingelton-Auswahl verfügbar.")
                    }
                } else {
                    // Presets are saved immediately and the label is refreshed from the manager
                    // instead of from the preset.
                    AlarmSoundManager.setSelectedPresetId(this, preset.id)
                    binding.tvCurrentAlarmSound.text = AlarmSoundManager.getActiveSoundDisplayName(this)
                }
            }
            .show()
    }

    /**
     * One button both starts and stops the test sound, depending on whether the manager reports it
     * playing.
     */
    private fun toggleTestAlarm() {
        if (AlarmSoundManager.isCurrentlyPlaying()) {
            AlarmSoundManager.stopAlarm()
        } else {
            AlarmSoundManager.playConfiguredAlarm(this)
        }
    }

    /**
     * Handles both launches made with startActivityForResult; a cancelled result or missing data
     * is ignored.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            REQUEST_RINGTONE -> {
                @Suppress("DEPRECATION")
                val uri = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) ?: return
                // The title falls back in steps: the ringtone's own title, then the URI's last
                // path segment, then the whole URI string; exceptions while reading the title
                // count as no title.
                val title = try {
                    RingtoneManager.getRingtone(this, uri)?.getTitle(this)
                } catch (e: Exception) {
                    null
                } ?: uri.lastPathSegment ?: uri.toString()
                AlarmSoundManager.setCustomRingtone(this, uri, title)
                binding.tvCurrentAlarmSound.text = AlarmSoundManager.getActiveSoundDisplayName(this)
            }
            // A scan without a result text becomes an empty key, which loginWithKey rejects with a
            // toast.
            REQUEST_SCAN_KEY -> loginWithKey(data.getStringExtra("SCAN_RESULT") ?: "")
        }
    }

    // --- SOS ---

    private fun currentPosition(): Pair<Double, Double> =
        repository.getLastKnownLocation() ?: RegionConfig.getRegionCoordinates(repository.getSubscribedRegion())

    /**
     * The position is fixed when the dialog opens; what is sent is this value, not a newer one.
     */
    private fun showSosDialog() {
        val cached = repository.getLastKnownLocation()
        val (lat, lon) = currentPosition()
        // The label tells whether the coordinates come from a known GPS fix or from the region
        // centre given by currentPosition.
        val locStr = if (cached != null) {
            String.format(Locale.US, "GPS %.5f, %.5f", lat, lon)
        } else {
            String.format(Locale.US, "Regionszentrum %s (%.5f, %.5f)", repository.getSubscribedRegion(), lat, lon)
        }
        val types = resources.getStringArray(R.array.sos_types)
        val typeSpinner = Spinner(this).apply { adapter = spinnerAdapter(types) }
        val counter = TextView(this)
        val details = EditText(this).apply {
            hint = "Was ist passiert? Wie viele Personen?"
            addTextChangedListener(SosCounterWatcher(counter))
        }
        // The padding values are raw pixels, not dp.
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(typeSpinner)
            addView(details)
            addView(counter)
            addView(TextView(this@MainActivity).apply { text = "📍 $locStr" })
        }
        AlertDialog.Builder(this)
            .setTitle("🆘 Notruf absetzen")
            .setView(box)
            .setPositiveButton("Senden") { _, _ ->
                sendSos(typeSpinner.selectedItem.toString(), details.text.toString().trim(), locStr, lat, lon)
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    /**
     * Nothing is sent without a description. Otherwise the SOS is stored, marked as this device's
     * own, broadcast to the swarm and then sent to the mast in a coroutine; the toast appears
     * without waiting for the mast.
     */
    private fun sendSos(type: String, details: String, locStr: String, lat: Double, lon: Double) {
        if (details.isEmpty()) {
            toast("Bitte beschreiben Sie die Lage – der Notruf wurde nicht gesendet.")
            return
        }
        // The id comes from newPacketId, so it fits in 32 bits and rises.
        val sos = SosAlert(newPacketId(), now(), type, details, locStr, lat, lon)
        // Saving the own SOS among incoming ones is what makes it appear both in the inbox and in
        // the own SOS card.
        repository.saveIncomingSos(sos)
        repository.setMyOwnSosId(sos.id)
        bleSwarmManager.broadcastSos(sos)
        lifecycleScope.launch { sendSosDetails(this@MainActivity, type, details, locStr) }
        renderOwnSos()
        toast("Notruf wird über Schwarm und Mast gesendet.")
    }

    /**
     * The card shows only when an own id is stored and an SOS with that id is still in the list;
     * if it is removed elsewhere, for example through "Erledigt" in the inbox, the card hides.
     */
    private fun renderOwnSos() {
        val ownId = repository.getMyOwnSosId()
        val sos = ownId?.let { id -> repository.getSosAlerts().find { it.id == id } }
        binding.cardActiveCitizenSos.visibility = if (sos != null) View.VISIBLE else View.GONE
        if (sos != null) {
            binding.tvActiveCitizenSosTitle.text = "🆘 Ihr Notruf ist aktiv: ${sos.type}"
            binding.tvActiveCitizenSosDetails.text = "${sos.details}\n📍 ${sos.locationInfo}\n🕒 ${sos.timestamp}"
        }
    }

    /**
     * Without an own SOS id this returns at once.
     */
    private fun cancelOwnSos() {
        val ownId = repository.getMyOwnSosId() ?: return
        // The swarm reads the own id, so it is cleared there before the SOS is removed.
        bleSwarmManager.clearActiveSosBroadcast()
        repository.removeSosAlert(ownId)
        renderOwnSos()
        toast("Notruf zurückgezogen.")
    }

    /**
     * Rebuilds the inbox from scratch each time, with a text and a done button per SOS.
     */
    private fun renderSosInbox() {
        val container = binding.llSosInboxContainer
        container.removeAllViews()
        val list = repository.getSosAlerts()
        for (sos in list) {
            container.addView(TextView(this).apply {
                text = "🆘 ${sos.type}\n${sos.details}\n📍 ${sos.locationInfo}\n🕒 ${sos.timestamp}"
                setPadding(0, 16, 0, 0)
            })
            container.addView(MaterialButton(this).apply {
                text = "Erledigt"
                // Removes only locally and redraws the inbox; the swarm and the mast are not told.
                setOnClickListener {
                    repository.removeSosAlert(sos.id)
                    renderSosInbox()
                }
            })
        }
        // The empty hint follows the list size.
        binding.tvNoSosYet.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    // --- Behörde ---

    private fun loginInstitution(): String =
        getPreferences(Context.MODE_PRIVATE).getString(KEY_LOGIN_INSTITUTION, institutions[0]) ?: institutions[0]

    /**
     * Both institution spinners share the same resource array, so positions and indexOf on it line
     * up.
     */
    private fun setupCommanderTab() {
        binding.spinnerLoginInstitution.adapter = spinnerAdapter(institutions)
        binding.spinnerCommanderRegion.adapter = spinnerAdapter(RegionConfig.REGIONS)
        binding.spinnerCommanderInstitution.adapter = spinnerAdapter(institutions)
        onSelected(binding.spinnerCommanderInstitution) { updateInstitutionHint() }
        binding.etCommanderMsg.addTextChangedListener(SosCounterWatcher(binding.tvCommanderCharCounter))
        // The time field is filled once at setup; broadcastAlert falls back to now() only when it
        // has been cleared.
        binding.etCommanderTime.setText(now())

        binding.btnEnterKeyManual.setOnClickListener { showKeyDialog() }
        binding.btnScanQrCamera.setOnClickListener { scanKey() }
        binding.btnRevokeAuth.setOnClickListener {
            // After revocation, signPayload is expected to return null, which the send, create and
            // delete paths turn into a toast.
            cryptoManager.revokeAuthorization()
            updateCommanderUI()
            toast("Abgemeldet – Behörden-Schlüssel entfernt.")
        }
        binding.btnBroadcastSwarm.setOnClickListener { broadcastAlert() }
        binding.btnCreateShelter.setOnClickListener { showCreateShelterDialog() }
        updateCommanderUI()
    }

    /**
     * Shows either the login box or the send form, and preselects the logged-in institution.
     */
    private fun updateCommanderUI() {
        val authorized = cryptoManager.isAuthorized()
        binding.boxLoginRequired.visibility = if (authorized) View.GONE else View.VISIBLE
        binding.boxCommanderSendForm.visibility = if (authorized) View.VISIBLE else View.GONE
        binding.tvCommanderAuthStatus.text = if (authorized) {
            "🔓 Angemeldet: ${loginInstitution()}"
        } else {
            "🔒 Nicht angemeldet – Behörden-Schlüssel erforderlich"
        }
        if (authorized) {
            // An institution not in the array gives -1, which becomes the first entry.
            binding.spinnerCommanderInstitution.setSelection(institutions.indexOf(loginInstitution()).coerceAtLeast(0))
            updateInstitutionHint()
        }
    }

    /**
     * The prefix is found by formatting an empty message with the institution and trimming the
     * result. Returns without change while nothing is selected.
     */
    private fun updateInstitutionHint() {
        val institution = binding.spinnerCommanderInstitution.selectedItem?.toString() ?: return
        val prefix = EmergencyAlert.formatMessageWithInstitution("", institution).trim()
        binding.tvCommanderInstitutionHint.text = "Die Meldung beginnt mit: $prefix"
    }

    /**
     * The key is read from a plain text field and passed unchanged to loginWithKey.
     */
    private fun showKeyDialog() {
        val input = EditText(this).apply { hint = "Behörden-Schlüssel (Base64)" }
        AlertDialog.Builder(this)
            .setTitle(R.string.login_key_manual)
            .setView(input)
            .setPositiveButton("Anmelden") { _, _ -> loginWithKey(input.text.toString()) }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    private fun scanKey() {
        // SCAN_MODE asks the scanner for QR codes only; a missing scanner app leads to a toast
        // asking for manual entry.
        val intent = Intent(SCANNER_ACTION).putExtra("SCAN_MODE", "QR_CODE_MODE")
        try {
            startActivityForResult(intent, REQUEST_SCAN_KEY)
        } catch (e: ActivityNotFoundException) {
            toast("Kein QR-Scanner installiert – bitte den Schlüssel von Hand eingeben.")
        }
    }

    /**
     * Blank input stops before the crypto manager is called. The institution remembered is the one
     * chosen in the login spinner when the key is accepted; a rejected key leaves the stored
     * institution as it was.
     */
    private fun loginWithKey(key: String) {
        if (key.isBlank()) {
            toast("Bitte den Behörden-Schlüssel eingeben.")
            return
        }
        if (cryptoManager.importAuthorityKey(key)) {
            val institution = binding.spinnerLoginInstitution.selectedItem.toString()
            getPreferences(Context.MODE_PRIVATE).edit().putString(KEY_LOGIN_INSTITUTION, institution).apply()
            toast("Angemeldet als $institution")
        } else {
            toast("Schlüssel ungültig – er passt nicht zum Behörden-Schlüssel.")
        }
        // Both runs happen whatever the outcome, so the tab and all views reflect the current
        // login state.
        updateCommanderUI()
        refreshAll()
    }

    /**
     * Builds, signs, stores and sends an authority alert. The message is prefixed with the
     * institution before signing, so the signature covers the prefixed text.
     */
    private fun broadcastAlert() {
        val raw = binding.etCommanderMsg.text.toString().trim()
        if (raw.isEmpty()) {
            toast("Bitte eine Warnmeldung eingeben.")
            return
        }
        val institution = binding.spinnerCommanderInstitution.selectedItem.toString()
        val message = EmergencyAlert.formatMessageWithInstitution(raw, institution)
        val region = binding.spinnerCommanderRegion.selectedItem.toString()
        // Accepts a decimal comma: "2,5" becomes 2.5. Empty or unreadable input gives 0.0, which
        // means no radius text and no circle on the map.
        val radius = binding.etCommanderRadius.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        // Uses the last GPS fix only when the box is ticked and a fix exists; otherwise the centre
        // of the chosen region.
        val centre = (if (binding.cbCommanderUseCurrentGps.isChecked) repository.getLastKnownLocation() else null)
            ?: RegionConfig.getRegionCoordinates(region)
        // The edited time is signed as typed; an empty field takes the current time.
        val ts = binding.etCommanderTime.text.toString().trim().ifEmpty { now() }
        val id = newPacketId()
        // The signed payload holds the same id, time, message, region, centre and radius that go
        // into the alert, so the check in updateAlertUI can rebuild it.
        val signature = cryptoManager.signPayload(CryptoManager.alertPayload(id, ts, message, region, centre.first, centre.second, radius))
        // A null signature means no authority key, and nothing is saved or sent.
        if (signature == null) {
            toast("Nicht angemeldet – die Warnung kann nicht signiert werden.")
            return
        }
        val alert = EmergencyAlert(id, ts, message, true, region, centre.first, centre.second, radius, 5, signature)
        // Saved locally before any network step, so the alert shows here even when the mast and
        // the swarm fail.
        repository.saveAlert(alert)
        lifecycleScope.launch {
            // The coroutine runs in lifecycleScope on the main thread, so its toast may follow
            // after the swarm has started and the field has been cleared.
            val taken = publishCommanderAlert(this@MainActivity, alert, signature)
            toast(if (taken) "Warnung vom LoRa-Mast übernommen." else "Mast nicht erreichbar – die Warnung läuft über den Schwarm.")
        }
        bleSwarmManager.startSwarm(alert, signature)
        binding.etCommanderMsg.setText("")
        updateAlertUI()
        renderMapOverlays()
    }

    // --- Notunterkünfte ---

    fun renderShelterList() {
        val citizen = binding.llCitizenShelterContainer
        citizen.removeAllViews()
        for (shelter in repository.getShelters()) {
            citizen.addView(TextView(this).apply {
                text = "🏠 ${shelter.name}\n${shelter.address}\n${shelter.cleanInfo}\n👥 ${shelter.capacity} · ${shelter.institution}"
                setPadding(0, 12, 0, 12)
            })
        }

        val commander = binding.llShelterContainer
        commander.removeAllViews()
        val dynamic = repository.getDynamicShelters()
        for (shelter in dynamic) {
            commander.addView(TextView(this).apply { text = "🏠 ${shelter.name}\n${shelter.address}\n👥 ${shelter.capacity}" })
            commander.addView(MaterialButton(this).apply {
                text = "Auflösen"
                setOnClickListener { confirmDeleteShelter(shelter, fromMap = false) }
            })
        }
        // The empty hint counts only dynamic shelters, since only those appear in the commander
        // list.
        binding.tvNoSheltersYet.visibility = if (dynamic.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Builds the shelter form in code. Coordinates typed by hand take priority over the chosen
     * town's centre.
     */
    private fun showCreateShelterDialog() {
        fun field(hint: String) = EditText(this).apply { this.hint = hint }
        val name = field("Name")
        val address = field("Adresse")
        val info = field("Ausstattung / Hinweise")
        val capacity = field("Kapazität")
        val institution = Spinner(this).apply { adapter = spinnerAdapter(institutions) }
        institution.setSelection(institutions.indexOf(loginInstitution()).coerceAtLeast(0))
        // Indices 2 to 14 inclusive, so 13 regions; the list must hold at least 15 entries or
        // slice throws.
        val towns = RegionConfig.REGIONS.slice(2..14)
        val town = Spinner(this).apply { adapter = spinnerAdapter(towns.toTypedArray()) }
        val lat = field("Breite")
        val lon = field("Länge")
        // Shared between the text watcher and TownSpinnerListener, which get the same instance.
        val hasCustomCoords = AtomicBoolean()
        val typedByHand = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only edits made while a coordinate field has focus set the flag, so text set by
                // code while the field is not focused does not count as typed by hand.
                if (lat.hasFocus() || lon.hasFocus()) hasCustomCoords.set(true)
            }
            override fun afterTextChanged(s: Editable?) {}
        }
        lat.addTextChangedListener(typedByHand)
        lon.addTextChangedListener(typedByHand)
        town.onItemSelectedListener = TownSpinnerListener(hasCustomCoords, towns, lat, lon)

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            listOf(name, address, info, capacity, institution, town, lat, lon).forEach { addView(it) }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.commander_create_shelter)
            .setView(box)
            .setPositiveButton("Speichern") { _, _ ->
                val coords = RegionConfig.getRegionCoordinates(town.selectedItem.toString())
                // Each coordinate that is empty or not a number falls back on its own to the
                // selected town's centre, so one typed value can be combined with the town's other
                // one.
                publishShelter(
                    name.text.toString().trim(), address.text.toString().trim(),
                    EmergencyShelter.formatInfoWithInstitution(info.text.toString(), institution.selectedItem.toString()),
                    capacity.text.toString().trim(),
                    lat.text.toString().toDoubleOrNull() ?: coords.first,
                    lon.text.toString().toDoubleOrNull() ?: coords.second
                )
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    /**
     * A name is required. Signature, storage, mast upload and swarm broadcast use the same id and
     * time, and the signature covers every field the shelter stores except the signature.
     */
    private fun publishShelter(name: String, address: String, info: String, capacity: String, lat: Double, lon: Double) {
        if (name.isEmpty()) {
            toast("Bitte einen Namen für die Notunterkunft angeben.")
            return
        }
        val id = newPacketId()
        val ts = now()
        // The info text already carries the institution from formatInfoWithInstitution, so that is
        // signed as well.
        val signature = cryptoManager.signPayload(CryptoManager.shelterPayload(id, ts, name, address, info, capacity, lat, lon))
        if (signature == null) {
            toast("Nicht angemeldet – die Unterkunft kann nicht signiert werden.")
            return
        }
        val shelter = EmergencyShelter(id, name, address, info, capacity, lat, lon, ts, signature)
        repository.saveShelter(shelter)
        lifecycleScope.launch { publishShelterFromDialog(this@MainActivity, shelter) }
        bleSwarmManager.broadcastShelter(shelter)
        renderShelterList()
        renderMapOverlays()
        toast("Notunterkunft „$name“ veröffentlicht.")
    }

    /**
     * Asks before deleting; fromMap is passed through only to choose which mast call deleteShelter
     * makes.
     */
    private fun confirmDeleteShelter(shelter: EmergencyShelter, fromMap: Boolean) {
        AlertDialog.Builder(this)
            .setTitle("Notunterkunft auflösen?")
            .setMessage("„${shelter.name}“ wird für alle Geräte und den Mast gelöscht.")
            .setPositiveButton("Auflösen") { _, _ -> deleteShelter(shelter, fromMap) }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    /**
     * Signs the shelter id, the word DELETE and the current time, joined by "|", then passes that
     * same time and signature to the repository, the mast and the swarm, so every receiver gets
     * one identical, signed deletion.
     */
    private fun deleteShelter(shelter: EmergencyShelter, fromMap: Boolean) {
        val ts = now()
        val signature = cryptoManager.signPayload("${shelter.id}|DELETE|$ts")
        if (signature == null) {
            toast("Nicht angemeldet – die Löschung kann nicht signiert werden.")
            return
        }
        repository.removeShelter(shelter.id, ts, signature)
        lifecycleScope.launch {
            if (fromMap) {
                deleteShelterOnMastFromMap(this@MainActivity, shelter, ts, signature)
            } else {
                deleteShelterOnMastFromList(this@MainActivity, shelter, ts, signature)
            }
        }
        bleSwarmManager.broadcastShelterDeletion(shelter.id, ts, signature)
        renderShelterList()
        renderMapOverlays()
    }

    // --- Karte ---

    private fun setupMap() {
        // Read from a JVM system property; when it is unset or empty the stock Mapnik source is
        // used, otherwise a source with zoom 0 to 19, 256-pixel PNG tiles and the given base URL.
        val tileUrl = System.getProperty(PROP_TILE_URL)
        binding.mapView.setTileSource(
            if (tileUrl.isNullOrEmpty()) TileSourceFactory.MAPNIK
            else XYTileSource("Mapnik", 0, 19, 256, ".png", arrayOf(tileUrl))
        )
        binding.mapView.setMultiTouchControls(true)
        // Starts at zoom 11 over the subscribed region's centre; the last GPS fix is not used
        // here.
        binding.mapView.controller.setZoom(11.0)
        val home = RegionConfig.getRegionCoordinates(repository.getSubscribedRegion())
        binding.mapView.controller.setCenter(GeoPoint(home.first, home.second))

        val legend = mapOf(
            binding.tvLegendShelter to PoiCategory.SHELTER, binding.tvLegendFire to PoiCategory.FIRE_STATION,
            binding.tvLegendThw to PoiCategory.THW, binding.tvLegendDrk to PoiCategory.DRK_RESCUE,
            binding.tvLegendHospital to PoiCategory.HOSPITAL, binding.tvLegendMast to PoiCategory.LORA_MAST
        )
        // Each legend line is filled from its category's emoji and label, so it always matches the
        // marker titles.
        legend.forEach { (view, category) -> view.text = "${category.badgeEmoji} ${category.label}" }
        binding.btnToggleLegend.setOnClickListener {
            binding.cardMapLegend.visibility = if (binding.cardMapLegend.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        // Zooms in to 14 on the GPS fix, or on the region centre when no fix is known.
        binding.fabCenterLocation.setOnClickListener {
            val (lat, lon) = currentPosition()
            binding.mapView.controller.setZoom(14.0)
            binding.mapView.controller.setCenter(GeoPoint(lat, lon))
        }
        binding.btnDownloadOfflineMap.setOnClickListener { downloadOfflineMap() }
    }

    /**
     * Clears every overlay and rebuilds them all, so repeated calls do not stack markers. The base
     * overlay is added first so the markers and the warning circle are drawn on top of it.
     */
    fun renderMapOverlays() {
        val map = binding.mapView
        map.overlays.clear()
        map.overlays.add(OfflineBaseMapOverlay())

        val shelters = repository.getShelters()
        // Only dynamic shelters get a click handler that can dissolve them; the rest keep the
        // default marker behaviour.
        val dynamicIds = repository.getDynamicShelters().map { it.id }.toSet()
        for (shelter in shelters) {
            val marker = Marker(map).apply {
                position = GeoPoint(shelter.latitude, shelter.longitude)
                title = "${PoiCategory.SHELTER.badgeEmoji} ${shelter.name}"
                snippet = "${shelter.address}\n${shelter.cleanInfo}\n${shelter.capacity}"
            }
            if (shelter.id in dynamicIds) {
                // Authorization is checked at click time: logged-in users get the delete dialog,
                // others the info window. Returning true consumes the click.
                marker.setOnMarkerClickListener { _, _ ->
                    if (cryptoManager.isAuthorized()) confirmDeleteShelter(shelter, fromMap = true) else marker.showInfoWindow()
                    true
                }
            }
            map.overlays.add(marker)
        }
        val bases = EmergencyPoiCatalog.ALL_EMERGENCY_BASES
        for (poi in bases) {
            map.overlays.add(Marker(map).apply {
                position = GeoPoint(poi.latitude, poi.longitude)
                title = "${poi.category.badgeEmoji} ${poi.category.label}: ${poi.name}"
                snippet = "${poi.address}\n${poi.details}"
            })
        }
        val masts = repository.getMastNodes()
        for (mast in masts) {
            map.overlays.add(Marker(map).apply {
                position = GeoPoint(mast.latitude, mast.longitude)
                title = "${PoiCategory.LORA_MAST.badgeEmoji} ${mast.name}"
                snippet = "${PoiCategory.LORA_MAST.label}\n${mast.status}"
            })
        }

        var status = "🏠 ${shelters.size} Unterkünfte · 🚒 ${bases.size} Stützpunkte · 📡 ${masts.size} Masten"
        val alert = repository.getLatestAlertForRegion(repository.getSubscribedRegion())
        // A circle needs a positive radius and a centre that is not exactly 0 on either axis.
        if (alert != null && alert.radiusKm > 0.0 && alert.centerLat != 0.0 && alert.centerLon != 0.0) {
            map.overlays.add(Polygon(map).apply {
                // pointsAsCircle takes metres, so the radius in km is multiplied by 1000: 2.5 km
                // becomes 2500 m.
                points = Polygon.pointsAsCircle(GeoPoint(alert.centerLat, alert.centerLon), alert.radiusKm * 1000.0)
                // Alpha 60 of 255 keeps the fill see-through so the map stays readable underneath.
                fillPaint.color = Color.argb(60, 198, 40, 40)
                outlinePaint.color = Color.rgb(198, 40, 40)
                title = alert.cleanMessage
            })
            status += String.format(Locale.GERMANY, " · ⚠️ Warnkreis %.1f km", alert.radiusKm)
        }
        binding.tvMapStatus.text = status
        // Forces a redraw because the overlay list was changed directly.
        map.invalidate()
    }

    /**
     * Caches tiles around the subscribed region's centre at zoom 11 to 13, not around the current
     * position.
     */
    private fun downloadOfflineMap() {
        val (lat, lon) = RegionConfig.getRegionCoordinates(repository.getSubscribedRegion())
        // BoundingBox takes north, east, south, west: the box reaches 0.02 degrees north and south
        // and 0.03 degrees east and west of the centre.
        val box = BoundingBox(lat + 0.02, lon + 0.03, lat - 0.02, lon - 0.03)
        binding.tvMapStatus.text = "Offline-Karte wird geladen…"
        try {
            CacheManager(binding.mapView).downloadAreaAsyncNoUI(this, box, 11, 13, object : CacheManager.CacheManagerCallback {
                // setPossibleTilesInArea fills this count; the progress and result texts read it
                // and show 0 until it arrives.
                private var total = 0
                override fun onTaskComplete() {
                    binding.tvMapStatus.text = "Offline-Karte gespeichert: $total Kacheln."
                }
                override fun onTaskFailed(errors: Int) {
                    binding.tvMapStatus.text = "Offline-Karte fehlgeschlagen: $errors von $total Kacheln nicht geladen."
                }
                override fun updateProgress(progress: Int, currentZoomLevel: Int, zoomMin: Int, zoomMax: Int) {
                    binding.tvMapStatus.text = "Offline-Karte: $progress / $total Kacheln (Zoom $currentZoomLevel)"
                }
                override fun downloadStarted() {}
                override fun setPossibleTilesInArea(total: Int) {
                    this.total = total
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Offline-Karte: ${e.message}")
            binding.tvMapStatus.text = "Offline-Karte fehlgeschlagen: ${e.message}"
        }
    }

    // --- Checkliste ---

    private fun setupChecklist() {
        // Resets only after confirmation, then redraws so every box shows as unticked.
        binding.btnResetChecklist.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.checklist_reset)
                .setMessage("Alle Häkchen werden entfernt.")
                .setPositiveButton("Zurücksetzen") { _, _ ->
                    repository.resetChecklist()
                    renderChecklist()
                }
                .setNegativeButton("Abbrechen", null)
                .show()
        }
        renderChecklist()
    }

    /**
     * Each checkbox gets its stored state before its listener is attached, so rebuilding the list
     * writes nothing back to the repository.
     */
    private fun renderChecklist() {
        val container = binding.llChecklistItemsContainer
        container.removeAllViews()
        for (item in EmergencyPoiCatalog.EMERGENCY_CHECKLIST_ITEMS) {
            container.addView(CheckBox(this).apply {
                text = item.title
                isChecked = repository.isChecklistItemChecked(item.index)
                // Each toggle is saved at once under the item's index and the progress is
                // recomputed.
                setOnCheckedChangeListener { _, checked ->
                    repository.setChecklistItemChecked(item.index, checked)
                    updateChecklistProgress()
                }
            })
            container.addView(TextView(this).apply {
                text = item.description
                setPadding(96, 0, 0, 16)
            })
        }
        updateChecklistProgress()
    }

    /**
     * Counts the ticked items from the repository instead of from the checkboxes; the bar's
     * maximum is the catalogue size, e.g. 3 of 12 ticked shows "3 / 12 erledigt".
     */
    private fun updateChecklistProgress() {
        val items = EmergencyPoiCatalog.EMERGENCY_CHECKLIST_ITEMS
        val done = items.count { repository.isChecklistItemChecked(it.index) }
        binding.pbChecklistProgress.max = items.size
        binding.pbChecklistProgress.progress = done
        binding.tvChecklistProgressText.text = "$done / ${items.size} erledigt"
    }
}
