package de.jalvovan.notfallinfo.model

/** Categories of emergency facilities, each with a label and a badge emoji. */
enum class PoiCategory(val label: String, val badgeEmoji: String) {
    /**
     * Reordering entries changes ordinal and values() order for any code relying on them.
     */
    SHELTER("Notfallunterkunft / Leuchtturm", "🏠"),
    FIRE_STATION("Feuerwehr / Leitstelle", "🚒"),
    THW("Technisches Hilfswerk (THW)", "⚙️"),
    DRK_RESCUE("DRK / Sanitätsdienst / Rettungswache", "➕"),
    HOSPITAL("Krankenhaus / Notaufnahme", "🏥"),
    LORA_MAST("Autarker LoRa-Notfall-Mast", "📡")
}
