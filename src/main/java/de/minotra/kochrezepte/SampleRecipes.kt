/*
 * Builds a fixed, in-memory catalogue of thirty German recipes that the rest of the app can read
 * through `SampleRecipes.all`. Each entry goes through the private `recipe` helper, so every
 * `Recipe` is created with the same five named fields. All data is literal text: quantities, units
 * and cooking times sit inside the ingredient and step strings rather than in separate numeric
 * fields. Because `SampleRecipes` is a Kotlin `object`, the list is built once, when the object is
 * first accessed, and is then shared by every caller.
 */
package de.minotra.kochrezepte

/**
 * Beispiel-Rezepte.
 */
object SampleRecipes {

    /**
     * Wraps the `Recipe` constructor so that each catalogue entry below can be written as five
     * positional arguments. It passes them on by name, and `categoryName` becomes `category`. The
     * call uses named arguments, so any further `Recipe` constructor parameters must have defaults
     * for it to compile, and every entry gets those defaults. Nothing is checked or normalised
     * here: blank ids, duplicate ids or empty lists would go straight into the `Recipe`.
     */
    private fun recipe(
        id: String,
        title: String,
        categoryName: String,
        ingredients: List<String>,
        steps: List<String>
    ) = Recipe(
        id = id,
        title = title,
        category = categoryName,
        ingredients = ingredients,
        steps = steps
    )

    /**
     * Holds thirty entries with ids `r01` to `r30`. The ids are unique and zero-padded to two
     * digits, so sorting them as strings gives the same order as sorting them as numbers; for
     * example, `r09` comes before `r10`. A new entry needs a fresh id to keep this true. The
     * categories are eight free-text strings: Nudelgerichte (3), Kartoffelgerichte (4), Airfryer
     * (3), Asiatisch (2), Reisgerichte (5), Süßspeisen (2), Eintöpfe (5) and Aufläufe (6). Recipes
     * share a category only when the strings match character for character, umlauts included. In
     * each step list, the list order is the cooking order. `listOf` returns a read-only `List`, so
     * callers cannot add or remove entries through it.
     */
    val all: List<Recipe> = listOf(
        recipe("r01", "Jägerschnitzel, Nudeln und Tomatensoße", "Nudelgerichte",
            listOf("4 Jagdwurstscheiben", "2 Eier", "80 g Paniermehl",
                "300 g Nudeln", "500 ml passierte Tomaten",
                "1 Zwiebel", "1 EL Tomatenmark", "1 TL Zucker",
                "Salz, Pfeffer", "Öl zum Braten"),
            listOf("Nudeln nach Packungsangabe kochen.",
                "Jagdwurst erst in Ei, dann in Paniermehl wenden und goldbraun braten.",
                "Zwiebel anbraten, Tomatenmark und passierte Tomaten zugeben, würzen und 10 Minuten köcheln lassen.",
                "Alles zusammen servieren.")),

        recipe("r02", "Nudeln Bolognese", "Nudelgerichte",
            listOf("300 g Nudeln", "400 g Hackfleisch", "1 Zwiebel", "1 Knoblauchzehe",
                "500 g passierte Tomaten", "2 EL Tomatenmark", "1 TL italienische Kräuter",
                "Salz, Pfeffer", "1 EL Öl"),
            listOf("Nudeln kochen.", "Zwiebel und Knoblauch in Öl anschwitzen, Hackfleisch krümelig braten.",
                "Tomatenmark und passierte Tomaten einrühren, würzen und 15 Minuten köcheln lassen.",
                "Mit den Nudeln servieren.")),

        recipe("r03", "Cheeseburgernudeln", "Nudelgerichte",
            listOf("300 g Nudeln", "400 g Hackfleisch", "1 Zwiebel", "2 Gewürzgurken",
                "250 ml Kochsahne", "150 ml Brühe", "150 g Cheddar",
                "2 EL Ketchup", "1 EL Senf", "Salz, Pfeffer"),
            listOf("Nudeln kochen.", "Hackfleisch mit Zwiebel anbraten.",
                "Ketchup, Senf, Brühe und Sahne einrühren.",
                "Gurken und Käse zugeben, Nudeln unterheben und kurz ziehen lassen.")),

        recipe("r04", "Fischstäbchen und Kartoffelbrei", "Kartoffelgerichte",
            listOf("12 Fischstäbchen", "800 g Kartoffeln", "150 ml Milch",
                "40 g Butter", "Salz", "Muskat"),
            listOf("Kartoffeln schälen, würfeln und weich kochen.",
                "Fischstäbchen nach Packungsangabe backen oder braten.",
                "Kartoffeln mit Milch und Butter stampfen und mit Salz und Muskat abschmecken.")),

        recipe("r05", "Pizza selbstgemacht", "Airfryer",
            listOf("500 g Mehl", "1 Päckchen Trockenhefe", "300 ml lauwarmes Wasser",
                "2 EL Olivenöl", "1 TL Salz", "200 ml passierte Tomaten",
                "200 g geriebener Käse", "Belag nach Wunsch"),
            listOf("Mehl, Hefe, Wasser, Öl und Salz zu einem Teig kneten und 45 Minuten gehen lassen.",
                "Teig ausrollen, mit Tomatensoße bestreichen und belegen.",
                "Im Ofen oder portionsweise im Airfryer goldbraun backen.")),

        recipe("r06", "Bauernfrühstück", "Kartoffelgerichte",
            listOf("700 g gekochte Kartoffeln", "1 Zwiebel", "150 g Schinkenwürfel",
                "5 Eier", "50 ml Milch", "Salz, Pfeffer", "1 EL Öl"),
            listOf("Kartoffeln in Scheiben schneiden und mit Zwiebel und Schinken anbraten.",
                "Eier mit Milch verquirlen und würzen.",
                "Über die Kartoffeln geben und stocken lassen.")),

        recipe("r07", "Burger", "Airfryer",
            listOf("4 Burgerbrötchen", "500 g Rinderhack", "4 Scheiben Käse",
                "1 Tomate", "1 Zwiebel", "Salat", "Gewürzgurken",
                "Ketchup und Burgersoße", "Salz, Pfeffer"),
            listOf("Hackfleisch zu 4 Patties formen und würzen.",
                "Patties braten oder im Airfryer garen, zum Schluss Käse darauf schmelzen.",
                "Brötchen kurz anrösten und mit Gemüse, Patty und Soßen belegen.")),

        recipe("r08", "Chop Suey / Erdnusssoße", "Asiatisch",
            listOf("400 g Hähnchenbrust", "1 Paprika", "2 Möhren", "150 g Brokkoli",
                "100 g Mungobohnensprossen", "2 EL Sojasoße", "200 ml Kokosmilch",
                "3 EL Erdnussbutter", "1 TL Honig", "1 TL Limettensaft", "1 EL Öl"),
            listOf("Hähnchen in Streifen schneiden und scharf anbraten.",
                "Gemüse zugeben und bissfest garen.",
                "Kokosmilch, Erdnussbutter, Sojasoße, Honig und Limettensaft verrühren und zugeben.",
                "Kurz köcheln lassen und abschmecken.")),

        recipe("r09", "Gebratener Reis", "Reisgerichte",
            listOf("300 g gekochter Reis vom Vortag", "2 Eier", "1 Möhre",
                "100 g Erbsen", "2 Frühlingszwiebeln", "3 EL Sojasoße",
                "1 TL Sesamöl", "1 EL neutrales Öl"),
            listOf("Gemüse klein schneiden und in Öl anbraten.",
                "Reis zugeben und kräftig braten.",
                "Reis zur Seite schieben, Eier in der Pfanne stocken lassen und unterheben.",
                "Mit Sojasoße und Sesamöl abschmecken.")),

        recipe("r10", "Risotto mit TK-Gemüse und Garnelen", "Reisgerichte",
            listOf("250 g Risottoreis", "250 g Garnelen", "300 g TK-Gemüse",
                "1 Zwiebel", "750 ml Gemüsebrühe", "50 g Parmesan",
                "30 g Butter", "1 EL Öl", "Salz, Pfeffer"),
            listOf("Zwiebel anschwitzen, Reis kurz mitrösten.",
                "Brühe nach und nach zugeben und regelmäßig rühren.",
                "Nach etwa 10 Minuten TK-Gemüse zugeben.",
                "Garnelen separat braten und mit Butter und Parmesan unter das fertige Risotto heben.")),

        recipe("r11", "Grießbrei", "Süßspeisen",
            listOf("500 ml Milch", "50 g Weichweizengrieß", "2 EL Zucker",
                "1 Päckchen Vanillezucker", "1 Prise Salz", "Zimt und Zucker nach Wunsch"),
            listOf("Milch mit Zucker, Vanillezucker und Salz aufkochen.",
                "Grieß unter Rühren einrieseln lassen.",
                "Bei kleiner Hitze 3 bis 5 Minuten quellen lassen und servieren.")),

        recipe("r12", "Hähnchengeschnetzeltes mit Reis", "Reisgerichte",
            listOf("400 g Hähnchenbrust", "250 g Reis", "1 Zwiebel", "250 g Champignons",
                "200 ml Sahne", "150 ml Brühe", "1 EL Öl", "1 TL Paprikapulver",
                "Salz, Pfeffer"),
            listOf("Reis kochen.", "Hähnchenstreifen anbraten und herausnehmen.",
                "Zwiebel und Pilze anbraten, mit Brühe und Sahne ablöschen.",
                "Hähnchen zurückgeben, würzen und 8 Minuten köcheln lassen.")),

        recipe("r13", "Hotdogs", "Airfryer",
            listOf("4 Hotdog-Brötchen", "4 Würstchen", "4 Gewürzgurken",
                "1 kleine Zwiebel", "Röstzwiebeln", "Ketchup", "Senf"),
            listOf("Würstchen erhitzen oder im Airfryer erwärmen.",
                "Brötchen kurz aufbacken.",
                "Mit Würstchen, Gurken, Zwiebeln, Röstzwiebeln, Ketchup und Senf belegen.")),

        recipe("r14", "Gulasch, Klöße und Rotkohl", "Eintöpfe",
            listOf("800 g Rindergulasch", "2 Zwiebeln", "2 EL Tomatenmark",
                "500 ml Rinderbrühe", "1 TL Paprikapulver edelsüß", "1 Glas Rotkohl",
                "8 Klöße", "2 EL Öl", "Salz, Pfeffer"),
            listOf("Fleisch portionsweise kräftig anbraten.",
                "Zwiebeln und Tomatenmark mitrösten, würzen und mit Brühe ablöschen.",
                "Etwa 90 Minuten schmoren lassen.",
                "Rotkohl und Klöße nach Packungsangabe zubereiten und dazu servieren.")),

        recipe("r15", "Kartoffeln mit Quark", "Kartoffelgerichte",
            listOf("800 g Kartoffeln", "500 g Magerquark", "100 ml Milch",
                "1 kleine Zwiebel", "1 Bund Schnittlauch", "Salz, Pfeffer"),
            listOf("Kartoffeln als Pellkartoffeln garen.", "Quark mit Milch glatt rühren.",
                "Zwiebel und Schnittlauch fein schneiden, unterheben und würzen.",
                "Mit den heißen Kartoffeln servieren.")),

        recipe("r16", "Kartoffelgratin", "Aufläufe",
            listOf("900 g Kartoffeln", "250 ml Sahne", "150 ml Milch",
                "1 Knoblauchzehe", "150 g geriebener Käse",
                "Salz, Pfeffer, Muskat", "Butter für die Form"),
            listOf("Kartoffeln schälen und dünn hobeln.",
                "In eine gefettete Form schichten und würzen.",
                "Sahne und Milch darübergeben, mit Käse bestreuen.",
                "Bei 190 °C etwa 50 Minuten backen.")),

        recipe("r17", "Milchreis", "Süßspeisen",
            listOf("1 l Milch", "250 g Milchreis", "2 EL Zucker",
                "1 Päckchen Vanillezucker", "1 Prise Salz", "Zimt und Zucker nach Wunsch"),
            listOf("Milch mit Zucker, Vanillezucker und Salz aufkochen.",
                "Milchreis einrühren und bei kleiner Hitze etwa 30 Minuten quellen lassen.",
                "Regelmäßig umrühren und mit Zimt und Zucker servieren.")),

        recipe("r18", "Linsensuppe", "Eintöpfe",
            listOf("250 g Tellerlinsen", "500 g Kartoffeln", "2 Möhren", "1 Zwiebel",
                "1,2 l Gemüsebrühe", "4 Wiener Würstchen", "1 EL Essig",
                "1 EL Öl", "Salz, Pfeffer"),
            listOf("Zwiebel und Möhren anschwitzen.",
                "Linsen, Kartoffelwürfel und Brühe zugeben und weich kochen.",
                "Würstchen in Scheiben zugeben und erwärmen.",
                "Mit Essig, Salz und Pfeffer abschmecken.")),

        recipe("r19", "Hühnerfrikassee", "Reisgerichte",
            listOf("500 g Hähnchenbrust", "250 g Reis", "300 g Erbsen und Möhren",
                "200 g Champignons", "40 g Butter", "40 g Mehl", "600 ml Hühnerbrühe",
                "100 ml Sahne", "1 EL Zitronensaft", "Salz, Pfeffer"),
            listOf("Hähnchen in Brühe garen und in Stücke schneiden.",
                "Butter schmelzen, Mehl einrühren und mit Brühe und Sahne glatt rühren.",
                "Gemüse, Pilze und Fleisch zugeben und 10 Minuten köcheln lassen.",
                "Mit Zitrone würzen und mit Reis servieren.")),

        recipe("r20", "Lasagne", "Aufläufe",
            listOf("12 Lasagneplatten", "500 g Hackfleisch", "1 Zwiebel",
                "500 g passierte Tomaten", "2 EL Tomatenmark", "500 ml Béchamelsoße",
                "200 g geriebener Käse", "1 EL Öl", "Salz, Pfeffer"),
            listOf("Hackfleisch und Zwiebel anbraten, Tomatenmark und Tomaten zugeben und würzen.",
                "Abwechselnd Hacksoße, Lasagneplatten und Béchamel in eine Form schichten.",
                "Mit Käse abschließen und bei 190 °C etwa 40 Minuten backen.")),

        recipe("r21", "Nudelauflauf", "Aufläufe",
            listOf("350 g Nudeln", "200 g Kochschinken", "200 g TK-Erbsen",
                "250 ml Sahne", "2 Eier", "150 g geriebener Käse",
                "Salz, Pfeffer, Muskat"),
            listOf("Nudeln knapp bissfest kochen.",
                "Mit Schinken und Erbsen in eine Auflaufform geben.",
                "Sahne und Eier verquirlen, würzen und darübergeben.",
                "Mit Käse bestreuen und bei 190 °C etwa 30 Minuten backen.")),

        recipe("r22", "Spinat, Kartoffeln und Ei", "Kartoffelgerichte",
            listOf("800 g Kartoffeln", "450 g TK-Rahmspinat", "4 Eier",
                "30 g Butter", "Salz, Pfeffer, Muskat"),
            listOf("Kartoffeln schälen und weich kochen.",
                "Spinat langsam erhitzen und abschmecken.",
                "Eier als Spiegelei oder gekochtes Ei zubereiten.",
                "Zusammen servieren.")),

        recipe("r23", "Wikingertopf mit Hackbällchen", "Eintöpfe",
            listOf("500 g gemischtes Hackfleisch", "200 g Möhren", "100 g TK-Erbsen",
                "1 Zwiebel", "60 g Butter", "3 EL Sahne", "Paniermehl", "1 Ei",
                "Senf", "250 g Sahne", "250 ml Rinderbrühe",
                "1 EL Speisestärke", "1 EL Wasser", "Salz, Pfeffer"),
            listOf("Hackfleisch mit Ei, Paniermehl, Senf und Gewürzen mischen und Bällchen formen.",
                "Bällchen in Butter anbraten und herausnehmen.",
                "Möhren und Erbsen anbraten, Sahne, Brühe und 1 EL Senf zugeben.",
                "Mit Stärke und Wasser andicken, Hackbällchen zurückgeben und kurz köcheln lassen.")),

        recipe("r24", "Curry-Jagdwurst-Nudelgratin", "Aufläufe",
            listOf("300 g Nudeln", "250 g Jagdwurst", "1 EL Öl", "1 Zwiebel",
                "1 Knoblauchzehe", "2 TL Currypulver", "1 EL Tomatenmark",
                "200 ml Kokosmilch", "150 ml Gemüsebrühe",
                "100 g Crème fraîche oder Schmand", "200 g stückige Tomaten",
                "150 g Ananas", "120 g geriebener Käse", "Salz, Pfeffer"),
            listOf("Nudeln vorkochen.",
                "Jagdwurst mit Zwiebel, Knoblauch, Curry und Tomatenmark anbraten.",
                "Kokosmilch, Brühe, Crème fraîche und Tomaten einrühren.",
                "Mit Nudeln und Ananas in eine Form geben, Käse darüberstreuen und bei 200 °C etwa 20 Minuten gratinieren.")),

        recipe("r25", "Pekingsuppe", "Asiatisch",
            listOf("200 g Hähnchenbrustfilet", "1 Stück Ingwer", "1,5 l Gemüsebrühe",
                "2 TL Öl", "1 Zwiebel", "1 Chilischote", "2 Möhren", "400 g gehackte Tomaten",
                "100 g Bambussprossen", "150 g Sojabohnensprossen",
                "4 getrocknete Mu-Err-Pilze", "3 EL helle Sojasoße", "7 EL Ketchup",
                "2 TL Zucker", "2 EL Essig", "1 EL Speisestärke", "1 Ei",
                "1 Frühlingszwiebel", "etwas Sambal Oelek"),
            listOf("Hähnchen in der Brühe 25 bis 30 Minuten garen und zerpflücken.",
                "Gemüse klein schneiden, in Öl anbraten, Tomaten zugeben und mit Brühe und Sojasoße auffüllen.",
                "Ketchup, Essig und Zucker einrühren, Fleisch und Sprossen zugeben.",
                "Mit Stärke andicken, verquirltes Ei langsam einrühren und mit Sambal Oelek abschmecken.")),

        recipe("r26", "Bauerntopf", "Eintöpfe",
            listOf("500 g Hackfleisch", "700 g Kartoffeln", "2 Paprika", "2 Möhren",
                "1 Zwiebel", "500 ml Gemüsebrühe", "400 g gehackte Tomaten",
                "2 EL Tomatenmark", "1 EL Öl", "1 TL Paprikapulver", "Salz, Pfeffer"),
            listOf("Hackfleisch mit Zwiebel anbraten.", "Tomatenmark kurz mitrösten.",
                "Kartoffeln, Paprika und Möhren würfeln und zugeben.",
                "Tomaten und Brühe angießen, würzen und etwa 30 Minuten köcheln lassen.")),

        recipe("r27", "Gnocchi-Spinat-Auflauf mit Gorgonzola", "Aufläufe",
            listOf("800 g Gnocchi", "450 g TK-Blattspinat", "200 g Gorgonzola",
                "200 ml Sahne", "1 Knoblauchzehe", "100 g geriebener Käse",
                "Salz, Pfeffer, Muskat"),
            listOf("Spinat auftauen und mit Knoblauch, Salz, Pfeffer und Muskat würzen.",
                "Gnocchi und Spinat in eine Form geben.",
                "Sahne erwärmen und Gorgonzola darin schmelzen.",
                "Soße darübergeben, mit Käse bestreuen und bei 190 °C etwa 25 Minuten backen.")),

        recipe("r28", "Kartoffelauflauf mit Hackfleisch", "Aufläufe",
            listOf("900 g Kartoffeln", "500 g Hackfleisch", "1 Zwiebel",
                "200 ml Sahne", "150 ml Milch", "2 EL Tomatenmark",
                "150 g geriebener Käse", "1 EL Öl", "Salz, Pfeffer, Paprikapulver"),
            listOf("Kartoffeln in dünne Scheiben schneiden und 8 Minuten vorkochen.",
                "Hackfleisch mit Zwiebel anbraten, Tomatenmark und Gewürze zugeben.",
                "Kartoffeln und Hackfleisch in eine Form schichten.",
                "Sahne und Milch darübergeben, Käse darauf und bei 190 °C etwa 35 Minuten backen.")),

        recipe("r29", "Metaxasoße mit Hähnchen", "Reisgerichte",
            listOf("500 g Hähnchenbrust", "1 Zwiebel", "1 rote Paprika", "200 ml Sahne",
                "200 ml passierte Tomaten", "100 ml Metaxa", "2 EL Tomatenmark",
                "1 TL Paprikapulver", "1 EL Öl", "Salz, Pfeffer"),
            listOf("Hähnchen in Stücke schneiden und kräftig anbraten, dann herausnehmen.",
                "Zwiebel und Paprika anbraten, Tomatenmark kurz mitrösten.",
                "Mit Metaxa ablöschen, Tomaten und Sahne einrühren.",
                "Hähnchen zurückgeben, würzen und 10 Minuten köcheln lassen.")),

        recipe("r30", "Kartoffel-Suppe mit Würstchen und Klößchen", "Eintöpfe",
            listOf("800 g Kartoffeln", "2 Möhren", "1 Stange Lauch", "1 Zwiebel",
                "1,2 l Gemüsebrühe", "4 Wiener Würstchen", "250 g kleine Klößchen",
                "100 ml Sahne", "1 EL Butter", "Salz, Pfeffer, Muskat"),
            listOf("Kartoffeln und Gemüse klein schneiden und in Butter kurz anschwitzen.",
                "Brühe angießen und etwa 20 Minuten weich kochen.",
                "Einen Teil der Suppe pürieren, Sahne einrühren.",
                "Klößchen gar ziehen lassen, Würstchen in Scheiben zugeben und abschmecken.")),
    )
}
