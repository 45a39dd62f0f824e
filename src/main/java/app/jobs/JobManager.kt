/*
 * Runs stored tasks one at a time and keeps a foreground service started or stopped to match.
 * Every action goes through one single-thread scheduler, so launch, cancel, finish and restart
 * steps run in the order they were queued and never overlap. On start it resets task status values
 * left from an earlier run, then queues updateForegroundService. That method reads the next
 * pending task from the repository, marks it with status 5, and runs a TaskRunner in a coroutine.
 * The runner's success and failure callbacks come back through runOnScheduler, which in turn
 * queues another updateForegroundService.
 */
package app.jobs

import android.content.Context
import android.content.Intent

import app.prefs.PreferencesHelper
import app.task.Task

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

import com.zalvavio.videoreverse.worker.ReverseService

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

import java.io.File
import java.util.concurrent.Executors

import timber.log.Timber

/**
 * Handles processing of jobs.
 *
 * **NOTE**: This class will handle insertion to database, do not add new task to database to avoid
 * adding it twice.
 */
class JobManager(
    internal val context: Context,
    internal val taskRepository: TaskRepository,
    internal val preferences: PreferencesHelper
) {

    /**
     * Single-threaded, so each action queued through runOnScheduler runs alone and in queue order.
     */
    private val scheduler: Scheduler
    /**
     * Read and written on the scheduler thread, and holds the last runner launched even after it
     * stops; use isRunning to tell whether work is live.
     */
    internal var currentRunner: TaskRunner? = null
    val workingPaths: WorkingPaths

    internal fun isRunning(runner: TaskRunner?) = runner?.running?.get() ?: false

    init {
        // The second argument false turns off executor interruption when a scheduled task is
        // disposed.
        this.scheduler = Schedulers.from(Executors.newSingleThreadExecutor { runnable -> Thread(runnable) }, false)

        val internalPath: File = context.getDir("files", Context.MODE_PRIVATE)

        var tempDir: File

        // getExternalFilesDir can return null when external storage is unavailable, so the !!
        // throws and the catch falls back to a private app directory.
        try {
            tempDir = context.getExternalFilesDir("temp")!!
            checkNotNull(tempDir)
        } catch (t: Throwable) {
            tempDir = context.getDir("temp", Context.MODE_PRIVATE)
        }

        workingPaths = WorkingPaths(tempDir, internalPath)
        // Queued before any other action can be, so tasks left with status 5 or 4 from an earlier
        // run are reset before the first launch.
        runOnScheduler(RestartInterruptedJobsAction(this))
    }

    /**
     * Fire-and-forget: the subscription is not kept, so a queued action cannot be cancelled once
     * submitted.
     */
    internal fun runOnScheduler(action: () -> Unit) {
        Completable.fromAction { action() }.subscribeOn(scheduler).subscribe()
    }

    /**
     * Launches the next pending job if none is running, then starts or stops the service
     * depending on the status of the current job.
     */
    internal fun updateForegroundService() {
        runOnScheduler {
            Timber.d("[fore] maybeLaunchWorker")
            // Starts a new runner only when no runner is live, so a call made while a job runs
            // only refreshes the service state.
            if (!this.isRunning(currentRunner)) {
                // Blocking here is possible because the repository runs its queries on its own
                // thread, not on this scheduler.
                val state = taskRepository.observeAllTasks()
                    .blockingGet()
                val pendingTask = state.value
                if (pendingTask != null) {
                    Timber.d("[Progress] launchWorkerCoroutines")
                    // The task is marked with status 5 before it starts, and this is the value
                    // RestartInterruptedJobsAction resets after a restart.
                    val nextTask = pendingTask.copy(status = 5)
                    taskRepository.updateTask(nextTask, false).subscribe()
                    var newRunner = TaskRunner(
                        context,
                        nextTask,
                        taskRepository,
                        JobCompletedHandler(this),
                        JobFailedHandler(this),
                        workingPaths
                    )
                    // currentRunner is assigned and running is set before the coroutine is
                    // launched, so the isRunning check below already sees the new job and starts
                    // the foreground service.
                    currentRunner = newRunner
                    newRunner.running.set(true)
                    // ATOMIC start means the block begins even if the job is cancelled first, so
                    // the catch below still gets a chance to mark the task failed.
                    newRunner.coroutineJob = GlobalScope.launch(Dispatchers.IO, CoroutineStart.ATOMIC) {
                        // Interruptible, so a cancel stops the blocking work and it fails. A cancel
                        // that comes before the work starts fails the task here.
                        try {
                            runInterruptible { newRunner.runTrim() }
                        } catch (e: CancellationException) {
                            // runTrim's handleError clears running, so this check keeps a task
                            // from being reported as failed twice.
                            if (newRunner.running.get()) newRunner.handleError(e, "Unexpected error : $e")
                        }
                    }

                }
            }

            // After a launch this is true, and after a finish or failure the runner has already
            // cleared running, so the service stops.
            if (isRunning(currentRunner)) {
                context.startService(
                    Intent(context, ReverseService::class.java)
                        .setAction("com.zalvavio.videoreverse.action.startForeground")
                )
                Timber.d("[fore] startForeground")
            } else {
                context.startService(
                    Intent(context, ReverseService::class.java)
                        .setAction("com.zalvavio.videoreverse.action.stopForeground")
                )

                Timber.d("[fore] stopForeground")
                // Empties the temp directory only when no job runs; a null listing makes the !!
                // throw and the error is dropped.
                try {
                    workingPaths.tempDirLazy.value.listFiles()!!.forEach { child ->
                        child.deleteRecursively()
                    }
                } catch (ignored: Throwable) {
                }
            }
        }
    }

    companion object {
        internal fun notifyJobDone(manager: JobManager, task: Task) {
            // Only status 1, the value runTrim sets on success, counts as a successful job.
            if (task.status == 1) {
                manager.preferences.successJobsCount++
            }
            // Carries the task id, final status and output path so a receiver can tell which job
            // ended and where its output is.
            val intent = Intent("com.zalvavio.videoreverse.action.jobDone").apply {
                putExtra("RevertService:JobId", task.id)
                putExtra("ConverterService:TaskStatus", task.status)
                putExtra("ConverterService:TaskOutput", task.command.outpath)
            }
            manager.context.sendBroadcast(intent)
        }
    }

}
