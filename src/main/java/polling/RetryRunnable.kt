package polling

import app.tasks.TaskDispatcher
import com.bririlix.minierp.BackgroundLocationService

/** The next tracking-status check; TaskDispatcher posts it again 10 minutes after each check. */
class RetryRunnable(val service: BackgroundLocationService) : Runnable {
    override fun run() {
        // Skipped while a check is still running.
        if (service.statusCheckInProgress.compareAndSet(false, true)) {
            service.executor.execute(TaskDispatcher(3, service, this))
        }
    }
}
