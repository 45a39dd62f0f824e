/*
 * Holds one task while it runs and reports its progress and outcome. The runner's work in runTrim
 * calls updateStatus to store status changes and sendProgress to broadcast progress. On an error
 * it calls handleError, which clears the running flag, stores status 0 with a readable detail and
 * calls the failure callback. The running flag and the coroutine job are shared with JobManager,
 * which reads the flag to decide whether to launch the next task and uses the job to cancel.
 */
package app.jobs

import android.content.Context
import android.content.Intent

import app.di.SharedState
import app.task.Task
import app.util.Throwables
import com.zalvavio.videoreverse.R

import kotlinx.coroutines.Job

import java.io.EOFException
import java.io.InterruptedIOException
import java.net.HttpRetryException
import java.net.ProtocolException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.SSLException

import timber.log.Timber

internal class TaskRunner(
    internal val context: Context,
    var task: Task,
    private val repository: TaskRepository,
    internal val onSuccess: (task: Task) -> Unit,
    private val onFailure: (task: Task, throwable: Throwable) -> Unit,
    workingPaths: WorkingPaths
) {

    /**
     * When notifyChange is true the write is awaited and a DAO error is thrown back to the caller.
     * When it is false the write runs in the background and the repository swallows any error. The
     * jobStatus subject is told first either way.
     */
    internal fun updateStatus(status: Int, statusDetail: String?, notifyChange: Boolean) {
        task = task.copy(status = status, statusDetail = statusDetail)
        SharedState.jobStatus.onNext(status)
        if (notifyChange) {
            repository.updateTask(task, false).blockingAwait()
        } else
            repository.updateTask(task, true).subscribe()
    }

    var coroutineJob: Job? = null

    /**
     * Set by JobManager before launch and cleared by handleError or by runTrim on success;
     * JobManager reads it on its scheduler thread, hence the atomic.
     */
    val running = AtomicBoolean(false)

    var progress = 0f
    var videoEndTime = 10 * 1000L
    var videoStartTime = 0L
    var audioEndTime = 10 * 1000L
    var audioStartTime = 0L

    /**
     * Cancelling the coroutine interrupts the thread inside runInterruptible, so a Thread.sleep or
     * interruptible I/O in runTrim throws and the task fails through handleError.
     */
    fun cancel() {
        coroutineJob?.let {
            if (it.isActive) {
                it.cancel(CancellationException())
                Timber.d("Task was cancelled.")
            }
        }
    }


    fun handleError(t: Throwable, prefix: String) {
        // Cleared first, so the manager's CancellationException catch does not report again and
        // the next updateForegroundService sees no live job.
        running.set(false)
        // Errors caused by unknown host, SSL, socket, protocol or HTTP retry exceptions, or with
        // "unexpected end of stream" in the message, show the network error string. Any other
        // error shows the given prefix.
        val statusDetail = when {
            Throwables.isCausedBy(UnknownHostException::class.java, t) || Throwables.isCausedBy(SSLException::class.java, t)
                    || Throwables.isCausedBy(SocketException::class.java, t) -> context.getString(
                R.string.network_error
            )
            t.message?.contains("unexpected end of stream", ignoreCase = true) == true
                    || Throwables.isCausedBy(ProtocolException::class.java, t) || Throwables.isCausedBy(HttpRetryException::class.java, t) ->
                context.getString(R.string.network_error)
            else -> prefix
        }
        // The failed status is written and awaited before the failure callback runs.
        updateStatus(0, statusDetail, true)
        onFailure(task, t)

        // Logs once per planted Timber tree so each tree records the error with the prefix as its
        // message.
        for (tree in Timber.forest()) {
            tree.e(t, "%s", prefix)
        }

        // the outcome of this check is not used
        if (t.javaClass != CancellationException::class.java
            && !Throwables.isCausedBy(InterruptedException::class.java, t)
            && !Throwables.isCausedBy(InterruptedIOException::class.java, t)
            && !Throwables.isCausedBy(UnknownHostException::class.java, t)
            && !Throwables.isCausedBy(SSLException::class.java, t)
            && !Throwables.isCausedBy(SocketException::class.java, t)
            && !Throwables.isCausedBy(EOFException::class.java, t)
            && !Throwables.isCausedBy(HttpRetryException::class.java, t)
            && !Throwables.isCausedBy(ProtocolException::class.java, t)
        ) {
            t.message?.contains("ENOSPC", ignoreCase = false)
        }
    }

    /**
     * Takes a fraction and sends a percentage, so 0.56 goes out as 56.
     */
    fun sendProgress(progress: Float) {
        val intent = Intent("com.zalvavio.videoreverse.action.jobProgress").apply {
            putExtra("ConverterService:TaskProgress", progress * 100)
        }

        context.sendBroadcast(intent)
    }
}
