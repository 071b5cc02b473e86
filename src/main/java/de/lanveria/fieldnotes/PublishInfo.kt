/*
 * Publishing fields default to empty strings, and checks starts with one false flag per
 * publishChecks entry, so its size matches that list.
 */
package de.lanveria.fieldnotes

data class PublishInfo(
    val title: String = "",
    val description: String = "",
    val tags: String = "",
    val hashtags: String = "",
    val thumbnailNote: String = "",
    val chapters: String = "",
    val date: String = "",
    val videoUrl: String = "",
    val playlist: String = "",
    val checks: List<Boolean> = List(publishChecks.size) { false },
)
