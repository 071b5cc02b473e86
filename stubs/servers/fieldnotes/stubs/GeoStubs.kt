// Replacements for the geo servers (see StubServer.kt): Nominatim's search over a small place
// list, Overpass over a small list of shops and pickup points, OSRM routing along a straight line.
package fieldnotes.stubs

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class Place(val name: String, val lat: Double, val lon: Double, val tags: Map<String, String> = emptyMap())

/** Nominatim: every word of the query must occur in the place's name. */
object NominatimStub {
    val places = listOf(
        Place("Stadtpark, Münster, Nordrhein-Westfalen, Deutschland", 51.9560, 7.6260),
        Place("Aasee, Münster, Nordrhein-Westfalen, Deutschland", 51.9520, 7.6030),
        Place("Marienplatz, München, Bayern, Deutschland", 48.1374, 11.5755),
        Place("Brocken, Harz, Sachsen-Anhalt, Deutschland", 51.7991, 10.6157),
        Place("Hauptstraße 5, Göttingen, Niedersachsen, Deutschland", 51.5330, 9.9350),
    )

    fun search(query: String, limit: Int): List<Place> {
        val words = query.lowercase(Locale.GERMANY).split(Regex("[\\s,]+")).filter { it.isNotBlank() }
        return places.filter { p -> words.isNotEmpty() && words.all { p.name.lowercase(Locale.GERMANY).contains(it) } }.take(limit)
    }

    /** The held place nearest to the point, if it lies within [withinMeters]. */
    fun nearest(lat: Double, lon: Double, withinMeters: Double): Place? =
        places.minByOrNull { meters(lat, lon, it.lat, it.lon) }?.takeIf { meters(lat, lon, it.lat, it.lon) <= withinMeters }

    fun handle(r: Request): Response {
        if (r.path != "/search") return Response(404, "[]")
        val hits = search(r.params["q"].orEmpty(), r.params["limit"]?.toIntOrNull() ?: 10)
        return Response(200, JSONArray(hits.map {
            JSONObject().put("display_name", it.name).put("lat", it.lat.toString()).put("lon", it.lon.toString())
        }).toString())
    }
}

/** Overpass: each `nwr[...](around:R,lat,lon);` statement of the query, matched against the POIs. */
object OverpassStub {
    val pois = listOf(
        Place("Aldi Süd", 51.9605, 7.6290, mapOf("name" to "Aldi Süd", "shop" to "supermarket", "addr:street" to "Hammer Straße", "addr:housenumber" to "12")),
        Place("Rewe", 51.9480, 7.6150, mapOf("name" to "Rewe", "shop" to "supermarket")),
        Place("Packstation 123", 51.9590, 7.6250, mapOf("name" to "Packstation 123", "amenity" to "parcel_locker", "brand" to "DHL")),
        Place("Packstation 456", 51.9800, 7.6500, mapOf("name" to "Packstation 456", "amenity" to "parcel_locker", "brand" to "DHL")),
        Place("Hermes PaketShop Kiosk", 51.9550, 7.6400, mapOf("name" to "Hermes PaketShop Kiosk", "shop" to "kiosk")),
    )
    private val statement = Regex("nwr((?:\\[[^\\]]*\\])+)\\(around:(\\d+),([-\\d.]+),([-\\d.]+)\\);")
    private val filter = Regex("\\[\"([^\"]+)\"(?:(=|~)\"([^\"]*)\"(,i)?)?\\]")

    fun handle(r: Request): Response {
        if (r.path != "/api/interpreter") return Response(404, "{}")
        val q = Stubs.query(r.body)["data"] ?: r.params["data"].orEmpty()
        val found = statement.findAll(q).flatMap { st ->
            val radius = st.groupValues[2].toDouble()
            val lat = st.groupValues[3].toDouble()
            val lon = st.groupValues[4].toDouble()
            val conditions = filter.findAll(st.groupValues[1]).toList()
            pois.filter { p ->
                meters(lat, lon, p.lat, p.lon) <= radius && conditions.all { c ->
                    val value = p.tags[c.groupValues[1]] ?: return@all false
                    when (c.groupValues[2]) {
                        "=" -> value == c.groupValues[3]
                        "~" -> Regex(c.groupValues[3], if (c.groupValues[4].isNotEmpty()) setOf(RegexOption.IGNORE_CASE) else emptySet()).containsMatchIn(value)
                        else -> true
                    }
                }
            }
        }.distinct().toList()
        // Every hit comes back as a node without an id, whereas Overpass gives each element its
        // own type and id.
        return Response(200, JSONObject().put("elements", JSONArray(found.map {
            JSONObject().put("type", "node").put("lat", it.lat).put("lon", it.lon).put("tags", JSONObject(it.tags))
        })).toString())
    }
}

/** OSRM: a straight line between the two points, its real length and a duration from the profile's speed. */
object OsrmStub {
    private val speeds = mapOf("routed-car" to 50.0, "routed-bike" to 15.0, "routed-foot" to 5.0)

    fun handle(r: Request): Response {
        val m = Regex("^/([^/]+)/route/v1/[^/]+/([-\\d.]+),([-\\d.]+);([-\\d.]+),([-\\d.]+)$").find(r.path)
            ?: return Response(400, """{"code":"InvalidUrl"}""")
        val kmh = speeds[m.groupValues[1]] ?: return Response(400, """{"code":"InvalidUrl"}""")
        val (lon1, lat1, lon2, lat2) = m.groupValues.drop(2).map { it.toDouble() }
        val distance = meters(lat1, lon1, lat2, lon2)
        if (distance < 1) return Response(200, """{"code":"NoRoute"}""")
        // The geometry is always a GeoJSON coordinate list, whatever the query asks. OSRM itself
        // sends an encoded polyline unless geometries=geojson is requested, and also adds legs and
        // waypoints.
        val line = JSONArray((0..20).map { i -> JSONArray().put(lon1 + (lon2 - lon1) * i / 20).put(lat1 + (lat2 - lat1) * i / 20) })
        val route = JSONObject().put("distance", distance).put("duration", distance / (kmh / 3.6))
            .put("geometry", JSONObject().put("type", "LineString").put("coordinates", line))
        return Response(200, JSONObject().put("code", "Ok").put("routes", JSONArray().put(route)).toString())
    }
}
