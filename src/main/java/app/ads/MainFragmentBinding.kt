/*
 * Looks up, once per inflated main_fragment view, the player and its container, the timecode, the
 * range seekbar, the three time labels and the start button, so callers read fields instead of
 * repeating findViewById.
 */
package app.ads

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerView
import com.zalvavio.videoreverse.R
import com.zalvavio.videoreverse.ui.widget.VideoRangeSeekbar

/**
 * The views of main_fragment that MainFragment uses.
 */
class MainFragmentBinding(
    val root: View,
    val playerViewContainer: FrameLayout,
    val playerView: PlayerView,
    val timecode: TextView,
    val cutter: VideoRangeSeekbar,
    val startTime: TextView,
    val duration: TextView,
    val endTime: TextView,
    val startProduction: Button
) {
    companion object {
        /**
         * Each findViewById call takes its view type from the matching constructor parameter; an
         * id missing from the layout passes null to a non-null parameter and fails here, at bind
         * time.
         */
        fun bind(view: View) = MainFragmentBinding(
            view,
            view.findViewById(R.id.playerViewContainer),
            view.findViewById(R.id.playerView),
            view.findViewById(R.id.timecode),
            view.findViewById(R.id.cutter),
            view.findViewById(R.id.startTime),
            view.findViewById(R.id.duration),
            view.findViewById(R.id.endTime),
            view.findViewById(R.id.startProduction)
        )
    }
}
