package de.jalvovan.notfallinfo

import de.jalvovan.notfallinfo.model.EmergencyAlert

suspend fun publishCommanderAlert(activity: MainActivity, alert: EmergencyAlert, signature: String) {
    // Alert and signature go out unchanged; no region match is checked here.
    activity.connector.publishAlertToMast(alert, signature)
}
