/*
 * Stores the chosen AppMode's key in app-private preferences and maps it back through
 * AppMode.fromKey.
 */
package de.lanveria.fieldnotes

import android.content.Context
import android.content.SharedPreferences

class ModeStore(context: Context) {
    private val p: SharedPreferences = context.applicationContext.getSharedPreferences("fieldnotes_settings", Context.MODE_PRIVATE)
    fun read(): AppMode? = AppMode.fromKey(p.getString("mode", null))
    /**
     * apply() saves asynchronously.
     */
    fun write(mode: AppMode) { p.edit().putString("mode", mode.key).apply() }
}
