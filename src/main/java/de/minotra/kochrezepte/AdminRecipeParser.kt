/*
 * Turns free recipe text into a Recipe draft. It normalizes the text into trimmed, non-blank lines
 * and locates the first ingredients and steps headers. From those positions it picks a title and
 * separates ingredient lines from step lines, falling back to line-shape heuristics when headers
 * are absent. It infers a category from keywords and substitutes German placeholder entries for
 * empty sections. The object keeps no state between calls apart from its compiled patterns.
 */
package de.minotra.kochrezepte

import java.util.Locale
import java.util.UUID

object AdminRecipeParser {
    /**
     * Matches a line that starts with an optional bullet and optional "ca.", then a number, range,
     * German number word or fraction, then an optional unit; for example "200 g Mehl" and "ca. 2-3
     * EL Öl" both match.
     */
    private val ingredientAmount = Regex(
        pattern = "(?i)^(?:[-•*–—]\\s*)?(?:ca\\.?\\s*)?(?:\\d+[\\d.,/]*|\\d+\\s*[-–]\\s*\\d+|eine?r?|zwei|drei|vier|fünf|sechs|½|¼|¾)\\s*(?:g|kg|mg|ml|l|cl|dl|el|tl|prise|prisen|stück|stk\\.?|bund|dose|dosen|päckchen|päck\\.?|becher|tasse|tassen)?\\b.*"
    )

    /**
     * Removes leading step numbering of one or two digits, such as "Schritt 3:" or "2)", before
     * step text is kept.
     */
    private val stepPrefix = Regex(
        pattern = """^\s*(?:schritt\s*)?\d{1,2}[.)\-:]\s*""",
        option = RegexOption.IGNORE_CASE
    )
    private val bulletPrefix = Regex("")

    fun parse(rawText: String): Recipe {
        // Collapsing whitespace runs here means later comparisons, such as excluding the title
        // from steps, see the same normalized text.
        val lines = rawText
            .replace('·', '•')
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { it.replace(Regex("\\s+"), " ") }
            .toList()
        if (lines.isEmpty()) return emptyDraft()

        val ingredientsIndex = lines.indexOfFirst { it.isIngredientsHeader() }
        val stepsIndex = lines.indexOfFirst { it.isStepsHeader() }
        val title = detectTitle(lines, ingredientsIndex, stepsIndex)
        val explicitIngredientLines = if (ingredientsIndex >= 0) {
            val until = if (stepsIndex > ingredientsIndex) stepsIndex else lines.size
            cleanIngredientLines(lines.subList(ingredientsIndex + 1, until))
        } else {
            cleanIngredientLines(lines.filter { it.looksLikeIngredient() })
        }
        // An empty section, for example a header followed directly by steps, falls back to
        // scanning every line heuristically.
        val ingredientLines = explicitIngredientLines.ifEmpty {
            cleanIngredientLines(lines.filter { it.looksLikeIngredient() })
        }

        val stepLines = when {
            stepsIndex >= 0 -> cleanStepLines(lines.drop(stepsIndex + 1))
            ingredientsIndex >= 0 -> {
                // Without a steps header, steps start after the kept ingredient lines, capped at
                // the line count, and any remaining ingredient-looking lines are dropped.
                val start = (ingredientsIndex + 1 + ingredientLines.size).coerceAtMost(lines.size)
                cleanStepLines(lines.drop(start).filter { !it.looksLikeIngredient() })
            }
            else -> cleanStepLines(lines.filter { !it.looksLikeIngredient() }.filterNot { it == title })
        }.ifEmpty { listOf("Zubereitung aus dem Foto prüfen und ergänzen.") }

        val ingredients = ingredientLines.ifEmpty { listOf("Zutaten aus dem Foto prüfen und ergänzen.") }
        return Recipe(
            id = UUID.randomUUID().toString(),
            title = title.ifBlank { "Neues Rezept aus Foto" },
            category = inferCategory(title, ingredients, stepLines),
            ingredients = ingredients,
            steps = stepLines,
            cookingSteps = null,
            favorite = false,
            imagePath = null
        )
    }

    private fun emptyDraft(): Recipe = Recipe(
        id = UUID.randomUUID().toString(),
        title = "Neues Rezept aus Foto",
        category = RecipeCategories.all.first(),
        ingredients = listOf("Zutaten aus dem Foto prüfen und ergänzen."),
        steps = listOf("Zubereitung aus dem Foto prüfen und ergänzen."),
        cookingSteps = null
    )

    private fun detectTitle(lines: List<String>, ingredientsIndex: Int, stepsIndex: Int): String {
        val headerLimit = listOf(ingredientsIndex, stepsIndex).filter { it > 0 }.minOrNull() ?: lines.size.coerceAtMost(8)
        return lines.take(headerLimit.coerceAtLeast(1))
            .firstOrNull { line ->
                !line.isIngredientsHeader() &&
                    !line.isStepsHeader() &&
                    !line.looksLikeIngredient() &&
                    line.length in 3..90 &&
                    !line.contains("", ignoreCase = true) &&
                    !line.contains("http", ignoreCase = true) &&
                    !line.matches(Regex("""(?i)^(rezept|recipe|portionen?|personen|zubereitungszeit|gesamtzeit|arbeitszeit)\b.*"""))
            }
            ?: lines.first()
    }

    /**
     * Keeps at most 60 ingredients and drops stray header lines.
     */
    private fun cleanIngredientLines(lines: List<String>): List<String> =
        lines.map { it.replace(bulletPrefix, "").trim() }
            .filter { it.isNotBlank() && !it.isIngredientsHeader() && !it.isStepsHeader() }
            .take(60)

    private fun cleanStepLines(lines: List<String>): List<String> {
        val cleaned = lines
            .map { it.replace(stepPrefix, "").replace(bulletPrefix, "").trim() }
            .filter { it.isNotBlank() && !it.isIngredientsHeader() && !it.isStepsHeader() }
        // A single step longer than 180 characters is split at sentence ends followed by an
        // uppercase letter, so "Ofen vorheizen. Teig rühren." becomes two steps; either way at
        // most 30 steps are kept.
        return if (cleaned.size == 1 && cleaned.first().length > 180) {
            cleaned.first()
                .split(Regex("""(?<=[.!?])\s+(?=[A-ZÄÖÜ])"""))
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .take(30)
        } else {
            cleaned.take(30)
        }
    }

    /**
     * A line counts as an ingredient if it starts with an amount, or if it contains a unit word
     * and is under 100 characters, as in "Salz, 1 Prise".
     */
    private fun String.looksLikeIngredient(): Boolean {
        val cleaned = replace(bulletPrefix, "").trim()
        if (cleaned.matches(ingredientAmount)) return true
        val hasUnit = Regex("""(?i)\b(g|kg|ml|cl|dl|liter|el|tl|prise|stück|stk\.?|bund|dose|becher|tasse)\b""")
            .containsMatchIn(cleaned)
        return hasUnit && cleaned.length < 100
    }

    /**
     * Allows a "für …" suffix, so "Zutaten für 4 Personen" is a header.
     */
    private fun String.isIngredientsHeader(): Boolean =
        matches(Regex("""(?i)^(zutaten|ingredients|du brauchst|was du brauchst)(?:\s+für.*)?$"""))

    /**
     * Only whole-line matches count, so a header followed by a colon is not recognized.
     */
    private fun String.isStepsHeader(): Boolean =
        matches(Regex("""(?i)^(zubereitung|anleitung|zubereiten|ubereitung|zubereitungsschritte|instructions|so geht.?s|so geht es)$"""))

    private fun inferCategory(title: String, ingredients: List<String>, steps: List<String>): String {
        val text = (listOf(title) + ingredients + steps).joinToString(" ").lowercase(Locale.ROOT)
        // The first matching rule wins and tests are substring checks; text containing both
        // "lasagne" and "nudel" becomes "Aufläufe".
        return when {
            listOf("cocktail", "drink", "smoothie", "limonade", "mocktail", "bowle").any { it in text } -> "Drinks"
            listOf("airfryer", "heißluftfritteuse", "heissluftfritteuse").any { it in text } -> "Airfryer"
            listOf("auflauf", "gratin", "lasagne").any { it in text } -> "Aufläufe"
            listOf("spaghetti", "pasta", "nudel", "penne", "tagliatelle", "tortellini", "ravioli").any { it in text } -> "Nudelgerichte"
            listOf("kartoffel", "kartoffeln", "kartoffelpüree", "kartoffelbrei").any { it in text } -> "Kartoffelgerichte"
            listOf("risotto", "reis", "fried rice").any { it in text } -> "Reisgerichte"
            listOf("eintopf", "suppe", "chili con carne", "gulaschsuppe").any { it in text } -> "Eintöpfe"
            listOf("kuchen", "dessert", "pudding", "milchreis", "grieß", "griess", "waffel", "pfannkuchen", "tiramisu", "muffin").any { it in text } -> "Süßspeisen"
            listOf("sojasoße", "sojasauce", "curry", "", "teriyaki", "chop suey", "kokosmilch", "erdnusssoße", "ramen", "thai", "asia").any { it in text } -> "Asiatisch"
            else -> RecipeCategories.all.first()
        }
    }
}
