package de.lanveria.fieldnotes

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ShoppingStore(context: Context) {
    private val file = File(context.applicationContext.filesDir, "fieldnotes_shopping.json")

    /** Any read or parse error makes the whole list read as empty, or with strict is thrown. */
    fun all(strict: Boolean = false): List<ShopList> = runCatching {
        if (!file.exists()) return emptyList()
        val a = JSONArray(file.readText())
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            val items = o.optJSONArray("items") ?: JSONArray()
            ShopList(
                id = o.getString("id"), title = o.optString("title"), type = o.optString("type", "food"),
                items = (0 until items.length()).map { j ->
                    val it = items.getJSONObject(j)
                    ShopItem(it.optString("name"), it.optString("qty"), it.optBoolean("done"))
                },
            )
        }
    }.getOrElse { if (strict) throw it else emptyList() }

    fun newList() = ShopList(UUID.randomUUID().toString(), "", "food", emptyList())

    /** Replaces any list with the same id and appends it last; a file that could not be read stays. */
    fun put(x: ShopList) = write(all(strict = true).filter { it.id != x.id } + x)

    fun delete(id: String) = write(all(strict = true).filterNot { it.id == id })

    private fun write(list: List<ShopList>) {
        val a = JSONArray()
        list.forEach { x ->
            a.put(JSONObject().apply {
                put("id", x.id); put("title", x.title); put("type", x.type)
                put("items", JSONArray().also { arr ->
                    x.items.forEach { arr.put(JSONObject().put("name", it.name).put("qty", it.qty).put("done", it.done)) }
                })
            })
        }
        writeFileSafely(file, a.toString())
    }
}
