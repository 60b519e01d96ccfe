/*
 * Pulls alerts and shelters from the mast and redraws the activity's alert, shelter list and map
 * views. A full sync is tried first; only when it returns no alert, no new shelters and no deleted
 * ids does the code fall back to a callback fetch of one alert, whose work runs on the main
 * thread. An alert is saved only if its region matches the subscribed one, but the views are
 * redrawn either way. The scan button is reset after the sync branch, inside the fallback
 * callback, and in the outer catch.
 */
package de.jalvovan.notfallinfo

import android.widget.Toast

import de.jalvovan.notfallinfo.model.RegionConfig

suspend fun syncLoraMast(activity: MainActivity) {
    try {
        val result = activity.connector.syncWithMast()
        // Any one kind of news is enough; a single deleted shelter id still takes this branch and
        // skips the fallback.
        if (result.primaryAlert != null || result.newShelters.isNotEmpty() || result.deletedShelterIds.isNotEmpty()) {
            result.primaryAlert?.let { primary ->
                if (RegionConfig.isMatch(primary.regionId, activity.repository.getSubscribedRegion())) {
                    // An alert for another region is not saved, but the views below still refresh.
                    activity.repository.saveAlert(primary)
                }
            }
            activity.updateAlertUI()
            activity.renderShelterList()
            activity.renderMapOverlays()
            Toast.makeText(activity, "Daten (Meldungen & Unterkünfte) erfolgreich vom LoRa-Mast synchronisiert!", Toast.LENGTH_SHORT).show()
            activity.resetScanButton()
        } else {
            // Sync brought nothing new: fall back to a direct fetch; the callback resets the scan button
            activity.connector.connectAndFetch { alert ->
                activity.runOnUiThread {
                    // Errors here are swallowed so that the button reset below always runs in this
                    // callback.
                    try {
                        if (alert != null) {
                            if (RegionConfig.isMatch(alert.regionId, activity.repository.getSubscribedRegion())) {
                                activity.repository.saveAlert(alert)
                            }
                            activity.updateAlertUI()
                            activity.renderShelterList()
                            activity.renderMapOverlays()
                            Toast.makeText(activity, "LoRa-Mast synchronisiert!", Toast.LENGTH_SHORT).show()
                        } else {
                            // A null alert is treated as no mast in range.
                            Toast.makeText(activity, "Kein Mast in Reichweite.", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Throwable) {}
                    activity.resetScanButton()
                }
            }
        }
    } catch (e: Throwable) {
        // Exceptions thrown after the fallback is handed to the connector are not caught here,
        // since that code runs later.
        activity.resetScanButton()
        Toast.makeText(activity, "Scan beendet.", Toast.LENGTH_SHORT).show()
    }
}
