/*
 * Immutable record of one video project: status, text sections, spot, checklist and timestamps,
 * plus publishing info, dates, gear IDs and links, which default to empty values so callers may
 * leave them out.
 */
package de.lanveria.fieldnotes

data class VideoProject(
    val id: String,
    val ideaId: String?,
    val title: String,
    val status: ProjectStatus,
    val sections: Map<String, String>,
    val spotId: String?,
    val locationNotes: String,
    val checklist: List<ChecklistItem>,
    val createdAt: Long,
    val updatedAt: Long,
    /** Veröffentlichungs-Zusammenfassung. */
    val publish: PublishInfo = PublishInfo(),
    /** Datumsangaben je Schlüssel. */
    val dates: Map<String, String> = emptyMap(),
    /** Verknüpfte Ausrüstung (Gear-IDs). */
    val gearIds: List<String> = emptyList(),
    /** Links des Projekts. */
    val links: List<ProjectLink> = emptyList()
)
