/*
 * Drives MainActivity through Robolectric and prints each screen as name: value lines. Every step
 * reads the one attached fragment through screen(), acts on its binding, then waits in
 * device.runUntil for the state the next step needs; print walks the view tree depth first.
 */
package com.zalvavio.videoreverse

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import app.fragments.MainFragment
import app.fragments.PlayerFragment
import app.fragments.ProductionFragment
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Runs the app on the video given as -Dvideo=PATH, as a user does: opens it, starts the reverse of
 * the whole video, and plays the result, printing each screen. Not part of the tests (see README).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val video = File(System.getProperty("video") ?: error("give the video as -Dvideo=PATH"))
        val device = Device()
        // setup() takes the activity through create, start and resume, so a fragment is attached
        // before screen() is first read.
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(video))).setup().get()
        // single() throws unless exactly one fragment is attached.
        fun screen() = activity.supportFragmentManager.fragments.single()
        fun show(title: String) {
            println("== $title")
            print(screen().requireView())
        }

        val main = screen() as MainFragment
        device.runUntil { main.binding.duration.text.isNotEmpty() }
        show("video opened")

        main.binding.startProduction.performClick()
        device.runUntil(seconds = 30) { (screen() as? ProductionFragment)?.binding?.status?.text?.isNotEmpty() == true }
        show("reverse started")
        // A missing status extra defaults to 1, so only an explicit 0 in job 1's done intent ends
        // the wait without the player screen.
        device.runUntil(seconds = 600) { screen() is PlayerFragment || device.jobDone(1)?.getIntExtra("ConverterService:TaskStatus", 1) == 0 }
        // The player fragment can be attached before its view exists, and requireView in show
        // would throw then.
        device.runUntil { screen().view != null }
        show("job done")
    }

    private fun print(view: View) {
        val name = if (view.id == View.NO_ID) null else view.resources.getResourceEntryName(view.id)
        when {
            // A hidden parent makes its children not shown too, so a hidden subtree prints nothing
            // although it is still walked.
            name == null || !view.isShown -> {}
            view is TextView -> println("$name: ${view.text}")
            view is ProgressBar -> println("$name: ${view.progress} %")
            view is PlayerView -> view.player?.let { println("$name: ${it.currentMediaItem?.playbackProperties?.uri}, ${it.duration} ms") }
        }
        // PlayerView's own controls are not walked.
        if (view is ViewGroup && view !is PlayerView) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
