/*
 * Relays signed alerts, shelter announcements, shelter deletions and encrypted SOS envelopes
 * between nearby devices, over two channels at once. One channel is Bluetooth LE: the device
 * advertises a five-byte marker with the packet kind and id, serves the full JSON through a single
 * readable GATT characteristic, and scans for peers' markers so it can connect and read their
 * JSON. The other channel is UDP broadcast and multicast on a fixed port. Packets from either
 * channel end up in processReceivedSwarmPayload on the main thread, which verifies them, stores
 * them through AlertRepository, notifies listeners and re-advertises the result. currentPayload is
 * the central shared state, because both the GATT read handler and the UDP heartbeat send whatever
 * it holds. A carousel rotates the advertisement among several SOS envelopes and the active alert,
 * and a broadcast receiver releases or restarts the radios when Bluetooth or airplane mode
 * changes.
 */
package de.jalvovan.notfallinfo.mesh

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import de.jalvovan.notfallinfo.crypto.CryptoManager
import de.jalvovan.notfallinfo.data.AlertRepository
import de.jalvovan.notfallinfo.model.EmergencyAlert
import de.jalvovan.notfallinfo.model.EmergencyShelter
import de.jalvovan.notfallinfo.model.RegionConfig
import de.jalvovan.notfallinfo.model.SosAlert

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton, built only through getInstance, so every screen and service shares the
 * same radio state, dedupe sets and listener lists.
 */
class BleSwarmManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "BleSwarmManager"

        @Volatile
        private var instance: BleSwarmManager? = null

        /**
         * Double-checked locking on the volatile instance. Only the application context is kept,
         * so the singleton never holds on to an Activity.
         */
        fun getInstance(context: Context): BleSwarmManager {
            return instance ?: synchronized(this) {
                instance ?: BleSwarmManager(context.applicationContext).also { instance = it }
            }
        }

        /**
         * SERVICE_UUID serves as the advertised service-data key, as the scan filter and as the
         * GATT service. CHAR_UUID names the one readable characteristic, and reading it returns
         * currentPayload.
         */
        val SERVICE_UUID: UUID = UUID.fromString("0000bba0-0000-1000-8000-00805f9b34fb")
        val CHAR_UUID: UUID = UUID.fromString("0000bba1-0000-1000-8000-00805f9b34fb")

        /** Ziele des UDP-Fast-Mesh (kommagetrennt); ohne Einstellung Broadcast und Multicast. */
        const val PROP_UDP_TARGETS = "notfallinfo.swarm.udp.targets"
        /**
         * The UDP receive loop drops datagrams longer than this, and attachSyncBundle stops
         * growing a packet once it would pass this size, so sender and receiver agree on the
         * limit.
         */
        private const val MAX_UDP_PACKET_BYTES = 1400
    }

    /**
     * When cryptoManager.isAuthorized() is true, the device never advertises an own SOS and the
     * carousel stops at once. The same instance encrypts outgoing SOS envelopes and verifies alert
     * and shelter signatures.
     */
    private val cryptoManager = CryptoManager(context)
    private val repository = AlertRepository(context)

    /**
     * All BLE state changes, delayed starts, timeouts and the handling of received payloads are
     * posted to this main-looper handler, so those steps run one after another.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set only by startSwarm, and only when both the alert and a non-empty signature are present.
     * The carousel, the Bluetooth restart path and ensureActive read these two fields to
     * re-advertise the alert.
     */
    private var lastActiveAlert: EmergencyAlert? = null
    private var lastActiveSignature: String? = null

    private data class SwarmCarouselItem(
        val packetId: Long,
        val payloadJson: String,
        val isSos: Boolean = false,
        val isShelter: Boolean = false,
        val isShelterDelete: Boolean = false
    )

    /**
     * These dedupe sets hold packet ids already handled, or sent by this device itself. The scan
     * callback checks them before connecting, and the payload handlers check them before
     * verifying.
     */
    private val processedSosIds = ConcurrentHashMap.newKeySet<Long>()
    private val processedShelterIds = ConcurrentHashMap.newKeySet<Long>()
    private val processedShelterDeleteIds = ConcurrentHashMap.newKeySet<Long>()
    private val processedAlertIds = ConcurrentHashMap.newKeySet<Long>()

    /**
     * Maps a packet id to the wall-clock time of the last GATT connection attempt, in
     * milliseconds. The scan callback uses it as a cooldown. A failed attempt removes its entry so
     * the next sighting can retry at once, and every new own broadcast clears the map.
     */
    internal val recentAttempts = ConcurrentHashMap<Long, Long>()
    /**
     * Bytes served to each remote address. A long characteristic read arrives as several requests
     * with growing offsets, and serving them all from one snapshot keeps the pieces consistent
     * even if currentPayload changes partway through.
     */
    private val deviceReadSnapshots = ConcurrentHashMap<String, ByteArray>()

    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    private var scanner: BluetoothLeScanner? = null
    private var gattServer: BluetoothGattServer? = null

    /**
     * isAdvertising becomes true only in advertiseCallback.onStartSuccess. The lastPacketId and
     * isLast* fields record what was last requested, so startAdvertising can skip repeats and
     * ensureActive can restart the same packet.
     */
    private var isAdvertising = false
    private var isScanning = false
    private var isConnecting = false
    private var lastPacketId: Long? = null
    private var lastSosId: Long? = null
    private var lastSosPayload: String? = null
    private var currentPayload: String? = null
    private var isLastSos: Boolean = false
    private var isLastShelter: Boolean = false
    private var isLastShelterDelete: Boolean = false
    /**
     * Holds the delayed advertising start. A newer startAdvertising call within 60 ms cancels it,
     * so only the last request of a quick burst reaches the advertiser.
     */
    private var pendingAdvertiseRunnable: Runnable? = null
    private var receiverRegistered = false
    /**
     * Assigning a lambda also appends it to the listener list unless it is already there.
     * Assigning null, or a different lambda, leaves every earlier entry in the list, and dispatch
     * always goes through the list.
     */
    var onNewSwarmAlertReceived: ((EmergencyAlert) -> Unit)? = null
        set(value) {
            field = value
            if (value != null && !onNewSwarmAlertReceivedListeners.contains(value)) {
                onNewSwarmAlertReceivedListeners.add(value)
            }
        }
    /**
     * A copy-on-write list lets dispatch loops iterate while other code adds listeners from
     * another thread.
     */
    val onNewSwarmAlertReceivedListeners = CopyOnWriteArrayList<(EmergencyAlert) -> Unit>()

    var onBufferedAlertReceived: ((EmergencyAlert) -> Unit)? = null
        set(value) {
            field = value
            if (value != null && !onBufferedAlertReceivedListeners.contains(value)) {
                onBufferedAlertReceivedListeners.add(value)
            }
        }
    val onBufferedAlertReceivedListeners = CopyOnWriteArrayList<(EmergencyAlert) -> Unit>()

    /**
     * Called after Wi-Fi or connectivity broadcasts and after airplane mode is switched off.
     * Bluetooth state changes and switching airplane mode on return before reaching it.
     */
    var onNetworkStateChanged: (() -> Unit)? = null

    var onNewSosReceived: ((SosAlert) -> Unit)? = null
        set(value) {
            field = value
            if (value != null && !onNewSosReceivedListeners.contains(value)) {
                onNewSosReceivedListeners.add(value)
            }
        }
    val onNewSosReceivedListeners = CopyOnWriteArrayList<(SosAlert) -> Unit>()

    var onNewShelterReceived: ((EmergencyShelter) -> Unit)? = null
        set(value) {
            field = value
            if (value != null && !onNewShelterReceivedListeners.contains(value)) {
                onNewShelterReceivedListeners.add(value)
            }
        }
    val onNewShelterReceivedListeners = CopyOnWriteArrayList<(EmergencyShelter) -> Unit>()

    var onShelterRemoved: ((Long) -> Unit)? = null
        set(value) {
            field = value
            if (value != null && !onShelterRemovedListeners.contains(value)) {
                onShelterRemovedListeners.add(value)
            }
        }
    val onShelterRemovedListeners = CopyOnWriteArrayList<(Long) -> Unit>()

    /**
     * Hardware watchdog. It frees BLE objects when Bluetooth or airplane mode takes the radio
     * away, and schedules a delayed restart with retries when the radio comes back.
     */
    private val hardwareStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            val action = intent?.action ?: return
            Log.d(TAG, "Hardware Broadcast empfangen: $action")

            when (action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // When the extra is missing, the value falls back to ERROR and the else branch
                    // ignores the broadcast.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    when (state) {
                        BluetoothAdapter.STATE_ON -> {
                            Log.i(TAG, "Bluetooth wieder AKTIV. Starte Hardware-Wiederherstellung...")
                            // With 4 retries, readiness is checked at 800, 1600, 2400, 3200 and
                            // 4000 ms after the broadcast, that is five checks, before the restart
                            // gives up.
                            restartSwarmWithRetry(retryCount = 4)
                            return
                        }
                        BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
                            Log.i(TAG, "Bluetooth AUS. Gehe in Ruhezustand...")
                            releaseBleResources()
                            return
                        }
                        else -> return
                    }
                }
                // These intents only exist to trigger onNetworkStateChanged at the end of
                // onReceive. The radios themselves are left alone.
                WifiManager.WIFI_STATE_CHANGED_ACTION,
                android.net.ConnectivityManager.CONNECTIVITY_ACTION -> {
                }
                Intent.ACTION_AIRPLANE_MODE_CHANGED -> {
                    // The airplane-mode broadcast carries its new state in the boolean extra
                    // "state". A missing extra counts as off, which starts a restart.
                    val isAirplaneModeOn = intent.getBooleanExtra("state", false)
                    Log.i(TAG, "Flugmodus-Änderung: aktiv=$isAirplaneModeOn")

                    if (!isAirplaneModeOn) {
                        Log.i(TAG, "Flugmodus beendet -> Re-Starte Funkmodule mit Retry...")
                        restartSwarmWithRetry(retryCount = 5)
                    } else {
                        Log.i(TAG, "Flugmodus aktiviert -> Gebe Funkressourcen frei...")
                        releaseBleResources()
                        return
                    }
                }
                else -> return
            }

            onNetworkStateChanged?.invoke()
        }
    }

    /**
     * Only the manager and the adapter are fetched here. The advertiser and the scanner stay null
     * until refreshHardwareAdapter runs, and the watchdog starts listening as soon as the
     * singleton exists.
     */
    init {
        val btMgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothManager = btMgr
        bluetoothAdapter = btMgr?.adapter
        registerStateReceiver()
    }

    /**
     * Idempotent through receiverRegistered. On API 33 and later, registerReceiver requires an
     * explicit export flag. If registration fails, the flag stays false and the next
     * startUdpFastMesh tries again.
     */
    private fun registerStateReceiver() {
        if (!receiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
                addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
                addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(hardwareStateReceiver, filter, Context.RECEIVER_EXPORTED)
                } else {
                    context.registerReceiver(hardwareStateReceiver, filter)
                }
                receiverRegistered = true
                Log.i(TAG, "Hardware-Watchdog Receiver erfolgreich registriert!")
            } catch (e: Exception) {
                Log.e(TAG, "Fehler beim Registrieren des Hardware-Watchdogs: ${e.message}")
            }
        }
    }

    /**
     * The adapter returns null for the LE advertiser and scanner while Bluetooth is off, and new
     * objects after it comes back on, so every start path fetches them again instead of keeping
     * stale ones.
     */
    private fun refreshHardwareAdapter() {
        val btMgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothManager = btMgr
        bluetoothAdapter = btMgr?.adapter
        advertiser = bluetoothAdapter?.bluetoothLeAdvertiser
        scanner = bluetoothAdapter?.bluetoothLeScanner
    }

    /**
     * carouselRunning keeps carouselRunnable from being posted twice. rotationIndex counts ticks
     * and wraps at 1000.
     */
    private var carouselRunning = false
    private var rotationIndex = 0

    /**
     * Each tick stops if the device is authorized. It waits 2 s while any GATT client is
     * connected, so a read in progress keeps a stable payload. It then re-encrypts the own SOS,
     * picks the next SOS or the alert to advertise, and posts itself again after 6.5 s while
     * envelopes remain. Any exception stops the carousel.
     */
    private val carouselRunnable = object : Runnable {
        override fun run() {
            try {
                if (cryptoManager.isAuthorized()) {
                    carouselRunning = false
                    return
                }

                if (connectedGattDevices.isNotEmpty()) {
                    mainHandler.postDelayed(this, 2000L)
                    return
                }

                // Refreshes the own envelope and packet each tick. If the repository no longer
                // lists the own SOS, the own id is dropped, so later rotations treat every
                // envelope as foreign.
                val ownId = repository.getMyOwnSosId()
                if (ownId != null) {
                    val existingSos = repository.getSosAlerts().find { it.id == ownId }
                    if (existingSos != null) {
                        restoreSosPayload(existingSos)
                    } else {
                        repository.clearMyOwnSos()
                    }
                }

                val currentOwnId = repository.getMyOwnSosId()
                var keys = activeSosEnvelopes.keys.toList()

                // The alert can only take a slot when both the alert and its signature are
                // present.
                val hasAlert = lastActiveAlert != null && !lastActiveSignature.isNullOrEmpty()

                if (keys.isNotEmpty()) {
                    // Example with no alert and keys [own, A, B]. Even indexes pick own. Index 1
                    // filters to [A, B] and picks keys[0] = A, index 3 picks keys[1] = B, and
                    // index 5 picks A again. With an alert, every index where rotationIndex % 4 ==
                    // 3 leaves targetSosId null, and the alert is advertised instead.
                    rotationIndex = (rotationIndex + 1) % 1000

                    // The own SOS takes the even slots; foreign SOS and the active alert share the odd ones.
                    var targetSosId: Long? = null
                    // If the own SOS is the only envelope and there is no alert, the condition
                    // fails and the own SOS keeps every slot.
                    if (currentOwnId == null || (rotationIndex % 2 != 0 && (keys.size != 1 || hasAlert))) {
                        if (!hasAlert || rotationIndex % 4 != 3) {
                            if (currentOwnId != null) {
                                keys = keys.filter { it != currentOwnId }
                            }
                            // If filtering out the own id empties the list, the slot falls back to
                            // the own SOS.
                            targetSosId = if (keys.isNotEmpty()) {
                                keys[(rotationIndex / 2) % keys.size]
                            } else {
                                currentOwnId
                            }
                        }
                    } else {
                        targetSosId = currentOwnId
                    }

                    // If the chosen id has no envelope, nothing changes this tick.
                    // startAdvertising is called without force, so it skips the restart when that
                    // same SOS is already on air.
                    if (targetSosId != null) {
                        val envl = activeSosEnvelopes[targetSosId]
                        if (envl != null) {
                            val highPriorityStr = buildSosPacketString(targetSosId, envl)
                            currentPayload = highPriorityStr
                            lastSosPayload = highPriorityStr
                            lastSosId = targetSosId
                            startGattServer()
                            startAdvertising(targetSosId, isSos = true, isShelter = false)
                        }
                    } else if (hasAlert) {
                        val alert = lastActiveAlert!!
                        val sig = lastActiveSignature!!
                        val jsonObj = buildAlertJson(alert, sig)
                        val payloadStr = jsonObj.toString()
                        currentPayload = payloadStr
                        startGattServer()
                        startAdvertising(alert.id, isSos = false, isShelter = false)
                    }

                    // 6.5 s between rotations, the same delay startCarouselIfNeeded uses for the
                    // first tick.
                    mainHandler.postDelayed(this, 6500L)
                } else {
                    carouselRunning = false
                }
            } catch (e: Exception) {
                carouselRunning = false
            }
        }
    }

    /**
     * The carousel only starts when there is something to rotate: at least two SOS envelopes, or
     * one envelope plus an active alert. The first tick comes 6.5 s later because the caller has
     * just advertised.
     */
    private fun startCarouselIfNeeded() {
        if (cryptoManager.isAuthorized()) return
        val hasItems = activeSosEnvelopes.size > 1 || (activeSosEnvelopes.isNotEmpty() && lastActiveAlert != null)
        if (!carouselRunning && hasItems) {
            carouselRunning = true
            mainHandler.removeCallbacks(carouselRunnable)
            mainHandler.postDelayed(carouselRunnable, 6500L)
        }
    }

    /**
     * Shifts by one on every buildSosPacketString call that has foreign envelopes, so successive
     * packets start their batch at a different entry and all entries take turns within the size
     * limit.
     */
    private var sosBatchCursor = 0

    /**
     * Written on the main thread and read by the receive thread, hence volatile. Setting it false
     * ends the receive loop at its next check.
     */
    @Volatile private var udpRunning = false
    private var udpSocket: DatagramSocket? = null
    /**
     * A single worker thread keeps network sends off the main thread, which Android forbids, and
     * sends packets out in the order they were queued.
     */
    private val udpExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Every 2.5 s it resends currentPayload, plus the last SOS packet when that differs, so peers
     * that arrive later still receive data over UDP without BLE.
     */
    private val udpHeartbeatRunnable = object : Runnable {
        override fun run() {
            val currentBroadcastPayload = currentPayload
            if (!currentBroadcastPayload.isNullOrEmpty()) {
                sendUdpPacketAsync(currentBroadcastPayload)
            }

            val localSos = lastSosPayload
            if (!localSos.isNullOrEmpty() && localSos != currentBroadcastPayload) {
                sendUdpPacketAsync(localSos)
            }

            mainHandler.postDelayed(this, 2500L)
        }
    }
    /**
     * UDP gives no delivery guarantee, so each new payload goes out three times, at 0, 180 and 550
     * ms.
     */
    private fun sendUdpBurst(payload: String) {
        if (payload.isEmpty()) return
        startUdpFastMesh()
        sendUdpPacketAsync(payload)
        mainHandler.postDelayed({ sendUdpPacketAsync(payload) }, 180L)
        mainHandler.postDelayed({ sendUdpPacketAsync(payload) }, 550L)
    }
    /**
     * Safe to call repeatedly: the watchdog registration is idempotent, and udpRunning stops a
     * second receive thread from starting. The first heartbeat comes 1.2 s after the start.
     */
    private fun startUdpFastMesh() {
        // stopSwarm meldet den Hardware-Watchdog ab; jeder Neustart meldet ihn wieder an.
        registerStateReceiver()
        if (udpRunning) return
        udpRunning = true
        mainHandler.removeCallbacks(udpHeartbeatRunnable)
        mainHandler.postDelayed(udpHeartbeatRunnable, 1200L)

        // A daemon thread that blocks in receive. Each datagram is decoded here and its handling
        // is posted to the main thread.
        val thread = Thread {
            var mcLock: WifiManager.MulticastLock? = null
            try {
                val appCtx = context.applicationContext
                val wifiManager = appCtx.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                // Multicast reception over Wi-Fi needs a MulticastLock. Because it is not
                // reference counted, the single release in finally frees it however often acquire
                // ran.
                mcLock = wifiManager?.createMulticastLock("kalypso_swarm_udp")
                mcLock?.setReferenceCounted(false)
                try { mcLock?.acquire() } catch (e: Exception) {}

                // The socket is created unbound because SO_REUSEADDR only takes effect when set
                // before bind. Sending and receiving share the same fixed port number.
                val sock = DatagramSocket(null as SocketAddress?)
                sock.reuseAddress = true
                sock.broadcast = true

                sock.bind(InetSocketAddress(41112))
                // Publishing the bound socket lets sendUdpPacketAsync send from it instead of
                // opening a temporary socket.
                udpSocket = sock

                val buffer = ByteArray(2048)

                while (udpRunning) {
                    try {
                        val packet = DatagramPacket(buffer, buffer.size)
                        sock.receive(packet)
                        // Datagrams outside 15 to MAX_UDP_PACKET_BYTES bytes are dropped. The
                        // device also receives its own broadcasts, and the processed-id sets are
                        // what keep those echoes from being handled again.
                        if (packet.length in 15..MAX_UDP_PACKET_BYTES) {
                            // The String is built here, before the next receive overwrites the
                            // shared buffer.
                            val jsonStr = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                            mainHandler.post {
                                processReceivedSwarmPayload(jsonStr)
                            }
                        }
                    } catch (e: Exception) {
                        // Closing the socket in stopSwarm makes receive throw, and this check
                        // turns that into a clean exit from the loop.
                        if (!udpRunning || sock.isClosed) break
                    }
                }
            } catch (e: Exception) {
                // Ohne Socket läuft das Mesh nicht: der nächste Start versucht es erneut.
                udpRunning = false
                Log.d(TAG, "UDP-Fast-Mesh Hinweis: ${e.message}")
            } finally {
                try { mcLock?.release() } catch (e: Exception) {}
            }
        }
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Sends to the targets in PROP_UDP_TARGETS when that property is set. Otherwise it sends to
     * the default broadcast and multicast targets plus the directed broadcast address of every
     * interface that is up and not loopback. Per-target errors are swallowed, so one bad address
     * does not block the others.
     */
    private fun sendUdpPacketAsync(payload: String) {
        udpExecutor.execute {
            try {
                val data = payload.toByteArray(Charsets.UTF_8)
                // Before the receive thread has bound udpSocket, a temporary broadcast socket is
                // used and closed after the loop.
                val sock = udpSocket ?: DatagramSocket().apply { broadcast = true }

                val configuredTargets = System.getProperty(PROP_UDP_TARGETS)
                // Example: "a, ,b" becomes {"a","b"}, because blanks are trimmed and empty entries
                // dropped. An empty property still replaces the defaults and skips the interface
                // scan.
                val targetIps = configuredTargets?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toMutableSet()
                    ?: mutableSetOf("255.255.255.255", "239.112.112.112")
                if (configuredTargets == null) try {
                    val intfs = NetworkInterface.getNetworkInterfaces()
                    while (intfs.hasMoreElements()) {
                        val intf = intfs.nextElement()
                        if (!intf.isUp || intf.isLoopback) continue
                        intf.interfaceAddresses.forEach { addr ->
                            addr.broadcast?.hostAddress?.let { targetIps.add(it) }
                        }
                    }
                } catch (e: Exception) {}

                for (ipStr in targetIps) {
                    try {
                        val target = InetAddress.getByName(ipStr)
                        val packet = DatagramPacket(data, data.size, target, 41112)
                        sock.send(packet)
                    } catch (e: Exception) {}
                }

                if (udpSocket == null) sock.close()
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Runs 800 ms after the call and again after each failed check. The hardware counts as ready
     * only when the LE scanner exists, which happens later than isEnabled becoming true.
     */
    private fun restartSwarmWithRetry(retryCount: Int) {
        mainHandler.postDelayed({
            refreshHardwareAdapter()
            val adapter = bluetoothAdapter
            val isReady = adapter != null && adapter.isEnabled && adapter.bluetoothLeScanner != null

            if (isReady) {
                Log.i(TAG, "Bluetooth Hardware LE bereit. Starte Schwarm...")
                // The old scan and advertise sessions ended with the radio, so the flags are reset
                // so that startScanning and startAdvertising do not skip as if they were already
                // running.
                isScanning = false
                isAdvertising = false

                // An own SOS takes priority over the stored alert, and broadcastSos also restarts
                // scanning and the carousel.
                if (!cryptoManager.isAuthorized()) {
                    val ownId = repository.getMyOwnSosId()
                    if (ownId != null) {
                        val existingSos = repository.getSosAlerts().find { it.id == ownId }
                        if (existingSos != null) {
                            broadcastSos(existingSos)
                            return@postDelayed
                        }
                    }
                }

                startSwarm(lastActiveAlert, lastActiveSignature)
            } else {
                if (retryCount > 0) {
                    Log.d(TAG, "Warte auf Bluetooth LE Initialisierung (${retryCount} verbleibend)...")
                    restartSwarmWithRetry(retryCount - 1)
                }
            }
        }, 800L)
    }

    /**
     * Entry point for sending an alert. It always makes sure the UDP mesh and scanning are
     * running. With a signed alert, it records the alert as active, bursts it over UDP and
     * advertises it. An existing own SOS keeps the advertisement, and the alert then only reaches
     * the air through UDP and the carousel. A null alert or a missing signature only starts UDP
     * and scanning.
     */
    fun startSwarm(alert: EmergencyAlert?, signature: String?) {
        startUdpFastMesh()
        refreshHardwareAdapter()

        // An empty signature argument falls back to the one stored in the alert.
        val sig = if (signature.isNullOrEmpty()) alert?.signature else signature
        if (alert != null && !sig.isNullOrEmpty()) {
            lastActiveAlert = alert
            lastActiveSignature = sig
            // Marking the own alert as processed makes its UDP echoes and re-advertisements by
            // peers get ignored.
            processedAlertIds.add(alert.id)

            val jsonObj = buildAlertJson(alert, sig)
            val payloadStr = jsonObj.toString()
            sendUdpBurst(payloadStr)

            if (!cryptoManager.isAuthorized()) {
                val ownId = repository.getMyOwnSosId()
                if (ownId != null) {
                    val existingSos = repository.getSosAlerts().find { it.id == ownId }
                    if (existingSos != null) {
                        restoreSosPayload(existingSos)
                        currentPayload = lastSosPayload
                        // Clearing the snapshots makes each client's next read see the new
                        // payload.
                        deviceReadSnapshots.clear()
                        if (bluetoothAdapter?.isEnabled == true) {
                            startGattServer()
                            startAdvertising(ownId, isSos = true, isShelter = false)
                            startCarouselIfNeeded()
                            startScanning()
                        }
                        return
                    } else {
                        repository.clearMyOwnSos()
                    }
                }
            }

            currentPayload = payloadStr
            deviceReadSnapshots.clear()
            // Clearing the cooldowns lets packets seen in the last second be tried again straight
            // away.
            recentAttempts.clear()

            if (bluetoothAdapter?.isEnabled == true) {
                startGattServer()
                // force restarts the advertisement even when this alert id is already on air, so
                // peers see it again.
                startAdvertising(alert.id, isSos = false, isShelter = false, force = true)
                startCarouselIfNeeded()
            }
        }

        if (bluetoothAdapter?.isEnabled == true) {
            startScanning()
        }
    }

    /**
     * rad is rounded to one decimal, for example 12.345 becomes round(123.45) = 123, which gives
     * 12.3. Coordinates go through CryptoManager.roundCoord. withSyncBundle is false for entries
     * nested inside sync_alerts, so nested entries never carry bundles of their own.
     */
    private fun buildAlertJson(alert: EmergencyAlert, effectiveSig: String, withSyncBundle: Boolean = true): JSONObject {
        val jsonObj = JSONObject().apply {
            put("kind", "ALERT")
            put("id", alert.id)
            put("ts", alert.timestamp)
            put("msg", alert.message)
            put("sig", effectiveSig)
            put("reg", alert.regionId)
            put("lat", roundCoord(alert.centerLat))
            put("lon", roundCoord(alert.centerLon))
            put("rad", Math.round(alert.radiusKm * 10.0) / 10.0)
            put("ttl", alert.ttl)
        }
        if (withSyncBundle) attachSyncBundle(jsonObj)
        return jsonObj
    }

    /**
     * Encrypts the SOS into an envelope, makes the SOS packet the served payload, bursts it over
     * UDP and advertises it with force. When the envelope cannot be built, restoreSosPayload
     * changes nothing, and a null lastSosPayload ends the call here.
     */
    fun broadcastSos(sos: SosAlert) {
        startUdpFastMesh()
        refreshHardwareAdapter()
        restoreSosPayload(sos)
        val payload = lastSosPayload ?: return

        currentPayload = payload
        deviceReadSnapshots.clear()
        // Marking the own SOS as processed keeps its echoes from triggering a GATT connection.
        processedSosIds.add(sos.id)
        recentAttempts.clear()

        sendUdpBurst(payload)

        if (bluetoothAdapter?.isEnabled == true) {
            startGattServer()
            startAdvertising(sos.id, isSos = true, isShelter = false, force = true)
            startCarouselIfNeeded()
            startScanning()
        }
    }

    private fun roundCoord(v: Double): Double = CryptoManager.roundCoord(v)

    /**
     * Builds the SOS packet: the primary envelope, plus a sos_batch of other envelopes that holds
     * the own SOS first (on non-authorized devices) and then foreign ones starting at
     * sosBatchCursor, for as long as the JSON stays within 475 bytes. Example: three other entries
     * with the cursor at 1 are tried in the order entries[1], entries[2], entries[0].
     */
    private fun buildSosPacketString(primarySosId: Long, primaryEnvelope: String): String {
        val root = JSONObject()
        root.put("kind", "SOS_E2EE")
        root.put("id", primarySosId)
        root.put("envelope", primaryEnvelope)

        val otherEntries = activeSosEnvelopes.entries.filter { it.key != primarySosId }
        if (otherEntries.isNotEmpty()) {
            val arr = JSONArray()
            // Authorized devices have no own SOS, so every other entry is treated as foreign.
            val ownId = if (cryptoManager.isAuthorized()) null else repository.getMyOwnSosId()

            if (ownId != null && ownId != primarySosId) {
                val ownEnv = activeSosEnvelopes[ownId]
                if (ownEnv != null) {
                    arr.put(JSONObject().apply {
                        put("id", ownId)
                        put("env", ownEnv)
                    })
                    root.put("sos_batch", arr)
                }
            }

            val batchCount = otherEntries.size
            for (i in 0 until batchCount) {
                val entry = otherEntries[(sosBatchCursor + i) % batchCount]
                // The own envelope was already placed at the front of the batch.
                if (entry.key == ownId) continue

                arr.put(JSONObject().apply {
                    put("id", entry.key)
                    put("env", entry.value)
                })
                root.put("sos_batch", arr)

                val testJson = root.toString()
                // The entry that pushes the size over 475 is taken out again and the loop stops.
                // Entries not reached get their turn when the cursor moves on.
                if (testJson.toByteArray(Charsets.UTF_8).size > 475) {
                    arr.remove(arr.length() - 1)
                    if (arr.length() > 0) {
                        root.put("sos_batch", arr)
                    } else {
                        root.remove("sos_batch")
                    }
                    break
                }
            }
            // The cursor advances by one per call, not by the number of entries that fit.
            sosBatchCursor = (sosBatchCursor + 1) % 1000
        }

        val finalStr = root.toString()
        // Even the own entry alone can push the packet over the limit, and in that case only the
        // primary envelope is sent.
        if (finalStr.toByteArray(Charsets.UTF_8).size > 475) {
            val minimal = JSONObject().apply {
                put("kind", "SOS_E2EE")
                put("id", primarySosId)
                put("envelope", primaryEnvelope)
            }
            return minimal.toString()
        }

        return finalStr
    }

    /**
     * Rebuilds the own SOS envelope from the stored record: details are cut to 90 characters and
     * coordinates are rounded before encryption. The result goes into activeSosEnvelopes and
     * lastSosPayload. If encryption returns null, nothing changes.
     */
    private fun restoreSosPayload(sos: SosAlert) {
        val payloadJson = JSONObject().apply {
            put("id", sos.id)
            put("ts", sos.timestamp)
            put("type", sos.type)
            put("details", sos.details.take(90))
            put("loc", sos.locationInfo)
            put("lat", roundCoord(sos.latitude))
            put("lon", roundCoord(sos.longitude))
        }
        val envelope = cryptoManager.encryptSosForAuthority(payloadJson.toString()) ?: return

        // Past 50 entries, one envelope other than the own is evicted: the first key the map's
        // iteration yields, which is not necessarily the oldest.
        if (activeSosEnvelopes.size > 50) {
            val myOwnId = repository.getMyOwnSosId()
            val victim = activeSosEnvelopes.keys.firstOrNull { it != myOwnId }
            if (victim != null) activeSosEnvelopes.remove(victim)
        }

        activeSosEnvelopes[sos.id] = envelope
        lastSosPayload = buildSosPacketString(sos.id, envelope)
        lastSosId = sos.id
    }

    /**
     * Stops advertising the own SOS and the carousel, and forgets the own id and the payloads.
     * Foreign envelopes stay in activeSosEnvelopes. If a signed alert is available, from memory or
     * from the repository, startSwarm advertises it next.
     */
    fun clearActiveSosBroadcast() {
        val ownSosId = repository.getMyOwnSosId()
        if (ownSosId != null) activeSosEnvelopes.remove(ownSosId)
        repository.clearMyOwnSos()
        lastSosPayload = null
        lastSosId = null
        currentPayload = null
        try {
            advertiser?.stopAdvertising(advertiseCallback)
        } catch (e: Exception) {
        }
        isAdvertising = false
        isLastSos = false
        carouselRunning = false
        mainHandler.removeCallbacks(carouselRunnable)
        val alert = lastActiveAlert ?: repository.getLatestAlert()
        if (alert != null && alert.signature.isNotEmpty()) {
            startSwarm(alert, alert.signature)
        }
    }

    /**
     * Watchdog that can be called at any time and is safe to repeat. With Bluetooth off it only
     * keeps UDP alive. Otherwise it restarts scanning, prefers the own SOS, falls back to a stored
     * alert or shelter when nothing is being served, restarts a stopped advertisement, and then
     * makes sure the carousel and UDP run.
     */
    fun ensureActive() {
        refreshHardwareAdapter()
        if (bluetoothAdapter?.isEnabled != true) {
            startUdpFastMesh()
            return
        }

        // Scanning is not restarted while a GATT connection is in progress.
        if (!isConnecting) {
            if (!isScanning || scanner == null) {
                Log.i(TAG, "Watchdog: Scanner inaktiv, starte neu...")
                startScanning()
            }
        }

        if (!cryptoManager.isAuthorized()) {
            val ownSosId = repository.getMyOwnSosId()
            if (ownSosId != null) {
                val existingSos = repository.getSosAlerts().find { it.id == ownSosId }
                if (existingSos != null) {
                    restoreSosPayload(existingSos)
                    currentPayload = lastSosPayload
                    startGattServer()
                    startAdvertising(ownSosId, isSos = true, isShelter = false)
                    startCarouselIfNeeded()
                    return
                } else {
                    repository.clearMyOwnSos()
                }
            }
        }

        // Nothing is being served, for example after a process restart. The alert comes from
        // memory, then from the latest stored alert, then from the first history entry, and the
        // first dynamic shelter is used only when no signed alert exists.
        if (currentPayload == null) {
            val alert = lastActiveAlert ?: repository.getLatestAlert()
                ?: repository.getAllAlertsHistory().firstOrNull()
            
            if (alert != null && alert.signature.isNotEmpty()) {
                startSwarm(alert, alert.signature)
                return
            }

            val shelter = repository.getDynamicShelters().firstOrNull()
            if (shelter != null) {
                broadcastShelter(shelter)
                return
            }
        }

        val currentPktId = lastPacketId
        // Restarts the last requested packet with its stored kind flags. force is needed because
        // isAdvertising may still read true after a silent failure.
        if (currentPayload != null && (!isAdvertising || advertiser == null) && currentPktId != null) {
            Log.i(TAG, "Watchdog: Advertiser inaktiv, reaktiviere Paket #$currentPktId...")
            startGattServer()
            startAdvertising(currentPktId, isSos = isLastSos, isShelter = isLastShelter, isShelterDelete = isLastShelterDelete, force = true)
        }

        startCarouselIfNeeded()
        startUdpFastMesh()
    }

    /**
     * Serves a shelter announcement with an attached sync bundle. It replaces currentPayload,
     * clears cooldowns and snapshots, and bursts over UDP. processedShelterIds receives the id so
     * that echoes of it are ignored.
     */
    fun broadcastShelter(shelter: EmergencyShelter) {
        startUdpFastMesh()
        refreshHardwareAdapter()

        val payloadJson = JSONObject().apply {
            put("kind", "SHELTER")
            put("id", shelter.id)
            put("name", shelter.name)
            put("addr", shelter.address)
            put("info", shelter.info)
            put("cap", shelter.capacity)
            put("lat", roundCoord(shelter.latitude))
            put("lon", roundCoord(shelter.longitude))
            put("ts", shelter.timestamp)
            put("sig", shelter.signature)
        }
        attachSyncBundle(payloadJson)
        val payload = payloadJson.toString()

        currentPayload = payload
        deviceReadSnapshots.clear()
        processedShelterIds.add(shelter.id)
        recentAttempts.clear()

        sendUdpBurst(payload)

        if (bluetoothAdapter?.isEnabled == true) {
            startGattServer()
            startAdvertising(shelter.id, isSos = false, isShelter = true, force = true)
        }
    }
    /**
     * Serves a signed shelter deletion. Removing the id from processedShelterIds and adding it to
     * processedShelterDeleteIds makes this device ignore echoes of the deletion and treat the
     * shelter id as unhandled again.
     */
    fun broadcastShelterDeletion(shelterId: Long, timeStr: String, signature: String) {
        startUdpFastMesh()
        refreshHardwareAdapter()

        processedShelterDeleteIds.add(shelterId)
        processedShelterIds.remove(shelterId)

        val payloadJson = JSONObject().apply {
            put("kind", "SHELTER_DELETE")
            put("id", shelterId)
            put("ts", timeStr)
            put("sig", signature)
        }
        attachSyncBundle(payloadJson)
        val payload = payloadJson.toString()

        currentPayload = payload
        deviceReadSnapshots.clear()
        recentAttempts.clear()

        sendUdpBurst(payload)

        if (bluetoothAdapter?.isEnabled == true) {
            startGattServer()
            startAdvertising(packetId = shelterId, isSos = false, isShelter = false, isShelterDelete = true, force = true)
        }
    }
    /**
     * Unless force is set, it returns when the same id and kind flags are already advertising.
     * Otherwise it records the request, stops the current advertisement, cancels any pending start
     * and schedules the new start 60 ms later.
     */
    private fun startAdvertising(
        packetId: Long,
        isSos: Boolean = false,
        isShelter: Boolean = false,
        isShelterDelete: Boolean = false,
        force: Boolean = false
    ) {
        try {
            val adapter = bluetoothAdapter ?: return
            val adv = adapter.bluetoothLeAdvertiser ?: return
            advertiser = adv

            if (!force && isAdvertising && lastPacketId == packetId &&
                isLastSos == isSos && isLastShelter == isShelter && isLastShelterDelete == isShelterDelete) {
                return
            }

            lastPacketId = packetId
            isLastSos = isSos
            isLastShelter = isShelter
            isLastShelterDelete = isShelterDelete

            pendingAdvertiseRunnable?.let { mainHandler.removeCallbacks(it) }
            try {
                advertiser?.stopAdvertising(advertiseCallback)
            } catch (e: Exception) {
            }
            isAdvertising = false

            val task = Runnable {
                try {
                    // Connectable, so peers can open a GATT connection to read the full payload. A
                    // timeout of 0 keeps advertising until stopAdvertising is called.
                    val settings = AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                        .setConnectable(true)
                        .setTimeout(0)
                        .build()

                    val dataUuid = ParcelUuid(SERVICE_UUID)

                    // Byte 0 holds the kind (S, D, H or A, with SOS checked first), and bytes 1 to
                    // 4 hold the low 32 bits of packetId, least significant first. Example: id
                    // 0x01020304 gives [kind, 04, 03, 02, 01]. The scan callback reassembles the
                    // bytes in the same order.
                    val packetBytes = ByteArray(5)
                    for (i in 0..4) {
                        packetBytes[i] = when (i) {
                            0 -> {
                                if (isSos) 'S'.code.toByte()
                                else if (isShelterDelete) 'D'.code.toByte()
                                else if (isShelter) 'H'.code.toByte()
                                else 'A'.code.toByte()
                            }
                            else -> (packetId shr ((i - 1) * 8)).toByte()
                        }
                    }

                    // The advertisement carries only the service data, and the scan response
                    // carries the service UUID. With both device name and TX power left out, the
                    // packets stay small.
                    val advData = AdvertiseData.Builder()
                        .setIncludeDeviceName(false)
                        .setIncludeTxPowerLevel(false)
                        .addServiceData(dataUuid, packetBytes)
                        .build()

                    val scanData = AdvertiseData.Builder()
                        .setIncludeDeviceName(false)
                        .setIncludeTxPowerLevel(false)
                        .addServiceUuid(dataUuid)
                        .build()

                    advertiser?.startAdvertising(settings, advData, scanData, advertiseCallback)
                } catch (e: Exception) {
                    Log.e(TAG, "Fehler beim Starten des Advertisings: ${e.message}")
                }
            }

            pendingAdvertiseRunnable = task
            mainHandler.postDelayed(task, 60L)

        } catch (e: Exception) {
            Log.e(TAG, "Advertising Exception: ${e.message}")
        }
    }

    /**
     * isAdvertising is set only here. ADVERTISE_FAILED_ALREADY_STARTED leads to a stop and a
     * forced restart of the last packet 120 ms later. Every other error just clears the flag, so
     * the next ensureActive restarts advertising.
     */
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            isAdvertising = true
            Log.i(TAG, "BLE Schwarm-Aussendung aktiv (Paket #$lastPacketId, SOS=$isLastSos)!")
        }

        override fun onStartFailure(errorCode: Int) {
            Log.e(TAG, "BLE Advertising Fehlercode: $errorCode")
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                try {
                    advertiser?.stopAdvertising(this)
                } catch (e: Exception) {
                }
                isAdvertising = false

                lastPacketId?.let { id ->
                    mainHandler.postDelayed({ startAdvertising(id, isSos = isLastSos, isShelter = isLastShelter, isShelterDelete = isLastShelterDelete, force = true) }, 120L)
                }
            } else {
                isAdvertising = false
            }
        }
    }

    /**
     * Opens the GATT server only once. Later calls return early while gattServer is set, and
     * releaseBleResources clears it. The characteristic never stores a value, because each read is
     * answered from currentPayload in the callback.
     */
    private fun startGattServer() {
        try {
            val btManager = bluetoothManager ?: return
            if (gattServer != null) return

            gattServer = btManager.openGattServer(context, gattServerCallback)
            val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val char = BluetoothGattCharacteristic(
                CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ
            )

            service.addCharacteristic(char)
            gattServer?.addService(service)
        } catch (e: Exception) {
            Log.e(TAG, "GATT Server Fehler: ${e.message}")
        }
    }

    private val connectedGattDevices = ConcurrentHashMap.newKeySet<String>()

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        // A connecting client gets a snapshot of the current payload. The connected set is what
        // makes the carousel wait 2 s at a time instead of changing the payload during a read.
        override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
            val addr = device?.address ?: return
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectedGattDevices.add(addr)
                val payloadBytes = currentPayload?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
                deviceReadSnapshots[addr] = payloadBytes
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectedGattDevices.remove(addr)
                deviceReadSnapshots.remove(addr)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice?,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic?
        ) {
            // Offset 0 starts a new read and takes a fresh snapshot. Later offsets slice the
            // stored snapshot. Example: with a 600-byte snapshot, a request at offset 510 gets
            // bytes 510 to 599, and an offset of 600 or more gets an empty array.
            val addr = device?.address ?: "default"
            val data = if (offset == 0) {
                val fresh = currentPayload?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
                deviceReadSnapshots[addr] = fresh
                fresh
            } else {
                deviceReadSnapshots[addr] ?: (currentPayload?.toByteArray(Charsets.UTF_8) ?: ByteArray(0))
            }

            val responseValue = if (offset < data.size) data.copyOfRange(offset, data.size) else ByteArray(0)
            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, responseValue)
        }
    }

    /**
     * Matches advertisements that carry service data under SERVICE_UUID with any content (empty
     * data and mask) or that list the UUID. If the filtered start throws, an unfiltered scan is
     * started instead. isScanning is set in both cases, and force restarts a scan that is already
     * running.
     */
    private fun startScanning(force: Boolean = false) {
        try {
            val adapter = bluetoothAdapter ?: return
            val sc = adapter.bluetoothLeScanner ?: return
            scanner = sc

            if (!force && isScanning) return
            if (isScanning) {
                try {
                    sc.stopScan(scanCallback)
                } catch (e: Exception) {
                }
                isScanning = false
            }

            val dataUuid = ParcelUuid(SERVICE_UUID)
            val filterService = ScanFilter.Builder().setServiceData(dataUuid, ByteArray(0), ByteArray(0)).build()
            val filterUuid = ScanFilter.Builder().setServiceUuid(dataUuid).build()

            val settingsBuilder = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)

            // All matches are reported at once, with aggressive matching and the largest number of
            // matches, so that repeated advertisements keep arriving and later attempts can pass
            // the cooldown.
            settingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            settingsBuilder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)

            val settings = settingsBuilder.build()

            try {
                sc.startScan(listOf(filterService, filterUuid), settings, scanCallback)
            } catch (e: Exception) {
                sc.startScan(scanCallback)
            }

            isScanning = true
            Log.i(TAG, "BLE Schwarm-Scanner lauscht kontinuierlich...")
        } catch (e: Exception) {
            Log.e(TAG, "Fehler beim Starten des Scanners: ${e.message}")
        }
    }

    /**
     * Reads the five-byte marker, applies a per-id cooldown and the dedupe checks, and then either
     * connects to read the full JSON or queues the device while another connection is busy.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            val device = result?.device ?: return
            val scanRecord = result.scanRecord ?: return
            // Some scan records do not answer a direct lookup by ParcelUuid, so the whole
            // service-data map is also searched for SERVICE_UUID.
            val serviceData = scanRecord.getServiceData(ParcelUuid(SERVICE_UUID)) ?: run {
                val fallback = scanRecord.serviceData?.entries?.find { it.key.uuid == SERVICE_UUID }
                fallback?.value ?: return
            }

            if (serviceData.size < 5) return

            val kind = serviceData[0]
            val isSosPacket = kind == 'S'.code.toByte()
            val isShelterDeletePacket = kind == 'D'.code.toByte()
            val isShelterPacket = kind == 'H'.code.toByte()

            // Masking each byte with 0xFF keeps its sign from spreading through the high bits.
            // Bytes [04, 03, 02, 01] give 0x01020304.
            val packetId = ((serviceData[1].toLong() and 0xFF) or
                    ((serviceData[2].toLong() and 0xFF) shl 8) or
                    ((serviceData[3].toLong() and 0xFF) shl 16) or
                    ((serviceData[4].toLong() and 0xFF) shl 24))

            val now = System.currentTimeMillis()
            val lastTime = recentAttempts[packetId] ?: 0L
            // Example: an SOS attempted at t = 1000 ms is ignored at t = 1600 ms (600 < 750) and
            // tried again at 1800 ms. Other kinds wait 1100 ms.
            val cooldown = if (isSosPacket) 750L else 1100L
            if (now - lastTime < cooldown) return

            val shouldConnect = if (isSosPacket) {
                !processedSosIds.contains(packetId) && !repository.isSosDismissed(packetId)
            } else if (isShelterDeletePacket) {
                !processedShelterDeleteIds.contains(packetId)
            } else if (isShelterPacket) {
                !repository.isShelterDeleted(packetId) && !processedShelterIds.contains(packetId)
            } else {
                // Alerts are read unless the id equals the last stored message id or has already
                // been handled.
                packetId != repository.getLastMessageId() && !processedAlertIds.contains(packetId)
            }

            if (shouldConnect) {
                if (!isConnecting) {
                    recentAttempts[packetId] = now
                    connectToDeviceAndRead(device, packetId)
                } else {

                    // The queue holds at most 32 entries, with one per packet id. Sightings that
                    // arrive while it is full are dropped, and later scans report them again.
                    if (pendingReadQueue.any { it.second == packetId }) return
                    if (pendingReadQueue.size < 32) {
                        pendingReadQueue.add(Pair(device, packetId))
                    }
                }
            }
        }
    }

    /**
     * Maps an SOS id to its encrypted envelope, whether own, relayed or received. The map feeds
     * batches and the carousel and is capped at about 50 entries by evicting non-own keys.
     */
    private val activeSosEnvelopes = ConcurrentHashMap<Long, String>()

    private var pendingReadQueue = ConcurrentLinkedQueue<Pair<BluetoothDevice, Long>>()

    /**
     * Only one connection at a time. A 5.5 s timeout closes the GATT connection, clears the
     * cooldown when soughtPacketProcessed was not set, and moves on to the next queued device. The
     * autoConnect argument is false, so this is a direct connection attempt.
     */
    @SuppressLint("MissingPermission")
    private fun connectToDeviceAndRead(device: BluetoothDevice, targetPacketId: Long) {
        if (isConnecting) return
        isConnecting = true

        val soughtPacketProcessed = AtomicBoolean()

        var activeGatt: BluetoothGatt? = null
        val absoluteTimeoutRunnable = Runnable {
            try {
                activeGatt?.disconnect()
                activeGatt?.close()
            } catch (e: Exception) {}

            if (!soughtPacketProcessed.get()) {
                recentAttempts.remove(targetPacketId)
            }
            isConnecting = false

            val nextInQueue = pendingReadQueue.poll()
            if (nextInQueue != null) {
                recentAttempts[nextInQueue.second] = System.currentTimeMillis()
                connectToDeviceAndRead(nextInQueue.first, nextInQueue.second)
            }
        }
        mainHandler.postDelayed(absoluteTimeoutRunnable, 5500L)

        try {
            activeGatt = device.connectGatt(
                context, false,
                ConnectGattCallback(this, soughtPacketProcessed, targetPacketId, absoluteTimeoutRunnable),
                BluetoothDevice.TRANSPORT_LE
            )
            // A null GATT means no connection will follow, so the cooldown is cleared and the busy
            // flag released at once.
            if (activeGatt == null) {
                recentAttempts.remove(targetPacketId)
                isConnecting = false
            }
        } catch (e: Exception) {
            recentAttempts.remove(targetPacketId)
            isConnecting = false
        }
    }

    /**
     * Called with the result of a characteristic read. Only successful, non-empty reads are
     * decoded and posted for processing, and the connection is always cleaned up, even when
     * decoding throws.
     */
    @SuppressLint("MissingPermission")
    internal fun handleGattPayload(value: ByteArray, status: Int, gatt: BluetoothGatt?, timeoutRunnable: Runnable) {
        try {
            if (status == BluetoothGatt.GATT_SUCCESS && value.isNotEmpty()) {
                val payloadStr = String(value, Charsets.UTF_8)
                Log.i(TAG, "GATT Read erfolgreich: ${value.size} Bytes empfangen.")
                mainHandler.post { processReceivedSwarmPayload(payloadStr) }
            }
        } finally {
            cleanupGatt(gatt, timeoutRunnable)
        }
    }

    /**
     * Cancels the timeout and closes the connection. After 80 ms it clears the busy flag and
     * starts the next queued read with a fresh cooldown timestamp.
     */
    @SuppressLint("MissingPermission")
    internal fun cleanupGatt(gatt: BluetoothGatt?, timeoutRunnable: Runnable) {
        mainHandler.removeCallbacks(timeoutRunnable)
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (e: Exception) {
        }

        mainHandler.postDelayed({
            isConnecting = false
            val nextInQueue = pendingReadQueue.poll()
            if (nextInQueue != null) {
                recentAttempts[nextInQueue.second] = System.currentTimeMillis()
                connectToDeviceAndRead(nextInQueue.first, nextInQueue.second)
            }
        }, 80L)
    }

    /**
     * Keeps every non-empty envelope for relaying, even ones this device cannot decrypt. The id
     * always ends up in processedSosIds. Only when decryption succeeds is the SOS parsed, saved
     * and, if the repository reports it as new, passed to listeners. A malformed decrypted JSON
     * throws to the caller after the envelope has been stored.
     */
    private fun decodeAndSaveSingleSos(sosId: Long, envelope: String) {
        if (envelope.isEmpty()) return

        if (activeSosEnvelopes.size > 50) {
            val myOwnId = repository.getMyOwnSosId()
            val victim = activeSosEnvelopes.keys.firstOrNull { it != myOwnId }
            if (victim != null) activeSosEnvelopes.remove(victim)
        }

        activeSosEnvelopes[sosId] = envelope

        val decryptedJson = cryptoManager.decryptSosWithPrivateKey(envelope)
        if (decryptedJson != null) {
            val payloadJson = JSONObject(decryptedJson)
            val realId = payloadJson.getLong("id")
            val ts = payloadJson.getString("ts")
            val type = payloadJson.getString("type")
            val details = payloadJson.getString("details")
            val locationInfo = payloadJson.optString("loc", "Unbekannt")
            val lat = payloadJson.optDouble("lat", 0.0)
            val lon = payloadJson.optDouble("lon", 0.0)

            // The SosAlert uses the id inside the decrypted JSON, while the dedupe set and the
            // envelope map are keyed by the packet id.
            val decryptedSos = SosAlert(realId, ts, type, details, locationInfo, lat, lon)
            processedSosIds.add(sosId)

            val isNew = repository.saveIncomingSos(decryptedSos)
            if (isNew) {
                onNewSosReceivedListeners.forEach {
                    try { it.invoke(decryptedSos) } catch (e: Exception) {}
                }
            }
        } else {
            processedSosIds.add(sosId)
        }
    }

    /**
     * Handles any received JSON from UDP or GATT. Sync arrays are applied first, then the packet
     * is dispatched by kind, and a missing kind means ALERT. Missing required fields throw and are
     * only logged.
     */
    private fun processReceivedSwarmPayload(jsonStr: String) {
        try {
            val obj = JSONObject(jsonStr)

            processSyncBundleArrays(obj)

            val kind = obj.optString("kind", "ALERT")

            if (kind == "SOS_E2EE") {

                val primaryEnv = obj.getString("envelope")
                val primaryId = obj.getLong("id")
                decodeAndSaveSingleSos(primaryId, primaryEnv)

                val peerId = obj.optLong("peer_id", -1L)
                val peerEnv = obj.optString("peer_env", "")
                if (peerId != -1L && peerEnv.isNotEmpty()) {
                    decodeAndSaveSingleSos(peerId, peerEnv)
                }

                val batchArr = obj.optJSONArray("sos_batch")
                if (batchArr != null) {
                    for (i in 0 until batchArr.length()) {
                        val e = batchArr.optJSONObject(i) ?: continue
                        val bId = e.optLong("id", -1L)
                        val bEnv = e.optString("env", "")
                        if (bId != -1L && bEnv.isNotEmpty()) {
                            decodeAndSaveSingleSos(bId, bEnv)
                        }
                    }
                }

                // Authorized devices store and notify but do not re-advertise SOS packets.
                if (cryptoManager.isAuthorized()) return

                // While an own SOS exists, it keeps the advertisement. Its rebuilt packet can now
                // carry the just-received envelopes in its batch.
                val ownSosId = repository.getMyOwnSosId()
                if (ownSosId != null) {
                    val existingSos = repository.getSosAlerts().find { it.id == ownSosId }
                    if (existingSos != null) {
                        restoreSosPayload(existingSos)
                        currentPayload = lastSosPayload
                        startGattServer()
                        startAdvertising(ownSosId, isSos = true, isShelter = false)
                        startCarouselIfNeeded()
                        return
                    } else {
                        repository.clearMyOwnSos()
                    }
                }

                // Without an own SOS, the received primary envelope is relayed, together with a
                // batch of other known envelopes.
                val payload = buildSosPacketString(primaryId, primaryEnv)
                lastSosPayload = payload
                lastSosId = primaryId
                currentPayload = payload
                startGattServer()
                startAdvertising(primaryId, isSos = true, isShelter = false)
                startCarouselIfNeeded()
                return
            }

            if (kind == "SHELTER_DELETE") {
                val sId = obj.getLong("id")
                val ts = obj.optString("ts", "")
                val sig = obj.optString("sig", "")

                // The deletion signature covers the string "<id>|DELETE|<ts>". Invalid or unsigned
                // deletions are dropped without further handling.
                val payloadToVerify = "$sId|DELETE|$ts"
                if (sig.isNotEmpty() && cryptoManager.verifyCustomPayload(payloadToVerify, sig)) {
                    processedShelterDeleteIds.add(sId)
                    processedShelterIds.remove(sId)
                    repository.removeShelter(sId, ts, sig)
                    Log.i(TAG, "Notfallunterkunft #$sId durch digitale Behörden-Weisung aufgelöst & gelöscht.")
                    onShelterRemovedListeners.forEach {
                        try { it.invoke(sId) } catch (e: Exception) {}
                    }
                    // The received JSON is relayed unchanged, including its sync bundle.
                    currentPayload = jsonStr
                    startGattServer()
                    startAdvertising(sId, isSos = false, isShelter = false, isShelterDelete = true)
                }
                return
            }

            if (kind == "SHELTER") {
                val sId = obj.getLong("id")
                
                // A shelter that was deleted once is never added again, not even with a valid
                // signature.
                if (repository.isShelterDeleted(sId)) {
                    Log.d(TAG, "Shelter #$sId wurde bereits aufgelöst. Ignoriere.")
                    return
                }

                val name = obj.getString("name")
                val address = obj.optString("addr", "")
                val info = obj.optString("info", "")
                val cap = obj.optString("cap", "")
                val lat = obj.optDouble("lat", 0.0)
                val lon = obj.optDouble("lon", 0.0)
                val ts = obj.optString("ts", "")
                val sig = obj.optString("sig", "")

                // The signature is checked against the canonical string that
                // CryptoManager.shelterPayload builds from the parsed fields, so every field has
                // to arrive exactly as it was signed.
                val payloadToVerify = CryptoManager.shelterPayload(sId, ts, name, address, info, cap, lat, lon)
                if (sig.isNotEmpty() && cryptoManager.verifyCustomPayload(payloadToVerify, sig)) {
                    processedShelterIds.add(sId)
                    val shelter = EmergencyShelter(sId, name, address, info, cap, lat, lon, ts, sig)
                    val isNew = repository.saveShelter(shelter)
                    if (isNew) {
                        Log.i(TAG, "Neue Notfallunterkunft empfangen & verifiziert: $name ($cap)")
                        onNewShelterReceivedListeners.forEach {
                            try { it.invoke(shelter) } catch (e: Exception) {}
                        }
                    }

                    currentPayload = jsonStr
                    startGattServer()
                    startAdvertising(sId, isSos = false, isShelter = true)
                }
                return
            }

            val alertId = obj.getLong("id")
            val ts = obj.getString("ts")
            val msg = obj.getString("msg")
            val sig = obj.getString("sig")
            val alertRegion = obj.optString("reg", "ALLE")
            val alertLat = obj.optDouble("lat", 0.0)
            val alertLon = obj.optDouble("lon", 0.0)
            val alertRad = obj.optDouble("rad", 0.0)
            // A missing ttl counts as 5.
            val alertTtl = obj.optInt("ttl", 5)

            val activeRegion = repository.getSubscribedRegion()
            val regionMatch = RegionConfig.isMatch(alertRegion, activeRegion)
            var matchesRegion = regionMatch
            var withinRadius = false

            // The radius check runs only when rad > 0 and neither coordinate is 0. Example with
            // rad 10 km: at 8 km the alert is within the radius. At 12 km it is not, but a region
            // match still counts. At 16 km, beyond 15 km, the region match is cleared as well, and
            // the alert is only buffered.
            if (alertRad > 0.0 && alertLat != 0.0 && alertLon != 0.0) {
                val currentLocation = getApproximateLocation()
                if (currentLocation != null) {
                    val results = FloatArray(1)
                    Location.distanceBetween(currentLocation.first, currentLocation.second, alertLat, alertLon, results)
                    val distanceKm = results[0].toDouble() / 1000.0
                    withinRadius = distanceKm <= alertRad
                    // Far beyond the danger zone the region match alone no longer activates the alert.
                    if (distanceKm > alertRad * 1.5) {
                        Log.i(TAG, "Außerhalb des Gefahrenradius: ${distanceKm.toInt()} km > $alertRad km.")
                        matchesRegion = false
                    }
                }
            }

            // Duplicates are rejected before the signature check so that repeated copies cost no
            // verification.
            if (alertId != repository.getLastMessageId() && !processedAlertIds.contains(alertId)) {
                val isValid = cryptoManager.verifyMessage(alertId, ts, msg, sig, alertRegion, alertLat, alertLon, alertRad)
                if (isValid) {
                    processedAlertIds.add(alertId)

                    // TTL counts hops. Example: a received ttl of 3 is stored as 2 and relayed, a
                    // received 2 is stored as 1 and relayed, and a received 1 is stored as 1 and
                    // not relayed.
                    val decrementedTtl = if (alertTtl > 1) alertTtl - 1 else 1
                    val incoming = EmergencyAlert(alertId, ts, msg, true, alertRegion, alertLat, alertLon, alertRad, decrementedTtl, sig)

                    // Every verified alert goes into history, and only alerts for this region or
                    // radius become the active saved alert.
                    repository.saveAlertToHistory(incoming)

                    if (matchesRegion || withinRadius) {
                        Log.i(TAG, "Neue Meldung #$alertId erfolgreich verifiziert & aktiv! Region: $alertRegion, Radius: $alertRad km, TTL: $alertTtl")
                        repository.saveAlert(incoming)
                        onNewSwarmAlertReceivedListeners.forEach {
                            try { it.invoke(incoming) } catch (e: Exception) {}
                        }
                    } else {
                        Log.i(TAG, "Meldung #$alertId für '$alertRegion' im Offline-Puffer gespeichert (Aktuelle Region: '$activeRegion') & im Schwarm weitergeleitet...")
                        onBufferedAlertReceivedListeners.forEach {
                            try { it.invoke(incoming) } catch (e: Exception) {}
                        }
                    }

                    if (alertTtl > 1) {
                        // Relaying goes through startSwarm, which makes this alert the active one
                        // and advertises it, unless an own SOS holds the advertisement.
                        startSwarm(incoming, sig)
                    } else {
                        Log.i(TAG, "Meldung #$alertId hat maximale Weiterleitungs-Hopanzahl erreicht (TTL=1).")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Payload-Parsefehler: ${e.message}")
        }
    }

    /**
     * Tries the last known GPS, passive and network fixes in that order and caches the first fix
     * that is not zero. It then falls back to the cached location and to the coordinates of the
     * subscribed region, unless that region starts with ALLE. A missing location permission throws
     * a SecurityException, which the catch absorbs.
     */
    private fun getApproximateLocation(): Pair<Double, Double>? {
        try {
            val locMgr = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            if (locMgr != null) {
                val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER, LocationManager.NETWORK_PROVIDER)
                for (p in providers) {
                    val locObj = locMgr.getLastKnownLocation(p)
                    if (locObj != null && locObj.latitude != 0.0 && locObj.longitude != 0.0) {
                        repository.saveLastKnownLocation(locObj.latitude, locObj.longitude)
                        return Pair(locObj.latitude, locObj.longitude)
                    }
                }
            }
        } catch (e: Exception) {
        }

        repository.getLastKnownLocation()?.let { return it }

        val region = repository.getSubscribedRegion()
        if (!region.startsWith("ALLE", ignoreCase = true)) {
            return RegionConfig.getRegionCoordinates(region)
        }

        return null
    }

    /**
     * Hängt signierte Löschungen, Unterkünfte und Meldungen des Geräts an ein Paket an, solange
     * es in die 1400 Bytes passt, die der UDP-Empfänger annimmt.
     */
    private fun attachSyncBundle(rootJson: JSONObject) {
        // Appends entries one at a time and re-measures the whole root after each one. The entry
        // that crosses MAX_UDP_PACKET_BYTES is removed, filling stops, and an empty array drops
        // its key. Deletions are filled first, then shelters, then alerts, so that earlier
        // categories get the space.
        fun fill(key: String, entries: List<JSONObject>) {
            val arr = JSONArray()
            for (entry in entries) {
                arr.put(entry)
                rootJson.put(key, arr)
                if (rootJson.toString().toByteArray(Charsets.UTF_8).size > MAX_UDP_PACKET_BYTES) {
                    arr.remove(arr.length() - 1)
                    break
                }
            }
            if (arr.length() == 0) rootJson.remove(key)
        }
        try {
            fill("sync_deletes", repository.getDeletedShelterRecords().filter { it.signature.isNotEmpty() }.map {
                JSONObject().put("id", it.id).put("ts", it.timestamp).put("sig", it.signature)
            })
            fill("sync_shelters", repository.getDynamicShelters().filter { it.signature.isNotEmpty() }.map {
                JSONObject().put("id", it.id).put("name", it.name).put("addr", it.address).put("info", it.info)
                    .put("cap", it.capacity).put("lat", roundCoord(it.latitude)).put("lon", roundCoord(it.longitude))
                    .put("ts", it.timestamp).put("sig", it.signature)
            })
            fill("sync_alerts", repository.getAllAlertsHistory().filter { it.signature.isNotEmpty() }.map {
                buildAlertJson(it, it.signature, withSyncBundle = false)
            })
        } catch (e: Exception) {
            Log.d(TAG, "Sync-Bundle: ${e.message}")
        }
    }

    /**
     * Applies the sync arrays carried by any packet. Verified deletions remove shelters and notify
     * listeners, and verified shelters are saved and announced when new. Verified alerts only go
     * into history: they are not activated, not announced and not added to processedAlertIds, so a
     * later direct packet can still activate them. Any exception abandons the remaining entries.
     */
    private fun processSyncBundleArrays(rootJson: JSONObject) {
        try {
            val syncDeleteArr = rootJson.optJSONArray("sync_deletes")
            if (syncDeleteArr != null) {
                for (i in 0 until syncDeleteArr.length()) {
                    val delObj = syncDeleteArr.optJSONObject(i) ?: continue
                    val delId = delObj.optLong("id", -1L)
                    val delTs = delObj.optString("ts", "")
                    val delSig = delObj.optString("sig", "")

                    if (delId != -1L && !processedShelterDeleteIds.contains(delId)) {
                        val verifyPayload = "$delId|DELETE|$delTs"
                        if (delSig.isNotEmpty() && cryptoManager.verifyCustomPayload(verifyPayload, delSig)) {
                            processedShelterDeleteIds.add(delId)
                            repository.removeShelter(delId, delTs, delSig)
                            onShelterRemovedListeners.forEach {
                                try { it.invoke(delId) } catch (e: Exception) {}
                            }
                        }
                    }
                }
            }

            val syncSheltersArr = rootJson.optJSONArray("sync_shelters")
            if (syncSheltersArr != null) {
                for (i in 0 until syncSheltersArr.length()) {
                    val shObj = syncSheltersArr.optJSONObject(i) ?: continue
                    val shId = shObj.optLong("id", -1L)
                    if (shId != -1L && !repository.isShelterDeleted(shId) && !processedShelterIds.contains(shId)) {
                        val shName = shObj.optString("name", "")
                        val shAddr = shObj.optString("addr", "")
                        val shInfo = shObj.optString("info", "")
                        val shCap = shObj.optString("cap", "")
                        val shLat = shObj.optDouble("lat", 0.0)
                        val shLon = shObj.optDouble("lon", 0.0)
                        val shTs = shObj.optString("ts", "")
                        val shSig = shObj.optString("sig", "")

                        val verifyPayload = CryptoManager.shelterPayload(shId, shTs, shName, shAddr, shInfo, shCap, shLat, shLon)
                        val isValid = if (shSig.isNotEmpty()) cryptoManager.verifyCustomPayload(verifyPayload, shSig) else false

                        if (isValid) {
                            processedShelterIds.add(shId)
                            val shelter = EmergencyShelter(shId, shName, shAddr, shInfo, shCap, shLat, shLon, shTs, shSig)
                            val isNew = repository.saveShelter(shelter)
                            if (isNew) {
                                onNewShelterReceivedListeners.forEach {
                                    try { it.invoke(shelter) } catch (e: Exception) {}
                                }
                            }
                        }
                    }
                }
            }

            val syncAlertsArr = rootJson.optJSONArray("sync_alerts")
            if (syncAlertsArr != null) {
                for (i in 0 until syncAlertsArr.length()) {
                    val altObj = syncAlertsArr.optJSONObject(i) ?: continue
                    val altId = altObj.optLong("id", -1L)
                    if (altId != -1L && !processedAlertIds.contains(altId)) {
                        val altTs = altObj.optString("ts", "")
                        val altMsg = altObj.optString("msg", "")
                        val altSig = altObj.optString("sig", "")
                        val altReg = altObj.optString("reg", "ALLE")
                        val altLat = altObj.optDouble("lat", 0.0)
                        val altLon = altObj.optDouble("lon", 0.0)
                        val altRad = altObj.optDouble("rad", 0.0)
                        val altTtl = altObj.optInt("ttl", 5)

                        if (altSig.isNotEmpty() && cryptoManager.verifyMessage(altId, altTs, altMsg, altSig, altReg, altLat, altLon, altRad)) {
                            val recoveredAlert = EmergencyAlert(altId, altTs, altMsg, true, altReg, altLat, altLon, altRad, altTtl, altSig)
                            repository.saveAlertToHistory(recoveredAlert)
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Stops scanning and advertising, closes the GATT server and resets every flag, so the next
     * start call runs fully. UDP, the carousel and the watchdog receiver are left running.
     */
    private fun releaseBleResources() {
        try {
            scanner?.stopScan(scanCallback)
        } catch (e: Exception) {
        }
        try {
            advertiser?.stopAdvertising(advertiseCallback)
        } catch (e: Exception) {
        }
        try {
            gattServer?.close()
        } catch (e: Exception) {
        }
        connectedGattDevices.clear()
        deviceReadSnapshots.clear()
        gattServer = null
        advertiser = null
        scanner = null
        isAdvertising = false
        isScanning = false
        isConnecting = false
    }

    /**
     * Full stop. Closing the socket ends the receive loop, and the heartbeat and carousel are
     * cancelled. The watchdog receiver is unregistered, and the next startUdpFastMesh registers it
     * again.
     */
    fun stopSwarm() {
        releaseBleResources()
        udpRunning = false
        udpSocket?.close()
        udpSocket = null
        mainHandler.removeCallbacks(udpHeartbeatRunnable)
        carouselRunning = false
        mainHandler.removeCallbacks(carouselRunnable)
        if (receiverRegistered) {
            try { context.unregisterReceiver(hardwareStateReceiver) } catch (e: Exception) {}
            receiverRegistered = false
        }
    }
}
