package app.backnav

import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentActivity
import parcel.ParcelableItem

/**
 * Static wrappers around the back-invocation, bundle and accessibility APIs
 * that were added in API level 33.
 */
object BackNavigationBridge {
    /**
     * Only call this on API 33 or higher, since the property it reads exists only there.
     */
    @JvmStatic
    fun getBackInvokedDispatcher(activity: ComponentActivity): OnBackInvokedDispatcher = activity.onBackInvokedDispatcher

    /**
     * The typed lookup returns null when the value under the key is not a ParcelableItem.
     */
    @JvmStatic
    fun getParcelableArg(key: String?, bundle: Bundle): Any? =
        bundle.getParcelable(key, ParcelableItem::class.java)

    @get:JvmStatic
    val AccessibilityNodeInfo.nodeUniqueId: String?
        get() = uniqueId

    @get:JvmStatic
    val AccessibilityNodeInfo.isNodeTextSelectable: Boolean
        get() = isTextSelectable

    // Both arguments are untyped so that callers can hold them without referencing API 33 classes.
    @JvmStatic
    fun registerBackCallback(
        dispatcher: Any,
        callback: Any,
    ) {
        (dispatcher as OnBackInvokedDispatcher)
            .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback as OnBackInvokedCallback)
    }

    /**
     * Both casts throw ClassCastException if the arguments are not a dispatcher and a callback.
     */
    @JvmStatic
    fun unregisterBackCallback(
        dispatcher: Any,
        callback: Any,
    ) {
        (dispatcher as OnBackInvokedDispatcher).unregisterOnBackInvokedCallback(callback as OnBackInvokedCallback)
    }
}
