/*
 * Persists life projects as one JSON array in a file inside the app's private files directory, and
 * defines the status list and ready-made templates that new projects draw on. Reading goes through
 * all, which parses every record into a LifeProject and sorts the result newest first. put and
 * delete each read the whole list strictly, change it in memory and hand it to write, which
 * serialises everything and replaces the file. The file is the only shared state, so every change
 * rewrites all records. newProject only builds an unsaved project, which reaches disk once it is
 * passed to put.
 */
package de.lanveria.fieldnotes

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Speichert Lebensprojekte als JSON-Liste in einer eigenen Datei. */
class LifeProjectStore(context: Context) {

    /**
     * Only the file path is kept, not the context; the name is fixed, so every instance of the
     * store reads and writes the same file.
     */
    private val file =
        File(context.applicationContext.filesDir, "fieldnotes_life_projects.json")

    /**
     * Returns every stored project, newest updatedAt first. Fields missing from a record fall
     * back: text fields to an empty string, status to the first entry of lifeStatuses, and
     * updatedAt to 0, so such a record sorts last. Example: records with updatedAt 500 and 900
     * come back as 900, then 500.
     */
    fun all(strict: Boolean = false): List<LifeProject> {
        // Any failure here yields an empty list: a missing file on first start, malformed JSON, a
        // non-object entry, or a record without "id". With strict, as put and delete read, a file
        // that exists but could not be read throws instead, so no write replaces it.
        return try {
            // Records are parsed in file order and only sorted at the end, so the order in which
            // write stored them does not matter.
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
                LifeProject(
                    id = o.getString("id"),
                    title = o.optString("title"),
                    kind = o.optString("kind"),
                    status = o.optString("status", lifeStatuses[0]),
                    goal = o.optString("goal"),
                    budget = o.optString("budget"),
                    start = o.optString("start"),
                    due = o.optString("due"),
                    steps = itemsFrom(o, "steps"),
                    buy = itemsFrom(o, "buy"),
                    notes = o.optString("notes"),
                    updatedAt = o.optLong("updatedAt")
                )
            }.sortedByDescending { it.updatedAt }
        } catch (e: Exception) {
            // A missing file never throws, even when strict, so the first put on a fresh install
            // starts from an empty list.
            if (strict && file.exists()) throw e
            emptyList()
        }
    }

    private fun itemsFrom(o: JSONObject, key: String): List<ChecklistItem> {
        // A missing key, or a value that is not an array, gives an empty checklist instead of
        // failing the project.
        val a = o.optJSONArray(key) ?: return emptyList()
        // Unlike a missing array, an element that is not an object throws here and fails the whole
        // read in all.
        return (0 until a.length()).map { a.getJSONObject(it) }.map {
            // A missing text becomes an empty string and a missing done flag becomes false.
            ChecklistItem(it.optString("text"), it.optBoolean("done"))
        }
    }

    /**
     * Builds a blank project with a random UUID as its id and the default status. Nothing is saved
     * here, and put replaces this updatedAt anyway.
     */
    fun newProject(): LifeProject =
        LifeProject(
            id = UUID.randomUUID().toString(),
            title = "",
            kind = "",
            status = lifeStatuses[0],
            goal = "",
            budget = "",
            start = "",
            due = "",
            steps = emptyList(),
            buy = emptyList(),
            notes = "",
            updatedAt = System.currentTimeMillis()
        )

    fun put(p: LifeProject) {
        // Removing every entry with the same id before appending makes this both an insert and an
        // update, and it also collapses duplicate ids in the file into one. The saved copy gets
        // the current time, so the next all lists it ahead of projects saved earlier.
        write((all(strict = true).filter { it.id != p.id }) + p.copy(updatedAt = System.currentTimeMillis()))
    }

    fun delete(id: String) {
        // An unknown id leaves the list unchanged, but the file is still rewritten. A file that
        // exists but cannot be read makes this throw before anything is written.
        write(all(strict = true).filter { it.id != id })
    }

    /**
     * Writes exactly the keys that all and itemsFrom read back, so a field added to LifeProject
     * must be added both here and there to survive a round trip.
     */
    private fun write(list: List<LifeProject>) {
        val arr = JSONArray()
        list.forEach { p ->
            arr.put(JSONObject().apply {
                put("id", p.id)
                put("title", p.title)
                put("kind", p.kind)
                put("status", p.status)
                put("goal", p.goal)
                put("budget", p.budget)
                put("start", p.start)
                put("due", p.due)
                put("steps", itemsToJson(p.steps))
                put("buy", itemsToJson(p.buy))
                put("notes", p.notes)
                put("updatedAt", p.updatedAt)
            })
        }
        // The JSON goes to a sibling .tmp file first and is then renamed onto the target, so the
        // target is replaced as a whole rather than truncated and written in place.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(file)
    }

    /**
     * Keeps checklist order and uses the same text and done keys that itemsFrom reads.
     */
    private fun itemsToJson(list: List<ChecklistItem>): JSONArray {
        val a = JSONArray()
        list.forEach { a.put(JSONObject().apply { put("text", it.text); put("done", it.done) }) }
        return a
    }
}

/** Mögliche Projektstatus; der erste ist der Standard für neue Projekte. */
val lifeStatuses = listOf("Planung", "Läuft", "Pausiert", "Fertig")

/** Vorlagen für neue Projekte; die letzte ist leer für eigene Projekte. */
val lifeTemplates = listOf(
    LifeTemplate(
        "Zimmer renovieren", "Zimmer neu gestalten",
        listOf(
            "Zimmer ausräumen", "Wände abkleben", "Wände spachteln und schleifen",
            "Streichen", "Boden verlegen", "Möbel zurückstellen"
        ),
        listOf(
            "Wandfarbe", "Farbrollen und Pinsel", "Abdeckfolie", "Malerkrepp",
            "Spachtelmasse", "Schleifpapier"
        )
    ),
    LifeTemplate(
        "Auto restaurieren", "Fahrzeug Schritt für Schritt wiederherstellen",
        listOf(
            "Zustand prüfen und fotografieren", "Teileliste erstellen", "Rost entfernen",
            "Lackieren", "Technik prüfen", "TÜV-Termin machen"
        ),
        listOf(
            "Ersatzteile", "Rostumwandler", "Lack und Grundierung", "Schleifmittel",
            "Öl und Filter"
        )
    ),
    LifeTemplate(
        "Gartenhaus bauen", "Gartenhaus aufbauen",
        listOf(
            "Genehmigung prüfen", "Fundament vorbereiten", "Boden und Wände aufbauen",
            "Dach decken", "Streichen oder imprägnieren"
        ),
        listOf(
            "Bausatz oder Holz", "Fundamentplatten", "Schrauben und Beschläge",
            "Dachpappe", "Holzschutz"
        )
    ),
    LifeTemplate(
        "Umzug planen", "Umzug ohne Stress",
        listOf(
            "Umzugstermin festlegen", "Kartons packen", "Adresse ummelden",
            "Strom und Internet ummelden", "Wohnung übergeben"
        ),
        listOf("Umzugskartons", "Klebeband", "Packpapier")
    ),
    LifeTemplate(
        "Urlaub planen", "Reise vorbereiten",
        listOf(
            "Reiseziel festlegen", "Unterkunft buchen", "Anreise buchen",
            "Packliste schreiben", "Versicherung prüfen"
        ),
        listOf("Reiseführer", "Reiseadapter", "Sonnencreme")
    ),
    LifeTemplate(
        "Feier planen", "Feier organisieren",
        listOf(
            "Gästeliste schreiben", "Ort festlegen", "Einladungen verschicken",
            "Essen planen", "Deko aufbauen"
        ),
        listOf("Getränke", "Deko", "Geschenke")
    ),
    LifeTemplate(
        "Beobachtungshütte bauen", "Versteck für Vogel- und Tierbeobachtung",
        listOf(
            "Standort wählen (Blickrichtung, Wind, Licht)",
            "Genehmigung und Grundstückseigentümer klären", "Plan und Maße zeichnen",
            "Rahmen und Wände bauen", "Sichtschlitze und Klappen einbauen", "Dach decken",
            "Tarnen mit Naturmaterial", "Sitzbank und Ablage für Kamera bauen"
        ),
        listOf(
            "Bauholz", "Bretter oder Platten", "Schrauben und Winkel",
            "Dachpappe oder Wellplatte", "Tarnnetz oder Reisig", "Scharniere für Klappen",
            "Holzschutz"
        )
    ),
    LifeTemplate(
        "Teich anlegen", "Teich für Vögel, Amphibien und Insekten",
        listOf(
            "Standort wählen (halbschattig, geschützt)", "Form abstecken und ausheben",
            "Flachzonen und Tiefzone anlegen", "Schutzvlies und Folie einlegen",
            "Ufer mit Steinen und Sand gestalten", "Wasser einlassen",
            "Heimische Pflanzen setzen", "Ausstiegshilfe für Tiere anlegen"
        ),
        listOf(
            "Teichfolie", "Schutzvlies", "Sand", "Steine und Kies",
            "Heimische Wasserpflanzen", "Regenwasser oder Wasseranschluss"
        )
    ),
    LifeTemplate(
        "Nistkasten bauen", "Nisthilfe für Höhlenbrüter",
        listOf(
            "Vogelart und Einflugloch festlegen", "Bauplan wählen", "Holz zuschneiden",
            "Zusammenbauen und Dach montieren", "Aufhängen (Höhe, Himmelsrichtung)",
            "Im Herbst reinigen"
        ),
        listOf(
            "Unbehandeltes Holz", "Edelstahlschrauben oder Nägel", "Aufhängung",
            "Dachabdeckung"
        )
    ),
    LifeTemplate(
        "Insektenhotel bauen", "Nisthilfe für Wildbienen und Insekten",
        listOf(
            "Sonnigen, geschützten Platz suchen", "Rahmen bauen",
            "Hohlräume bohren und füllen", "Dach montieren", "Aufstellen und beobachten"
        ),
        listOf(
            "Hartholzblöcke", "Bambusrohre", "Lehm und Stroh", "Bohrer",
            "Holz für den Rahmen"
        )
    ),
    LifeTemplate(
        "Futterstelle und Vogeltränke", "Ganzjährige Hilfe für Vögel",
        listOf(
            "Katzensicheren Platz wählen", "Futterspender oder Futterhaus aufbauen",
            "Tränke aufstellen", "Regelmäßig reinigen", "Beobachtungen notieren"
        ),
        listOf("Futterhaus oder Spender", "Vogelfutter", "Tränkeschale", "Reinigungsbürste")
    ),
    LifeTemplate(
        "Blühwiese anlegen", "Lebensraum für Insekten und Vögel",
        listOf(
            "Fläche wählen und vorbereiten", "Boden abmagern", "Saatgut ausbringen",
            "Anwalzen und wässern", "Erst spät mähen"
        ),
        listOf(
            "Regionales Wildblumen-Saatgut", "Sand zum Abmagern", "Harke",
            "Walze oder Brett"
        )
    ),
    LifeTemplate("Eigenes Projekt", "", emptyList(), emptyList())
)
