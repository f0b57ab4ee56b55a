package threads

import android.os.StrictMode

/** The thread priority and optional StrictMode policy a task runs with. */
class PriorityTask(val priority: Int, val policy: StrictMode.ThreadPolicy?)
