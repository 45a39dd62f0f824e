/*
 * Runs queued reverse jobs from a foreground service that keeps a notification posted and holds a
 * partial wake lock. onCreate builds the notification builder, subscribes to job status and
 * creates the wake lock, so it must run before onStartCommand and onDestroy, which use them. Each
 * onStartCommand enters the foreground and acquires the lock, then dispatches on the intent
 * action. An add schedules a persist action on the job manager or, when preconditions fail, sets
 * an alarm to resend the intent. A cancel schedules a cancel action, and other outcomes ask the
 * manager to update the foreground service.
 */
package com.zalvavio.videoreverse.worker

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import app.di.AppContainer
import app.di.SharedState
import app.jobs.CancelJobByIdAction
import app.jobs.JobManager
import app.jobs.PersistUriPermissionAction
import app.log.Logger
import app.notification.NotificationComponents
import app.task.Command
import app.task.Task
import app.util.JobPreconditions

import com.zalvavio.videoreverse.R

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

import org.json.JSONObject

import java.util.concurrent.TimeUnit

/**
 * Foreground service that runs reverse jobs. stopForegroundWork() leaves the foreground state
 * by calling stopForeground(true) and releases the wake lock.
 */
class ReverseService : Service() {
    private lateinit var components: NotificationComponents
    private lateinit var notificationBuilder: NotificationCompat.Builder

    private var isForeground = false
    private lateinit var wakeLock: PowerManager.WakeLock
    /**
     * Incremented for every retry so each retry PendingIntent gets its own request code; intents
     * that differ only in extras would otherwise resolve to the same PendingIntent.
     */
    private var requestCode = 100

    /**
     * Kept so onDestroy can dispose the status stream and stop notification updates.
     */
    private var subscription: Disposable? = null

    private val jobQueue: JobManager by lazy { AppContainer.INSTANCE.jobManager }


    /**
     * Clears isForeground so the status subscriber stops re-posting the notification, which
     * stopForeground(true) removes.
     */
    fun stopForegroundWork() {
        if(isForeground) {
            isForeground = false
        }

        stopForeground(true)

        // Releasing a wake lock that is not held throws, so release only when held.
        if (wakeLock.isHeld) {
            wakeLock.release()
        }

        Logger.log( "Stop foreground")
    }

    override fun onBind(intent: Intent?): IBinder? {
        TODO("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()

        @Suppress("LeakingThis")
        components = NotificationComponents(this)

        // The builder is reused for every post; id 1000 is shared by startForeground and notify,
        // so each update replaces the same notification.
        notificationBuilder = NotificationCompat.Builder(components.app, "ReverseChannel").apply {
            setOngoing(true)
            setSmallIcon(R.drawable.ic_launcher_foreground)
            setContentTitle(components.app.getString(R.string.app_name))
            setContentText(components.app.getString(R.string.reverse_service_running))
            setContentIntent(components.pendingIntent)
        }


        // distinctUntilChanged drops repeated statuses and throttleLatest lets through at most one
        // every 500 ms while keeping the newest. Delivery on the main thread means isForeground is
        // read on the thread where it is written.
        subscription = SharedState.jobStatus
            .distinctUntilChanged()
            .throttleLatest(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // refresh the foreground notification while it is shown
                if (isForeground) {
                    NotificationManagerCompat.from(this).notify(1000, notificationBuilder.build())
                }
            }, { ex ->
                Logger.log("Failed to update progress: $ex")
            })



        val powerManager = getSystemService(POWER_SERVICE) as PowerManager

        // Only created here; it is acquired in onStartCommand and released in stopForegroundWork.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "RevertService:wakeLock"
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        // Depends on onCreate having set wakeLock, since it is lateinit.
        stopForegroundWork()

        subscription?.dispose()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        isForeground = true

        startForeground(1000, notificationBuilder.build())

        // The lock is acquired without a timeout and stays held until stopForegroundWork, even for
        // an intent with an unknown action.
        if (!wakeLock.isHeld) {
            wakeLock.acquire()
        }

        Logger.log("go to foreground")

        if(intent == null) {
            // Restart
            this@ReverseService.jobQueue.updateForegroundService()
            return START_NOT_STICKY
        }

        // The startForeground action needs nothing beyond the foreground entry above, and any
        // other action falls through to the return.
        when (intent.action) {
            "com.zalvavio.videoreverse.action.startForeground" -> {

            }
            "com.zalvavio.videoreverse.action.add_job" -> {
                // ELAPSED_REALTIME does not wake the device, so the resend may fire later than 60
                // seconds if the device sleeps.
                if(!JobPreconditions.isSatisfied(this)) {
                    // The alarm delivers the same intent again in a minute, which retries the job.
                    val retry = PendingIntent.getService(
                        this,
                        requestCode++,
                        intent.cloneFilter().putExtras(intent),
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
                    (getSystemService(ALARM_SERVICE) as AlarmManager)
                        .set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 60_000, retry)
                }
                else {
                    val bundle = intent.extras

                    fun isInvalidUri(str: String) : Boolean {
                        return str.isBlank()
                    }

                    // job stays null when the intent has no extras or any field fails validation.
                    val job =
                        if(bundle == null) null
                        else kotlin.run {
                            val title = bundle.getString("RevertService:JobTitle", "Untitled")
                            val inputs = bundle.getStringArrayList("RevertService:JobCmdInputUris") ?: emptyList()
                            val outputUri = bundle.getString("RevertService:JobCmdOutputUri") ?: ""
                            val outputFmt = bundle.getString("RevertService:JobCmdOutputFmt") ?: ""
                            val outputArgs = bundle.getString("RevertService:JobCmdOutputArgs") ?: ""
                            // The "{}" default parses to an empty object, which becomes an empty
                            // environment map.
                            val outputEnvVars = bundle.getString("RevertService:JobCmdOutputEnvVars") ?: "{}"

                            val jdata = try { JSONObject(outputEnvVars) }
                            catch (e: Throwable) { null }

                            // outputArgs may be empty. For example, inputs ["a", " "] are rejected
                            // because " " is blank.
                            if(inputs.isEmpty() || inputs.any(::isInvalidUri) || isInvalidUri(outputUri) || isInvalidUri(outputFmt) || jdata == null) {
                                Logger.log( "Invalid Job in bundle: $bundle")
                                null
                            } else {
                                Task(title = title, command = Command(
                                    inputUris = inputs,
                                    outputUri = outputUri,
                                    outputFmt = outputFmt,
                                    outputArgs = outputArgs,
                                    outputEnvVariables = jdata.keys().asSequence().associateWith { jdata.getString(it) }
                                ))
                            }
                        }

                    if(job == null) {
                        this@ReverseService.jobQueue.updateForegroundService()
                    }
                    else {
                        this@ReverseService.jobQueue.let {
                            // The manager is passed into the action along with the job.
                            it.runOnScheduler(PersistUriPermissionAction(job, it))
                        }
                    }
                }
            }
            "com.zalvavio.videoreverse.action.cancel_job" -> {
                val bundle = intent.extras
                // A missing bundle or id yields 0, and any id not above 0 only refreshes the
                // foreground state.
                val id = if(bundle == null) 0L else bundle.getLong("RevertService:JobId", 0)

                if(id > 0) {
                    this@ReverseService.jobQueue.let {
                        it.runOnScheduler(CancelJobByIdAction(id, it))
                    }

                } else {
                    this@ReverseService.jobQueue.updateForegroundService()
                }
            }
            "com.zalvavio.videoreverse.action.stopForeground" -> {
                // Leaves the foreground state but does not stop the service.
                stopForegroundWork()
            }
        }

        return START_NOT_STICKY
    }
}
