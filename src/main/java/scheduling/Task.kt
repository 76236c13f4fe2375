package scheduling

/** What a task runs in; [afterTask] runs after each task. */
internal interface TaskContext {
    fun afterTask()
}

/** The context of tasks that need nothing after they run. */
internal object NonBlockingContext : TaskContext {
    override fun afterTask() {}
}

/** A unit of work that a dispatcher runs. */
internal abstract class Task : Runnable {
    @JvmField
    var taskContext: TaskContext = NonBlockingContext
}
