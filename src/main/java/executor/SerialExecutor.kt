package executor

import app.tasks.TaskDispatcher
import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs commands one at a time, in order, on [executor]. */
class SerialExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        // TaskDispatcher kind 2 runs the command, then scheduleNext.
        tasks.add(TaskDispatcher(2, command, this))
        if (active == null) scheduleNext()
    }

    /** Starts the next queued command, if any. */
    @Synchronized
    fun scheduleNext() {
        active = tasks.poll()
        active?.let { executor.execute(it) }
    }
}
