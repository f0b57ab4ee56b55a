package r2

import android.os.Handler

/** Owns the Handler [d_2] that callbacks are posted to and removed from. */
interface c_2 {
    val d_2: Handler
}
