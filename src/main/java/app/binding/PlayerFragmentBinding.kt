/*
 * Pairs a player screen's root view with its PlayerView, found once by id in bind.
 */
package app.binding

import android.view.View
import com.google.android.exoplayer2.ui.PlayerView
import com.zalvavio.videoreverse.R

class PlayerFragmentBinding(val root: View, val playerView: PlayerView) {
    companion object {
        fun bind(view: View) = PlayerFragmentBinding(view, view.findViewById(R.id.playerView))
    }
}
