package workimpl

import android.content.Context
import androidx.work.Configuration
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase

/** Work waiting to run. */
class PendingWork(@JvmField val work: Runnable)

/** What the work manager was started with. */
class WorkManagerState(
    @JvmField val context: Context,
    @JvmField val configuration: Configuration,
    @JvmField val database: WorkDatabase,
    @JvmField val schedulers: List<Scheduler>,
)

object SchedulerHelper {
    /** Hands the enqueued work in [database] to [schedulers]. */
    @JvmStatic
    fun schedule(configuration: Configuration, database: WorkDatabase, schedulers: List<Scheduler>) {
        Schedulers.schedule(configuration, database, schedulers)
    }
}
