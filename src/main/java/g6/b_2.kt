package g6

object b_2 {
    /**
     * True when [t] or one of its causes is a [type].
     */
    fun a(type: Class<out Throwable>, t: Throwable): Boolean =
        generateSequence(t) { it.cause?.takeIf { cause -> cause !== it } }.any { type.isInstance(it) }
}
