package dispatch

import internals.DispatchedContinuation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import scheduling.TaskContext
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class DispatchedTaskTest {
    private val dispatcher = Executor(Runnable::run).asCoroutineDispatcher()
    private var result: Result<String>? = null

    private fun continuation(context: CoroutineContext = EmptyCoroutineContext) =
        Continuation<String>(context) { result = it }

    @Test
    fun resumesWithTheValueOrTheException() {
        DispatchedContinuation(dispatcher, continuation()).resume("value")
        assertEquals(Result.success("value"), result)

        val failure = IOException("lost")
        DispatchedContinuation(dispatcher, continuation()).resumeWithException(failure)
        assertSame(failure, result!!.exceptionOrNull())
    }

    @Test
    fun cancellableModeResumesWithTheCancellationOfAnInactiveJob() {
        val job = Job().apply { cancel(CancellationException("stopped")) }
        var cancelled: Any? = null
        val task = object : DispatchedContinuation<String>(dispatcher, continuation(job), 1) {
            override fun onCancellation(state: Any?, cause: CancellationException?) {
                cancelled = state
            }
        }
        task.resume("value")
        assertEquals("value", cancelled)
        assertEquals("stopped", result!!.exceptionOrNull()!!.message)

        DispatchedContinuation(dispatcher, continuation(job), 0).resume("again")
        assertEquals(Result.success("again"), result)
    }

    @Test
    fun threadContextIsSetDuringTheResumeAndRestoredAfter() {
        val local = ThreadLocal<String>()
        var seen: String? = null
        DispatchedContinuation(dispatcher, Continuation<String>(local.asContextElement("inside")) {
            seen = local.get()
        }).resume("value")
        assertEquals("inside", seen)
        assertNull(local.get())
    }

    @Test
    fun failuresInTheMachineryReachTheExceptionHandler() {
        val caught = mutableListOf<Throwable>()
        val handler = CoroutineExceptionHandler { _, e -> caught += e }
        DispatchedContinuation(dispatcher, Continuation<String>(handler) { throw IllegalStateException("resume") })
            .resume("value")
        val task = DispatchedContinuation(dispatcher, continuation(handler))
        task.taskContext = object : TaskContext {
            override fun afterTask() = throw IllegalStateException("afterTask")
        }
        task.resume("value")

        assertEquals(listOf("resume", "afterTask"), caught.map { (it as CoroutinesInternalError).cause!!.message })
        assertEquals(Result.success("value"), result)
    }
}
