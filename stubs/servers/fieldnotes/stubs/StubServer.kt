// Small working replacements for the outside servers the app talks to (see README, "Stand-ins").
// Each listens on 127.0.0.1 on a free port and does the real work on the data it is sent or holds;
// Stubs.startAll() starts them once and points the app's URL settings (system properties) at them.
package fieldnotes.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object Stubs {
    private var started = false

    /** Starts every stub server once and sets the URL settings the app reads. */
    @Synchronized
    fun startAll() {
        if (started) return
        started = true
        // A new connection per request: a request sent on a kept-alive connection to the JDK's
        // HttpServer now and then went unread until the client's timeout, stalling a sync round.
        System.setProperty("http.keepAlive", "false")
        System.setProperty("fieldnotes.nominatim.url", serve(NominatimStub::handle))
        System.setProperty("fieldnotes.overpass.url", serve(OverpassStub::handle))
        System.setProperty("fieldnotes.osrm.url", serve(OsrmStub::handle))
        System.setProperty("fieldnotes.account.url", serve(AccountStub::handle))
        serve(YouTubeStub::handle).let {
            System.setProperty("fieldnotes.youtube.analytics.url", it)
            System.setProperty("fieldnotes.youtube.oembed.url", it)
        }
        System.setProperty("fieldnotes.update.url", serve(UpdateStub::handle) + "/field-notes-app-update")
        if (java.security.Security.getProvider("AndroidKeyStore") == null) java.security.Security.addProvider(AndroidKeyStoreStandIn())
    }

    /** Serves [handler] on a free port of 127.0.0.1 and returns its base URL. */
    fun serve(handler: (Request) -> Response): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> answer(ex, handler) }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    private fun answer(ex: HttpExchange, handler: (Request) -> Response) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = Request(ex.requestMethod, ex.requestURI.path, query(ex.requestURI.rawQuery), body,
            ex.requestHeaders.getFirst("Authorization"))
        val response = runCatching { handler(request) }.getOrElse { Response(500, """{"message":"${it.message}"}""") }
        val bytes = response.body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", response.type)
        ex.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotBlank() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }
}

class Request(val method: String, val path: String, val params: Map<String, String>, val body: String, val auth: String?)

class Response(val status: Int, val body: String, val type: String = "application/json; charset=utf-8")

/** Great-circle distance in metres. */
fun meters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1) / 2
    val dLon = Math.toRadians(lon2 - lon1) / 2
    val a = sin(dLat) * sin(dLat) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon) * sin(dLon)
    return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
}
