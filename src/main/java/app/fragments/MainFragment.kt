/*
 * Lets the user preview a video, choose a time range on the cutter seek bar and start a job that
 * receives that range. Before the view is created, a caller sets videoUri; onCreateView then loads
 * it into a new player and sets state to loading. PlayerListener waits for the player to be ready,
 * then fills the labels and the cutter range. While the video plays, ProgressHandler moves the
 * timecode and playhead. TimeRangeListener writes leftProgress and rightProgress, which the start
 * button sends to ReverseService before ProductionFragment replaces this one. onDestroyView
 * detaches everything and releases the player.
 */
package app.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.zalvavio.videoreverse.R
import com.zalvavio.videoreverse.worker.ReverseService
import app.ads.MainFragmentBinding
import app.log.Logger
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference

class MainFragment : Fragment() {

    /**
     * Null before the view exists and after onDestroyView; PlayerListener reaches it with ?. so
     * late player events do nothing.
     */
    private var progressHandler: ProgressHandler? = null

    /**
     * Selected range in milliseconds, read when a job is started; rightProgress stays 0 until the
     * player first becomes ready.
     */
    var leftProgress = 0
    var rightProgress = 0

    private var playerListener: Player.Listener? = null
    lateinit var player: SimpleExoPlayer
    lateinit var binding: MainFragmentBinding

    /**
     * Must be set before onCreateView runs; if it is null, nothing is loaded and the start button
     * does nothing.
     */
    var videoUri: Uri? = null

    private val STATE_NONE = 0
    private val STATE_LOADING = 1
    private val STATE_READY = 2

    /**
     * Goes from none to loading in onCreateView, and from loading to ready once in PlayerListener,
     * so the cutter is set up only once per view even though ready events repeat.
     */
    private var state = STATE_NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = layoutInflater.inflate(R.layout.main_fragment, null, false)
        binding = MainFragmentBinding.bind(view)

        // Each view gets its own player, which onDestroyView releases.
        player = SimpleExoPlayer.Builder(requireContext()).build()

        binding.playerView.player = player

        // The weak reference keeps pending messages from holding the fragment in memory.
        progressHandler = ProgressHandler(WeakReference(this))

        binding.playerViewContainer.setOnClickListener {
            player.pause()
        }

        playerListener = PlayerListener(WeakReference(this))
        player.addListener(playerListener!!)

        binding.startProduction.setOnClickListener {
            val uri = videoUri ?: return@setOnClickListener
            // The current time in milliseconds gives each job its own file name in the app's
            // movies directory.
            val output = File(requireContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "reversed_${System.currentTimeMillis()}.mp4")
            // The range goes to the service as JSON in milliseconds, e.g. a cut from 2 s to 8 s
            // sends {"videoStartTime":2000,"videoEndTime":8000}.
            requireContext().startService(
                Intent(requireContext(), ReverseService::class.java)
                    .setAction("com.zalvavio.videoreverse.action.add_job")
                    .putExtra("RevertService:JobTitle", uri.lastPathSegment)
                    .putStringArrayListExtra("RevertService:JobCmdInputUris", arrayListOf(uri.toString()))
                    .putExtra("RevertService:JobCmdOutputUri", Uri.fromFile(output).toString())
                    .putExtra("RevertService:JobCmdOutputFmt", "mp4")
                    .putExtra(
                        "RevertService:JobCmdOutputEnvVars",
                        JSONObject().put("videoStartTime", leftProgress).put("videoEndTime", rightProgress).toString()
                    )
            )
            // Replacing into this fragment's own container id puts ProductionFragment in its
            // place, which also runs onDestroyView here.
            parentFragmentManager.beginTransaction().replace(id, ProductionFragment()).commit()
        }
        videoUri?.let { uri ->
            val mediaItem = MediaItem.fromUri(uri)
            // The true argument resets playback to position 0 of the new item.
            player.setMediaItems(listOf(mediaItem), true)
            player.prepare()
            state = STATE_LOADING
        }

        binding.cutter.setSeekBarUserChangeListener(TimeRangeListener(this))

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player listener and the progress loop are removed before release, so no callback
        // reads the released player.
        binding.playerView.player = null
        binding.playerViewContainer.setOnClickListener(null)
        playerListener?.let {
            player.removeListener(it)
            playerListener = null
        }

        progressHandler?.let {
            // Both are removed because the loop may be waiting either as the 30 ms runnable or as
            // an already sent message.
            it.removeCallbacks(it.updateRunnable)
            it.removeMessages(ProgressHandler.MSG_UPDATE)
            progressHandler = null
        }
        player.release()
    }

    class PlayerListener(
        private val mainFragment: WeakReference<MainFragment>
    ) : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // A short video can finish loading before it is ready, so readiness is checked too.
            if (events.containsAny(Player.EVENT_IS_LOADING_CHANGED, Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                mainFragment.get()?.let {
                    // The state check keeps this from running again when the player returns to
                    // ready after a seek or a pause.
                    if (it.player.playbackState == Player.STATE_READY && it.state == it.STATE_LOADING) {
                        it.binding.duration.text = it.formatTime(it.player.duration)
                        it.binding.startTime.text = it.formatTime(0)
                        it.binding.endTime.text = it.formatTime(it.player.duration)
                        // Cutter values are milliseconds, so the duration (a Long) is narrowed to
                        // Int.
                        it.binding.cutter.setMaxValue(it.player.duration.toInt())
                        it.binding.cutter.setLeftProgress(0)
                        it.binding.cutter.setRightProgress(it.player.duration.toInt())
                        // Set directly so that a job started without touching the cutter covers
                        // the whole video.
                        it.rightProgress = it.player.duration.toInt()
                        // Keeps the two edges at least 1000 ms apart.
                        it.binding.cutter.setProgressMinDiff(1000)
                        it.state = it.STATE_READY
                    }
                }
            }
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_IS_PLAYING_CHANGED
                )
            ) {
                mainFragment.get()?.let {
                    if (it.player.isPlaying) {
                        it.progressHandler?.let { handler ->
                            if (!handler.scheduled) {
                                handler.scheduled = true
                                handler.sendEmptyMessage(ProgressHandler.MSG_UPDATE)
                            }
                        }
                    } else {
                        // Pausing removes the next 30 ms repost, or the update message it
                        // already sent, which ends the update loop until playing sends one again.
                        it.progressHandler?.removeCallbacks(it.progressHandler!!.updateRunnable)
                        it.progressHandler?.removeMessages(ProgressHandler.MSG_UPDATE)
                        it.progressHandler?.scheduled = false
                    }
                }
            }
        }
    }

    /**
     * Runs a loop on the handler: each MSG_UPDATE redraws the timecode and playhead, then posts
     * updateRunnable 30 ms later, which sends MSG_UPDATE again. The loop ends only when
     * PlayerListener removes the pending step.
     */
    class ProgressHandler(
        val mainFragment: WeakReference<MainFragment>
    ) : Handler() {
        companion object {
            const val MSG_UPDATE = 0
        }

        /**
         * True from the time PlayerListener sends the first message until handleMessage takes it.
         */
        var scheduled: Boolean = false
        val updateRunnable = InnerRunnable(this)

        override fun handleMessage(msg: Message) {
            scheduled = false
            mainFragment.get()?.let {
                val position = it.player.currentPosition
                Logger.log("position : $position ${it.player.bufferedPosition}")
                // e.g. position 3725000 ms gives 3725 s, 62 min and 1 h, with 5 s left, so the
                // timecode reads "01:02:05".
                val seconds = position / 1000
                val minutes = seconds / 60
                val hours = minutes / 60
                val sec = seconds % 60
                val formatted = String.format("%02d:%02d:%02d", hours, minutes % 60, sec)

                it.binding.timecode.text = formatted
                it.binding.cutter.playbackVisible = true
                // Places the playhead line on the cutter at the pixel that matches the current
                // position.
                it.binding.cutter.playbackX = it.binding.cutter.progressToPx(position.toInt())
                it.binding.cutter.invalidate()
            }
            // Posting a runnable rather than a delayed message lets the pause branch remove it by
            // reference.
            postDelayed(updateRunnable, 30)
        }

        class InnerRunnable(
            private val progressHandler: ProgressHandler
        ) : Runnable {
            override fun run() {
                progressHandler.sendEmptyMessage(MSG_UPDATE)
            }
        }
    }


    /**
     * Minutes do not wrap into hours: 3725000 ms formats as "62:05".
     */
    fun formatTime(l: Long): String {
        val seconds = l / 1000
        val minutes = seconds / 60
        val sec = seconds % 60
        return String.format("%02d:%02d", minutes, sec)
    }
}
