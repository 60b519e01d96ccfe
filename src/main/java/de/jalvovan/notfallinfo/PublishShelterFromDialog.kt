/*
 * Publishes a shelter to the mast through the connector held by the activity.
 */
package de.jalvovan.notfallinfo

import de.jalvovan.notfallinfo.model.EmergencyShelter

suspend fun publishShelterFromDialog(activity: MainActivity, shelter: EmergencyShelter) {
    activity.connector.publishShelterToMast(shelter)
}
