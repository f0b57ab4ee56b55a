package workdao

import androidx.room.SharedSQLiteStatement
import androidx.work.impl.WorkDatabase

/** The work spec statements over [database]. */
class WorkSpecStore(@JvmField val database: WorkDatabase) {
    // Unfinished work (not succeeded, failed or cancelled) is marked as not yet scheduled.
    @JvmField
    val resetScheduledStatement: SharedSQLiteStatement = object : SharedSQLiteStatement(database) {
        override fun createQuery() = "UPDATE workspec SET schedule_requested_at=-1 WHERE state NOT IN (2, 3, 5)"
    }
}
