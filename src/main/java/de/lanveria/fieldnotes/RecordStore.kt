/*
 * Keeps the records of every kind together as one JSON array in a single file in the app's private
 * files directory. Every operation loads or rewrites the whole file, and nothing is cached, so
 * each call sees what the file holds at that moment. all parses the array into Rec objects, newest
 * first. put and delete read the file strictly, change the list in memory and pass it to write.
 * write serializes each entry and moves the result into place through a temporary file. newRec
 * only builds an unsaved record; it reaches the file once it is passed to put.
 */
package de.lanveria.fieldnotes

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Alle Einträge, gemeinsam in einer einzigen Datei.
 *
 * Die Art des Eintrags steckt im Eintrag, nicht in der Datei.
 */
class RecordStore(context: Context) {

    /**
     * Going through applicationContext means the store keeps no reference to a short-lived context
     * such as an Activity, and the path depends only on the app's files directory.
     */
    private val file =
        File(context.applicationContext.filesDir, "fieldnotes_records.json")

    /**
     * Results are sorted by updatedAt, highest first, so a record just saved by put is listed
     * first. Entries without updatedAt read as 0 and sort last.
     */
    fun all(strict: Boolean = false): List<Rec> {
        // A missing file is the normal state before the first save and yields an empty list even
        // in strict mode, so the first put creates a file holding one entry.
        if (!file.exists()) return emptyList()
        // Any parse error, including an entry without "id", makes the whole read return an empty
        // list, or with strict, as put and delete read, is thrown, so no write replaces the file.
        return runCatching {
            // The whole file is read into memory and parsed at once; a top-level value that is not
            // an array also counts as a parse error.
            val a = JSONArray(file.readText())
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                // optJSONObject gives null when "values" is absent or not an object, which becomes
                // an empty map rather than an error.
                val v = o.optJSONObject("values")
                // A missing "kind" becomes an empty string. The empty projectId that write stores
                // for null is turned back into null, so a null project survives a write/read round
                // trip.
                Rec(
                    id = o.getString("id"),
                    kind = o.optString("kind"),
                    values = if (v == null) emptyMap() else buildMap {
                        // optString turns numbers or booleans found in the file into their text
                        // form, so every value comes back as a String.
                        for (k in v.keys()) put(k, v.optString(k))
                    },
                    projectId = o.optString("projectId").takeIf { it.isNotBlank() },
                    updatedAt = o.optLong("updatedAt"),
                )
            }.sortedByDescending { it.updatedAt }
        }.getOrElse { if (strict) throw it else emptyList() }
    }

    /**
     * The record gets a fresh random UUID, no project and updatedAt 0, and nothing is written. put
     * sets the real timestamp.
     */
    fun newRec(kind: String) =
        Rec(UUID.randomUUID().toString(), kind, emptyMap(), null, 0L)

    /**
     * Works as an upsert: any stored entry with the same id is dropped and a timestamped copy is
     * appended. Example: the file holds A (updatedAt 100) and B (200); put on an edited A writes B
     * and then A with the current time, and all lists A first. The caller's own Rec keeps its old
     * updatedAt. Reading strictly makes a damaged file throw here instead of being replaced by
     * this single record.
     */
    fun put(r: Rec) = write(all(strict = true).filterNot { it.id == r.id } + r.copy(updatedAt = System.currentTimeMillis()))

    /**
     * An id that is not stored leaves the list unchanged, but the file is still rewritten.
     */
    fun delete(id: String) = write(all(strict = true).filterNot { it.id == id })

    /**
     * The list order is written as given. It does not matter, because all sorts on every read.
     */
    private fun write(list: List<Rec>) {
        val a = JSONArray()
        list.forEach { r ->
            a.put(JSONObject().apply {
                // A null projectId is stored as an empty string. On reading, an id that is blank,
                // including one made only of spaces, comes back as null.
                put("id", r.id); put("kind", r.kind); put("projectId", r.projectId ?: "")
                // Stored as a JSON number and read back with optLong, so the millisecond value is
                // kept.
                put("updatedAt", r.updatedAt)
                put("values", JSONObject().apply {
                    // Each value is written as a string under its field key. An empty map gives an
                    // empty object, which reads back as an empty map.
                    r.values.forEach { (k, v) -> put(k, v) }
                })
            })
        }
        // Erst in eine temporäre Datei schreiben, dann umbenennen.
        val tmp = File(file.parentFile, file.name + ".tmp")
        // The temporary name is fixed, so writeText overwrites any temporary file left over from
        // an earlier write. An error while writing leaves the existing data file unchanged,
        // because only the temporary file is open.
        tmp.writeText(a.toString())
        // The data file is replaced only after the full text has been written, so all does not
        // read a half-written array from it.
        tmp.renameTo(file)
    }
}

/**
 * Organisations-Datensatzarten. Bei Musik werden Quelle und Lizenz nur
 * dokumentiert; die Angaben trägt jede Person selbst ein, die App prüft sie nicht.
 */
val recordKinds = listOf(
    RecordKind("serien", "Serien", "＋ Neue Serie",
        "Verwalte zusammengehörige Videos und wiederkehrende Formate.", "name",
        listOf("rhythmus"), false,
        listOf(
            RField("name", "Name der Serie"),
            RField("beschreibung", "Beschreibung und Format", FieldType.LONG),
            RField("rhythmus", "Rhythmus", FieldType.CHOICE,
                listOf("Wöchentlich", "Alle 2 Wochen", "Monatlich", "Unregelmäßig")),
            RField("folgen", "Folgen und Themen (eine pro Zeile)", FieldType.LONG),
            RField("notizen", "Notizen", FieldType.LONG))),
    RecordKind("kooperationen", "Kooperationen", "＋ Neue Kooperation",
        "Partner, Vereinbarungen, Liefertermine und Kennzeichnung auf einen Blick.",
        "partner", listOf("status", "liefertermin"), true,
        listOf(
            RField("partner", "Partner oder Firma"),
            RField("ansprechpartner", "Ansprechpartner"),
            RField("status", "Stand", FieldType.CHOICE,
                listOf("Anfrage", "Vereinbart", "Geliefert", "Abgeschlossen")),
            RField("bedingungen", "Vereinbarungen und Bedingungen", FieldType.LONG),
            RField("liefertermin", "Liefertermin", FieldType.DATE),
            RField("leistungen", "Erbrachte Leistungen", FieldType.LONG),
            RField("kennzeichnung", "Werbe- und Kooperationskennzeichnung ist gesetzt", FieldType.BOOL),
            RField("notizen", "Notizen", FieldType.LONG))),
    RecordKind("musik", "Musik und Lizenzen", "＋ Neuer Titel",
        "Dokumentiere verwendete Musik mit Quelle und Lizenz. Die Angaben " +
            "trägst du selbst ein, die App prüft sie nicht.", "titel",
        listOf("urheber", "lizenz"), true,
        listOf(
            RField("titel", "Titel"),
            RField("urheber", "Interpret oder Komponist"),
            RField("anbieter", "Anbieter", FieldType.CHOICE,
                listOf("Audiio", "Epidemic Sound", "Artlist", "Andere")),
            RField("abo", "Ich habe beim Anbieter ein gültiges Abo oder eine Lifetime-Lizenz", FieldType.BOOL),
            RField("quelle", "Link zum Lied (Quelle)"),
            RField("tarif", "Tarif beim Erstellen (zum Beispiel Free, Pro, Premier)"),
            RField("erstellt", "Erstellt am", FieldType.DATE),
            RField("beleg", "Beleg (zum Beispiel Link zur Rechnung oder Hinweis auf Screenshot)"),
            RField("lizenz", "Lizenz (zum Beispiel CC BY 4.0, gekauft, eigene Musik)"),
            RField("rechte", "Nutzungsrechte und Einschränkungen", FieldType.LONG),
            RField("notizen", "Notizen", FieldType.LONG))),
    RecordKind("lernen", "Tutorials", "＋ Neues Tutorial",
        "Plane hier, welche Tutorials du in deinen Videos zeigen und erklären willst.",
        "titel", listOf("art", "status"), true,
        listOf(
            RField("titel", "Thema"),
            RField("art", "Art des Tutorials", FieldType.CHOICE,
                listOf("Software", "Kameraeinstellungen", "Bildbearbeitung", "Zubehör und Hardware", "Sonstiges")),
            RField("beschreibung", "Kurzbeschreibung: Was zeige ich?", FieldType.LONG),
            RField("schritte", "Schritte", FieldType.LIST),
            RField("software", "Material: Software", FieldType.LIST),
            RField("hardware", "Material: Hardware", FieldType.LIST),
            RField("status", "Stand", FieldType.CHOICE,
                listOf("Idee", "Geplant", "Aufgenommen", "Veröffentlicht")),
            RField("notizen", "Notizen", FieldType.LONG))),
    RecordKind("bestellungen", "Bestellungen", "＋ Neue Bestellung",
        "Behalte den Überblick, was bestellt ist und wann es ankommt.",
        "produkt", listOf("haendler", "status"), true,
        listOf(
            RField("produkt", "Produkt"),
            RField("art", "Art der Bestellung", FieldType.CHOICE,
                listOf("Kamera", "Objektiv", "Zubehör", "Kein Gerät")),
            RField("hersteller", "Hersteller (zum Beispiel Sony, Canon)", FieldType.TEXT, emptyList(),
                whenKey = "art", whenIn = listOf("Kamera", "Objektiv", "Zubehör")),
            // Die Bauart entscheidet, ob Sensor- oder Filmformat angezeigt wird.
            RField("bauart", "Digital oder analog", FieldType.CHOICE,
                listOf("Digital", "Analog"),
                whenKey = "art", whenIn = listOf("Kamera", "Objektiv")),
            RField("format_d", "Sensorformat", FieldType.CHOICE,
                listOf("Vollformat",
                    "APS-C (ca. 23,5 × 15,6 mm)",
                    "APS-C Canon (22,3 × 14,9 mm)",
                    "Micro Four Thirds",
                    "1 Zoll",
                    "Mittelformat 44 × 33 mm"),
                whenKey = "art", whenIn = listOf("Kamera"),
                when2Key = "bauart", when2In = listOf("Digital")),
            RField("format_a", "Filmformat", FieldType.CHOICE,
                listOf("Kleinbild (36 × 24 mm)",
                    "Mittelformat 6 × 4,5",
                    "Mittelformat 6 × 6",
                    "Mittelformat 6 × 7",
                    "Mittelformat 6 × 9"),
                whenKey = "art", whenIn = listOf("Kamera"),
                when2Key = "bauart", when2In = listOf("Analog")),
            RField("brennweite", "Brennweite in mm (50 oder 24-70)", FieldType.TEXT, emptyList(),
                whenKey = "art", whenIn = listOf("Objektiv")),
            RField("blende", "Größte Blende (zum Beispiel 1,8)", FieldType.TEXT, emptyList(),
                whenKey = "art", whenIn = listOf("Objektiv")),
            RField("anschluss", "Anschluss / Bajonett (zum Beispiel M42, Sony E)", FieldType.TEXT, emptyList(),
                whenKey = "art", whenIn = listOf("Objektiv", "Kamera")),
            RField("zubehoerart", "Art des Zubehörs", FieldType.CHOICE,
                listOf("ND-Filter", "Polfilter", "Verlaufsfilter", "UV-/Schutzfilter",
                    "Sonstiger Filter", "Stativ / Kopf", "Fernauslöser",
                    "Akku / Ladegerät", "Speicherkarte", "Tasche / Rucksack",
                    "Blitz / Licht", "Reinigung", "Stütze / Klemme",
                    "Sonstiges (zum Beispiel Mikrofon)"),
                whenKey = "art", whenIn = listOf("Zubehör")),
            RField("haendler", "Händler"),
            RField("abholort", "Abholort (für die Route)", FieldType.CHOICE,
                listOf("DHL Packstation", "DHL Paketshop", "Hermes PaketShop",
                    "DPD Pickup", "Amazon Locker", "Anderer Ort (Adresse)")),
            RField("abholadresse", "Adresse des Abholorts (zum Beispiel Straße, Ort)", FieldType.TEXT, emptyList(),
                whenKey = "abholort", whenIn = listOf("Anderer Ort (Adresse)")),
            RField("status", "Status", FieldType.CHOICE,
                listOf("Geplant", "Bestellt", "Unterwegs", "Geliefert", "Storniert")),
            RField("bestelldatum", "Bestelldatum", FieldType.DATE),
            RField("lieferung", "Erwartete Lieferung", FieldType.DATE),
            RField("nummer", "Bestellnummer"),
            RField("preis", "Preis"),
            RField("notizen", "Notizen", FieldType.LONG))))
