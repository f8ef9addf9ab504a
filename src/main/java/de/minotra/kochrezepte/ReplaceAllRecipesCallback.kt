/*
 * Turns the view model's replaceAll into a plain function value bound to vm.
 */
package de.minotra.kochrezepte

fun replaceAllRecipesCallback(vm: RecipeViewModel): (List<Recipe>) -> Unit = vm::replaceAll
