package app.bridge

import com.bririlix.minierp.MainActivity
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds an enabled flag and a list of listeners. [kind] and [owner] tell which
 * constructor created the object and what it was created for.
 */
class ListenerRegistry(var enabled: Boolean) {

    var changeCallback: (() -> Unit)? = null
    var kind: Int = 0
    var owner: Any? = null
    /**
     * Iterators see a snapshot, so listeners may be added or removed while the list is being
     * iterated.
     */
    val listeners: CopyOnWriteArrayList<Any?> = CopyOnWriteArrayList()

    /**
     * An activity owner starts enabled with kind 0. A fragment host starts disabled with kind 1.
     */
    constructor(activity: MainActivity) : this(true) {
        this.kind = 0
        this.owner = activity
    }

    constructor(fragmentHost: androidx.fragment.app.FragmentManager) : this(false) {
        this.kind = 1
        this.owner = fragmentHost
    }
}
