package de.lanveria.fieldnotes

import java.io.File

/** Writes via a temp file and a rename; falls back to writing the file directly if the rename fails. */
fun writeFileSafely(file: File, text: String) {
    // Same directory, so the rename stays on one file system.
    val tmp = File(file.parentFile, file.name + ".tmp")
    tmp.writeText(text)
    if (!tmp.renameTo(file)) {
        file.writeText(text)
        tmp.delete()
    }
}

/**
 * Three-way merge per field. prefer: null = conflicting fields are reported, "local"/"remote" = one side wins.
 */
fun mergeFields(
    base: Map<String, String>?,
    local: Map<String, String>,
    remote: Map<String, String>,
    prefer: String? = null,
): Merge {
    val merged: MutableMap<String, String> = mutableMapOf()
    val conflictFields: MutableList<String> = mutableListOf()
    for (key in (local.keys + remote.keys)) {
        // Missing keys read as empty, in the base too, so a removal or addition counts as a change.
        var vf = local[key] ?: ""
        val vd = remote[key] ?: ""
        val vb = base?.let { it[key] ?: "" }
        if (vf != vd) {
            // Without a base, every difference goes to prefer or becomes a conflict.
            if (vb != null && vf == vb) {
                // only on the web changed: take the web value
                vf = vd
            } else if (vb != null && vd == vb) {
                /* only locally changed: keep local */
            } else if (prefer == "local") {
                /* keep local */
            } else if (prefer == "remote") {
                vf = vd
            } else {
                // Conflicting fields keep the local value.
                conflictFields.add(key)
            }
        }
        merged.put(key, vf)
    }
    return Merge(merged, conflictFields)
}
