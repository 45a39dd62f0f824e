/*
 * Walks a cause chain from the given throwable, stopping at a null cause or one that names itself,
 * and reports whether any link is an instance of the type.
 */
package app.util

object Throwables {
    /**
     * True when [t] or one of its causes is a [type].
     */
    fun isCausedBy(type: Class<out Throwable>, t: Throwable): Boolean =
        generateSequence(t) { it.cause?.takeIf { cause -> cause !== it } }.any { type.isInstance(it) }
}
