package internals

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

/** What [updateThreadContext] returns for a context without thread-context elements. */
internal val NO_THREAD_ELEMENTS = Any()

/** The number of [ThreadContextElement]s in [context]. */
internal fun threadContextElements(context: CoroutineContext): Int =
    context.fold(0) { count, element -> if (element is ThreadContextElement<*>) count + 1 else count }

/**
 * Updates each [ThreadContextElement] of [context] for the current thread and returns their old
 * states for [restoreThreadContext]; [countOrElement] is their number.
 */
@Suppress("UNCHECKED_CAST")
internal fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
    if (countOrElement == 0) return NO_THREAD_ELEMENTS
    return context.fold(ArrayList<Pair<ThreadContextElement<Any?>, Any?>>()) { states, element ->
        if (element is ThreadContextElement<*>) {
            val threadElement = element as ThreadContextElement<Any?>
            states.add(threadElement to threadElement.updateThreadContext(context))
        }
        states
    }
}

/** Restores, in reverse order, the thread states that [updateThreadContext] returned. */
@Suppress("UNCHECKED_CAST")
internal fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    if (oldState === NO_THREAD_ELEMENTS) return
    for ((element, state) in (oldState as List<Pair<ThreadContextElement<Any?>, Any?>>).asReversed()) {
        element.restoreThreadContext(context, state)
    }
}
