// Stand-in for NeoForge's event bus: listeners by event class, posted in the order they were added.
package net.neoforged.bus.api

import java.util.function.Consumer

open class Event

/** An event a listener may cancel; the poster then skips the vanilla action. */
interface ICancellableEvent {
    var isCanceled: Boolean
}

class IEventBus {
    private val listeners = mutableListOf<Pair<Class<*>, Consumer<Any>>>()

    fun <T : Event> addListener(type: Class<T>, listener: Consumer<T>) {
        @Suppress("UNCHECKED_CAST")
        listeners += type to (listener as Consumer<Any>)
    }

    fun <T : Event> post(event: T): T {
        for ((type, listener) in listeners.toList()) if (type.isInstance(event)) listener.accept(event)
        return event
    }
}
