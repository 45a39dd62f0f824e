/*
 * Copies each cutter change into MainFragment's range fields and labels, and moves the player to
 * whichever edge changed so the user sees that frame. It holds the fragment strongly and reads its
 * binding and player, so it must only be called while the fragment's view exists.
 */
package app.fragments

import com.zalvavio.videoreverse.ui.widget.VideoRangeSeekbar

class TimeRangeListener(
    private val mainFragment: MainFragment
) : VideoRangeSeekbar.UserProgressListener {
    override fun onUserProgressChanged(leftProgress: Int, rightProgress: Int, fromUser: Boolean) {
        // Seek to the edge that moved; the right edge wins if both did
        var seekTo = -1
        if (mainFragment.leftProgress != leftProgress) {
            mainFragment.leftProgress = leftProgress
            mainFragment.binding.startTime.text = mainFragment.formatTime(leftProgress.toLong())
            seekTo = leftProgress
        }
        if (mainFragment.rightProgress != rightProgress) {
            mainFragment.rightProgress = rightProgress
            mainFragment.binding.endTime.text = mainFragment.formatTime(rightProgress.toLong())
            seekTo = rightProgress
        }

        // The label shows the selected length, e.g. edges at 2000 and 8000 ms show "00:06".
        mainFragment.binding.duration.text = mainFragment.formatTime(
            (mainFragment.rightProgress - mainFragment.leftProgress).toLong()
        )
        // A value of -1 means neither edge changed, e.g. a repeated callback with the same values,
        // so no seek happens.
        if (seekTo != -1) {
            mainFragment.player.seekTo(seekTo.toLong())
        }
    }
}
