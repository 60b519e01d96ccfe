/*
 * Talks to the emergency mast over a local Wi-Fi link. It pulls signed alerts and shelter updates
 * from the mast, pushes signed local shelter state back to it, and uploads alerts, shelters,
 * deletions and SOS reports. Incoming alerts, shelters and deletions are verified with
 * CryptoManager before AlertRepository stores them. syncWithMast and connectAndFetch both funnel
 * mast JSON through parseAlertJson and parseAndApplySheltersFromJson and then pick one main alert
 * by subscribed region. syncWithMast uses the shared OkHttpClient on the default route, while
 * connectAndFetch first requests the mast's Wi-Fi network and sends its requests through that
 * network.
 */
package de.jalvovan.notfallinfo.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log
import de.jalvovan.notfallinfo.crypto.CryptoManager
import de.jalvovan.notfallinfo.data.AlertRepository
import de.jalvovan.notfallinfo.model.EmergencyAlert
import de.jalvovan.notfallinfo.model.EmergencyShelter
import de.jalvovan.notfallinfo.model.RegionConfig
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Holds no mutable state of its own, so results depend only on the mast's responses and on what
 * the repository already stores.
 */
class MastConnector(private val context: Context) {

    companion object {
        private const val TAG = "MastConnector"
        const val TARGET_SSID = "OFFIZIELLES-NOTFALL-INFO"
        /** Adresse des Masts (Host oder Host:Port); auf dem Gerät der Access Point 192.168.4.1. */
        const val PROP_MAST_HOST = "notfallinfo.mast.host"
        const val DEFAULT_MAST_HOST = "192.168.4.1"
        private fun mastUrl(path: String) = "http://${System.getProperty(PROP_MAST_HOST, DEFAULT_MAST_HOST)}$path"
        /**
         * These are getters rather than constants so that each access rebuilds the URL from the
         * current property value.
         */
        val API_URL get() = mastUrl("/api/message")
        val API_SHELTERS_URL get() = mastUrl("/api/shelters")
        val API_SHELTER_DELETE_URL get() = mastUrl("/api/shelter/delete")
        val API_SOS_URL get() = mastUrl("/api/sos")
    }

    /**
     * Both helpers get the application context, so they do not keep a reference to a shorter-lived
     * context passed in.
     */
    private val repository = AlertRepository(context.applicationContext)
    private val cryptoManager = CryptoManager(context.applicationContext)
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * With three-second connect and read limits, an unreachable mast fails each OkHttp call
     * quickly instead of blocking the IO thread for long.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    /**
     * primaryAlert is the region-preferred pick out of allAlerts. The two shelter lists contain
     * only entries that were verified and applied to the repository during the same sync.
     */
    data class MastSyncResult(
        val primaryAlert: EmergencyAlert? = null,
        val allAlerts: List<EmergencyAlert> = emptyList(),
        val newShelters: List<EmergencyShelter> = emptyList(),
        val deletedShelterIds: List<Long> = emptyList()
    )

    /**
     * Returns null unless the object has a non-negative-one id, a non-empty msg and a signature
     * that verifies. Only fully checked alerts ever reach the history or the callers.
     */
    private fun parseAlertJson(json: JSONObject): EmergencyAlert? {
        val id = json.optLong("id", -1)
        val msg = json.optString("msg", "") // Mast nutzt das kürzere "msg" anstatt "message"
        // For example, {"id":7,"msg":""} or an object without "id" is rejected here before any
        // cryptographic work is done.
        if (id == -1L || msg.isEmpty()) return null

        // The defaults are fed into verifyMessage as they are. A missing "ts" therefore counts as
        // "--", and the signature only passes if the signer used that same value.
        val ts = json.optString("ts", "--") // Mast nutzt das kürzere "ts" anstatt "timestamp"
        val sig = json.optString("sig", "") // Mast nutzt das kürzere "sig" anstatt "signature"
        val reg = json.optString("reg", "ALLE") // Mast nutzt das kürzere "reg" anstatt "regionId"
        val lat = json.optDouble("lat", 0.0) // Mast nutzt das kürzere "lat" anstatt "centerLat"
        val lon = json.optDouble("lon", 0.0) // Mast nutzt das kürzere "lon" anstatt "centerLon"
        val rad = json.optDouble("rad", 0.0) // Mast nutzt das kürzere "rad" anstatt "radiusKm"
        val ttl = json.optInt("ttl", 5)

        // KRYPTOGRAFISCHE PRÜFUNG
        if (sig.isEmpty()) {
            Log.w(TAG, "Mast-Meldung #$id ohne ECDSA-Signatur! Verwerfe.")
            return null
        }
        // The id, timestamp, message, region and area values all go into the check, so altering
        // any of them breaks verification.
        val isSignatureValid = cryptoManager.verifyMessage(id, ts, msg, sig, reg, lat, lon, rad)
        if (!isSignatureValid) {
            Log.w(TAG, "Mast-Meldung #$id hat ungültige ECDSA-Signatur! Verwerfe.")
            return null
        }

        // isVerified can be hard-coded to true because this point is reached only after
        // verifyMessage succeeded.
        return EmergencyAlert(
            id = id,
            timestamp = ts,
            message = msg,
            isVerified = true,
            regionId = reg,
            centerLat = lat,
            centerLon = lon,
            radiusKm = rad,
            ttl = ttl,
            signature = sig
        )
    }

    /**
     * Runs in four steps: poll /api/message, push local signed state, pull /api/shelters, then
     * choose the main alert. Each network step catches its own errors, so a failure still returns
     * a result, possibly with empty lists.
     */
    suspend fun syncWithMast(): MastSyncResult = withContext(Dispatchers.IO) {
        val alerts = mutableListOf<EmergencyAlert>()
        val shelters = mutableListOf<EmergencyShelter>()
        val deletedIds = mutableListOf<Long>()
        // Set only by a 2xx answer from /api/message. It gates the push and the shelter pull, so a
        // mast that does not respond is not contacted a second time.
        var networkAvailable = false

        // 1. Direktes API-Polling über Standard-Socket (/api/message)
        try {
            val request = Request.Builder().url(API_URL).build()
            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                networkAvailable = true
                // An empty or missing body still counts as reachable. The push and shelter pull go
                // ahead, but no alert is added.
                val body = response.body?.string()
                if (!body.isNullOrEmpty()) {
                    // A body that is not a JSON object throws here and lands in the catch below.
                    // networkAvailable is already true by then, so the later steps still run.
                    val rootJson = JSONObject(body)
                    
                    // Mast im LAB sendet oft ein einziges Objekt {id, msg, ts, sig},
                    // ODER ein einziges Objekt mit verschachtelten Strukturen.
                    // Falls eine Liste im Feld "alerts" oder "history" steckt, lesen wir diese aus.
                    val primaryAlert = parseAlertJson(rootJson)
                    // Adding the top-level alert first keeps it at index zero, which makes it the
                    // fallback main alert when nothing matches the region.
                    if (primaryAlert != null) {
                        alerts.add(primaryAlert)
                        repository.saveAlertToHistory(primaryAlert)
                    }

                    // "alerts" wins whenever it is an array; "history" is read only when "alerts"
                    // is missing or not an array.
                    val historyJson = rootJson.optJSONArray("alerts") ?: rootJson.optJSONArray("history")
                    if (historyJson != null) {
                        for (i in 0 until historyJson.length()) {
                            val obj = historyJson.optJSONObject(i) ?: continue
                            val parsed = parseAlertJson(obj)
                            if (parsed != null) {
                                // Deduplicates by id within this sync only; the first occurrence
                                // is kept in the list, but every verified entry is still handed to
                                // saveAlertToHistory.
                                if (!alerts.any { it.id == parsed.id }) {
                                    alerts.add(parsed)
                                }
                                repository.saveAlertToHistory(parsed)
                            }
                        }
                    }

                    // Auch hier direkt Shelters & Deleted lesen (Mast kann Unterkünfte mitschicken)
                    parseAndApplySheltersFromJson(rootJson, shelters, deletedIds)
                }
            }
            response.close()
        } catch (e: Throwable) {
            // Fehler bei direktem API-Polling ignorieren
            Log.d(TAG, "Direkte API-Abfrage (/api/message): ${e.message}")
        }

        // 2. Synchronisation der Notunterkünfte über LoRa-Mast (push-first)
        // Push signed local state updates FIRST so the mast is current before we pull.
        if (networkAvailable) {
            // Pushing before pulling lets the mast already hold this device's signed shelters and
            // deletions when the shelter list is fetched right after.
            pushSignedStateToMast()

            // Pull latest shelter list from LoRa-Mast
            try {
                val shelterRequest = Request.Builder().url(API_SHELTERS_URL).build()
                val shelterResponse = httpClient.newCall(shelterRequest).execute()
                if (shelterResponse.isSuccessful) {
                    val sBody = shelterResponse.body?.string()
                    if (!sBody.isNullOrEmpty()) {
                        val sRoot = JSONObject(sBody)
                        // Results are appended to the same lists as in the first step, so the
                        // final result combines both responses.
                        parseAndApplySheltersFromJson(sRoot, shelters, deletedIds)
                    }
                }
                shelterResponse.close()
            } catch (e: Throwable) {
                Log.d(TAG, "LoRa Shelter-Sync (/api/shelters): ${e.message}")
            }
        }

        // Hauptmeldung filtern (bevorzugt passend zur hinterlegten Region)
        val subscribedRegion = repository.getSubscribedRegion()
        // Example: alerts [A with region X, B with the subscribed region] yields B. If no alert
        // matches, the first alert (A) is used, and with no alerts the main alert is null.
        val filteredPrimaryMatch = alerts.firstOrNull { a ->
            RegionConfig.isMatch(a.regionId, subscribedRegion)
        }
        val finalPrimaryAlert = filteredPrimaryMatch ?: alerts.firstOrNull()

        return@withContext MastSyncResult(finalPrimaryAlert, alerts, shelters, deletedIds)
    }

    /**
     * Deletions are handled before additions, so the isShelterDeleted check in the shelter loop
     * runs after this payload's deletions were passed to the repository. Verified results are
     * written to the repository and also appended to the caller's lists.
     */
    private fun parseAndApplySheltersFromJson(
        rootJson: JSONObject,
        addedShelters: MutableList<EmergencyShelter>,
        removedShelterIds: MutableList<Long>
    ) {
        // Löschungen verarbeiten — only apply if the delete signature is valid
        val deletedArr = rootJson.optJSONArray("deleted_shelters")
        if (deletedArr != null) {
            for (i in 0 until deletedArr.length()) {
                // optJSONObject returns null for entries that are not objects, such as a bare
                // number; such entries are skipped.
                val obj = deletedArr.optJSONObject(i)
                val deletedId: Long
                val deleteTs: String
                val deleteSig: String

                if (obj != null) {
                    deletedId = obj.optLong("id", -1)
                    deleteTs = obj.optString("ts", "")
                    deleteSig = obj.optString("sig", "")
                } else {
                    // Legacy plain-ID format carries no signature and cannot be verified
                    continue
                }

                // An object without a usable "id" cannot name a shelter to remove and is ignored.
                if (deletedId == -1L) continue

                // Verify ECDSA signature over "id|DELETE|timestamp"
                val payload = "$deletedId|DELETE|$deleteTs"
                // An empty signature fails without calling the verifier.
                val sigValid = deleteSig.isNotEmpty() && cryptoManager.verifyCustomPayload(payload, deleteSig)
                if (!sigValid) continue
                // Skipping IDs that are already deleted keeps repeated deletions from the message
                // and shelter responses out of removedShelterIds.
                if (repository.isShelterDeleted(deletedId)) continue

                // The deletion is stored together with its timestamp and signature, which are the
                // same values that were just verified.
                repository.removeShelter(deletedId, deleteTs, deleteSig)
                removedShelterIds.add(deletedId)
                Log.i(TAG, "Unterkunft #$deletedId via LoRa-Mast als aufgelöst synchronisiert.")
            }
        }

        // Neue/Aktualisierte Notunterkünfte verarbeiten und verifizieren
        val sheltersArr = rootJson.optJSONArray("shelters")
        if (sheltersArr != null) {
            for (i in 0 until sheltersArr.length()) {
                val obj = sheltersArr.optJSONObject(i) ?: continue
                val shelterId = obj.optLong("id", -1)
                if (shelterId == -1L) continue
                
                // If this ID was previously deleted, skip acceptance.
                if (repository.isShelterDeleted(shelterId)) continue

                val name = obj.optString("name", "")
                // A shelter without a name is dropped before the signature check.
                if (name.isEmpty()) continue
                val addr = obj.optString("addr", "")
                val info = obj.optString("info", "")
                val cap = obj.optString("cap", "")
                val lat = obj.optDouble("lat", 0.0)
                val lon = obj.optDouble("lon", 0.0)
                val ts = obj.optString("ts", "")
                val sig = obj.optString("sig", "")

                // KRYPTOGRAFISCHE PRÜFUNG DER EINTRAGUNG
                // Wir bauen exakt den Eingabe-String, den das Phone zum Signieren benutzt hat
                val payload = CryptoManager.shelterPayload(shelterId, ts, name, addr, info, cap, lat, lon)
                val isSignatureValid = if (sig.isNotEmpty()) {
                    cryptoManager.verifyCustomPayload(payload, sig)
                } else {
                    // Ohne Signatur wird die Eintragung verworfen
                    false
                }

                if (isSignatureValid) {
                    val shelter = EmergencyShelter(
                        id = shelterId,
                        name = name,
                        address = addr,
                        info = info,
                        capacity = cap,
                        latitude = lat,
                        longitude = lon,
                        timestamp = ts,
                        signature = sig
                    )
                    
                    // The shelter is reported to the caller only when saveShelter returns true.
                    val success = repository.saveShelter(shelter)
                    if (success) {
                        addedShelters.add(shelter)
                        Log.i(TAG, "Neue Notfallunterkunft '${shelter.name}' via LoRa-Mast geladen.")
                    }
                }
            }
        }
    }

    /**
     * Sends the alert with the same short keys that parseAlertJson reads back. The signature is
     * taken from the parameter, not from alert.signature. Returns true only for a 2xx answer, and
     * any exception, including a missing connection, gives false.
     */
    suspend fun publishAlertToMast(alert: EmergencyAlert, signature: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("kind", "ALERT")
                put("id", alert.id)
                put("ts", alert.timestamp)
                put("msg", alert.message)
                put("sig", signature)
                put("reg", alert.regionId)
                put("lat", alert.centerLat)
                put("lon", alert.centerLon)
                put("rad", alert.radiusKm)
                put("ttl", alert.ttl)
            }
            
            val request = Request.Builder()
                .url(API_URL)
                .post(body.toString().toRequestBody(jsonMediaType))
                .build()
            
            // use closes the response after the status is read.
            httpClient.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Throwable) {
            Log.d(TAG, "Alert LoRa-Upload (Mast aktuell nicht verbunden, im Puffer für späteren Sync): ${e.message}")
            false
        }
    }

    /**
     * Posts the shelter with the same keys and signature that parseAndApplySheltersFromJson
     * verifies when the entry comes back from the mast. Returns false on a non-2xx answer or on
     * any exception.
     */
    suspend fun publishShelterToMast(shelter: EmergencyShelter): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("kind", "SHELTER")
                put("id", shelter.id)
                put("name", shelter.name)
                put("addr", shelter.address)
                put("info", shelter.info)
                put("cap", shelter.capacity)
                put("lat", shelter.latitude)
                put("lon", shelter.longitude)
                put("ts", shelter.timestamp)
                put("sig", shelter.signature)
            }
            
            val request = Request.Builder()
                .url(API_SHELTERS_URL)
                .post(body.toString().toRequestBody(jsonMediaType))
                .build()
            
            httpClient.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Throwable) {
            Log.d(TAG, "Shelter LoRa-Upload (wird beim nächsten Mast-Kontakt automatisch synchronisiert): ${e.message}")
            false
        }
    }

    /**
     * Sends the id, timestamp and signature triple that parseAndApplySheltersFromJson checks as
     * "id|DELETE|ts" once the mast hands it back in "deleted_shelters".
     */
    suspend fun deleteShelterOnMast(shelterId: Long, timestamp: String, signature: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("kind", "SHELTER_DELETE")
                put("id", shelterId)
                put("ts", timestamp)
                put("sig", signature)
            }
            
            val request = Request.Builder()
                .url(API_SHELTER_DELETE_URL)
                .post(body.toString().toRequestBody(jsonMediaType))
                .build()
            
            httpClient.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Throwable) {
            Log.d(TAG, "Shelter-Delete LoRa-Upload (wird beim nächsten Mast-Kontakt automatisch synchronisiert): ${e.message}")
            false
        }
    }

    // Fire-and-forget: sends all locally-stored signed shelter/deletion frames to the mast.
    private fun pushSignedStateToMast() {
        try {
            for (record in repository.getDeletedShelterRecords()) {
                // Records without a signature are not sent, because the mast path verifies nothing
                // without one.
                if (record.signature.isEmpty()) continue
                val body = JSONObject().apply {
                    put("kind", "SHELTER_DELETE")
                    put("id", record.id)
                    put("ts", record.timestamp)
                    put("sig", record.signature)
                }
                val req = Request.Builder()
                    .url(API_SHELTER_DELETE_URL)
                    .post(body.toString().toRequestBody(jsonMediaType))
                    .build()
                try {
                    httpClient.newCall(req).execute().close()
                } catch (_: Throwable) {}
            }
            for (shelter in repository.getDynamicShelters()) {
                // Shelters with an empty signature or the "DEFAULT_MUNICIPAL" signature value are
                // not uploaded.
                if (shelter.signature.isEmpty() || shelter.signature == "DEFAULT_MUNICIPAL") continue
                val body = JSONObject().apply {
                    put("kind", "SHELTER")
                    put("id", shelter.id)
                    put("name", shelter.name)
                    put("addr", shelter.address)
                    put("info", shelter.info)
                    put("cap", shelter.capacity)
                    put("lat", shelter.latitude)
                    put("lon", shelter.longitude)
                    put("ts", shelter.timestamp)
                    put("sig", shelter.signature)
                }
                val req = Request.Builder()
                    .url(API_SHELTERS_URL)
                    .post(body.toString().toRequestBody(jsonMediaType))
                    .build()
                try {
                    httpClient.newCall(req).execute().close()
                } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
    }

    // Gibt die Hauptmeldung des Masts zurück (oder null, wenn keine vorliegt)
    suspend fun queryCurrentConnection(): EmergencyAlert? = withContext(Dispatchers.IO) {
        val result = syncWithMast()
        return@withContext result.primaryAlert
    }

    /**
     * Sendet eine SOS-Notmeldung über das lokale WLAN an den Mast.
     */
    suspend fun sendSos(type: String, text: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .add("type", type)
                .add("text", text)
                .build()
            val request = Request.Builder()
                .url(API_SOS_URL)
                .post(formBody)
                .build()
            return@withContext httpClient.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Throwable) {
            Log.e(TAG, "SOS Sende-Fehler: ${e.message}")
            return@withContext false
        }
    }

    /**
     * Verbindet sich mit dem Mast-WLAN und ruft dort das JSON ab.
     */
    fun connectAndFetch(onResult: (EmergencyAlert?) -> Unit) {
        try {
            // Without a ConnectivityManager there is no way to request the mast network, so the
            // result is reported as null at once.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager == null) {
                onResult(null)
                return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val specifier = WifiNetworkSpecifier.Builder()
                    .setSsid(TARGET_SSID)
                    .build()

                // Removing the internet capability lets an access point with no internet uplink
                // satisfy the request, and the specifier limits the match to TARGET_SSID.
                val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier)
                    .build()

                // Makes sure only the first onAvailable call starts a fetch, even if the callback
                // fires again for the same request.
                var requestCompleted = false

                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        if (requestCompleted) return
                        requestCompleted = true

                        // JSON im Hintergrund-Thread über das angeforderte Netzwerk direkt von der Mast-IP '192.168.4.1' abrufen
                        Thread {
                            try {
                                val parsedShelters = mutableListOf<EmergencyShelter>()
                                val deletedIds = mutableListOf<Long>()
                                val parsedHistory = mutableListOf<EmergencyAlert>()

                                // 1. Nachrichten / Meldung ziehen (/api/message)
                                val url = URL(API_URL)
                                val connection = network.openConnection(url) as HttpURLConnection
                                connection.connectTimeout = 3000
                                connection.readTimeout = 3000
                                // HttpURLConnection throws when reading the body of an error
                                // status, so a non-2xx answer ends in the outer catch and
                                // onResult(null).
                                val text = connection.inputStream.bufferedReader().use { it.readText() }
                                connection.disconnect()
                                val rootJson = JSONObject(text)

                                // The same verification and history saving as in syncWithMast,
                                // applied to the body fetched over the bound network.
                                val primaryAlert = parseAlertJson(rootJson)
                                if (primaryAlert != null) {
                                    parsedHistory.add(primaryAlert)
                                    repository.saveAlertToHistory(primaryAlert)
                                }

                                val historyJson = rootJson.optJSONArray("alerts") ?: rootJson.optJSONArray("history")
                                if (historyJson != null) {
                                    for (i in 0 until historyJson.length()) {
                                        val obj = historyJson.optJSONObject(i) ?: continue
                                        val parsed = parseAlertJson(obj)
                                        if (parsed != null) {
                                            if (!parsedHistory.any { it.id == parsed.id }) {
                                                parsedHistory.add(parsed)
                                            }
                                            repository.saveAlertToHistory(parsed)
                                        }
                                    }
                                }

                                parseAndApplySheltersFromJson(rootJson, parsedShelters, deletedIds)

                                // Optional: Falls der Mast explizit eine dedizierte Liste unter /api/shelters hat, diese nachziehen
                                try {
                                    val sheltersUrl = URL(API_SHELTERS_URL)
                                    val sheltersConnection = network.openConnection(sheltersUrl) as HttpURLConnection
                                    sheltersConnection.connectTimeout = 2500
                                    sheltersConnection.readTimeout = 2500
                                    val sText = sheltersConnection.inputStream.bufferedReader().use { it.readText() }
                                    sheltersConnection.disconnect()
                                    parseAndApplySheltersFromJson(JSONObject(sText), parsedShelters, deletedIds)
                                } catch (_: Throwable) {}

                                // Filter für Haupt-Meldung
                                val subscribedRegion = repository.getSubscribedRegion()
                                // The same region rule as syncWithMast: the first matching alert
                                // wins, otherwise the first alert, otherwise null.
                                val finalMainAlert = parsedHistory.firstOrNull { a ->
                                    RegionConfig.isMatch(a.regionId, subscribedRegion)
                                } ?: parsedHistory.firstOrNull()

                                onResult(finalMainAlert)
                            } catch (e: Throwable) {
                                onResult(null)
                            } finally {
                                // Netzwerk-Callback wieder abmelden
                                try { connectivityManager.unregisterNetworkCallback(this) } catch (_: Throwable) {}
                            }
                        }.start()
                    }

                    // Called when the system cannot provide the requested network, and reported as
                    // no alert.
                    override fun onUnavailable() {
                        onResult(null)
                    }
                }

                // The answer arrives through the callback; nothing is returned here.
                connectivityManager.requestNetwork(request, callback)
            } else {
                // Unter Android 10 wird keine Verbindung aufgebaut
                onResult(null)
            }

        } catch (e: Throwable) {
            // Errors raised while setting up the request, for example a SecurityException when
            // permissions are missing, are logged and reported as null.
            Log.e(TAG, "Sicherheits- oder Systemfehler beim WLAN-Koppeln: ${e.message}")
            onResult(null)
        }
    }
}
