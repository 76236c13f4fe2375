package dispatch

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** The state of a continuation resumed with [cause]. */
internal class CompletedExceptionally(@JvmField val cause: Throwable)

/** A failure of the coroutine machinery itself. */
internal class CoroutinesInternalError(message: String, cause: Throwable) : Error(message, cause)

/**
 * The completion of a coroutine started undispatched, which would restore its caller's thread
 * context itself. Nothing in this project starts one.
 */
internal class UndispatchedCompletion {
    /** Whether the dispatched task restores the thread context: with none kept here, it does. */
    fun clearThreadContext(): Boolean = true
}

/** The undispatched completion of this continuation: none, as nothing here starts one. */
@Suppress("UNUSED_PARAMETER")
internal fun Continuation<*>.updateUndispatchedCompletion(
    context: CoroutineContext,
    oldValue: Any?
): UndispatchedCompletion? = null
