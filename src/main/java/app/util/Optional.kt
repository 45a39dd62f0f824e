package app.util

/**
 * Holds a value that may be absent: [value] is the value or null.
 */
class Optional<T>(val value: T?)
