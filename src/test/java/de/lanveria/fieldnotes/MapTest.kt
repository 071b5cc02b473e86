/*
 * UI tests for the map and the route buttons that lead to it from spots, shopping lists, orders
 * and sightings. Some tests set the device position with locatedAt before launch and then check
 * the route preview or the nearest found place. Marks are created, renamed and deleted through
 * taps on the map, with MapMarkStore as the check. The expected distance is computed with the same
 * meters function the stubs provide, so text and calculation use one formula.
 */
package de.lanveria.fieldnotes

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import fieldnotes.stubs.meters
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MapTest : AppTest() {
    @Test
    fun theMapOpensFromTheMenuAndFromASpotAtThatSpot() {
        // The spot needs coordinates, which is what makes the map button on its screen usable.
        SpotStore(ctx).save(null, "Aasee-Ufer", "", ProtectionLevel.NORMAL, false, 51.952, 7.603)
        launch()
        menu("Karte")
        shows("Adresse oder Ort suchen")
        menu("Spots")
        click("Aasee-Ufer")
        click("Auf der Karte zeigen und Route berechnen")
        shows("Spot öffnen")
        shows("Route anzeigen")
    }

    @Test
    fun aMarkIsSetAtATappedPointRenamedAndDeleted() {
        launch()
        menu("Karte")
        tapMap()
        click("Fähnchen setzen")
        type("Name des Fähnchens", "Hochsitz")
        click("Favorit")
        click("Fähnchen speichern")
        val mark = MapMarkStore(ctx).all().single()
        // The mark stores the key of the FAV category, not the category object.
        assertEquals("Hochsitz" to MarkCat.FAV.key, mark.name to mark.cat)
        tapMap()
        click("Fähnchen bearbeiten")
        type("Name des Fähnchens", "Hochsitz Nord")
        click("Fähnchen speichern")
        assertEquals("Hochsitz Nord", MapMarkStore(ctx).all().single().name)
        tapMap()
        click("Fähnchen bearbeiten")
        click("Fähnchen löschen")
        click("Löschen")
        assertTrue(MapMarkStore(ctx).all().isEmpty())
    }

    @Test
    fun aFoundAddressGetsARoutePreviewWithItsDistance() {
        locatedAt(51.9625, 7.6256)
        launch()
        menu("Karte")
        type("Adresse oder Ort suchen", "Aasee Münster")
        click("Suchen")
        click("Aasee, Münster", substring = true)
        click("Zu Fuß")
        click("Route anzeigen")
        // Locale.GERMANY formats with a decimal comma and one decimal place, so 1950 m would read
        // "2,0 km".
        val km = String.format(Locale.GERMANY, "%.1f km", meters(51.9625, 7.6256, 51.9520, 7.6030) / 1000)
        shows("$km ·", substring = true)
        shows("(Zu Fuß)", substring = true)
    }

    @Test
    fun aShoppingListsRouteButtonOpensTheMapAtTheNearestStore() {
        locatedAt(51.9600, 7.6280)
        val store = ShoppingStore(ctx)
        // A list with one open item is enough to show the nearest-store button.
        store.put(store.newList().copy(title = "Aldi Wocheneinkauf", items = listOf(ShopItem("Milch", "1", false))))
        launch()
        menu("Einkauf")
        click("Aldi Wocheneinkauf")
        click("Nächste Filiale: Route auf der Karte")
        shows("Aldi Süd, Hammer Straße 12")
        shows("Route anzeigen")
    }

    @Test
    fun anOrdersRouteButtonFindsThePickupPoint() {
        locatedAt(51.9600, 7.6280)
        val records = RecordStore(ctx)
        // The order's pickup place value is what the route search starts from.
        records.put(records.newRec("bestellungen").copy(values = mapOf("produkt" to "Stativ", "abholort" to "DHL Packstation", "status" to "Unterwegs")))
        launch()
        menu("Bestellungen")
        click("Stativ")
        click("Nächsten Abholort suchen: Route auf der Karte")
        shows("Packstation 123")
    }

    @Test
    fun aSightingsPointIsPickedByALongPressOnTheSmallMap() {
        launch()
        menu("Sichtungen")
        click("＋ Neue Sichtung")
        type("z.B. Rotkehlchen, Buchfink …", "Reh")
        // A short tap must not pick a location. Only the 600 ms long press at the same offset sets
        // one.
        tapMap(dx = 40f, dy = -30f)
        gone("Gewählter Ort:", substring = true)
        tapMap(dx = 40f, dy = -30f, holdMs = 600)
        shows("Gewählter Ort:", substring = true)
        click("Speichern")
        val s = SightingStore(ctx).all().single()
        assertNotNull(s.lat); assertNotNull(s.lon)
        // The species has to appear as plain text in the list, not in an editable field.
        rule.onNode(hasText("Reh") and hasSetTextAction().not()).assertExists()
    }
}
