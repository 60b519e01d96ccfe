/*
 * Holds fixed reference data for an emergency-information app as four read-only lists built in
 * code: shelters, masts, emergency bases and a preparedness checklist. Nothing is computed or
 * loaded, and every value, including coordinates and German display text, is a literal. The lists
 * do not refer to one another, so each can be read alone. Entries for the same town do sit at
 * nearby coordinates, though: the shelter, mast and fire station entries for Wiehl all lie near
 * 50.949, 7.55. Kotlin builds every list once, when the object is first accessed.
 */
package de.jalvovan.notfallinfo.model

/**
 * As a Kotlin object this is one shared instance. Its four properties are assigned in declaration
 * order during the object's initialization, and since none reads another, that order carries no
 * dependency. The properties are val and built with listOf, so callers get read-only List views
 * and cannot add or remove entries through them. Changing the data means editing these literals
 * and rebuilding. Ids within each list are distinct as shown, but nothing here enforces that, so a
 * new entry needs a fresh id chosen by hand.
 */
object EmergencyPoiCatalog {

    /**
     * Fourteen shelters, each with a numeric id from 900001 to 900014 in order, then a name, an
     * address, a text listing services, a capacity text, two coordinates and a type text. Capacity
     * is free text such as "650 Plätze (beheizt, barrierefrei)", so any numeric use must parse the
     * leading number; summed over all entries the places come to 4,700. The first coordinate
     * ranges from 50.85 to 51.21 and the second from 7.33 to 7.71, so swapping the two in a new
     * entry would place it far away from all the others. Every entry here has the same type text.
     */
    val DEFAULT_SHELTERS: List<EmergencyShelter> = listOf(
        EmergencyShelter(900001, "Notunterkunft SCHWALBE arena Gummersbach", "Heiner-Brand-Platz 1, 51643 Gummersbach", "Katastrophenschutz-Leuchtturm, Notstromaggregat, Trinkwasser, Sanitätsdienst, Wärmehalle", "650 Plätze (beheizt, barrierefrei)", 51.0249050, 7.5629340, "Kommunaler Basis-Schutzraum", ""),
        EmergencyShelter(900002, "Notunterkunft Sporthalle Krawinkelsaal Bergneustadt", "Kölner Straße 260, 51702 Bergneustadt", "Notstromversorgung, Feldbetten, Warmverpflegung, Erste-Hilfe-Stützpunkt", "300 Plätze (beheizt)", 51.0205740, 7.6548560, "Kommunaler Basis-Schutzraum", ""),
        EmergencyShelter(900003, "Notunterkunft Wiehltalhalle Wiehl", "Hauptstraße 73, 51674 Wiehl", "Zentraler KatS-Leuchtturm Stadt Wiehl, Notstrom, Trinkwasserausgabe, Sanitäter", "450 Plätze (beheizt)", 50.9491290, 7.5553300, "Kommunaler Basis-Schutzraum", ""),
        EmergencyShelter(900004, "Notunterkunft Nutscheidhalle Waldbröl", "Zuccalmagliostraße 15, 51545 Waldbröl", "Notstrom, Betreuungsplatz DRK, Trinkwasser, Wärmeinseln & Kindernahrung", "350 Plätze (beheizt)", 50.8738180, 7.6219750, "Kommunaler Basis-Schutzraum", ""),
        EmergencyShelter(900005, "Notunterkunft VOSS-Arena Wipperfürth", "Ostlandstraße 26, 51688 Wipperfürth", "Großraum-Notunterkunft & Leuchtturm Wipperfürth, Notstrom, Sanitätsstation", "400 Plätze (beheizt)", 51.1170940, 7.4031200, "Kommunaler Basis-Schutzraum", ""),
        EmergencyShelter(900006, "Notunterkunft Vossbruchhalle Lindlar", "Parkstraße 3, 51789 Lindlar", "Katastrophenschutz-Anlaufstelle Lindlar, Notstrom, Trinkwasser, Lade-Insel", "320 Plätze (beheizt)", 51.0143790, 7.3752050, "Kommunaler Basis-Schutzraum", ""),
        EmergencyShelter(900007, "Notunterkunft Sporthalle / Aggertal-Gymnasium Engelskirchen", "Olpener Straße 13, 51766 Engelskirchen", "Hochwassersicherer Schutzraum, Notstrom, Sanitätsdienst, warme Getränke", "280 Plätze (beheizt)", 50.9851020, 7.4164220, "Kommunaler Basis-Schutzraum", ""),
        EmergencyShelter(900008, "Notunterkunft Gesamtschule Marienheide", "Pestalozzistraße 7, 51709 Marienheide", "Notstrom, Feldbetten-Lager, Trinkwasser-Ausgabe & Erste Hilfe", "250 Plätze (beheizt)", 51.0864160, 7.5254960, "Kommunaler Basis-Schutzraum", ""),
        EmergencyShelter(900009, "Notunterkunft Bürgerhaus Radevormwald", "Schlossmacherstraße 4, 42477 Radevormwald", "KatS-Leuchtturm Radevormwald, Notstrom, Wärmehalle, medizinische Erstversorgung", "300 Plätze (beheizt)", 51.2019580, 7.3592530, "Kommunaler Basis-Schutzraum", ""),
        EmergencyShelter(900010, "Notunterkunft Mehrzweckhalle Brunsbachtal Hückeswagen", "Schnabelsmühle 5, 42499 Hückeswagen", "Notstrom, Trinkwasser, Betreuungsdienst & Wärmehalle", "250 Plätze (beheizt)", 51.1538520, 7.3334010, "Kommunaler Basis-Schutzraum", ""),
        EmergencyShelter(900011, "Notunterkunft GWN-Arena Nümbrecht", "Gouvieuxstraße 2, 51588 Nümbrecht", "KatS-Leuchtturm Nümbrecht, Notstrom, Sanitätsdienst, Verpflegungsausgabe", "300 Plätze (beheizt)", 50.9074380, 7.5246630, "Kommunaler Basis-Schutzraum", ""),
        EmergencyShelter(900012, "Notunterkunft Kulturforum Eckenhagen (Reichshof)", "Hahnbucher Straße 21, 51580 Reichshof", "Zentraler Schutzraum Gemeinde Reichshof, Notstrom, Trinkwasser, DRK-Betreuung", "280 Plätze (beheizt)", 50.9932930, 7.6919250, "Kommunaler Basis-Schutzraum", ""),
        EmergencyShelter(900013, "Notunterkunft Kulturstätte Morsbach", "Hahnener Straße 32, 51597 Morsbach", "KatS-Leuchtturm Morsbach, Notstrom, Wärmehalle, Sanitätsdienst", "220 Plätze (beheizt)", 50.8545680, 7.7070830, "Kommunaler Basis-Schutzraum", ""),
        EmergencyShelter(900014, "Notunterkunft Stadthalle Meinerzhagen", "Otto-Fuchs-Platz 1, 58540 Meinerzhagen", "Überregionaler KatS-Stützpunkt Nord, Notstrom, Trinkwasser, Sanitätsdienst", "350 Plätze (beheizt)", 51.1079130, 7.6397480, "Kommunaler Basis-Schutzraum", "")
    )

    /**
     * Five masts keyed by readable string ids, unlike the numeric shelter ids. Every entry passes
     * the same third string and the same status string, so only id, name and position tell them
     * apart. Coordinates follow the shelter order. Mast-wiehl-zentrum at 50.948857, 7.548517 lies
     * beside the Wiehl shelter at 50.949129, 7.555330. The two differ by 0.000272 in the first
     * value, about 30 m north–south, and by 0.006813 in the second, about 480 m east–west at this
     * latitude, since a degree of longitude there spans roughly 70 km.
     */
    val DEFAULT_MASTS: List<MastNode> = listOf(
        MastNode("mast-gm-rathaus", "LoRa-Mast Gummersbach Rathausplatz", "OFFIZIELLES-NOTFALL-INFO", 51.028921, 7.567671, "Aktiv (Autark Solar/Akku 868 MHz)"),
        MastNode("mast-gm-steinmto", "LoRa-Mast Gummersbach Steinmüllergelände / TH Köln", "OFFIZIELLES-NOTFALL-INFO", 51.023060, 7.561739, "Aktiv (Autark Solar/Akku 868 MHz)"),
        MastNode("mast-wiehl-zentrum", "LoRa-Mast Wiehl Rathaus / Bahnhofstraße", "OFFIZIELLES-NOTFALL-INFO", 50.948857, 7.548517, "Aktiv (Autark Solar/Akku 868 MHz)"),
        MastNode("mast-waldbroel-markt", "LoRa-Mast Waldbröl Marktplatz", "OFFIZIELLES-NOTFALL-INFO", 50.874736, 7.614423, "Aktiv (Autark Solar/Akku 868 MHz)"),
        MastNode("mast-wipperfuerth-markt", "LoRa-Mast Wipperfürth Marktplatz", "OFFIZIELLES-NOTFALL-INFO", 51.116952, 7.397764, "Aktiv (Autark Solar/Akku 868 MHz)")
    )

    /**
     * Thirty-two bases, grouped by the comments and by PoiCategory: fourteen FIRE_STATION (the
     * district control centre first, then thirteen town stations), four THW, nine DRK_RESCUE and
     * five HOSPITAL. Each entry gives a string id, a name, the category, a town text, an address,
     * a description and two coordinates in the same order as the shelters. The category, not the
     * id prefix, carries the grouping. Drk-kv-gummersbach, juh-wiehl and mhd-engelskirchen are all
     * DRK_RESCUE alongside the rw- entries, so filtering by prefix alone would miss three of the
     * nine.
     */
    val ALL_EMERGENCY_BASES: List<EmergencyPoi> = listOf(
        // Stützpunkt Gefahrenabwehr & Leitstellen
        EmergencyPoi("fw-leitstelle-obk", "Kreisleitstelle Oberbergischer Kreis & Gefahrenabwehrzentrum", PoiCategory.FIRE_STATION, "Gummersbach", "Brückenstraße 31, 51647 Gummersbach (Kotthausen)", "Zentrale 112-Leitstelle, Katastrophenschutzstab OBK, ELW-2 & Atemschutz-Zentrum", 51.052208, 7.536792),
        
        // Feuerwehren (Alarmabteilungen Oberbergischer Kreis)
        EmergencyPoi("fw-gummersbach-haupt", "Feuerwehr Gummersbach – Hauptwache & LZ Stadtmitte", PoiCategory.FIRE_STATION, "Gummersbach", "Kaiserstraße 117, 51643 Gummersbach", "Hauptamtliche Wache, Löschzug Gummersbach, Notfall-Infopunkt (KatS-Leuchtturm)", 51.027567, 7.564189),
        EmergencyPoi("fw-bergneustadt", "Feuerwehr Bergneustadt – Feuerwache", PoiCategory.FIRE_STATION, "Bergneustadt", "Othestraße 2, 51702 Bergneustadt", "Löschzug Bergneustadt, Notstrom-Einspeisung, KatS-Meldekopf", 51.020229, 7.648375),
        EmergencyPoi("fw-wiehl", "Feuerwehr Wiehl – Feuerwache Wiehl", PoiCategory.FIRE_STATION, "Wiehl", "Schulstraße 9, 51674 Wiehl", "Einheit Wiehl, Technische Hilfeleistung, Notfall-Anlaufstelle", 50.950022, 7.550052),
        EmergencyPoi("fw-waldbroel", "Feuerwehr Waldbröl – Feuerwache", PoiCategory.FIRE_STATION, "Waldbröl", "Gerdesstraße 14, 51545 Waldbröl", "Löschzug 1 Waldbröl, KatS-Notfallmeldestelle", 50.879168, 7.621556),
        EmergencyPoi("fw-wipperfuerth", "Feuerwehr Wipperfürth – Hauptfeuerwache", PoiCategory.FIRE_STATION, "Wipperfürth", "Leiersmühle 5, 51688 Wipperfürth", "Löschzug Stadtmitte & hauptamtliche Kräfte, Notfall-Infopunkt", 51.121789, 7.409991),
        EmergencyPoi("fw-lindlar", "Feuerwehr Lindlar – Feuerwache", PoiCategory.FIRE_STATION, "Lindlar", "Schlosserstraße 19, 51789 Lindlar", "Löschzug Lindlar, ABC-Erkundung & KatS-Meldekopf", 51.028551, 7.412652),
        EmergencyPoi("fw-engelskirchen", "Feuerwehr Engelskirchen – Feuerwache", PoiCategory.FIRE_STATION, "Engelskirchen", "Im Grengel 4, 51766 Engelskirchen", "Löschzug Engelskirchen, Hochwasser- & Wasserrettungskomponente", 50.987816, 7.411526),
        EmergencyPoi("fw-marienheide", "Feuerwehr Marienheide – Feuerwache", PoiCategory.FIRE_STATION, "Marienheide", "Leppestraße 34, 51709 Marienheide", "Löschzug Marienheide, Notfallmeldestelle bei Netzausfall", 51.082604, 7.528707),
        EmergencyPoi("fw-radevormwald", "Feuerwehr Radevormwald – Feuerwache", PoiCategory.FIRE_STATION, "Radevormwald", "Blumenstraße 41, 42477 Radevormwald", "Löschzug Stadtmitte, Notfall-Anlaufstelle Bürger", 51.202662, 7.363113),
        EmergencyPoi("fw-hueckeswagen", "Feuerwehr Hückeswagen – Feuerwache", PoiCategory.FIRE_STATION, "Hückeswagen", "Etapler Platz 3, 42499 Hückeswagen", "Löschzug Stadt, Wasserrettung Bevertalsperre & KatS-Stützpunkt", 51.149785, 7.343560),
        EmergencyPoi("fw-nuembrecht", "Feuerwehr Nümbrecht – Feuerwache", PoiCategory.FIRE_STATION, "Nümbrecht", "Schulstraße 4, 51588 Nümbrecht", "Löschzug Nümbrecht, Notfall-Infopunkt", 50.903155, 7.540396),
        EmergencyPoi("fw-reichshof", "Feuerwehr Reichshof – Feuerwache West (Brüchermühle)", PoiCategory.FIRE_STATION, "Reichshof", "Brüchermühler Straße 15, 51580 Reichshof", "Feuerwehr Reichshof, Notstrom & KatS-Stützpunkt", 50.941856, 7.658609),
        EmergencyPoi("fw-morsbach", "Feuerwehr Morsbach – Feuerwache", PoiCategory.FIRE_STATION, "Morsbach", "Waldbröler Straße 35, 51597 Morsbach", "Löschzug Morsbach, Notfall-Anlaufstelle", 50.866557, 7.726397),

        // THW Ortsverbände
        EmergencyPoi("thw-gummersbach", "THW Ortsverband Gummersbach", PoiCategory.THW, "Gummersbach", "Robert-Bosch-Straße 4, 51643 Gummersbach (Windhagen)", "Bergung, Schwere Technische Hilfeleistung, Notstromversorgung & Trinkwasser", 51.051218, 7.546482),
        EmergencyPoi("thw-waldbroel", "THW Ortsverband Waldbröl", PoiCategory.THW, "Waldbröl", "Friedrich-Engels-Straße 29, 51545 Waldbröl", "Fachgruppe Notversorgung & Notinstandsetzung, Hochleistungspumpen, Bergung", 50.890976, 7.635145),
        EmergencyPoi("thw-bergneustadt", "THW Stützpunkt Bergneustadt / Oberberg-Ost", PoiCategory.THW, "Bergneustadt", "Industriestraße 16, 51702 Bergneustadt", "Logistik, Räumen, Beleuchtung & Notbrückenbau", 51.014518, 7.642542),
        EmergencyPoi("thw-hueckeswagen", "THW Ortsverband Hückeswagen", PoiCategory.THW, "Hückeswagen", "Kölner Straße 101, 42499 Hückeswagen", "Bergungsgruppe, Notversorgung, Elektroversorgung & Hochwasserschutz Nordkreis", 51.142708, 7.326574),

        // DRK & HiOrgs Kreisverbände & Rettungswachen
        EmergencyPoi("drk-kv-gummersbach", "DRK Kreisverband Oberbergischer Kreis e.V. (KatS-Zentrum)", PoiCategory.DRK_RESCUE, "Gummersbach", "Industriestraße 2, 51643 Gummersbach", "Katastrophenschutz-Zentrum DRK, Sanitätszug, Betreuungsdienst & Feldküche", 51.021294, 7.573375),
        EmergencyPoi("rw-gummersbach", "Rettungswache Gummersbach (OBK)", PoiCategory.DRK_RESCUE, "Gummersbach", "Wilhelm-Breckow-Allee 18, 51643 Gummersbach", "Notarzt-Standort (NEF) & Rettungswagen (RTW) rund um die Uhr", 51.014665, 7.568656),
        EmergencyPoi("rw-waldbroel", "DRK & Rettungswache Waldbröl", PoiCategory.DRK_RESCUE, "Waldbröl", "Dr.-Goldenbogen-Straße 8, 51545 Waldbröl", "Notarzt-Standort Südkreis (NEF/RTW) & DRK Sanitätsbereitschaft", 50.878972, 7.631185),
        EmergencyPoi("rw-wipperfuerth", "DRK & Rettungswache Wipperfürth", PoiCategory.DRK_RESCUE, "Wipperfürth", "Alte Kölner Straße 40, 51688 Wipperfürth", "Notarzt-Standort Nordkreis (NEF/RTW) & DRK Ortsverein Wipperfürth", 51.114087, 7.384314),
        EmergencyPoi("juh-wiehl", "Johanniter-Unfall-Hilfe Regionalverband & Rettungswache Wiehl", PoiCategory.DRK_RESCUE, "Wiehl", "Ohlerhammer 18, 51674 Wiehl", "Katastrophenschutz-Einheit, Sanitätsdienst, Rettungshundestaffel & RTW", 50.946886, 7.565182),
        EmergencyPoi("mhd-engelskirchen", "Malteser Hilfsdienst & Rettungswache Engelskirchen", PoiCategory.DRK_RESCUE, "Engelskirchen", "Märkische Straße 20, 51766 Engelskirchen", "Sanitäts- & Betreuungsdienst, Notfallvorsorge & Rettungswache", 50.985783, 7.409090),
        EmergencyPoi("rw-lindlar", "DRK Ortsverein & Rettungswache Lindlar", PoiCategory.DRK_RESCUE, "Lindlar", "Korbstraße 9, 51789 Lindlar", "Rettungsdienst & DRK Bereitschaft Lindlar", 51.016385, 7.376279),
        EmergencyPoi("rw-morsbach", "Rettungswache & DRK Morsbach", PoiCategory.DRK_RESCUE, "Morsbach", "Morsbacher Straße 12, 51597 Morsbach", "Notfallrettung & Sanitätsstützpunkt Süd-Ost", 50.898567, 7.706634),
        EmergencyPoi("rw-radevormwald", "DRK & Rettungswache Radevormwald", PoiCategory.DRK_RESCUE, "Radevormwald", "Siepenstraße 31, 42477 Radevormwald", "Notarzt- & Rettungswache sowie DRK Katastrophenschutz", 51.198650, 7.350850),

        // Krankenhäuser
        EmergencyPoi("kh-gummersbach", "Kreiskrankenhaus Gummersbach (Klinikum Oberberg)", PoiCategory.HOSPITAL, "Gummersbach", "Wilhelm-Breckow-Allee 20, 51643 Gummersbach", "Zentrale Notaufnahme (ZNA), überregionales Traumazentrum, Hubschrauberlandeplatz, Notstrom", 51.015492, 7.567447),
        EmergencyPoi("kh-waldbroel", "Kreiskrankenhaus Waldbröl (Klinikum Oberberg)", PoiCategory.HOSPITAL, "Waldbröl", "Dr.-Goldenbogen-Straße 10, 51545 Waldbröl", "Zentrale Notaufnahme Südkreis, Kardiologie, Intensivmedizin, Hubschrauberlandeplatz", 50.878143, 7.631341),
        EmergencyPoi("kh-wipperfuerth", "Helios Klinik Wipperfürth (Notaufnahme)", PoiCategory.HOSPITAL, "Wipperfürth", "Alte Kölner Straße 9, 51688 Wipperfürth", "24h Zentrale Notaufnahme Nordkreis, Chirurgie, Innere Medizin & Geburtshilfe", 51.113318, 7.385537),
        EmergencyPoi("kh-engelskirchen", "Katholische Kliniken Oberberg – St. Josef-Krankenhaus Engelskirchen", PoiCategory.HOSPITAL, "Engelskirchen", "Wohlandstraße 30, 51766 Engelskirchen", "Notaufnahme, Innere Medizin, Chirurgie & Akutversorgung Westkreis", 50.986233, 7.379548),
        EmergencyPoi("kh-radevormwald", "Sana Krankenhaus Radevormwald (Notaufnahme)", PoiCategory.HOSPITAL, "Radevormwald", "Siepenstraße 33, 42477 Radevormwald", "24h Notaufnahme, Akut- & Notfallmedizin Nordkreis", 51.198481, 7.351072)
    )

    /**
     * Sixteen checklist entries whose id runs from 0 to 15 and equals each item's position in the
     * list. Inserting an item in the middle therefore means renumbering all that follow to keep id
     * and position aligned. Each title begins with an emoji and a space, and the second string is
     * a longer hint. Quantities live only in the text, with no numeric field holding them. For
     * example, the water title's 2 litres per person per day gives 20 litres over the 10 days its
     * hint names, which matches the minimum that hint states.
     */
    val EMERGENCY_CHECKLIST_ITEMS: List<ChecklistItemDef> = listOf(
        ChecklistItemDef(0, "📲 KALYPSO App installiert & eingerichtet", "Wachdienst aktiv, Heimatregion gewählt & Offline-Karte geladen."),
        ChecklistItemDef(1, "🔋 Geladene Powerbank (mind. 20.000 mAh) + Ladekabel", "Optional kleines Solar-Faltpanel zum Nachladen des Smartphones."),
        ChecklistItemDef(2, "💧 Trinkwasser (2 Liter pro Person/Tag)", "Mindestens 20 Liter pro Person für 10 Tage (vorzugsweise stilles Mineralwasser)."),
        ChecklistItemDef(3, "🥫 Haltbare Lebensmittel (ohne Kühlschrank)", "Konserven, Nudeln, Reis, Haferflocken, Knäckebrot, Nüsse, Honig & Fertiggerichte."),
        ChecklistItemDef(4, "🔥 Campingkocher (mit Sicherheitskartuschen)", "Zum Erhitzen von Wasser und Speisen im Freien / auf dem Balkon."),
        ChecklistItemDef(5, "📻 Batterie- oder Kurbelradio (UKW / DAB+)", "Mit passenden Ersatzbatterien für überregionale Rundfunkdurchsagen."),
        ChecklistItemDef(6, "🔦 LED-Taschenlampe / Stirnlampe", "Inkl. Ersatzbatterien (wesentlich sicherer als offene Kerzen!)."),
        ChecklistItemDef(7, "💊 Hausapotheke & persönliche Medikamente", "Lebenswichtige Dauermedikamente für mind. 14 Tage + Erste-Hilfe-Kasten (DIN 13164)."),
        ChecklistItemDef(8, "💶 Bargeld-Reserve in kleinen Scheinen & Münzen", "Bei Stromausfall funktionieren weder EC-/Kreditkarten noch Geldautomaten."),
        ChecklistItemDef(9, "📁 Griffbereite Dokumentenmappe", "Ausweise, Impfpass, Geburtsurkunden, Versicherungsscheine & Grundbuchauszug."),
        ChecklistItemDef(10, "🧼 Hygieneartikel & Müllbeutel", "Desinfektionsmittel, Seife, Toilettenpapier, Feuchttücher, reißfeste Müllbeutel (Nottoilette)."),
        ChecklistItemDef(11, "🧥 Warme Decken, Schlafsäcke & Kleidung", "Für den Ausfall von Fernwärme, Gas- oder Ölheizungen im Winter."),
        ChecklistItemDef(12, "🎒 Gepackter Notfallrucksack (Fluchtgepäck)", "Für eine kurzfristige Evakuierung (Wechselkleidung, Wasserflasche, Ausweise, Ladekabel)."),
        ChecklistItemDef(13, "🧯 Rauchmelder & Feuerlöscher / Löschdecke", "Geprüfter Feuerlöscher (6 kg ABC-Pulver oder Schaum) im Haushalt griffbereit."),
        ChecklistItemDef(14, "🐾 Versorgung für Haustiere / Kleinkinder", "Babynahrung, Windeln bzw. Tierfutter für mindestens 10 Tage eingeplant."),
        ChecklistItemDef(15, "📍 Treffpunkt mit der Familie vereinbart", "Fester Treffpunkt (z. B. Notunterkunft / Sammelplatz), falls man bei Netzausfall getrennt ist.")
    )
}
