/*
 * Defines two fixed catalogs, each a list of category-name and item-list pairs kept in the order
 * written, and builds lookups from a lowercased item name to its emoji. foodEmojiByName flattens
 * only the food catalog below, while emojiByName starts from that map and adds every item of the
 * second catalog. Each map is declared after the lists it reads because top-level properties of a
 * file are initialized in the order written. Keys come from lowercase(), so a caller must
 * lowercase a name before looking it up: "Grüne Äpfel" becomes the key "grüne äpfel" and yields
 * "🍏", while the unchanged "Grüne Äpfel" finds nothing.
 */
package de.lanveria.fieldnotes

/** Predefined food catalog, grouped by category. */
val foodCatalog: List<Pair<String, List<FoodItem>>> = listOf(
    "Obst" to listOf(
        FoodItem("🍎", "Äpfel"), FoodItem("🍐", "Birnen"), FoodItem("🍌", "Bananen"), FoodItem("🍊", "Orangen"),
        FoodItem("🍋", "Zitronen"), FoodItem("🍇", "Trauben"), FoodItem("🍓", "Erdbeeren"), FoodItem("🫐", "Heidelbeeren"),
        FoodItem("🍑", "Pfirsiche"), FoodItem("🍉", "Wassermelone"), FoodItem("🍍", "Ananas"), FoodItem("🥭", "Mango"),
        FoodItem("🥝", "Kiwi"), FoodItem("🍒", "Kirschen"), FoodItem("🍈", "Melone"), FoodItem("🍏", "Grüne Äpfel"),
        FoodItem("🫐", "Himbeeren"), FoodItem("🥥", "Kokosnuss")
    ),
    "Gemüse" to listOf(
        FoodItem("🥕", "Karotten"), FoodItem("🥔", "Kartoffeln"), FoodItem("🧅", "Zwiebeln"), FoodItem("🧄", "Knoblauch"),
        FoodItem("🍅", "Tomaten"), FoodItem("🥒", "Gurke"), FoodItem("🫑", "Paprika"), FoodItem("🥦", "Brokkoli"),
        FoodItem("🥬", "Salat"), FoodItem("🌽", "Mais"), FoodItem("🍄", "Champignons"), FoodItem("🍆", "Aubergine"),
        FoodItem("🥑", "Avocado"), FoodItem("🌶️", "Chili"), FoodItem("🥒", "Zucchini"), FoodItem("🥕", "Lauch"),
        FoodItem("🥬", "Spinat"), FoodItem("🥬", "Kohl"), FoodItem("🍠", "Süßkartoffeln"), FoodItem("🫛", "Erbsen")
    ),
    "Brot und Backen" to listOf(
        FoodItem("🍞", "Brot"), FoodItem("🥖", "Baguette"), FoodItem("🥐", "Croissants"), FoodItem("🥨", "Brezeln"),
        FoodItem("🫓", "Wraps"), FoodItem("🥞", "Pfannkuchenmix"), FoodItem("🌾", "Mehl"), FoodItem("🍯", "Honig"),
        FoodItem("🥯", "Brötchen"), FoodItem("🍞", "Toast"), FoodItem("🍞", "Vollkornbrot"), FoodItem("🍬", "Backpulver"),
        FoodItem("🎂", "Hefe")
    ),
    "Milch, Käse und Eier" to listOf(
        FoodItem("🥛", "Milch"), FoodItem("🧈", "Butter"), FoodItem("🥚", "Eier"), FoodItem("🍦", "Joghurt"),
        FoodItem("🥣", "Quark"), FoodItem("🍶", "Sahne"), FoodItem("🧀", "Käse"), FoodItem("🧀", "Gouda"),
        FoodItem("🧀", "Mozzarella"), FoodItem("🧀", "Frischkäse"), FoodItem("🧀", "Parmesan"), FoodItem("🧀", "Feta"),
        FoodItem("🥛", "Hafermilch"), FoodItem("🥛", "Schmand"), FoodItem("🧈", "Margarine"), FoodItem("🥛", "Buttermilch"),
        FoodItem("🍮", "Pudding"), FoodItem("🧀", "Edamer"), FoodItem("🧀", "Emmentaler"), FoodItem("🧀", "Camembert"),
        FoodItem("🧀", "Brie"), FoodItem("🧀", "Scheibenkäse"), FoodItem("🧀", "Reibekäse"), FoodItem("🧀", "Schnittkäse"),
        FoodItem("🧀", "Ziegenkäse"), FoodItem("🧀", "Halloumi"), FoodItem("🧀", "Mascarpone"), FoodItem("🧀", "Ricotta"),
        FoodItem("🧀", "Schmelzkäse"), FoodItem("🍦", "Skyr"), FoodItem("🥛", "Kondensmilch")
    ),
    "Fleisch" to listOf(
        FoodItem("🍗", "Hähnchenbrust"), FoodItem("🍗", "Hähnchenschenkel"), FoodItem("🥩", "Rindfleisch"),
        FoodItem("🥩", "Schweinefleisch"), FoodItem("🍖", "Hackfleisch"), FoodItem("🥩", "Steak"), FoodItem("🍖", "Schnitzel"),
        FoodItem("🥓", "Speck"), FoodItem("🌭", "Würstchen"), FoodItem("🌭", "Bratwurst"), FoodItem("🍖", "Braten"),
        FoodItem("🥩", "Gulasch"), FoodItem("🍗", "Pute"), FoodItem("🍖", "Rippchen"), FoodItem("🍖", "Frikadellen"),
        FoodItem("🍖", "Hackbällchen"), FoodItem("🥩", "Kassler"), FoodItem("🍖", "Gyros"), FoodItem("🥓", "Bacon"),
        FoodItem("🥩", "Schweinebauch"), FoodItem("🍗", "Hähnchenflügel"), FoodItem("🍖", "Cordon bleu"),
        FoodItem("🍖", "Rinderhack"), FoodItem("🍖", "Leberkäse zum Braten")
    ),
    "Wurst und Aufschnitt" to listOf(
        FoodItem("🥓", "Schinken"), FoodItem("🥓", "Salami"), FoodItem("🌭", "Leberwurst"), FoodItem("🌭", "Mettwurst"),
        FoodItem("🥓", "Aufschnitt"), FoodItem("🌭", "Wiener Würstchen"), FoodItem("🥓", "Fleischsalat"),
        FoodItem("🥓", "Kochschinken"), FoodItem("🥓", "Schinkenwurst"), FoodItem("🥓", "Lyoner"),
        FoodItem("🥓", "Bierschinken"), FoodItem("🌭", "Teewurst"), FoodItem("🌭", "Gelbwurst"),
        FoodItem("🥓", "Mortadella"), FoodItem("🥓", "Putenbrust"), FoodItem("🥓", "Leberkäse"),
        FoodItem("🥓", "Rohschinken")
    ),
    "Fisch" to listOf(
        FoodItem("🐟", "Lachs"), FoodItem("🐟", "Forelle"), FoodItem("🐟", "Fischstäbchen"), FoodItem("🍤", "Garnelen"),
        FoodItem("🥫", "Thunfisch"), FoodItem("🐟", "Hering"), FoodItem("🐟", "Räucherlachs")
    ),
    "Tiefkühl" to listOf(
        FoodItem("🍕", "Pizza"), FoodItem("🍟", "Pommes"), FoodItem("🥦", "Tiefkühlgemüse"), FoodItem("🍨", "Eiscreme"),
        FoodItem("🫐", "Tiefkühlbeeren"), FoodItem("🥟", "Maultaschen"), FoodItem("🍞", "Aufbackbrötchen")
    ),
    "Nudeln, Reis und Konserven" to listOf(
        FoodItem("🍝", "Nudeln"), FoodItem("🍚", "Reis"), FoodItem("🥫", "Tomaten aus der Dose"), FoodItem("🫘", "Bohnen"),
        FoodItem("🌰", "Nüsse"), FoodItem("🥜", "Erdnüsse"), FoodItem("🍜", "Suppe"), FoodItem("🫒", "Oliven"),
        FoodItem("🍝", "Spaghetti"), FoodItem("🌽", "Mais aus der Dose"), FoodItem("🥫", "Linsen"),
        FoodItem("🥫", "Kichererbsen"), FoodItem("🍲", "Eintopf")
    ),
    "Frühstück und Süßes" to listOf(
        FoodItem("🥣", "Müsli"), FoodItem("☕", "Kaffee"), FoodItem("🍵", "Tee"), FoodItem("🍫", "Schokolade"),
        FoodItem("🍪", "Kekse"), FoodItem("🍰", "Kuchen"), FoodItem("🍬", "Süßigkeiten"), FoodItem("🥜", "Chips"),
        FoodItem("🥨", "Salzstangen"), FoodItem("🍯", "Marmelade"), FoodItem("🥜", "Nuss-Nougat-Creme")
    ),
    "Getränke" to listOf(
        FoodItem("💧", "Wasser"), FoodItem("🧃", "Saft"), FoodItem("🥤", "Limonade"), FoodItem("🍺", "Bier"),
        FoodItem("🍷", "Wein"), FoodItem("🥛", "Mineralwasser"), FoodItem("🍹", "Schorle")
    ),
    "Gewürze und Öl" to listOf(
        FoodItem("🧂", "Salz"), FoodItem("🫙", "Öl"), FoodItem("🌿", "Kräuter"), FoodItem("🍶", "Essig"),
        FoodItem("🍅", "Ketchup"), FoodItem("🥫", "Senf"), FoodItem("🌶️", "Pfeffer"), FoodItem("🍬", "Zucker"),
        FoodItem("🌿", "Petersilie"), FoodItem("🥫", "Mayonnaise")
    ),
    "Haushalt und Hygiene" to listOf(
        FoodItem("🧻", "Toilettenpapier"), FoodItem("🧼", "Seife"), FoodItem("🪥", "Zahnpasta"), FoodItem("🧴", "Duschgel"),
        FoodItem("🧽", "Spülmittel"), FoodItem("🗑️", "Müllbeutel"), FoodItem("🧺", "Waschmittel")
    )
)

/** Lookup: item name (lowercased) -> emoji, from the food catalog. */
val foodEmojiByName: Map<String, String> = foodCatalog.flatMap { it.second }
    .associate { it.name.lowercase() to it.emoji }
/**
 * Non-food categories reuse the FoodItem type and the same pair layout, but they feed only
 * emojiByName and never foodEmojiByName. Only names become keys, so an emoji may repeat freely, as
 * "🔭" does for many lenses. Within associate, a later item whose lowercased name matches an
 * earlier one replaces it. In the map plus below, an entry from this catalog replaces a food entry
 * with the same key, and new keys follow the food keys in iteration order.
 */
val otherCatalog: List<Pair<String, List<FoodItem>>> = listOf(
    "Elektronik" to listOf(
        FoodItem("🔋", "Batterien"), FoodItem("🔌", "Ladekabel"), FoodItem("🔋", "Powerbank"), FoodItem("🎧", "Kopfhörer"),
        FoodItem("💾", "USB-Stick"), FoodItem("💽", "Festplatte"), FoodItem("💡", "Glühbirnen"), FoodItem("🔌", "Steckdosenleiste"),
        FoodItem("🖱️", "Maus"), FoodItem("⌨️", "Tastatur"), FoodItem("📱", "Handyhülle"), FoodItem("🔌", "Netzteil")
    ),
    "Foto und Video" to listOf(
        FoodItem("💾", "Speicherkarte"), FoodItem("🔋", "Ersatzakku"), FoodItem("🧽", "Objektivreiniger"), FoodItem("🎥", "Stativ"),
        FoodItem("🔍", "Filter"), FoodItem("🎤", "Mikrofon"), FoodItem("🎒", "Kameratasche"), FoodItem("🧻", "Mikrofasertuch"),
        FoodItem("💡", "Videolicht"), FoodItem("📷", "Kamera"), FoodItem("📷", "Spiegellose Kamera"), FoodItem("🔭", "Objektiv"),
        FoodItem("🔭", "Standardobjektiv"), FoodItem("🔭", "Festbrennweite 35 mm"), FoodItem("🔭", "Festbrennweite 50 mm"),
        FoodItem("🔭", "Festbrennweite 85 mm"), FoodItem("🔭", "Weitwinkelobjektiv"), FoodItem("🔭", "Zoomobjektiv"),
        FoodItem("🔭", "Teleobjektiv"), FoodItem("🔭", "Makroobjektiv"), FoodItem("🔭", "Telekonverter"),
        FoodItem("🕶️", "Gegenlichtblende"), FoodItem("🔍", "ND-Filter"), FoodItem("🔍", "Polfilter"), FoodItem("🔍", "UV-Filter"),
        FoodItem("🎯", "Fernauslöser"), FoodItem("🧼", "Sensorreinigung"), FoodItem("💨", "Blasebalg"), FoodItem("☔", "Regenhülle"),
        FoodItem("🪢", "Kameragurt"), FoodItem("🎞️", "Gimbal"), FoodItem("📹", "Actioncam"), FoodItem("🚁", "Drohne"),
        FoodItem("🪵", "Tarnzelt")
    ),
    "Möbel und Wohnen" to listOf(
        FoodItem("🗄️", "Regal"), FoodItem("💡", "Lampe"), FoodItem("🕯️", "Kerzen"), FoodItem("🛋️", "Kissen"),
        FoodItem("🪟", "Vorhänge"), FoodItem("🟫", "Teppich"), FoodItem("🖼️", "Bilderrahmen"), FoodItem("🛏️", "Decke"),
        FoodItem("🪑", "Stuhl")
    ),
    "Baumarkt" to listOf(
        FoodItem("🔩", "Schrauben"), FoodItem("📌", "Nägel"), FoodItem("🔩", "Dübel"), FoodItem("🔨", "Hammer"),
        FoodItem("🪛", "Schraubendreher"), FoodItem("🔧", "Zange"), FoodItem("🩹", "Klebeband"), FoodItem("🎨", "Farbe"),
        FoodItem("🖌️", "Pinsel"), FoodItem("🧰", "Werkzeug"), FoodItem("🪜", "Leiter"), FoodItem("🪚", "Säge"),
        FoodItem("🧴", "Silikon")
    ),
    "Garten und Natur" to listOf(
        FoodItem("🪴", "Blumenerde"), FoodItem("🌱", "Samen"), FoodItem("🧪", "Dünger"), FoodItem("🚿", "Gartenschlauch"),
        FoodItem("🌷", "Blumen"), FoodItem("🌾", "Rasensamen"), FoodItem("🧤", "Gartenhandschuhe"), FoodItem("🐦", "Vogelfutter"),
        FoodItem("🏠", "Nistkasten")
    ),
    "Tierbedarf" to listOf(
        FoodItem("🐕", "Hundefutter"), FoodItem("🦴", "Leckerlis"), FoodItem("🐈", "Katzenfutter"), FoodItem("🛍️", "Kotbeutel"),
        FoodItem("🦮", "Hundeleine"), FoodItem("🧸", "Tierspielzeug"), FoodItem("🏖️", "Katzenstreu")
    ),
    "Kleidung" to listOf(
        FoodItem("🧦", "Socken"), FoodItem("👕", "T-Shirts"), FoodItem("🧥", "Jacke"), FoodItem("👖", "Hose"),
        FoodItem("👟", "Schuhe"), FoodItem("🧢", "Mütze"), FoodItem("🧤", "Handschuhe"), FoodItem("🌧️", "Regenjacke")
    ),
    "Büro und Schule" to listOf(
        FoodItem("📄", "Papier"), FoodItem("✏️", "Stifte"), FoodItem("📁", "Ordner"), FoodItem("📓", "Hefte"),
        FoodItem("✉️", "Umschläge"), FoodItem("✂️", "Schere"), FoodItem("🖨️", "Druckerpatronen"), FoodItem("📎", "Büroklammern")
    ),
    "Gesundheit" to listOf(
        FoodItem("🩹", "Pflaster"), FoodItem("💊", "Tabletten"), FoodItem("🧴", "Sonnencreme"), FoodItem("🦟", "Mückenspray"),
        FoodItem("🩺", "Verbandszeug")
    )
)

/** Lookup: item name (lowercased) -> emoji, from both the food and the other catalog. */
val emojiByName: Map<String, String> = foodEmojiByName +
    otherCatalog.flatMap { it.second }.associate { it.name.lowercase() to it.emoji }
