package de.lanveria.fieldnotes

/** Eine Einkaufsliste; type ist "food" (Lebensmittel) oder "other". */
data class ShopList(val id: String, val title: String, val type: String, val items: List<ShopItem>)
