/*
 * Deletes a shelter's entry on the mast through the activity's connector.
 */
package de.jalvovan.notfallinfo

import de.jalvovan.notfallinfo.model.EmergencyShelter

suspend fun deleteShelterOnMastFromList(activity: MainActivity, shelter: EmergencyShelter, timeStr: String?, signature: String) {
    // A null timeStr throws here, before anything is sent.
    activity.connector.deleteShelterOnMast(shelter.id, timeStr!!, signature)
}
