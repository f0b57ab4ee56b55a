package producer

/** A finished task's value. */
class TaskResult(val value: Any?)
