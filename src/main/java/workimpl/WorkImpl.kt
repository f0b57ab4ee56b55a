package workimpl

/** Work waiting to run. */
class PendingWork(@JvmField val work: Runnable)
