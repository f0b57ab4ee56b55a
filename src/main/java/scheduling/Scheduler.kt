package scheduling

import work.WorkRequest

/** Hands work requests to its [backend]. */
class Scheduler(val backend: SchedulerBackend)

fun interface SchedulerBackend {
    fun schedule(request: WorkRequest?, attempt: Int)
}
