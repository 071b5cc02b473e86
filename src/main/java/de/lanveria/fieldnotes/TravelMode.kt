/*
 * Three travel modes, each with a display label and two identifier strings, profile and google.
 */
package de.lanveria.fieldnotes

enum class TravelMode(val label: String, val profile: String, val google: String) {
    CAR("Auto", "routed-car", "driving"),
    FOOT("Zu Fuß", "routed-foot", "walking"),
    BIKE("Fahrrad", "routed-bike", "bicycling")
}
