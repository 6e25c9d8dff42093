// Stand-in for Cobblemon's EventObservable: handlers subscribed to one kind of event, called in order when it is posted.
package com.cobblemon.mod.common.api.reactive

import com.cobblemon.mod.common.api.Priority

class EventObservable<T> {
    private val handlers = mutableListOf<(T) -> Unit>()

    fun subscribe(priority: Priority = Priority.NORMAL, handler: (T) -> Unit) {
        handlers += handler
    }

    fun post(event: T) = handlers.toList().forEach { it(event) }
}
