package handlers

import android.os.Handler

/** Owns the Handler [handler] that callbacks are posted to and removed from. */
interface HandlerOwner {
    val handler: Handler
}
