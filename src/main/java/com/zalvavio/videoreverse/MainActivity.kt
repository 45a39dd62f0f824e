/*
 * Chooses what MainFragment plays: the uri in the launching intent, or else one the user picks
 * from documents; cancelling the picker adds no fragment.
 */
package com.zalvavio.videoreverse

import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.fragments.MainFragment

/**
 * Opens the video given in the intent's data, or one picked from the documents, in MainFragment.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Registered as a field so it exists before the activity starts, as the result API requires.
     */
    private val pickVideo = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(::showVideo)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores MainFragment itself, so neither a second one
        // nor the picker appears.
        if (savedInstanceState == null) {
            intent.data?.let(::showVideo) ?: pickVideo.launch(arrayOf("video/*"))
        }
    }

    private fun showVideo(uri: Uri) {
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, MainFragment().apply { videoUri = uri })
            .commit()
    }
}
