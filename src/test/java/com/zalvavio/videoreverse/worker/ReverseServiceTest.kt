/*
 * Sends add_job and cancel_job intents to the reverse service through Device.start. It then checks
 * what the service stored and what Robolectric shadows recorded: the foreground notification, the
 * wake lock and a retry alarm. Each test waits with runUntil or settle before it asserts on
 * device.tasks().
 */
package com.zalvavio.videoreverse.worker

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import com.zalvavio.videoreverse.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReverseServiceTest {
    private lateinit var device: Device
    /**
     * Read when the class is built, so without -Dtest.mp4 File gets null and every test fails
     * before it runs.
     */
    private val input = Uri.fromFile(File(System.getProperty("test.mp4"))).toString()

    @Before
    fun setUp() {
        device = Device()
    }

    /**
     * env is a JSON object string; its videoStartTime and videoEndTime land in the stored command,
     * as the first test checks.
     */
    private fun addJob(inputs: List<String>, output: String, env: String) =
        Intent("com.zalvavio.videoreverse.action.add_job")
            .putStringArrayListExtra("RevertService:JobCmdInputUris", ArrayList(inputs))
            .putExtra("RevertService:JobCmdOutputUri", output)
            .putExtra("RevertService:JobCmdOutputFmt", "mp4")
            .putExtra("RevertService:JobCmdOutputEnvVars", env)

    @Test
    fun addJobStoresTheTaskAndRunsInTheForeground() {
        val output = Uri.fromFile(File(device.app.cacheDir, "out.mp4")).toString()
        device.start(addJob(listOf(input), output, """{"videoStartTime":1000,"videoEndTime":3000}"""))
        // singleOrNull gives null for zero or several tasks, so the wait goes on until exactly one
        // task has status 5.
        device.runUntil { device.tasks().singleOrNull()?.status == 5 }
        device.settle()

        val command = device.tasks().single().command
        assertEquals(listOf(input), command.inputUris)
        assertEquals(output, command.outputUri)
        assertEquals(1000L to 3000L, command.videoStartTime to command.videoEndTime)
        assertNotNull(shadowOf(device.service).lastForegroundNotification)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        // Once the queue is idle, stopForeground releases the wake lock.
        device.start(Intent("com.zalvavio.videoreverse.action.cancel_job").putExtra("RevertService:JobId", 1L))
        // Waits for both job 1's done intent and stopForeground, so the wake lock is not checked
        // too early.
        device.runUntil { device.jobDone(1) != null && shadowOf(device.service).isForegroundStopped }
        assertFalse(wakeLock.isHeld)
    }

    @Test
    fun badBundlesAreNotQueued() {
        val output = Uri.fromFile(File(device.app.cacheDir, "out.mp4")).toString()
        // Three bad bundles: no input, a blank output and an env that is not JSON; none of them
        // may add a task.
        device.start(addJob(emptyList(), output, "{}"))
        device.start(addJob(listOf(input), " ", "{}"))
        device.start(addJob(listOf(input), output, "{not json"))
        device.settle()
        assertTrue(device.tasks().isEmpty())
    }

    @Test
    fun aJobAddedWhileNotificationsAreOffIsRetriedLater() {
        val notifications = shadowOf(device.app.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        val output = Uri.fromFile(File(device.app.cacheDir, "out.mp4")).toString()
        device.start(addJob(listOf(input), output, "{}"))
        device.settle()
        assertTrue(device.tasks().isEmpty())

        notifications.setNotificationsEnabled(true)
        // The rejected job leaves a retry alarm; !! fails the test if none was scheduled.
        val alarm = shadowOf(device.app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // Replays the alarm's PendingIntent intent into the service, as if the alarm had fired.
        device.start(shadowOf(alarm.operation).savedIntent)
        device.settle()
        assertEquals(listOf(input), device.tasks().single().command.inputUris)
    }
}
