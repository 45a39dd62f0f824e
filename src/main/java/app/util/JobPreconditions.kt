/*
 * Checks whether the app's notifications are enabled, the gate before a job is queued.
 */
package app.util

import android.content.Context
import androidx.core.app.NotificationManagerCompat

object JobPreconditions {
    /**
     * A job is queued only when the app may post the service's notifications.
     */
    fun isSatisfied(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()
}
