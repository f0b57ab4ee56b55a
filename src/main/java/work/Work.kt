package work

import androidx.work.WorkInfo
import java.util.concurrent.Future

class WorkRequest

/** A unit of work and its tags. */
class WorkSpec {
    val tags: MutableSet<String> = mutableSetOf()
}

/** Holds the future a work spec's result goes to. */
class WorkSpecHolder(val future: Future<*>)

/** Listeners told about state changes, guarded by [lock]. */
class WorkQueue {
    val lock = Any()
    val listeners: MutableList<WorkStateListener> = mutableListOf()
}

fun interface WorkStateListener {
    fun notify(state: WorkInfo.State?, changed: Boolean)
}
