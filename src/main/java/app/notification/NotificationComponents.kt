/*
 * Gathers from a running service what its notification needs: a pending intent that launches
 * MainActivity and a low-importance channel. Construction itself creates the channel, so an
 * instance must exist before a notification names it.
 */
package app.notification

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import com.zalvavio.videoreverse.MainActivity
import com.zalvavio.videoreverse.R

/**
 * What the service's notification needs: the "ReverseChannel" channel, created here, and the
 * intent that opens the app.
 */
class NotificationComponents(service: Service) {
    val app: Application = service.application
    /**
     * FLAG_IMMUTABLE stops whoever fires the intent from altering it; from API 31 either it or
     * FLAG_MUTABLE is required.
     */
    val pendingIntent: PendingIntent = PendingIntent.getActivity(
        app, 0, Intent(app, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Creating a channel whose id already exists only updates its name, so every new instance may
     * run this.
     */
    init {
        app.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("ReverseChannel", app.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
    }
}
