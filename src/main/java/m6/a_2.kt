package m6

/**
 * Holds a value that may be absent: [a] is the value or null.
 */
class a_2<T>(val a: T?)
