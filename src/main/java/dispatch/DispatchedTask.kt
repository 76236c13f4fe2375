/*
 * Base for queued tasks that resume a coroutine continuation on a dispatcher thread. A subclass
 * supplies the continuation and takeState. run takes the state, installs the continuation's thread
 * context, resumes it with the value, the original exception or a cancellation, and then restores
 * the context. Any throwable that escapes this, or that afterTask on the task context throws, is
 * wrapped by handleFatalException and reported to the exception handling of the delegate's
 * context.
 */
package dispatch

import internals.DispatchedContinuation
import internals.NO_THREAD_ELEMENTS
import internals.restoreThreadContext
import internals.updateThreadContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.handleCoroutineException
import scheduling.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal abstract class DispatchedTask<in T>(
    @JvmField public var resumeMode: Int
) : Task() {
    /**
     * Called when the job of the continuation is no longer active when this task runs.
     */
    open fun onCancellation(state: Any?, cause: CancellationException?) {}

    /**
     * Returns the exceptional result or `null`.
     */
    @Suppress("UNCHECKED_CAST")
    open fun getExceptionalResult(state: Any?): Throwable? = (state as? CompletedExceptionally)?.cause

    /**
     * Returns the state as the successful result.
     */
    @Suppress("UNCHECKED_CAST")
    open fun <T> getSuccessfulResult(state: Any?): T = state
            as T

    /**
     * The continuation that this task resumes.
     */
    public abstract val delegate: Continuation<T>

    /**
     * Returns the state to resume the delegate with.
     */
    public abstract fun takeState(): Any?

    /**
     * Resumes the delegate with the taken state inside its thread context and reports
     * any exception thrown here or by the task context as a fatal one.
     **/
    @Suppress("RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    public final override fun run() {
        // Read before the try so that afterTask runs on the same context even when resuming fails.
        val taskContext = this.taskContext
        var fatalException: Throwable? = null
        try {
            val delegate = delegate as DispatchedContinuation<T>
            val continuation = delegate.continuation
            val continuationContext = continuation.context
            // updateThreadContext returns the previous values. NO_THREAD_ELEMENTS means nothing
            // was installed, so no undispatched completion needs tracking.
            val oldValue = updateThreadContext(continuationContext, delegate.countOrElement)
            val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
                continuation.updateUndispatchedCompletion(continuationContext, oldValue)
            } else {
                null
            }
            try {
                val state = takeState() // NOTE: Must take state in any case, even if cancelled
                val exception = getExceptionalResult(state)
                /*
                 * Check whether continuation was originally resumed with an exception.
                 * If so, it dominates cancellation, otherwise the original exception
                 * will be silently lost.
                 */
                // Only the cancellable resume modes look at the job
                val job = if (exception == null && (resumeMode == 1 || resumeMode == 2)) continuationContext[Job] else null
                // The job's cancellation wins only over a successful state. For example, a state
                // of CompletedExceptionally(e) skips the job check and resumes with e, while a
                // plain value in mode 1 or 2 with an inactive job resumes with the job's
                // CancellationException.
                if (job != null && !job.isActive) {
                    val cause = job.getCancellationException()
                    onCancellation(state, cause)
                    continuation.resumeWithException(cause)
                } else {
                    if (exception != null) {
                        continuation.resumeWithException(exception)
                    } else {
                        continuation.resume(getSuccessfulResult(state))
                    }
                }
            } finally {
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    restoreThreadContext(continuationContext, oldValue)
                }
            }
        } catch (e: Throwable) {
            fatalException = e
        } finally {
            // afterTask runs on every path, and its failure is captured instead of thrown so it
            // can be merged with any earlier failure.
            val result = runCatching { taskContext.afterTask() }
            handleFatalException(fatalException, result.exceptionOrNull())
        }
    }

    public fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        if (exception === null && finallyException === null) return
        // When both steps fail, the afterTask failure is attached to the first as suppressed, and
        // the first becomes the cause.
        if (exception !== null && finallyException !== null) {
            exception.addSuppressed(finallyException)
        }
        val cause = exception ?: finallyException
        val reason = CoroutinesInternalError("Fatal exception in coroutines machinery for $this. " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers",
            cause!!
        )
        // The wrapped error goes through the delegate context's exception handling instead of
        // being thrown from run.
        handleCoroutineException(this.delegate.context, reason)
    }
}
