package de.jalvovan.notfallinfo.model

/**
 * Notfallmeldung mit logischem Bereich ([regionId], z. B. "ALLE"), geografischem Radius
 * (centerLat / centerLon / radiusKm), [ttl], [signature] und Absender-[institution].
 */
data class EmergencyAlert(
    val id: Long,
    val timestamp: String,
    val message: String,
    val isVerified: Boolean = true,
    val regionId: String = "ALLE",
    val centerLat: Double = 0.0,
    val centerLon: Double = 0.0,
    val radiusKm: Double = 0.0,
    val ttl: Int = 5,
    val signature: String = "",
    val institution: String = extractInstitution(message)
) {
    /**
     * Die Nachricht ohne das Institutions-Präfix `[…]`.
     */
    val cleanMessage: String
        get() = stripInstitutionPrefix(message)

    companion object {
        /**
         * Standard-Institution, wenn keine andere angegeben oder erkennbar ist.
         */
        const val DEFAULT_INSTITUTION = "🚒 Feuerwehr & Kreisleitstelle OBK"

        /**
         * Bettet die Absender-Institution als Klartext-Präfix in die Nachricht ein:
         * ```
         * [🚒 Feuerwehr OBK]
         * Vermisste Person im Bereich Nord. Bitte melden!
         * ```
         * Idempotent: ist das Präfix bereits vorhanden, wird nichts verändert.
         */
        fun formatMessageWithInstitution(rawMessage: String, institution: String): String {
            val msg = rawMessage.trim()
            // A blank institution falls back to the default, so the prefix is never "[]".
            val inst = institution.trim().ifEmpty { DEFAULT_INSTITUTION }
            // Only a prefix naming exactly this institution is kept; any other prefix is replaced,
            // e.g. ("[A]\nHi", "B") gives "[B]\nHi".
            if (msg.startsWith("[$inst]")) return msg
            return "[$inst]\n${stripInstitutionPrefix(msg)}"
        }

        /**
         * Liest die Institution aus dem Klartext-Präfix `[…]` am Anfang der Nachricht zurück.
         * Ohne Präfix wird [fallback] zurückgegeben (leer: [DEFAULT_INSTITUTION]).
         */
        fun extractInstitution(rawMessage: String, fallback: String = DEFAULT_INSTITUTION): String {
            val msg = rawMessage.trim()
            if (msg.startsWith("[")) {
                // Only the first ']' counts; end 2..80 allows 1 to 79 characters, so "[]" is
                // rejected and "[Feuerwehr] Text" gives "Feuerwehr".
                val end = msg.indexOf(']')
                // Präfix wird nur bis zu einer schließenden Klammer an Position 80 akzeptiert
                if (end in 2..80) return msg.substring(1, end).trim()
            }
            return fallback.ifEmpty { DEFAULT_INSTITUTION }
        }

        /**
         * Entfernt das `[…]`-Präfix aus der Nachricht — nur wenn es tatsächlich vorhanden
         * ist. Ansonsten wird die getrimmte Nachricht zurückgegeben.
         */
        fun stripInstitutionPrefix(rawMessage: String): String {
            val msg = rawMessage.trim()
            if (msg.startsWith("[")) {
                // gleicher 80-Zeichen-Spielraum wie in [extractInstitution]
                val end = msg.indexOf(']')
                // Line breaks and spaces between prefix and text are dropped, e.g. "[A]\n Hi"
                // gives "Hi".
                if (end in 2..80) return msg.substring(end + 1).trimStart('\n', '\r', ' ')
            }
            return msg
        }
    }
}
