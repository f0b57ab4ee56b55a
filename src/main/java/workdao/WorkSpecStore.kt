package workdao

import androidx.work.impl.WorkDatabase
import sqlstatements.SharedStatement

/** The work spec statements over [database]. */
class WorkSpecStore(@JvmField val database: WorkDatabase) {
    // Unfinished work (not succeeded, failed or cancelled) is marked as not yet scheduled.
    @JvmField
    val resetScheduledStatement =
        SharedStatement(database, "UPDATE workspec SET schedule_requested_at=-1 WHERE state NOT IN (2, 3, 5)")
}
