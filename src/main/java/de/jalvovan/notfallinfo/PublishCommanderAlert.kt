/*
 * Passes a signed alert to the connector for the mast and returns the connector's Boolean result.
 */
package de.jalvovan.notfallinfo

import de.jalvovan.notfallinfo.model.EmergencyAlert

suspend fun publishCommanderAlert(activity: MainActivity, alert: EmergencyAlert, signature: String): Boolean {
    return activity.connector.publishAlertToMast(alert, signature)
}
