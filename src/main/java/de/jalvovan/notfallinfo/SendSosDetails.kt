/*
 * Sends an SOS, e.g. details "Fire" with locStr "A1" become "Fire [A1]".
 */
package de.jalvovan.notfallinfo

suspend fun sendSosDetails(activity: MainActivity, type: String, details: String, locStr: String) {
    activity.connector.sendSos(type, "$details [$locStr]")
}
