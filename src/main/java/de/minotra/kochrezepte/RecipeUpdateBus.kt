/*
 * Broadcasts a bare change signal; tryEmit never suspends and may drop signals.
 */
package de.minotra.kochrezepte

import kotlinx.coroutines.flow.MutableSharedFlow

object RecipeUpdateBus {
    val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun notifyChanged() {
        events.tryEmit(Unit)
    }
}
