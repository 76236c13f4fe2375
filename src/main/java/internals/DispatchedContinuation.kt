package internals

import dispatch.CompletedExceptionally
import dispatch.DispatchedTask
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * A [Continuation] that, when resumed, keeps the result as its state and dispatches itself on
 * [dispatcher], which runs it as a [DispatchedTask] that resumes [continuation].
 */
internal open class DispatchedContinuation<in T>(
    @JvmField val dispatcher: CoroutineDispatcher,
    @JvmField val continuation: Continuation<T>,
    resumeMode: Int = 0
) : DispatchedTask<T>(resumeMode), Continuation<T> {
    private var state: Any? = null

    override val context: CoroutineContext
        get() = continuation.context

    override val delegate: Continuation<T>
        get() = this

    @JvmField
    val countOrElement: Any? = threadContextElements(context)

    override fun takeState(): Any? {
        val taken = state
        state = null
        return taken
    }

    override fun resumeWith(result: Result<T>) {
        state = result.getOrElse { CompletedExceptionally(it) }
        dispatcher.dispatch(context, this)
    }
}
