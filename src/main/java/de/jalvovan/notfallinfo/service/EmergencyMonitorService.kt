/*
 * Runs a foreground service that keeps emergency monitoring alive by merging two sources:
 * callbacks from the BLE swarm and a loop that syncs with a reachable mast every 20 seconds.
 * onCreate wires the swarm callbacks, and onStartCommand either starts the loop or stops
 * everything. Alerts from both sources meet in processAlert, which filters out repeats and then
 * saves the alert, shows a push with an alarm sound and broadcasts to the UI. SOS and shelter
 * events lead to broadcasts, and SOS also leads to a push on authorized devices. onDestroy
 * detaches exactly the callbacks this service installed.
 */
package de.jalvovan.notfallinfo.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import de.jalvovan.notfallinfo.JalvovanApplication
import de.jalvovan.notfallinfo.MainActivity
import de.jalvovan.notfallinfo.audio.AlarmSoundManager
import de.jalvovan.notfallinfo.crypto.CryptoManager
import de.jalvovan.notfallinfo.data.AlertRepository
import de.jalvovan.notfallinfo.mesh.BleSwarmManager
import de.jalvovan.notfallinfo.model.EmergencyAlert
import de.jalvovan.notfallinfo.model.EmergencyShelter
import de.jalvovan.notfallinfo.model.RegionConfig
import de.jalvovan.notfallinfo.model.SosAlert
import de.jalvovan.notfallinfo.network.MastConnector

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Vordergrund-Dienst (Foreground Service) für die Notfallüberwachung:
 * 1. Empfängt Meldungen, Notrufe und Schutzräume via BLE-Schwarm (BleSwarmManager).
 * 2. Gleicht alle 20 Sekunden mit erreichbaren Masten ab (MastConnector).
 * 3. Zeigt neue Warnungen als Benachrichtigung mit Alarmton an.
 */
class EmergencyMonitorService : Service() {

    /**
     * Every loop and sync coroutine runs here; cancelling it in stopMonitoring ends the 20-second
     * loop at its next suspension point, such as the delay.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())
    private lateinit var repository: AlertRepository
    private lateinit var connector: MastConnector
    private lateinit var cryptoManager: CryptoManager
    /**
     * Internal rather than private, so other code in the module can reach the swarm manager
     * obtained in onCreate.
     */
    internal lateinit var bleSwarmManager: BleSwarmManager

    /**
     * In-memory fast path for repeats, starting at -1 so no real alert matches it. The persistent
     * notified flag in the repository covers restarts.
     */
    private var lastProcessedAlertId: Long = -1L
    /**
     * Keeps repeated start commands from launching a second polling loop, and is read by the loop
     * as its exit condition.
     */
    private var isRunning = false

    // Broadcast-Aktionen, Start/Stopp-Aktionen und Benachrichtigungs-IDs
    companion object {
        /**
         * These broadcasts carry no extras; receivers learn only that something changed and must
         * reload from storage.
         */
        const val ACTION_NEW_ALERT_BROADCAST = "de.jalvovan.notfallinfo.NEW_ALERT"
        const val ACTION_NEW_SHELTER_BROADCAST = "de.jalvovan.notfallinfo.NEW_SHELTER"
        const val ACTION_NEW_SOS_BROADCAST = "de.jalvovan.notfallinfo.NEW_SOS"
        private const val TAG = "EmergencyMonitorService"
        /**
         * Fixed ID for the ongoing service notification. Alert pushes use 1120, so each new alert
         * replaces the previous one.
         */
        private const val NOTIFICATION_SERVICE_ID = 1001
        private const val NOTIFICATION_ALERT_ID = 1120
        /**
         * onStartCommand compares only against ACTION_STOP, so this value starts monitoring just
         * like any other action.
         */
        const val ACTION_START = "ACTION_START"
        const val ACTION_STOP = "ACTION_STOP"
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Creates the collaborators before any command arrives. The callback lambdas are already
     * initialized at this point because property initializers run at construction, before
     * onCreate.
     */
    override fun onCreate() {
        super.onCreate()
        repository = AlertRepository(this)
        connector = MastConnector(this)
        cryptoManager = CryptoManager(this)

        // BLE Mesh SwarmManager initialisieren
        bleSwarmManager = BleSwarmManager.getInstance(this)

        // Callback für Netzänderung: direkt mit dem Mast abgleichen
        bleSwarmManager.onNetworkStateChanged = {
            serviceScope.launch { checkMastConnection() }
        }

        // Callback für neue Schwarm-Warnungen
        bleSwarmManager.onNewSwarmAlertReceived = onSwarmAlert

        // Callback für neue Bürger-Notrufe
        bleSwarmManager.onNewSosReceived = onSwarmSos
        
        // Callback für neue Schutzräume
        bleSwarmManager.onNewShelterReceived = onSwarmShelter
    }

    /**
     * Held as fields so the same instance is passed in onCreate and compared or removed in
     * onDestroy; a fresh lambda there would not match by reference.
     */
    private val onSwarmAlert: (EmergencyAlert) -> Unit = { alert ->
        processAlert(alert)
    }

    private val onSwarmSos: (SosAlert) -> Unit = { sos ->
        processSos(sos)
    }

    /**
     * The shelter itself is ignored here; the UI only gets a signal to refresh its list.
     */
    private val onSwarmShelter: (EmergencyShelter) -> Unit = {
        // Sende Broadcast an UI, um Liste zu aktualisieren
        sendBroadcast(Intent(ACTION_NEW_SHELTER_BROADCAST))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as after a sticky restart, falls into the else branch, so the service
        // goes foreground again and resumes monitoring.
        when (intent?.action) {
            ACTION_STOP -> {
                stopMonitoring()
                // Cancels the loop first, then removes the ongoing notification, then ends the
                // service.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            else -> {
                // startForeground comes before the work starts, so the ongoing notification is in
                // place first.
                startForeground(NOTIFICATION_SERVICE_ID, buildServiceNotification())
                startMonitoring()
            }
        }
        return START_STICKY // Service soll vom System automatisch nach OS-Kill neu gestartet werden
    }

    private fun startMonitoring() {
        // A second start command while running, e.g. a repeated ACTION_START, returns here without
        // touching the swarm or the loop.
        if (isRunning) return
        isRunning = true
        Log.i(TAG, "Jalvovan Wachdienst aktiv (Geräuschlose Hintergrundüberwachung für BLE & WLAN).")

        // BLE-Swarm mit der zuletzt gespeicherten Warnung starten
        val latestCached = repository.getLatestAlert()
        // Seeds the swarm with the most recent cached alert, so it has something to start from
        // even before the first mast sync.
        bleSwarmManager.startSwarm(latestCached, null)

        serviceScope.launch {
            while (isRunning) {
                try {
                    // 1. Zeitstempel des letzten Scans im Repository aktualisieren
                    repository.updateLastScanTime()

                    // 2. BLE-Schwarm prüfen/aktivieren
                    withContext(Dispatchers.Main) {
                        // The swarm check is switched to the main thread; the rest of the cycle
                        // stays on the IO dispatcher.
                        bleSwarmManager.ensureActive()
                    }

                    // 3. Abgleich mit erreichbarem Mast
                    checkMastConnection()
                } catch (e: Exception) {
                    // A failed cycle is only logged; the loop continues and tries again after the
                    // delay.
                    Log.e(TAG, "Hintergrund-Prüfung: ${e.message}")
                }
                
                // Intervall von 20 Sekunden
                delay(20000)
            }
        }
    }

    /**
     * Also called outside the loop through onNetworkStateChanged, so a network change triggers a
     * sync without waiting up to 20 seconds.
     */
    private suspend fun checkMastConnection() {
        try {
            val syncResult = connector.syncWithMast()
            if (syncResult.primaryAlert != null) {
                val alert = syncResult.primaryAlert
                val currentRegion = repository.getSubscribedRegion()
                // Only an alert for the subscribed region goes through processAlert and can cause
                // a push. Any other alert leads only to a UI broadcast, with nothing saved or
                // sounded.
                if (RegionConfig.isMatch(alert.regionId, currentRegion)) {
                    processAlert(alert)
                } else {
                    sendBroadcast(Intent(ACTION_NEW_ALERT_BROADCAST))
                }
            }
            // New and deleted shelters share one broadcast; one non-empty list is enough to send
            // it.
            if (syncResult.newShelters.isNotEmpty() || syncResult.deletedShelterIds.isNotEmpty()) {
                sendBroadcast(Intent(ACTION_NEW_SHELTER_BROADCAST))
            }
        } catch (e: Exception) {
            // Mast errors are logged at debug level and swallowed, so the loop's own catch never
            // sees them.
            Log.d(TAG, "Mast-Abfrage: ${e.message}")
        }
    }

    /**
     * Sets the flag before cancelling, so a loop that is still running also fails its while check.
     */
    private fun stopMonitoring() {
        isRunning = false
        serviceScope.cancel()
    }

    /**
     * Can be entered from the sync coroutine and from swarm callbacks. The lock keeps the
     * check-then-mark sequence whole, so the same ID cannot be pushed twice at once.
     */
    @Synchronized
    private fun processAlert(alert: EmergencyAlert) {
        // Example: the swarm delivers alert 42 and the next mast sync returns 42 again; the second
        // call stops here without a repository lookup.
        if (alert.id == lastProcessedAlertId) return

        val isLocallyNotified = repository.isAlertNotified(alert.id)
        if (!isLocallyNotified) {
            // The in-memory ID is only updated for alerts that were not yet notified, so an alert
            // already marked in storage goes through the repository check again next time.
            lastProcessedAlertId = alert.id
            Log.i(TAG, "Neue Notfallmeldung verarbeitet: ID #${alert.id} (Region: ${alert.regionId})")

            // Speichere in persistentem Cache
            repository.saveAlert(alert)
            // Saved and marked before the push, so a later delivery of the same ID is skipped even
            // after a restart.
            repository.markAlertNotified(alert.id)

            // 1. Benachrichtigung mit Alarmton anzeigen
            triggerEmergencyPush(alert)

            // 2. Broadcast an UI senden, um UI-Dashboards zu aktualisieren
            sendBroadcast(Intent(ACTION_NEW_ALERT_BROADCAST))
        }
    }

    /**
     * The broadcast goes out whether or not the device is authorized; only the push and the sound
     * depend on isAuthorized.
     */
    private fun processSos(sos: SosAlert) {
        Log.i(TAG, "Neuer Notruf empfangen: #${sos.id} (${sos.type})")
        // Alarm nur auf autorisierten Geräten anzeigen
        if (cryptoManager.isAuthorized()) {
            triggerSosPush(sos)
        }
        sendBroadcast(Intent(ACTION_NEW_SOS_BROADCAST))
    }

    private fun triggerEmergencyPush(alert: EmergencyAlert) {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 plus FLAG_UPDATE_CURRENT means every alert push reuses one PendingIntent
        // and updates it.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Standard OS Notification mit Warnton aktivieren!
        val notification = NotificationCompat.Builder(this, JalvovanApplication.CHANNEL_ALERT_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("🚨 KALYPSO NOTFALLWARNUNG")
            .setContentText(alert.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText("${alert.message}\n\nStand: ${alert.timestamp}"))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed ID makes the newest alert replace any earlier alert notification instead of
        // stacking up.
        nm.notify(NOTIFICATION_ALERT_ID, notification)

        // Konfigurierten Alarmton abspielen
        AlarmSoundManager.playConfiguredAlarm(this)
    }

    private fun triggerSosPush(sos: SosAlert) {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code comes from the SOS ID, so each SOS gets its own PendingIntent and is
        // not merged with the others.
        val pendingIntent = PendingIntent.getActivity(
            this,
            sos.id.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, JalvovanApplication.CHANNEL_ALERT_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("🚨 EINGEHENDER BÜRGER-NOTRUF: ${sos.type.uppercase()}")
            .setContentText("${sos.details} (${sos.locationInfo})")
            .setStyle(NotificationCompat.BigTextStyle().bigText("""NOTRUF #${sos.id}
Art: ${sos.type}
Lage: ${sos.details}
Ort: ${sos.locationInfo}
Zeit: ${sos.timestamp}"""))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // toInt keeps the lower 32 bits of the Long ID, e.g. 4294967297 becomes 1, so each SOS
        // gets its own notification slot.
        nm.notify(sos.id.toInt(), notification)

        // Auch hier Alarmton bei akutem SOS abspielen!
        AlarmSoundManager.playConfiguredAlarm(this)
    }

    private fun buildServiceNotification() = run {
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE with no update flag; tapping it only opens MainActivity.
        val pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        NotificationCompat.Builder(this, JalvovanApplication.CHANNEL_SERVICE_ID)
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setContentTitle("KALYPSO Wachdienst aktiv")
            .setContentText("Autarke Überwachung nach LoRa-Masten & BLE-Schwarm")
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    /**
     * The swarm manager comes from getInstance and may outlive this service, so every reference to
     * this service's lambdas is removed here.
     */
    override fun onDestroy() {
        stopMonitoring()
        // The swarm outlives the service: it stops and drops this service's callbacks.
        bleSwarmManager.stopSwarm()
        bleSwarmManager.onNetworkStateChanged = null
        // Cleared only if it still holds this service's lambda, so a handler installed later by
        // other code is left alone. The network, SOS and shelter handlers are cleared without such
        // a check.
        if (bleSwarmManager.onNewSwarmAlertReceived == onSwarmAlert) bleSwarmManager.onNewSwarmAlertReceived = null
        bleSwarmManager.onNewSosReceived = null
        bleSwarmManager.onNewShelterReceived = null
        // Also removes the same lambda instances from the listener collections, matching the
        // references held in the fields.
        bleSwarmManager.onNewSwarmAlertReceivedListeners.remove(onSwarmAlert)
        bleSwarmManager.onNewSosReceivedListeners.remove(onSwarmSos)
        bleSwarmManager.onNewShelterReceivedListeners.remove(onSwarmShelter)
        super.onDestroy()
    }
}
