// Replacement for room-rxjava3's RxRoom (not served): what Room's generated code calls for a DAO
// that returns a Single.
package androidx.room.rxjava3

import io.reactivex.rxjava3.core.Single
import java.util.concurrent.Callable

object RxRoom {
    @JvmField
    val NOTHING = Any()

    @JvmStatic
    fun <T : Any> createSingle(callable: Callable<out T>): Single<T> = Single.fromCallable(callable)
}

/**
 * Thrown by Room's generated code when a Single query finds no row.
 */
class EmptyResultSetException(message: String) : RuntimeException(message)
