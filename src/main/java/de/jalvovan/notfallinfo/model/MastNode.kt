/*
 * Immutable record of a mast's identity, SSID, coordinates and status text.
 */
package de.jalvovan.notfallinfo.model

data class MastNode(
    val id: String,
    val name: String,
    val ssid: String,
    val latitude: Double,
    val longitude: Double,
    val status: String = "Online (LoRa 868.1 MHz)"
)
