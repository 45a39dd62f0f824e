/*
 * Prepares each test's environment and provides the waiting loops the tests use. Construction
 * links the app's ffmpeg path, records job broadcasts, then settles so JobManager's startup work
 * is done. Tests then alternate sending intents with runUntil, which advances the main looper and
 * hands every started service intent to the one service instance.
 */
package com.zalvavio.videoreverse

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import app.di.AppContainer
import app.task.Task
import com.zalvavio.videoreverse.worker.ReverseService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.CountDownLatch

/**
 * The device's and the system's part for the app under Robolectric: Debian's ffmpeg stands where
 * the app keeps its binary, services the app starts are delivered to one ReverseService, and the
 * app's job broadcasts are recorded.
 */
class Device {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Created once, so every started intent reaches the same service instance.
     */
    val service: ReverseService = Robolectric.buildService(ReverseService::class.java).create().get()
    val broadcasts = mutableListOf<Intent>()
    /**
     * Each delivery gets a new start id, as the system would give.
     */
    private var startId = 0

    init {
        val ffmpeg = AppContainer.INSTANCE.jobManager.workingPaths.ffmpegPath.toPath()
        // createSymbolicLink fails if a file or link already exists at that path.
        Files.deleteIfExists(ffmpeg)
        Files.createSymbolicLink(ffmpeg, Paths.get("/usr/bin/ffmpeg"))
        val filter = IntentFilter("com.zalvavio.videoreverse.action.jobProgress").apply {
            addAction("com.zalvavio.videoreverse.action.jobDone")
        }
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts += intent
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED)
        // Lets JobManager's startup work finish before the test acts.
        settle()
    }

    fun start(intent: Intent) = service.onStartCommand(intent, 0, ++startId)

    /**
     * Waits until JobManager has run what is queued (twice, for what that queues), then delivers
     * the services it started.
     */
    fun settle() {
        // A second round covers work that items of the first round queued behind the marker.
        repeat(2) {
            val idle = CountDownLatch(1)
            // The marker runs after everything already on the scheduler, and await blocks until it
            // has.
            AppContainer.INSTANCE.jobManager.runOnScheduler { idle.countDown() }
            idle.await()
        }
        // nextStartedService returns null when none remain, which ends the sequence.
        generateSequence { shadowOf(app).nextStartedService }.forEach { start(it) }
    }

    /**
     * Runs the main looper, delivering started services, until [done] holds.
     */
    fun runUntil(seconds: Long = 60, done: () -> Boolean) {
        // A wall-clock deadline, since job work runs on real threads beside the looper.
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "not done in $seconds s" }
            // Advances the main looper's clock by 10 ms, running posted work such as broadcasts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            generateSequence { shadowOf(app).nextStartedService }.forEach { start(it) }
            // Gives background threads time to progress between checks.
            Thread.sleep(5)
        }
    }

    fun tasks(): List<Task> =
        AppContainer.INSTANCE.taskRepository.getTasksByStatus(0, 1, 2, 3, 4, 5).blockingGet()

    /**
     * The latest done broadcast for that id, or null; matching on the id keeps jobs apart.
     */
    fun jobDone(id: Long) = broadcasts.lastOrNull {
        it.action == "com.zalvavio.videoreverse.action.jobDone" && it.getLongExtra("RevertService:JobId", 0) == id
    }
}
