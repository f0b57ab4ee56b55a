package workrunner

import workimpl.PendingWork

object WorkExecution {
    /** Runs the pending work on the calling thread. */
    @JvmStatic
    fun run(pending: PendingWork) {
        pending.work.run()
    }
}
