/*
 * Passes navigation requests from notification intents to a collector, buffering them so requests
 * sent before collection starts are kept; trySend drops a request without suspending when the
 * buffer is full.
 */
package de.minotra.kochrezepte

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

object NotificationNavigationBus {
    private val channel = Channel<NotificationNavigationTarget>(Channel.BUFFERED)

    val events: Flow<NotificationNavigationTarget> = channel.receiveAsFlow()

    fun openRecipe(recipeId: String) {
        channel.trySend(NotificationNavigationTarget(recipeId = recipeId))
    }

    fun openUpdates() {
        channel.trySend(NotificationNavigationTarget(openUpdates = true))
    }
}
