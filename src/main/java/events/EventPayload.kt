package events

/** An event carrying [data] to its listeners. */
class EventPayload(val data: Any?)
