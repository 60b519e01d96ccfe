/*
 * Holds one SOS alert's data; latitude and longitude default to 0.0 when omitted.
 */
package de.jalvovan.notfallinfo.model

data class SosAlert(
    val id: Long,
    val timestamp: String,
    val type: String,
    val details: String,
    val locationInfo: String,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
)
