/*
 * Runs whole reverse jobs under Robolectric against a real ffmpeg and the mp4 named by the
 * test.mp4 system property. Jobs are queued through JobManager as the service would queue them,
 * driven forward by Device, and checked through the task rows, the recorded broadcasts and the
 * output probed with ffprobe. The cases are a successful range, a failure followed by the next
 * job, the network error text, cancellation, and recovery after an interrupted run.
 */
package app.jobs

import android.content.Intent
import android.net.Uri
import app.di.AppContainer
import app.task.Command
import app.task.Task
import com.zalvavio.videoreverse.Device
import com.zalvavio.videoreverse.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.UnknownHostException
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private lateinit var device: Device
    private val manager get() = AppContainer.INSTANCE.jobManager
    /**
     * File(null) throws, so the test run must set test.mp4.
     */
    private val mp4 = File(System.getProperty("test.mp4"))

    @Before
    fun setUp() {
        device = Device()
    }

    /**
     * Every task trims 1000 to 3000 ms, so a full run yields a 2 s output.
     */
    private fun task(input: File, output: File, status: Int = 3) = Task(
        title = "t", status = status, command = Command(
            listOf(Uri.fromFile(input).toString()), Uri.fromFile(output).toString(), "mp4", "",
            mapOf("videoStartTime" to "1000", "videoEndTime" to "3000")
        )
    )

    /** Queues as ReverseService does for a good add_job bundle. */
    private fun queue(input: File, output: File) =
        manager.runOnScheduler(PersistUriPermissionAction(task(input, output), manager))

    /**
     * Hands the cancel intent straight to the service, as Device does for started intents.
     */
    private fun cancel(id: Long) = device.start(
        Intent("com.zalvavio.videoreverse.action.cancel_job").putExtra("RevertService:JobId", id)
    )

    /**
     * Null once the row is gone, which is how the cancel test sees a deleted task.
     */
    private fun status(id: Long) = device.tasks().firstOrNull { it.id == id }?.status

    @Test
    fun jobReversesTheChosenRange() {
        val out = File(device.app.cacheDir, "out.mp4")
        // The ids 1 and 2 used below rely on queueing into an empty table.
        queue(mp4, out)
        device.runUntil { device.jobDone(1) != null }

        val done = device.jobDone(1)!!
        assertEquals(1, done.getIntExtra("ConverterService:TaskStatus", -1))
        assertEquals(Uri.fromFile(out).toString(), done.getStringExtra("ConverterService:TaskOutput"))
        assertEquals(1, status(1))
        assertEquals(1, AppContainer.INSTANCE.preferences.successJobsCount)
        // Progress extras are percentages, unlike the 0..1 fractions VideoEditor reports; the test
        // pins the first value, one middle value and the last.
        val progress = device.broadcasts.filter { it.action!!.endsWith("jobProgress") }
            .map { it.getFloatExtra("ConverterService:TaskProgress", -1f) }
        assertEquals(9f, progress.first(), 0.01f)
        assertTrue(progress.any { abs(it - 56f) < 0.01f })
        assertEquals(100f, progress.last(), 0.01f)

        // The output is 1000..3000 ms reversed: 2 s long, opening on the range's last frame.
        assertEquals(2.0, ffprobeDuration(out), 0.1)
        val first = frame(out, 0.0)
        // The output's first frame must resemble the input near 2.96 s, the range's end, more than
        // at 1.0 s, its start.
        assertTrue(difference(first, frame(mp4, 2.96)) < difference(first, frame(mp4, 1.0)))

        // Once the queue is empty the service leaves the foreground, and the temporary directory
        // must be left empty.
        device.runUntil { shadowOf(device.service).isForegroundStopped }
        assertTrue(manager.workingPaths.tempDirLazy.value.list()!!.isEmpty())
    }

    @Test
    fun failedJobEndsWithStatus0DeletesSmallOutputAndNextStarts() {
        // A one-byte file already at the output path; after the failure it must be gone.
        val out = File(device.app.cacheDir, "small.mp4").apply { writeText("x") }
        // A missing input makes ffmpeg exit non-zero, which surfaces as the IOException text in
        // statusDetail.
        queue(File("/missing.mp4"), out)
        queue(mp4, File(device.app.cacheDir, "next.mp4"))
        device.runUntil { device.jobDone(1) != null }

        assertEquals(0, device.jobDone(1)!!.getIntExtra("ConverterService:TaskStatus", -1))
        val failed = device.tasks().first { it.id == 1L }
        assertEquals(0, failed.status)
        assertTrue(failed.statusDetail, failed.statusDetail!!.startsWith("Unexpected error : java.io.IOException: ffmpeg exited"))
        assertFalse(out.exists())
        // The second job starts after the first failed and is then cancelled, so the test does not
        // wait for a full run.
        device.runUntil { status(2) == 5 }
        cancel(2)
        device.runUntil { device.jobDone(2) != null }
    }

    @Test
    fun networkFailuresReadAsNetworkError() {
        // Built directly with no-op callbacks, so handleError can be called alone.
        val runner = TaskRunner(
            device.app, task(mp4, mp4), AppContainer.INSTANCE.taskRepository, {}, { _, _ -> }, manager.workingPaths
        )
        // The UnknownHostException sits one cause deep; the detail must become the network error
        // string instead of the text passed in.
        runner.handleError(RuntimeException(UnknownHostException("host")), "Unexpected error : host")
        assertEquals(device.app.getString(R.string.network_error), runner.task.statusDetail)
    }

    @Test
    fun cancelStopsTheRunningJobAndDeletesAWaitingOne() {
        queue(mp4, File(device.app.cacheDir, "one.mp4"))
        queue(mp4, File(device.app.cacheDir, "two.mp4"))
        // While one job runs, the other stays waiting at status 3.
        device.runUntil { status(1) == 5 && status(2) == 3 }

        // Cancelling a waiting job removes its row instead of marking it.
        cancel(2)
        device.runUntil { status(2) == null }
        // Far sooner than the job would take to end by itself.
        cancel(1)
        device.runUntil(seconds = 5) { device.jobDone(1) != null }
        // A cancelled running job ends as a failure, status 0.
        assertEquals(0, device.jobDone(1)!!.getIntExtra("ConverterService:TaskStatus", -1))
        assertEquals(0, status(1))
        device.runUntil { shadowOf(device.service).isForegroundStopped }
    }

    @Test
    fun restartResetsInterruptedTasksAndRunsThem() {
        val repository = AppContainer.INSTANCE.taskRepository
        // Rows left at 5 and 4, as if a run and a preparation had been cut off.
        repository.insertTask(task(mp4, File(device.app.cacheDir, "one.mp4"), status = 5)).blockingGet()
        repository.insertTask(task(mp4, File(device.app.cacheDir, "two.mp4"), status = 4)).blockingGet()

        // Only constructing a second JobManager over the same repository happens before the wait,
        // so that construction is what recovers both rows.
        val restarted = JobManager(device.app, repository, AppContainer.INSTANCE.preferences)
        device.runUntil { status(1) == 5 && status(2) == 2 }
        assertEquals("Ready to restart", device.tasks()[0].statusDetail)
        assertEquals("Ready to prepare again", device.tasks()[1].statusDetail)
        // Each cancel ends the running task: task 1 first, then task 2 runs and ends at 0.
        restarted.runOnScheduler(CancelRunningJobAction(restarted))
        device.runUntil { status(2) == 5 }
        restarted.runOnScheduler(CancelRunningJobAction(restarted))
        device.runUntil { status(2) == 0 }
    }

    /**
     * Runs any tool with stderr discarded, fails the test on a non-zero exit, and returns stdout.
     */
    private fun ffmpeg(vararg args: String): ByteArray {
        val process = ProcessBuilder(*args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        return process.inputStream.readBytes().also { assertEquals(0, process.waitFor()) }
    }

    /**
     * ffprobe prints only the container duration in seconds, such as 2.000000.
     */
    private fun ffprobeDuration(file: File) = String(
        ffmpeg("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path)
    ).trim().toDouble()

    /** The frame at [seconds] as 64x48 grey pixels. */
    private fun frame(file: File, seconds: Double) = ffmpeg(
        "ffmpeg", "-nostdin", "-ss", "$seconds", "-i", file.path, "-frames:v", "1",
        "-s", "64x48", "-pix_fmt", "gray", "-f", "rawvideo", "-"
    )

    /**
     * Bytes are masked to 0..255 before subtracting; the distance sums 64x48 = 3072 pixel
     * differences.
     */
    private fun difference(a: ByteArray, b: ByteArray) =
        a.indices.sumOf { abs((a[it].toInt() and 255) - (b[it].toInt() and 255)) }
}
