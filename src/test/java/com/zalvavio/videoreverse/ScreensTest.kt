/*
 * Drives the app's screens under Robolectric with the test mp4: MainActivity opened on a VIEW
 * intent, the range seekbar by touch, playback and pausing, the start button's add_job intent, the
 * production screen's handling of broadcasts, and ad delivery through AdLoader.serve. Each test
 * builds a Device first, so ffmpeg, the service and the broadcast log are in place before any
 * screen starts a job.
 */
package com.zalvavio.videoreverse

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.fragments.MainFragment
import app.fragments.PlayerFragment
import app.fragments.ProductionFragment
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.internal.ads.k9
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var device: Device
    private lateinit var activity: ActivityController<MainActivity>
    private val mp4 = Uri.fromFile(File(System.getProperty("test.mp4")))

    @Before
    fun setUp() {
        device = Device()
    }

    /**
     * single() throws unless exactly one fragment is present, so every lookup also checks that
     * screens replace each other.
     */
    private fun fragment() = activity.get().supportFragmentManager.fragments.single()

    private fun open(): MainFragment {
        // setup() takes the activity through create, start and resume; the intent's data means the
        // picker is never launched.
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, mp4)).setup()
        val fragment = fragment() as MainFragment
        // The duration label fills in only after the player has loaded the file.
        device.runUntil { fragment.binding.duration.text.isNotEmpty() }
        return fragment
    }

    private fun startProduction(): ProductionFragment {
        val main = open()
        // The click commits a fragment change; idling the main looper applies it before fragment()
        // reads it.
        main.binding.startProduction.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return fragment() as ProductionFragment
    }

    /**
     * A synthetic touch at x pixels with y fixed at 10; downTime and metaState are 0.
     */
    private fun touch(view: View, action: Int, x: Int) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x.toFloat(), 10f, 0))

    @Test
    fun openingAVideoShowsItsLengthAndTheFullRange() {
        val main = open()
        // The clip is expected to be five seconds long, and the initial range covers all of it.
        assertEquals("00:05", main.binding.duration.text.toString())
        assertEquals("00:00", main.binding.startTime.text.toString())
        assertEquals("00:05", main.binding.endTime.text.toString())
        assertEquals(0, main.binding.cutter.getLeftProgress())
        assertEquals(main.player.duration.toInt(), main.binding.cutter.getRightProgress())
        // The edges keep 1000 ms apart.
        main.binding.cutter.setLeftProgress(main.player.duration.toInt() - 500)
        // With a clip of about 5000 ms, a left edge at 4500 would leave less than 1000 ms before
        // the right, so the move is refused and the left stays at 0.
        assertEquals(0, main.binding.cutter.getLeftProgress())
    }

    @Test
    fun draggingTheLeftThumbMovesTheStartAndSeeks() {
        val main = open()
        val cutter = main.binding.cutter
        // Press the left thumb at progress 0, drag to the pixel for 2000 ms, and release there.
        touch(cutter, MotionEvent.ACTION_DOWN, cutter.progressToPx(0))
        touch(cutter, MotionEvent.ACTION_MOVE, cutter.progressToPx(2000))
        touch(cutter, MotionEvent.ACTION_UP, cutter.progressToPx(2000))

        // Converting to pixels and back can land slightly short of 2000.
        assertTrue(main.leftProgress in 1900..2000)
        assertEquals(main.formatTime(main.leftProgress.toLong()), main.binding.startTime.text.toString())
        // The duration label shows the selected span, right minus left.
        assertEquals(
            main.formatTime((main.rightProgress - main.leftProgress).toLong()),
            main.binding.duration.text.toString()
        )
        // Releasing the thumb seeks the player to the new start.
        assertEquals(main.leftProgress.toLong(), main.player.currentPosition)
    }

    @Test
    fun playingMovesTheTimecodeAndPlayheadAndATapPauses() {
        val main = open()
        main.player.play()
        // The looper loop lets playback advance in real time until a second has passed and the
        // timecode is set.
        device.runUntil { main.player.currentPosition >= 1000 && main.binding.timecode.text.isNotEmpty() }
        // The timecode shows hours, minutes and seconds, so a position of one to nine seconds
        // starts with 00:00:0.
        assertTrue(main.binding.timecode.text.toString().startsWith("00:00:0"))
        assertTrue(main.binding.cutter.playbackVisible)
        assertTrue(main.binding.cutter.playbackX > main.binding.cutter.progressToPx(0))

        // The tap comes late, with the next update already due: the updates still stop.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 100)
        // Tapping the player container pauses playback.
        main.binding.playerViewContainer.performClick()
        assertFalse(main.player.playWhenReady)
        // The first idle lets any update already due run; the timecode is then cleared, and the
        // second idle proves nothing was still scheduled to refill it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        main.binding.timecode.text = ""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("", main.binding.timecode.text.toString())
    }

    @Test
    fun theStartButtonQueuesTheRangeAndShowsProduction() {
        startProduction()
        // allStartedServices keeps every started intent, delivered or not, so the add_job intent
        // can be inspected here.
        val job = shadowOf(device.app).allStartedServices.single { it.action!!.endsWith("add_job") }
        assertEquals(arrayListOf(mp4.toString()), job.getStringArrayListExtra("RevertService:JobCmdInputUris"))
        assertTrue(job.getStringExtra("RevertService:JobCmdOutputUri")!!.endsWith(".mp4"))
        val env = JSONObject(job.getStringExtra("RevertService:JobCmdOutputEnvVars")!!)
        // The whole clip is queued: start 0 and an end of at least its 5000 ms.
        assertEquals(0, env.getInt("videoStartTime"))
        assertTrue(env.getInt("videoEndTime") >= 5000)
    }

    @Test
    fun productionShowsProgressThenPlaysTheOutput() {
        val production = startProduction()
        // Sent directly with no job running; 56f shows as 56.
        device.app.sendBroadcast(Intent("com.zalvavio.videoreverse.action.jobProgress").putExtra("ConverterService:TaskProgress", 56f))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(56, production.binding!!.progress.progress)

        val done = Intent("com.zalvavio.videoreverse.action.jobDone").putExtra("ConverterService:TaskOutput", mp4.toString())
        // Status 0 on a done broadcast shows the failure text and keeps this screen.
        device.app.sendBroadcast(Intent(done).putExtra("ConverterService:TaskStatus", 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(device.app.getString(R.string.production_failed), production.binding!!.status.text.toString())

        // Status 1 replaces the screen with a PlayerFragment that starts playing the output uri.
        device.app.sendBroadcast(Intent(done).putExtra("ConverterService:TaskStatus", 1))
        shadowOf(Looper.getMainLooper()).idle()
        val player = (fragment() as PlayerFragment).requireView().findViewById<PlayerView>(R.id.playerView).player!!
        assertEquals(mp4, player.currentMediaItem!!.playbackProperties!!.uri)
        assertTrue(player.playWhenReady)
    }

    @Test
    fun aLoadedAdShowsInTheProductionScreen() {
        val production = startProduction()
        // Only headline and body are given, so the call to action and icon views are expected
        // hidden.
        AdLoader.serve(k9(headline = "Headline", body = "Body"))
        val ad = production.binding!!.container.getChildAt(0) as NativeAdView
        assertEquals("Headline", (ad.headlineView as TextView).text.toString())
        assertEquals("Body", (ad.bodyView as TextView).text.toString())
        assertEquals(View.INVISIBLE, ad.callToActionView!!.visibility)
        assertEquals(View.GONE, ad.iconView!!.visibility)
    }

    @Test
    fun anAdForADestroyedActivityIsDestroyed() {
        // The container reference is taken before destruction so its child count can be checked
        // afterwards.
        val container = startProduction().binding!!.container
        val ad = k9(headline = "Headline")
        device.app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // The activity is destroyed while its fragments are still attached.
            override fun onActivityDestroyed(activity: Activity) = AdLoader.serve(ad)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
        // Destruction triggers the callback that serves the object; it must end destroyed and
        // never be added to the container.
        activity.pause().stop().destroy()
        assertTrue(ad.destroyed)
        assertEquals(0, container.childCount)
    }

    @Test
    fun anAdForADetachedFragmentIsDestroyed() {
        startProduction()
        // A done broadcast with status 1 replaces ProductionFragment, detaching it before anything
        // is served.
        device.app.sendBroadcast(
            Intent("com.zalvavio.videoreverse.action.jobDone")
                .putExtra("ConverterService:TaskStatus", 1).putExtra("ConverterService:TaskOutput", mp4.toString())
        )
        shadowOf(Looper.getMainLooper()).idle()
        val ad = k9(headline = "Headline")
        // Served after the fragment is detached, it must be destroyed rather than shown.
        AdLoader.serve(ad)
        assertTrue(ad.destroyed)
    }
}
