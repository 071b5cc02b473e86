// Stand-in for the device's geocoding service, which no JVM host has: a Robolectric shadow of
// android.location.Geocoder (registered in src/test/resources/robolectric.properties) that answers
// forward and reverse lookups from the places the Nominatim stub holds.
package fieldnotes.shadows

import android.content.Context
import android.location.Address
import android.location.Geocoder
import fieldnotes.stubs.NominatimStub
import fieldnotes.stubs.Place
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class ShadowGeocoder {
    private var locale: Locale = Locale.getDefault()

    @Implementation
    fun __constructor__(context: Context, locale: Locale) { this.locale = locale }

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        NominatimStub.search(locationName, maxResults).map(::address)

    /** The nearest held place within two kilometres, else none. */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOfNotNull(NominatimStub.nearest(latitude, longitude, 2_000.0)).take(maxResults).map(::address)

    private fun address(place: Place) = Address(locale).apply {
        latitude = place.lat
        longitude = place.lon
        setAddressLine(0, place.name)
    }

    companion object {
        @JvmStatic
        @Implementation
        fun isPresent(): Boolean = true
    }
}
