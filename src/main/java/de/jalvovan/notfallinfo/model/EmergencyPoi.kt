package de.jalvovan.notfallinfo.model

// Datenmodell für einen Knotenpunkt auf der Karte
data class EmergencyPoi(
    val id: String,
    val name: String,
    val category: PoiCategory,
    val town: String, // Stadt/Gemeinde
    val address: String,
    val details: String, // Freitext mit Zusatzinformationen
    val latitude: Double,
    val longitude: Double
)
