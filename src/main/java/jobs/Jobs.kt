/*
 * Static helpers over the system JobScheduler. JobSchedulerProvider fetches the service from a
 * Context and throws if the service is absent. SystemJobs copies the pending-job list into a new
 * ArrayList and cancels a job by its id.
 */
package jobs

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context

object JobSchedulerProvider {
    /** The system JobScheduler of [context]. */
    @JvmStatic
    fun get(context: Context): JobScheduler = context.getSystemService(JobScheduler::class.java)!!
}

/** Small wrappers over JobScheduler. */
object SystemJobs {
    @JvmStatic
    fun getPendingJobs(context: Context, jobScheduler: JobScheduler): ArrayList<JobInfo>? =
        ArrayList(jobScheduler.allPendingJobs)

    @JvmStatic
    fun cancelJob(jobScheduler: JobScheduler, id: Int) {
        jobScheduler.cancel(id)
    }
}
