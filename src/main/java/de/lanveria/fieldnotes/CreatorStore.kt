/*
 * Keeps creator ideas and video projects as two JSON array files in the app's files directory.
 * Reads parse every row into model objects, fill in defaults for missing fields and sort the
 * newest updatedAt first. Every write reads the whole file strictly, drops the row with the same
 * id, appends the new version and rewrites the entire file. ideaToProject chains newProject,
 * putProject and putIdea. The top-level lists at the end supply the section keys, date keys and
 * check count that parsing and new projects depend on.
 */
package de.lanveria.fieldnotes

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/** Ideen + Projekte lokal als JSON. */
class CreatorStore(context: Context) {
    /**
     * Only the files directory is kept, not the passed context.
     */
    private val dir: File = context.applicationContext.filesDir
    private val ideaFile = File(dir, "fieldnotes_ideas.json")
    private val projectFile = File(dir, "fieldnotes_projects.json")

    /**
     * getString throws for a row without "id". That happens outside readRows' catch, so it
     * propagates to the caller. With strict, as the writes read, unreadable JSON is thrown too.
     */
    fun ideas(strict: Boolean = false): List<Idea> = readRows(ideaFile, strict).map {
        Idea(
            id = it.getString("id"),
            title = it.optString("title"),
            topic = it.optString("topic"),
            format = it.optString("format"),
            description = it.optString("description"),
            audience = it.optString("audience"),
            priority = Priority.fromKey(it.optString("priority")),
            status = IdeaStatus.fromKey(it.optString("status")),
            notes = it.optString("notes"),
            createdAt = it.optLong("createdAt"),
            updatedAt = it.optLong("updatedAt")
        )
    }.sortedByDescending { it.updatedAt }

    /**
     * The sections map always gets one entry per projectSections key, so a stored project lacking
     * "schnitt" text still reads back with "nachbearbeitung" and the others present, missing ones
     * as "".
     */
    fun projects(strict: Boolean = false): List<VideoProject> = readRows(projectFile, strict).map {
        val sections = it.optJSONObject("sections")
        val checklist = it.optJSONArray("checklist") ?: JSONArray()
        VideoProject(
            id = it.getString("id"),
            ideaId = it.optString("ideaId").ifBlank { null },
            title = it.optString("title"),
            status = ProjectStatus.fromKey(it.optString("status")),
            sections = projectSections.associate { (k, _) -> k to (sections?.optString(k) ?: "") },
            spotId = it.optString("spotId").ifBlank { null },
            locationNotes = it.optString("locationNotes"),
            checklist = (0 until checklist.length()).map { i ->
                val o = checklist.getJSONObject(i)
                // A missing text reads as "" and a missing done flag as false.
                ChecklistItem(o.optString("text"), o.optBoolean("done"))
            },
            createdAt = it.optLong("createdAt"),
            updatedAt = it.optLong("updatedAt"),
            publish = it.optJSONObject("publish")?.let { p ->
                val ch = p.optJSONArray("checks")
                // checks always has publishChecks.size entries. A stored array of 3 booleans is
                // padded with false to 8, and a longer one is cut off. A project without a publish
                // object gets PublishInfo().
                PublishInfo(
                    title = p.optString("title"), description = p.optString("description"),
                    tags = p.optString("tags"), hashtags = p.optString("hashtags"),
                    thumbnailNote = p.optString("thumbnailNote"), chapters = p.optString("chapters"),
                    date = p.optString("date"), videoUrl = p.optString("videoUrl"),
                    playlist = p.optString("playlist"),
                    checks = List(publishChecks.size) { idx -> ch?.optBoolean(idx, false) ?: false }
                )
            } ?: PublishInfo(),
            gearIds = it.optJSONArray("gearIds")?.let { a ->
                (0 until a.length()).map { i -> a.optString(i) }.filter { s -> s.isNotBlank() }
            } ?: emptyList(),
            links = it.optJSONArray("links")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    a.optJSONObject(i)?.let { o ->
                        ProjectLink(o.optString("type"), o.optString("ref"), o.optString("label"))
                    }?.takeIf { l -> l.ref.isNotBlank() }
                }
            } ?: emptyList(),
            dates = it.optJSONObject("dates")?.let { d ->
                projectDateKeys.mapNotNull { (k, _) ->
                    d.optString(k).takeIf { s -> s.isNotBlank() }?.let { s -> k to s }
                }.toMap()
            } ?: emptyMap()
        )
    }.sortedByDescending { it.updatedAt }

    /**
     * The idea is not saved until putIdea is called. The format starts as the first videoFormats
     * entry, "Tutorial".
     */
    fun newIdea(): Idea {
        val now = System.currentTimeMillis()
        return Idea(
            id = UUID.randomUUID().toString(),
            title = "", topic = "", format = videoFormats.first(), description = "", audience = "",
            priority = Priority.NORMAL, status = IdeaStatus.IDEA, notes = "",
            createdAt = now, updatedAt = now
        )
    }

    /**
     * Only the "planung" section receives plan, and the project stays unsaved until putProject.
     */
    fun newProject(ideaId: String? = null, title: String = "", plan: String = ""): VideoProject {
        val now = System.currentTimeMillis()
        return VideoProject(
            id = UUID.randomUUID().toString(),
            ideaId = ideaId, title = title, status = ProjectStatus.PLANNING,
            sections = projectSections.associate { (k, _) -> k to if (k == "planung") plan else "" },
            spotId = null, locationNotes = "", checklist = emptyList(),
            createdAt = now, updatedAt = now
        )
    }

    /**
     * Because the read is strict, a corrupt file throws here instead of being replaced by a file
     * holding just this idea. The caller's updatedAt is overwritten with the current time, while
     * createdAt is kept as passed.
     */
    fun putIdea(idea: Idea) {
        writeRows(ideaFile, (ideas(strict = true).filter { it.id != idea.id } + idea.copy(updatedAt = System.currentTimeMillis())).map {
            JSONObject().apply {
                put("id", it.id); put("title", it.title); put("topic", it.topic); put("format", it.format)
                put("description", it.description); put("audience", it.audience); put("priority", it.priority.name)
                put("status", it.status.name); put("notes", it.notes); put("createdAt", it.createdAt); put("updatedAt", it.updatedAt)
            }
        })
    }

    fun putProject(project: VideoProject) {
        // The same replace-by-id and strict read as putIdea. Every row is rebuilt from the model,
        // so only the fields written below survive a save.
        writeRows(projectFile, (projects(strict = true).filter { it.id != project.id } + project.copy(updatedAt = System.currentTimeMillis())).map {
            JSONObject().apply {
                put("id", it.id); put("ideaId", it.ideaId ?: ""); put("title", it.title)
                put("status", it.status.name)
                put("sections", JSONObject().apply { for ((k, v) in it.sections) put(k, v) })
                put("spotId", it.spotId ?: ""); put("locationNotes", it.locationNotes)
                put("checklist", JSONArray().apply {
                    for (item in it.checklist) put(JSONObject().apply { put("text", item.text); put("done", item.done) })
                })
                put("createdAt", it.createdAt); put("updatedAt", it.updatedAt)
                put("gearIds", JSONArray().apply { for (g in it.gearIds) put(g) })
                put("links", JSONArray().apply {
                    for (l in it.links) put(JSONObject().apply {
                        put("type", l.type); put("ref", l.ref); put("label", l.label)
                    })
                })
                // Any date keys are written, but on read only keys listed in projectDateKeys with
                // non-blank values come back.
                put("dates", JSONObject().apply { for ((k, v) in it.dates) put(k, v) })
                put("publish", JSONObject().apply {
                    val p = it.publish
                    put("title", p.title); put("description", p.description); put("tags", p.tags)
                    put("hashtags", p.hashtags); put("thumbnailNote", p.thumbnailNote); put("chapters", p.chapters)
                    put("date", p.date); put("videoUrl", p.videoUrl); put("playlist", p.playlist)
                    // Position i corresponds to publishChecks[i] when read back.
                    put("checks", JSONArray().apply { for (c in p.checks) put(c) })
                })
            }
        })
    }

    /**
     * The rows stay raw JSON and are matched with optString, so a row without "id" neither throws
     * nor is removed. An unknown id rewrites the file unchanged.
     */
    fun deleteIdea(id: String) = writeRows(ideaFile, readRows(ideaFile, strict = true).filter { it.optString("id") != id })
    fun deleteProject(id: String) = writeRows(projectFile, readRows(projectFile, strict = true).filter { it.optString("id") != id })

    /** Legt aus einer Idee ein Projekt an; Thema und Beschreibung landen im Planungs-Abschnitt. */
    fun ideaToProject(idea: Idea): VideoProject {
        // Blank parts are skipped: topic "A" and description "B" give "A\n\nB", while topic "A"
        // with an empty description gives just "A".
        val handoff = listOf(idea.topic, idea.description).filter { it.isNotBlank() }.joinToString("\n\n")
        val project = newProject(ideaId = idea.id, title = idea.title, plan = handoff)
        putProject(project)
        // Only an idea still in IDEA advances to PLANNED, and other statuses stay. The project is
        // saved first, so if this write throws, the project already exists.
        if (idea.status == IdeaStatus.IDEA) putIdea(idea.copy(status = IdeaStatus.PLANNED))
        return project
    }

    /**
     * A missing file or any unreadable content yields an empty list. With strict, as put and
     * delete read, unreadable content is thrown, so no write replaces the file.
     */
    private fun readRows(file: File, strict: Boolean = false): List<JSONObject> = if (!file.exists()) emptyList() else try {
        // getJSONObject throws on any non-object element, so outside strict mode one bad element
        // makes the whole file read as empty.
        JSONArray(file.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    } catch (e: Exception) { if (strict) throw e else emptyList() }

    private fun writeRows(file: File, rows: List<JSONObject>) {
        // The whole array is serialized and replaces the file's previous content.
        file.writeText(JSONArray().apply { rows.forEach { put(it) } }.toString())
    }
}

/**
 * The first entry is the format of every new idea.
 */
val videoFormats = listOf("Tutorial", "Wildlife", "Test", "Review", "Fototour", "Vlog")

/**
 * The first value of each pair is the JSON key under "sections"; renaming one makes text stored
 * under the old key unreadable.
 */
val projectSections = listOf(
    "planung" to "Planung (Ziel und Konzept)",
    "drehbuch" to "Drehbuch (Einleitung, Szenen, Sprechertext)",
    "aufnahmeplan" to "Aufnahmeplan (Szenen, Motive, Einstellungen)",
    "ausruestung" to "Ausrüstung (Kamera, Objektive, Mikrofon, Stativ)",
    "nachbearbeitung" to "Nachbearbeitung (Schnitt, Ton, Musik, Farbe)"
)

/**
 * Only these keys are read back from a project's "dates" object.
 */
val projectDateKeys = listOf(
    "idee" to "Idee",
    "dreh" to "Dreh",
    "schnitt" to "Schnitt",
    "veroeffentlichung" to "Veröffentlichung"
)

/**
 * The size fixes how many check flags a project has, and the order maps each flag by index, so
 * reordering the list shifts stored answers onto other checks.
 */
val publishChecks = listOf(
    "Titel geprüft",
    "Beschreibung geprüft",
    "Tags und Hashtags gesetzt",
    "Thumbnail fertig",
    "Kapitel und Zeitmarken eingetragen",
    "Musik und Lizenzen dokumentiert",
    "Werbekennzeichnung geprüft",
    "Keine Standorte gesperrter Spots in Titel, Beschreibung oder Bild"
)
