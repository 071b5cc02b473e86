// Replacement for the account server (see StubServer.kt): users with passwords and bearer tokens,
// their profile, account deletion, and the versioned photo-companion records of each user
// (a write must name the stored version as baseVersion, else 409).
package fieldnotes.stubs

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AccountStub {
    private class User(val id: String, val email: String, val password: String, val username: String, val location: String)
    private class Row(val type: String, val id: String, val version: Int, val payload: JSONObject, val deletedAt: String?)

    private val users = mutableMapOf<String, User>()
    private val tokens = mutableMapOf<String, String>()
    private val records = mutableMapOf<String, MutableMap<String, Row>>()

    @Synchronized
    fun handle(r: Request): Response {
        val body = runCatching { JSONObject(r.body) }.getOrDefault(JSONObject())
        return when {
            r.method == "POST" && r.path == "/api/auth/register" -> register(body)
            r.method == "POST" && r.path == "/api/auth/login" -> login(body)
            else -> {
                val user = r.auth?.removePrefix("Bearer ")?.let(tokens::get)?.let(users::get)
                    ?: return error(401, "Bitte melde dich an.")
                when {
                    r.path == "/api/profile" && r.method == "GET" -> Response(200, JSONObject().put("profile",
                        JSONObject().put("id", user.id).put("username", user.username).put("email", user.email)).toString())
                    r.path == "/api/profile" && r.method == "DELETE" -> delete(user, body)
                    r.path == "/api/photo-companion/records" && r.method == "GET" -> Response(200, JSONObject().put("records",
                        JSONArray(records[user.id].orEmpty().values.map { row ->
                            JSONObject().put("record_type", row.type).put("record_id", row.id).put("version", row.version)
                                .put("payload", row.payload).put("deleted_at", row.deletedAt ?: JSONObject.NULL).put("deleted", row.deletedAt != null)
                        })).toString())
                    r.path.startsWith("/api/photo-companion/records/") && r.method == "PUT" -> put(user, r.path, body)
                    else -> error(404, "Nicht gefunden.")
                }
            }
        }
    }

    private fun error(status: Int, message: String) = Response(status, JSONObject().put("message", message).toString())

    private fun session(user: User): Response {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.email
        return Response(200, JSONObject().put("token", token).toString())
    }

    private fun register(b: JSONObject): Response {
        val email = b.optString("email").trim().lowercase()
        if (email.isBlank() || b.optString("password").isEmpty() || b.optString("username").isBlank())
            return error(400, "E-Mail, Passwort und Benutzername fehlen.")
        if (email in users) return error(409, "Diese E-Mail-Adresse ist schon registriert.")
        val user = User(UUID.randomUUID().toString(), email, b.optString("password"), b.optString("username").trim(), b.optString("location"))
        users[email] = user
        return session(user)
    }

    private fun login(b: JSONObject): Response {
        val user = users[b.optString("email").trim().lowercase()]
        if (user == null || user.password != b.optString("password")) return error(401, "E-Mail-Adresse oder Passwort ist falsch.")
        return session(user)
    }

    private fun delete(user: User, b: JSONObject): Response {
        if (b.optString("confirmation") != "KONTO LÖSCHEN") return error(400, "Bitte die Löschung bestätigen.")
        if (b.optString("currentPassword") != user.password) return error(403, "Das Passwort stimmt nicht.")
        users.remove(user.email)
        tokens.values.removeAll { it == user.email }
        records.remove(user.id)
        return Response(200, "{}")
    }

    private fun put(user: User, path: String, b: JSONObject): Response {
        val parts = path.removePrefix("/api/photo-companion/records/").split('/')
        if (parts.size != 2 || parts.any { it.isBlank() }) return error(400, "Ungültiger Datensatz.")
        val (type, id) = parts
        val rows = records.getOrPut(user.id) { mutableMapOf() }
        val current = rows["$type:$id"]
        if (b.optInt("baseVersion", -1) != (current?.version ?: 0))
            return error(409, "Der Datensatz wurde inzwischen geändert.")
        val row = Row(type, id, (current?.version ?: 0) + 1, b.optJSONObject("payload") ?: JSONObject(),
            if (b.optBoolean("deleted")) Instant.now().toString() else null)
        rows["$type:$id"] = row
        return Response(200, JSONObject().put("version", row.version).toString())
    }
}
