/*
 * Offers the selectable region names, a fixed latitude/longitude per region, and a test of whether
 * an alert's region concerns a citizen's region. Both lookups compare substrings ignoring case, so
 * decorated entries such as "Gummersbach (Kreisstadt)" still resolve.
 */
package de.jalvovan.notfallinfo.model

object RegionConfig {
    /**
     * The first entry starts with "ALLE" and the second contains "OBERBERG", so isMatch treats
     * either one as matching every region.
     */
    val REGIONS = arrayOf(
        "ALLE REGIONEN (Überregional / Alle Warnungen)",
        "OBERBERGISCHER KREIS (Gesamter Kreis)",
        "Gummersbach (Kreisstadt)",
        "Wipperfürth",
        "Waldbröl",
        "Wiehl",
        "Lindlar",
        "Radevormwald",
        "Engelskirchen",
        "Bergneustadt",
        "Hückeswagen",
        "Nümbrecht",
        "Reichshof",
        "Morsbach",
        "Marienheide",
        "STADT-ZENTRUM / INNENSTADT",
        "LANDKREIS / UMLAND"
    )

    fun getRegionCoordinates(region: String): Pair<Double, Double> {
        // Upper-casing makes the contains checks case-insensitive; umlauts become "Ü"/"Ö", and the
        // ASCII spellings with "UE"/"OE" are checked as alternates.
        val upper = region.uppercase()
        // The first matching branch wins, so town names are tested before "OBERBERG":
        // "OBERBERGISCHER KREIS (Gesamter Kreis)" contains no town and lands on (51.050, 7.580).
        return when {
            upper.contains("GUMMERSBACH") -> Pair(51.025, 7.568)
            upper.contains("WIPPERFÜRTH") || upper.contains("WIPPERFUERTH") -> Pair(51.118, 7.397)
            upper.contains("WALDBRÖL") || upper.contains("WALDBROEL") -> Pair(50.900, 7.615)
            upper.contains("WIEHL") -> Pair(50.950, 7.550)
            upper.contains("LINDLAR") -> Pair(51.020, 7.375)
            upper.contains("RADEVORMWALD") -> Pair(51.205, 7.355)
            upper.contains("ENGELSKIRCHEN") -> Pair(50.988, 7.404)
            upper.contains("BERGNEUSTADT") -> Pair(51.020, 7.650)
            upper.contains("HÜCKESWAGEN") || upper.contains("HUECKESWAGEN") -> Pair(51.144, 7.340)
            upper.contains("NÜMBRECHT") || upper.contains("NUEMBRECHT") -> Pair(50.905, 7.540)
            upper.contains("REICHSHOF") -> Pair(50.965, 7.698)
            upper.contains("MORSBACH") -> Pair(50.865, 7.730)
            upper.contains("MARIENHEIDE") -> Pair(51.085, 7.535)
            upper.contains("OBERBERG") -> Pair(51.050, 7.580)
            upper.contains("ZENTRUM") || upper.contains("INNENSTADT") -> Pair(51.025, 7.568)
            upper.contains("LANDKREIS") || upper.contains("UMLAND") -> Pair(51.050, 7.580)
            else -> Pair(51.025, 7.568) // Default fallback center (Gummersbach)
        }
    }


    /**
     * Returns true when either side is blank, either side covers all regions, or one name contains
     * the other; otherwise it returns false, for example for "Wiehl" against "Waldbröl".
     */
    fun isMatch(alertRegion: String, citizenRegion: String): Boolean {
        val a = alertRegion.trim()
        val c = citizenRegion.trim()
        if (a.isEmpty() || c.isEmpty()) return true // Global default fallback / Globaler Standard-Fallback

        // Überregionale Warnungen werden IMMER empfangen
        if (a.startsWith("ALLE", ignoreCase = true) ||
            c.startsWith("ALLE", ignoreCase = true) ||
            a.contains("OBERBERG", ignoreCase = true) ||
            c.contains("OBERBERG", ignoreCase = true)
        ) {
            // Example: the alert "Lindlar" with the citizen region "OBERBERGISCHER KREIS (Gesamter
            // Kreis)" returns true here.
            return true
        }

        // Ansonsten: Exakter Match ODER enthält sich gegenseitig (z.B. 'Gummersbach (Kreisstadt)' enthält 'Gummersbach')
        return a.equals(c, ignoreCase = true) ||
                a.contains(c, ignoreCase = true) ||
                c.contains(a, ignoreCase = true)
    }
}
