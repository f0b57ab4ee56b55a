package providers

import suppliers.ValueSupplier

/** A value provided once: [state] stays [UNSET] until then, [pending] is the waiting handler. */
class LazyHolder {
    var state: Any? = UNSET
    var pending: ((ValueSupplier?) -> Unit)? = null

    companion object {
        val UNSET = Any()
    }
}

/** Suppliers parked until values are accepted; a null [valueList] means not yet. */
class PendingQueue(val valueList: MutableList<Any?>?) {
    val pendingList: MutableList<ValueSupplier> = mutableListOf()
}
