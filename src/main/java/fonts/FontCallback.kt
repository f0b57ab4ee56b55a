/*
 * A callback handed the loaded Typeface, or null.
 */
package fonts

import android.graphics.Typeface

fun interface FontCallback {
    fun onFontLoaded(typeface: Typeface?)
}
