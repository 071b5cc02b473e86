package de.lanveria.fieldnotes

import android.content.Context
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.max

/**
 * Gleicht die lokalen Buchungen mit dem Server ab und löst Konflikte auf:
 * der neuere Datensatz gewinnt.
 *
 * Der Server bekommt nur verschlüsselte Blöcke, keine Klartextfelder.
 */
class FinanceSyncEngine(context: Context, private val remote: FinanceRemote) {
    private val ctx = context.applicationContext
    private val store = FinanceStore(ctx)
    private val keys = FinanceKeys(ctx)
    private val file = File(ctx.filesDir, "fieldnotes_finance_sync.json")

    /** Letzter bekannter Abgleichstand: was lokal drauf ist und wann zuletzt gepullt wurde. */
    private class State(
        val pushed: MutableMap<String, String> = mutableMapOf(),   // id -> Payload-Hash
        val localTs: MutableMap<String, Long> = mutableMapOf(),    // id -> wann lokal zuletzt geändert
        val known: MutableSet<String> = mutableSetOf(),            // ids, die serverseitig mal existierten
        var lastPull: Long = 0,
        // Buchungen, deren Beleg laut Server vorhanden ist, hier aber fehlt.
        val receiptElsewhere: MutableSet<String> = mutableSetOf(),
    )

    /**
     * A missing or unreadable file yields an empty state, so the next run uploads every booking
     * again.
     */
    private fun load(): State = try {
        val o = JSONObject(file.readText())
        State(lastPull = o.optLong("lastPull")).apply {
            o.optJSONObject("pushed")?.let { p -> p.keys().forEach { pushed[it] = p.getString(it) } }
            o.optJSONObject("localTs")?.let { t -> t.keys().forEach { localTs[it] = t.getLong(it) } }
            o.optJSONArray("known")?.let { a -> for (i in 0 until a.length()) known.add(a.getString(i)) }
            o.optJSONArray("receiptElsewhere")?.let { a ->
                for (i in 0 until a.length()) receiptElsewhere.add(a.getString(i))
            }
        }
    } catch (_: Throwable) {
        State()
    }

    private fun save(s: State) {
        val o = JSONObject()
        o.put("lastPull", s.lastPull)
        o.put("pushed", JSONObject(s.pushed))
        o.put("localTs", JSONObject(s.localTs))
        o.put("known", JSONArray(s.known.toList()))
        o.put("receiptElsewhere", JSONArray(s.receiptElsewhere.toList()))
        // The state is written to a temporary file and renamed, so an interrupted write does not
        // replace the previous state with partial JSON.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(o.toString())
        tmp.renameTo(file)
    }

    /** Meldet der Server für diese Buchung einen Beleg, der hier fehlt? */
    fun receiptElsewhere(id: String): Boolean = load().receiptElsewhere.contains(id)

    /** Führt einen kompletten Abgleich aus: zuerst hochschieben, dann ziehen. */
    fun run(now: Long = System.currentTimeMillis()): SyncResult {
        // Without a data key nothing can be encrypted or decrypted, so the whole run is refused.
        val dataKey = keys.dataKey() ?: throw SyncUnavailable("Die Verschlüsselung ist nicht eingerichtet.")
        val st = load()
        val bookings = store.all()

        val payload = mutableListOf<SyncItem>()
        val nowPushed = mutableMapOf<String, String>()
        for (b in bookings) {
            val json = bookingToJson(b)
            val hash = sha256Hex(json)
            nowPushed[b.id] = hash
            // Only bookings whose serialized hash differs from the last pushed hash are uploaded.
            if (st.pushed[b.id] != hash) {
                st.localTs[b.id] = now        // jede lokale Änderung gilt als frisch
                payload += SyncItem(
                    b.id,
                    block = Base64.encodeToString(
                        FinanceCrypto.encryptRecord(dataKey, b.id, json), Base64.NO_WRAP
                    ),
                    deleted = false,
                    updatedAt = now,
                )
            }
        }
        val present = bookings.map { it.id }.toSet()
        // Ids seen before but no longer stored locally are sent as deletions with an empty block.
        val deleted = st.known.minus(present)
        deleted.forEach { payload += SyncItem(it, "", deleted = true, updatedAt = now) }

        remote.push(payload)
        // The state is updated only after push returns. If push throws, nothing is saved and the
        // next run repeats the same upload.
        nowPushed.forEach { (k, v) -> st.pushed[k] = v; st.known.add(k) }
        deleted.forEach { st.known.remove(it); st.pushed.remove(it); st.localTs.remove(it) }

        // Hochgeladene, nicht gelöschte Buchungen zählen.
        val pushed = payload.count { !it.deleted }

        // Dann ziehen.
        val changes = remote.pull(st.lastPull)
        var newest = st.lastPull
        var updated = 0
        var deletedLocal = 0
        for (c in changes) {
            // This tracks the newest server timestamp, which is stored as lastPull only at the end
            // of the run.
            newest = max(newest, c.updatedAt)
            val local = bookings.find { it.id == c.id }
            // Changed locally in this run: uploaded above, since st.pushed already holds its new hash.
            val localChanged = local != null && payload.any { it.id == c.id }
            val localTime = st.localTs[c.id] ?: 0L

            if (c.deleted) {
                // Nur löschen, wenn lokal keine neuere Änderung vorliegt.
                if (local != null && (!localChanged || localTime <= c.updatedAt)) {
                    store.delete(c.id)
                    st.known.remove(c.id); st.pushed.remove(c.id)
                    deletedLocal++
                }
                continue
            }
            // Lokal neuer oder gleich alt: lokale Version behalten.
            if (local != null && localChanged && localTime >= c.updatedAt) continue

            val json = FinanceCrypto.decryptRecord(dataKey, c.id, Base64.decode(c.block, Base64.NO_WRAP))
                ?: continue   // nicht entschlüsselbar: überspringen, nicht abbrechen
            // Ein lokal vorhandener Beleg bleibt erhalten.
            val merged = bookingFromJson(c.id, json, local?.receipt ?: "")
                ?: continue
            store.put(merged)
            // Liegt ein Beleg woanders, vormerken.
            val hasel = runCatching { JSONObject(json).optBoolean("hasReceipt") }
                .getOrDefault(false)
            // A malformed payload counts as having no receipt.
            if (hasel && merged.receipt.isBlank()) st.receiptElsewhere.add(c.id)
            else st.receiptElsewhere.remove(c.id)
            st.known.add(c.id)
            // The hash of the merged booking is recorded so the next run does not upload it back.
            st.pushed[c.id] = sha256Hex(bookingToJson(merged))
            updated++
        }
        st.lastPull = newest
        save(st)
        return SyncResult(pushed, deleted.size, updated, deletedLocal)
    }
}
