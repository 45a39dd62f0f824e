package app.jobs

import android.content.Context
import android.content.Intent

import androidx.lifecycle.c0_2

import app.prefs.PreferencesHelper
import app.task.Task

import com.zalvavio.videoreverse.worker.ReverseService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.io.File
import java.util.concurrent.Executors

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
     * One worker thread runs each action passed to runOnScheduler, so currentRunner is read and
     * written from that thread.
     */
    private val scheduler: o6.f_2
    internal var currentRunner: TaskRunner? = null
    val workingPaths: WorkingPaths

    internal fun isRunning(runner: TaskRunner?) = runner?.running?.get() ?: false

    init {
        this.scheduler = b7.d_2(Executors.newSingleThreadExecutor { runnable -> Thread(runnable) }, false)

        val internalPath: File = context.getDir("files", Context.MODE_PRIVATE)

        var tempDir: File

        try {
            // External storage may be missing or unusable. Any failure falls back to private
            // internal storage.
            tempDir = context.getExternalFilesDir("temp")!!
            c0_2.b(tempDir)
        } catch (t: Throwable) {
            tempDir = context.getDir("temp", Context.MODE_PRIVATE)
        }

        workingPaths = WorkingPaths(tempDir, internalPath)
        // This is the first action queued, so interrupted tasks are reset before any new work
        // starts.
        runOnScheduler(RestartInterruptedJobsAction(this))
    }

    internal fun runOnScheduler(action: () -> Unit) {
        x6.a_2 { action() }.e(scheduler).b()
    }

    /**
     * Launches the next pending job if none is running, then starts or stops the service
     * depending on the status of the current job.
     */
    internal fun updateForegroundService() {
        runOnScheduler {
            c8.a_2.a("[fore] maybeLaunchWorker")
            // A new task starts only when nothing is running, so at most one runner is active.
            if (!this.isRunning(currentRunner)) {
                val state = taskRepository.observeAllTasks()
                    .a()
                val pendingTask = state.a
                if (pendingTask != null) {
                    c8.a_2.a("[Progress] launchWorkerCoroutines")
                    // Marked 5 before launch, so after a crash RestartInterruptedJobsAction finds
                    // and resets it.
                    val nextTask = pendingTask.copy(status = 5)
                    taskRepository.updateTask(nextTask, false).b()
                    var newRunner = TaskRunner(
                        context,
                        nextTask,
                        taskRepository,
                        JobCompletedHandler(this),
                        JobFailedHandler(this),
                        workingPaths
                    )
                    currentRunner = newRunner
                    // Set before launch so the check below starts the foreground service for this
                    // runner.
                    newRunner.running.set(true)
                    newRunner.coroutineJob = GlobalScope.launch(Dispatchers.IO) {
                        newRunner.runTrim()
                    }

                }
            }

            if (isRunning(currentRunner)) {
                context.startService(
                    Intent(context, ReverseService::class.java)
                        .setAction("com.zalvavio.videoreverse.action.startForeground")
                )
                c8.a_2.a("[fore] startForeground")
            } else {
                context.startService(
                    Intent(context, ReverseService::class.java)
                        .setAction("com.zalvavio.videoreverse.action.stopForeground")
                )

                c8.a_2.a("[fore] stopForeground")
                try {
                    // Temp files are cleared only while idle. Cleanup errors are ignored.
                    c0_2.c(workingPaths.tempDirLazy.value).forEach { child ->
                        c0_2.a(child)
                    }
                } catch (ignored: Throwable) {
                }
            }
        }
    }

    companion object {
        /**
         * Broadcasts the final status and output path keyed by task id.
         */
        internal fun notifyJobDone(manager: JobManager, task: Task) {
            // Only status 1 counts towards the success total.
            if (task.status == 1) {
                manager.preferences.successJobsCount++
            }
            val intent = Intent("com.zalvavio.videoreverse.action.jobDone").apply {
                putExtra("RevertService:JobId", task.id)
                putExtra("ConverterService:TaskStatus", task.status)
                putExtra("ConverterService:TaskOutput", task.command.outpath)
            }
            manager.context.sendBroadcast(intent)
        }
    }

}
