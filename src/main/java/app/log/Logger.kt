/*
 * Forwards messages to Timber at debug level, reaching whatever trees MainApplication planted.
 */
package app.log

import timber.log.Timber

object Logger {
    fun log(msg: String) = Timber.d(msg)
}
