/*
 * Stores alert, SOS, shelter, mast, checklist and location state in one private SharedPreferences
 * file. Lists are kept as JSON array strings under fixed keys. Each list method reads the whole
 * stored array, changes it in memory and writes it back with apply(). The newest alert is also
 * kept as flat keys beside a history capped at 50. Sets of dismissed SOS IDs and deleted shelter
 * IDs make later saves refuse those entries, and built-in shelters and masts from
 * EmergencyPoiCatalog are merged in when reading.
 */
package de.jalvovan.notfallinfo.data

import android.content.Context
import android.content.SharedPreferences
import de.jalvovan.notfallinfo.model.EmergencyAlert
import de.jalvovan.notfallinfo.model.EmergencyPoiCatalog
import de.jalvovan.notfallinfo.model.EmergencyShelter
import de.jalvovan.notfallinfo.model.MastNode
import de.jalvovan.notfallinfo.model.RegionConfig
import de.jalvovan.notfallinfo.model.SosAlert
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every method reads and writes through prefs, and getSharedPreferences returns the same file for
 * the same name, so separate instances see each other's writes.
 */
class AlertRepository(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("jalvovan_prefs", Context.MODE_PRIVATE)

    companion object {
        // The last_* keys hold the newest alert as flat values, and getLatestAlert reads them
        // back. Doubles go in as strings because SharedPreferences has no double type. The
        // institution is written under the literal key "last_inst", which has no constant here.
        private const val KEY_LAST_ID = "last_id"
        private const val KEY_LAST_TS = "last_ts"
        private const val KEY_LAST_MSG = "last_msg"
        private const val KEY_LAST_REGION = "last_region"
        private const val KEY_LAST_LAT = "last_lat"
        private const val KEY_LAST_LON = "last_lon"
        private const val KEY_LAST_RADIUS = "last_radius"
        private const val KEY_LAST_TTL = "last_ttl"
        private const val KEY_LAST_SIG = "last_sig"

        private const val KEY_SUBSCRIBED_REGION = "subscribed_region"
        private const val KEY_LAST_SCAN = "last_scan"
        private const val KEY_CACHED_GPS_LAT = "cached_gps_lat"
        private const val KEY_CACHED_GPS_LON = "cached_gps_lon"
        private const val KEY_CACHED_GPS_TIME = "cached_gps_time"
        private const val KEY_SOS_LIST = "sos_alerts_json"
        private const val KEY_MY_OWN_SOS = "my_own_sos_id"
        private const val KEY_MY_OWN_SOS_TIME = "my_own_sos_time"
        private const val KEY_DISMISSED_SOS = "dismissed_sos_ids"
        private const val KEY_SHELTERS = "emergency_shelters_json"
        private const val KEY_MASTS = "mast_nodes_json"
        private const val KEY_DELETED_SHELTERS = "deleted_shelter_ids"
        private const val KEY_NOTIFIED_ALERTS = "notified_alert_ids"
        private const val KEY_ALERTS_HISTORY = "alerts_history_json"
        private const val KEY_DELETED_SHELTERS_JSON = "deleted_shelters_records_json"
    }

    /**
     * Overwrites the flat latest-alert keys with whatever alert is passed, even one with a lower
     * id than the stored one, and then merges it into the history.
     */
    fun saveAlert(alert: EmergencyAlert) {
        prefs.edit()
            .putLong(KEY_LAST_ID, alert.id)
            .putString(KEY_LAST_TS, alert.timestamp)
            .putString(KEY_LAST_MSG, alert.message)
            .putString(KEY_LAST_REGION, alert.regionId)
            .putString(KEY_LAST_LAT, alert.centerLat.toString())
            .putString(KEY_LAST_LON, alert.centerLon.toString())
            .putString(KEY_LAST_RADIUS, alert.radiusKm.toString())
            .putInt(KEY_LAST_TTL, alert.ttl)
            .putString(KEY_LAST_SIG, alert.signature)
            .putString("last_inst", alert.institution)
            .apply()
        saveAlertToHistory(alert)
    }

    /**
     * The set is copied before adding because a Set returned by getStringSet must not be modified
     * in place. Storing a new set instance is what makes the change persist.
     */
    fun markAlertNotified(alertId: Long) {
        val set = prefs.getStringSet(KEY_NOTIFIED_ALERTS, emptySet())?.toMutableSet() ?: mutableSetOf()
        set.add(alertId.toString())
        prefs.edit().putStringSet(KEY_NOTIFIED_ALERTS, set).apply()
    }

    fun isAlertNotified(alertId: Long): Boolean {
        val set = prefs.getStringSet(KEY_NOTIFIED_ALERTS, emptySet()) ?: emptySet()
        return set.contains(alertId.toString())
    }

    /**
     * Upserts by id, keeps the list ordered by descending id, and trims it to 50 entries. Example:
     * history ids [9, 7] and a new id 8 give [8, 9, 7], which is sorted to [9, 8, 7]. If the list
     * is already full, the lowest id is dropped, and that can be the alert just added.
     */
    fun saveAlertToHistory(alert: EmergencyAlert) {
        val current = getAllAlertsHistory().toMutableList()
        val exists = current.indexOfFirst { it.id == alert.id }
        if (exists >= 0) {
            val old = current[exists]
            // A resent alert with an empty signature keeps the signature already stored. For
            // example, old "abc" plus new "" stays "abc", while a new "xyz" replaces it.
            val newSig = if (alert.signature.isNotEmpty()) alert.signature else old.signature
            current[exists] = alert.copy(signature = newSig)
        } else {
            current.add(0, alert)
        }
        // Sort: highest IDs first
        if (current.size > 1) {
            current.sortByDescending { it.id }
        }
        if (current.size > 50) {
            while (current.size > 50) {
                current.removeAt(current.size - 1)
            }
        }
        saveAlertsHistory(current)
    }

    /**
     * Missing optional fields get defaults: verified true, region "ALLE", coordinates and radius
     * 0.0, ttl 5 and an empty signature. A missing "id", "ts" or "msg" throws, which stops parsing
     * at that entry.
     */
    fun getAllAlertsHistory(): List<EmergencyAlert> {
        val json = prefs.getString(KEY_ALERTS_HISTORY, null) ?: return emptyList()
        val result = mutableListOf<EmergencyAlert>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val msg = obj.getString("msg")
                // Entries stored without "inst", or with it empty, derive the institution from the
                // message text.
                val institution = obj.optString("inst", "").ifEmpty { EmergencyAlert.extractInstitution(msg) }
                result.add(
                    EmergencyAlert(
                        id = obj.getLong("id"),
                        timestamp = obj.getString("ts"),
                        message = msg,
                        isVerified = obj.optBoolean("v", true),
                        regionId = obj.optString("reg", "ALLE"),
                        centerLat = obj.optDouble("lat", 0.0),
                        centerLon = obj.optDouble("lon", 0.0),
                        radiusKm = obj.optDouble("rad", 0.0),
                        ttl = obj.optInt("ttl", 5),
                        signature = obj.optString("sig", ""),
                        institution = institution
                    )
                )
            }
        } catch (e: Exception) {}
        // If parsing fails partway, the entries parsed before the failure are still returned.
        // Corrupt JSON yields an empty list.
        return result
    }

    /**
     * The short keys written here must match the keys that getAllAlertsHistory reads.
     */
    private fun saveAlertsHistory(alerts: List<EmergencyAlert>) {
        val arr = JSONArray()
        for (a in alerts) {
            val obj = JSONObject()
            obj.put("id", a.id)
            obj.put("ts", a.timestamp)
            obj.put("msg", a.message)
            obj.put("v", a.isVerified)
            obj.put("reg", a.regionId)
            obj.put("lat", a.centerLat)
            obj.put("lon", a.centerLon)
            obj.put("rad", a.radiusKm)
            obj.put("ttl", a.ttl)
            obj.put("sig", a.signature)
            obj.put("inst", a.institution)
            arr.put(obj)
        }
        prefs.edit().putString(KEY_ALERTS_HISTORY, arr.toString()).apply()
    }

    /**
     * History is sorted by descending id, so the first match is the highest-id alert for the
     * region. Next it falls back to the flat latest alert. For a region starting with "ALLE" in
     * any case, that latest alert is returned even when it does not match, or null if none is
     * stored.
     */
    fun getLatestAlertForRegion(region: String): EmergencyAlert? {
        val history = getAllAlertsHistory()
        for (a in history) {
            if (RegionConfig.isMatch(a.regionId, region)) {
                return a
            }
        }
        val latest = getLatestAlert()
        if (latest != null && RegionConfig.isMatch(latest.regionId, region)) {
            return latest
        }
        if (region.startsWith("ALLE", ignoreCase = true)) {
            return latest
        }
        return null
    }

    /**
     * Returns, in history order, every history entry whose region does not match currentRegion.
     */
    fun getBufferedAlertsForOtherRegions(currentRegion: String): List<EmergencyAlert> {
        val history = getAllAlertsHistory()
        val buffered = mutableListOf<EmergencyAlert>()
        for (a in history) {
            if (!RegionConfig.isMatch(a.regionId, currentRegion)) {
                buffered.add(a)
            }
        }
        return buffered
    }

    /**
     * An id of -1 marks "no alert stored". isVerified is always true here, and unparsable
     * coordinate strings fall back to 0.0.
     */
    fun getLatestAlert(): EmergencyAlert? {
        val id = prefs.getLong(KEY_LAST_ID, -1)
        if (id == -1L) return null
        return EmergencyAlert(
            id = id,
            timestamp = prefs.getString(KEY_LAST_TS, "") ?: "",
            message = prefs.getString(KEY_LAST_MSG, "") ?: "",
            isVerified = true,
            regionId = prefs.getString(KEY_LAST_REGION, "ALLE") ?: "ALLE",
            centerLat = prefs.getString(KEY_LAST_LAT, "0.0")?.toDoubleOrNull() ?: 0.0,
            centerLon = prefs.getString(KEY_LAST_LON, "0.0")?.toDoubleOrNull() ?: 0.0,
            radiusKm = prefs.getString(KEY_LAST_RADIUS, "0.0")?.toDoubleOrNull() ?: 0.0,
            ttl = prefs.getInt(KEY_LAST_TTL, 5),
            signature = prefs.getString(KEY_LAST_SIG, "") ?: "",
            institution = prefs.getString("last_inst", "").let { inst ->
                if (inst.isNullOrEmpty()) EmergencyAlert.extractInstitution(prefs.getString(KEY_LAST_MSG, "") ?: "") else inst
            }
        )
    }

    fun getSubscribedRegion(): String {
        return prefs.getString(KEY_SUBSCRIBED_REGION, "ALLE") ?: "ALLE"
    }

    /**
     * Trimming on write means a value like " ALLE " is stored as "ALLE", so later prefix and match
     * checks see the clean string.
     */
    fun setSubscribedRegion(region: String) {
        prefs.edit().putString(KEY_SUBSCRIBED_REGION, region.trim()).apply()
    }

    /**
     * The position is cached only when both coordinates are nonzero. Otherwise the previous cache
     * and its timestamp stay untouched. For example, lat 52.5 with lon 0.0 is not stored.
     */
    fun saveLastKnownLocation(lat: Double, lon: Double) {
        if (lat != 0.0 && lon != 0.0) {
            prefs.edit()
                .putString(KEY_CACHED_GPS_LAT, lat.toString())
                .putString(KEY_CACHED_GPS_LON, lon.toString())
                .putLong(KEY_CACHED_GPS_TIME, System.currentTimeMillis())
                .apply()
        }
    }

    /**
     * Returns null if either coordinate is missing or does not parse as a double.
     */
    fun getLastKnownLocation(): Pair<Double, Double>? {
        val latStr = prefs.getString(KEY_CACHED_GPS_LAT, null) ?: return null
        val lonStr = prefs.getString(KEY_CACHED_GPS_LON, null) ?: return null
        val lat = latStr.toDoubleOrNull()
        val lon = lonStr.toDoubleOrNull()
        if (lat == null || lon == null) return null
        return Pair(lat, lon)
    }

    fun getLastKnownLocationTimestamp(): Long {
        return prefs.getLong(KEY_CACHED_GPS_TIME, 0L)
    }

    /**
     * Unlike getLatestAlert, this uses 0 rather than -1 as the default when no alert is stored.
     */
    fun getLastMessageId(): Long = prefs.getLong(KEY_LAST_ID, 0L)

    fun updateLastScanTime() {
        prefs.edit().putLong(KEY_LAST_SCAN, System.currentTimeMillis()).apply()
    }

    fun getLastScanTime(): Long = prefs.getLong(KEY_LAST_SCAN, 0L)

    // --- SOS Alert Storage & Lifecycle Management ---

    fun saveIncomingSos(sos: SosAlert): Boolean {
        // Do not save SOS alerts that the user has manually dismissed before!
        if (isSosDismissed(sos.id)) return false
        
        // The result is true only when the SOS was neither dismissed before nor already present,
        // so callers can react to new ones only.
        val current = getSosAlerts().toMutableList()
        // Only add if not already present
        if (current.any { it.id == sos.id }) return false
        
        // The newest SOS goes first. Exactly one entry is added per call, so removing the last
        // entry once keeps the list at 50.
        current.add(0, sos)
        if (current.size > 50) {
            current.removeAt(current.size - 1)
        }
        saveSosList(current)
        return true
    }

    /**
     * The time stored with the id drives the 24-hour expiry in getMyOwnSosId.
     */
    fun setMyOwnSosId(id: Long) {
        prefs.edit()
            .putLong(KEY_MY_OWN_SOS, id)
            .putLong(KEY_MY_OWN_SOS_TIME, System.currentTimeMillis())
            .apply()
    }

    /**
     * Reading has a side effect: an own SOS older than 24 hours is cleared here and null is
     * returned.
     */
    fun getMyOwnSosId(): Long? {
        val id = prefs.getLong(KEY_MY_OWN_SOS, -1)
        if (id == -1L) return null
        
        // Timeout safety: if SOS is older than 24 hours, clear it automatically
        val time = prefs.getLong(KEY_MY_OWN_SOS_TIME, 0L)
        // 1000 * 60 * 60 * 24 is 86,400,000 ms, which fits in an Int. A stored time of 0 means no
        // expiry is applied.
        if (time > 0L && (System.currentTimeMillis() - time) > 1000 * 60 * 60 * 24) {
            clearMyOwnSos()
            return null
        }
        return id
    }

    fun clearMyOwnSos() {
        prefs.edit().remove(KEY_MY_OWN_SOS).remove(KEY_MY_OWN_SOS_TIME).apply()
    }

    /**
     * Only the stored masts are removed, so getMastNodes still returns the catalog defaults.
     */
    fun clearAllMastNodes() {
        prefs.edit().remove(KEY_MASTS).apply()
    }

    /**
     * "id", "ts", "type", "details" and "loc" are required. A missing one throws, and only the
     * entries before it are returned.
     */
    fun getSosAlerts(): List<SosAlert> {
        val json = prefs.getString(KEY_SOS_LIST, null) ?: return emptyList()
        val list = mutableListOf<SosAlert>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(SosAlert(
                    id = obj.getLong("id"),
                    timestamp = obj.getString("ts"),
                    type = obj.getString("type"),
                    details = obj.getString("details"),
                    locationInfo = obj.getString("loc"),
                    latitude = obj.optDouble("lat", 0.0),
                    longitude = obj.optDouble("lon", 0.0)
                ))
            }
        } catch (e: Exception) {}
        return list
    }

    /**
     * The steps run in this order: the entry is removed from the list, its id is recorded as
     * dismissed so saveIncomingSos rejects it later, and then the own-SOS id is cleared if it
     * matches. That check may itself clear an expired own SOS.
     */
    fun removeSosAlert(id: Long) {
        val current = getSosAlerts().toMutableList()
        current.removeAll { it.id == id }
        saveSosList(current)
        
        // Remember this dismissal so it is not stored again when received later
        markSosDismissed(id)
        
        // If it was my own SOS, clear it
        val myId = getMyOwnSosId()
        if (myId != null && myId == id) {
            // Only the id key is removed here, and the stored time stays until the next
            // setMyOwnSosId.
            prefs.edit().remove(KEY_MY_OWN_SOS).apply()
        }
    }

    /**
     * Each stored id is recorded as dismissed before the list is removed, so none of them can be
     * saved again. Only clearAll empties the dismissed set.
     */
    fun clearAllSosAlerts() {
        val current = getSosAlerts()
        for (sos in current) {
            markSosDismissed(sos.id)
        }
        prefs.edit().remove(KEY_SOS_LIST).remove(KEY_MY_OWN_SOS).apply()
    }

    /**
     * Copies the set for the same reason as markAlertNotified, since the set from getStringSet
     * must not be changed in place.
     */
    private fun markSosDismissed(id: Long) {
        val dismissed = getDismissedSosIds().toMutableSet()
        dismissed.add(id.toString())
        prefs.edit().putStringSet(KEY_DISMISSED_SOS, dismissed).apply()
    }

    fun isSosDismissed(id: Long): Boolean {
        return getDismissedSosIds().contains(id.toString())
    }

    private fun getDismissedSosIds(): Set<String> {
        return prefs.getStringSet(KEY_DISMISSED_SOS, emptySet()) ?: emptySet()
    }

    private fun saveSosList(list: List<SosAlert>) {
        val arr = JSONArray()
        for (s in list) {
            val obj = JSONObject()
            obj.put("id", s.id)
            obj.put("ts", s.timestamp)
            obj.put("type", s.type)
            obj.put("details", s.details)
            obj.put("loc", s.locationInfo)
            obj.put("lat", s.latitude)
            obj.put("lon", s.longitude)
            arr.put(obj)
        }
        prefs.edit().putString(KEY_SOS_LIST, arr.toString()).apply()
    }

    // --- MAPS and STORED POI (Shelters, Masts, Checklist) ---
    
    fun isShelterDeleted(id: Long): Boolean {
        val deleted = prefs.getStringSet(KEY_DELETED_SHELTERS, emptySet()) ?: emptySet()
        return deleted.contains(id.toString())
    }

    /**
     * A deleted shelter id is rejected with false. Otherwise the entry with the same id is
     * replaced, or the shelter is prepended. The result is true only for a shelter not already
     * stored, and this list has no size cap.
     */
    fun saveShelter(shelter: EmergencyShelter): Boolean {
        if (isShelterDeleted(shelter.id)) return false
        
        val current = getDynamicShelters().toMutableList()
        val index = current.indexOfFirst { it.id == shelter.id }
        val isNew = index < 0
        if (index >= 0) {
            current[index] = shelter
        } else {
            current.add(0, shelter)
        }
        
        // This serialization also appears in removeShelter, and both must use the keys that
        // getDynamicShelters reads.
        val arr = JSONArray()
        for (s in current) {
            val obj = JSONObject()
            obj.put("id", s.id)
            obj.put("name", s.name)
            obj.put("addr", s.address)
            obj.put("info", s.info)
            obj.put("cap", s.capacity)
            obj.put("lat", s.latitude)
            obj.put("lon", s.longitude)
            obj.put("ts", s.timestamp)
            obj.put("sig", s.signature)
            obj.put("inst", s.institution)
            arr.put(obj)
        }
        prefs.edit().putString(KEY_SHELTERS, arr.toString()).apply()
        return isNew
    }

    /**
     * Drops deleted ids, catalog default ids and entries signed "DEFAULT_MUNICIPAL". saveShelter
     * and removeShelter rebuild storage from this filtered list, so such entries are removed from
     * storage on their next write.
     */
    fun getDynamicShelters(): List<EmergencyShelter> {
        val json = prefs.getString(KEY_SHELTERS, null) ?: return emptyList()
        val list = mutableListOf<EmergencyShelter>()
        
        // Safety shield: cross-check with default list to prevent duplicates
        val defaultIds = EmergencyPoiCatalog.DEFAULT_SHELTERS.map { it.id }.toSet()

        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val id = obj.getLong("id")
                val sig = obj.optString("sig", "")
                
                // Skip deleted shelters and default shelters
                if (isShelterDeleted(id)) continue
                // Default ids are skipped so that getShelters, which adds the catalog defaults
                // itself, does not list them twice.
                if (defaultIds.contains(id)) continue
                if (sig == "DEFAULT_MUNICIPAL") continue

                val info = obj.optString("info", "")
                // As with alerts, a missing institution is derived from the info text.
                val institution = obj.optString("inst", "").ifEmpty { EmergencyShelter.extractInstitution(info) }
                list.add(
                    EmergencyShelter(
                        id = id,
                        name = obj.getString("name"),
                        address = obj.optString("addr", ""),
                        info = info,
                        capacity = obj.optString("cap", ""),
                        latitude = obj.optDouble("lat", 0.0),
                        longitude = obj.optDouble("lon", 0.0),
                        timestamp = obj.optString("ts", ""),
                        signature = sig,
                        institution = institution
                    )
                )
            }
        } catch (e: Exception) {}
        return list
    }

    /**
     * Stored shelters come first, followed by each catalog default that is not deleted and not
     * already in the list.
     */
    fun getShelters(): List<EmergencyShelter> {
        val current = getDynamicShelters().toMutableList()
        val defaultList = EmergencyPoiCatalog.DEFAULT_SHELTERS
        for (def in defaultList) {
            if (!isShelterDeleted(def.id)) {
                if (current.any { it.id == def.id }) continue
                current.add(def)
            }
        }
        return current
    }

    // --- Checklist ---
    
    fun isChecklistItemChecked(index: Int): Boolean {
        // With nothing stored, item 0 counts as checked and every other item as unchecked.
        return prefs.getBoolean("checklist_item_$index", index == 0)
    }

    fun setChecklistItemChecked(index: Int, checked: Boolean) {
        prefs.edit().putBoolean("checklist_item_$index", checked).apply()
    }

    fun resetChecklist() {
        val editor = prefs.edit()
        // Indices 0 to 20 (21 items) are reset to that same default, while stored items at index
        // 21 or higher keep their values.
        for (i in 0 until 21) {
            editor.putBoolean("checklist_item_$i", i == 0)
        }
        editor.apply()
    }

    /**
     * The id is added to the deleted set whether or not it was a stored shelter. This also hides
     * catalog defaults from getShelters and blocks saveShelter for that id.
     */
    fun removeShelter(id: Long, timestamp: String = "", signature: String = "") {
        val current = getDynamicShelters().toMutableList()
        current.removeAll { it.id == id }
        
        val arr = JSONArray()
        for (s in current) {
            val obj = JSONObject()
            obj.put("id", s.id)
            obj.put("name", s.name)
            obj.put("addr", s.address)
            obj.put("info", s.info)
            obj.put("cap", s.capacity)
            obj.put("lat", s.latitude)
            obj.put("lon", s.longitude)
            obj.put("ts", s.timestamp)
            obj.put("sig", s.signature)
            obj.put("inst", s.institution)
            arr.put(obj)
        }
        
        // Record deleted IDs (IDs of the deleted shelter)
        val deleted = prefs.getStringSet(KEY_DELETED_SHELTERS, emptySet())?.toMutableSet() ?: mutableSetOf()
        deleted.add(id.toString())
        
        // Update deleted shelters records JSON
        val deletedRecords = getDeletedShelterRecords().toMutableList()
        val recordIndex = deletedRecords.indexOfFirst { it.id == id }
        val newRecord = DeletedShelterInfo(id, timestamp, signature)
        if (recordIndex >= 0) {
            // An existing record is replaced only if the new signature is non-empty or the old one
            // is empty. For example, old "abc" with a new "" is kept, while old "" with a new ""
            // is replaced to update the timestamp.
            if (signature.isNotEmpty() || deletedRecords[recordIndex].signature.isEmpty()) {
                deletedRecords[recordIndex] = newRecord
            }
        } else {
            deletedRecords.add(0, newRecord)
        }
        // The records are capped at 50, newest first, while the deleted id set used by
        // isShelterDeleted is not trimmed.
        if (deletedRecords.size > 50) {
            while (deletedRecords.size > 50) {
                deletedRecords.removeAt(deletedRecords.size - 1)
            }
        }
        
        val delArr = JSONArray()
        for (r in deletedRecords) {
            val obj = JSONObject()
            obj.put("id", r.id)
            obj.put("ts", r.timestamp)
            obj.put("sig", r.signature)
            delArr.put(obj)
        }
        
        // The shelter list, deleted ids and deleted records go through one editor, so they are
        // applied together.
        prefs.edit()
            .putString(KEY_SHELTERS, arr.toString())
            .putStringSet(KEY_DELETED_SHELTERS, deleted)
            .putString(KEY_DELETED_SHELTERS_JSON, delArr.toString())
            .apply()
    }

    /**
     * A deletion record as stored under KEY_DELETED_SHELTERS_JSON, with its timestamp and
     * signature kept as strings.
     */
    data class DeletedShelterInfo(
        val id: Long,
        val timestamp: String,
        val signature: String
    )

    /**
     * A missing "id" or bad JSON stops parsing, and the records read so far are returned.
     */
    fun getDeletedShelterRecords(): List<DeletedShelterInfo> {
        val json = prefs.getString(KEY_DELETED_SHELTERS_JSON, null) ?: return emptyList()
        val list = mutableListOf<DeletedShelterInfo>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(DeletedShelterInfo(
                    id = obj.getLong("id"),
                    timestamp = obj.optString("ts", ""),
                    signature = obj.optString("sig", "")
                ))
            }
        } catch (e: Exception) {}
        return list
    }

    /**
     * Wipes the entire prefs file, including the subscription, checklist, dismissed SOS ids and
     * deleted shelter ids.
     */
    fun clearAll() {
        prefs.edit().clear().apply()
    }

    /**
     * JSONObject.put throws JSONException for NaN or infinite doubles, which is why coordinates
     * can make this throw. The list starts from getMastNodes, so the catalog defaults are written
     * into storage too. New masts are appended at the end.
     */
    @Throws(JSONException::class)
    fun saveMastNode(mast: MastNode) {
        val current = getMastNodes().toMutableList()
        val index = current.indexOfFirst { it.id == mast.id }
        if (index >= 0) {
            current[index] = mast
        } else {
            current.add(mast)
        }
        
        val arr = JSONArray()
        for (m in current) {
            val obj = JSONObject()
            obj.put("id", m.id)
            obj.put("name", m.name)
            obj.put("ssid", m.ssid)
            obj.put("lat", m.latitude)
            obj.put("lon", m.longitude)
            obj.put("status", m.status)
            arr.put(obj)
        }
        prefs.edit().putString(KEY_MASTS, arr.toString()).apply()
    }

    /**
     * The list starts with the catalog defaults, and a stored entry is added only if its id is not
     * already present. As a result, a saved mast with a default's id never replaces the catalog
     * version when read back. A missing ssid or status falls back to "OFFIZIELLES-NOTFALL-INFO" or
     * "Online".
     */
    fun getMastNodes(): List<MastNode> {
        val list = EmergencyPoiCatalog.DEFAULT_MASTS.toMutableList()
        val json = prefs.getString(KEY_MASTS, null)
        if (json != null) {
            try {
                val arr = JSONArray(json)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val id = obj.getString("id")
                    if (list.any { it.id == id }) continue
                    list.add(
                        MastNode(
                            id = id,
                            name = obj.getString("name"),
                            ssid = obj.optString("ssid", "OFFIZIELLES-NOTFALL-INFO"),
                            latitude = obj.optDouble("lat", 0.0),
                            longitude = obj.optDouble("lon", 0.0),
                            status = obj.optString("status", "Online")
                        )
                    )
                }
            } catch (e: Exception) {}
        }
        return list
    }
}
