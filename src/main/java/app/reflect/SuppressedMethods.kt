/*
 * Finds Throwable's public addSuppressed(Throwable) method by reflection once, when the object is
 * first initialized, and holds null if none matches.
 */
package app.reflect

import java.lang.reflect.Method

internal object SuppressedMethods {
    val addSuppressed: Method? =
        Throwable::class.java.methods.firstOrNull { m ->
            m.name == "addSuppressed" &&
                    m.parameterTypes.size == 1 &&
                    m.parameterTypes[0] == Throwable::class.java
        }

    init {
        Throwable::class.java.methods.firstOrNull { m -> m.name == "getSuppressed" }
    }
}
