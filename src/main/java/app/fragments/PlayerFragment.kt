/*
 * Plays the video at videoUri as soon as the view is created, with no range selection or progress
 * tracking. Each view builds its own player and releases it in onDestroyView, where binding is
 * also cleared so the view is not kept afterwards.
 */
package app.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.zalvavio.videoreverse.R
import app.binding.PlayerFragmentBinding

class PlayerFragment : Fragment() {

    private lateinit var player: SimpleExoPlayer
    private var binding: PlayerFragmentBinding? = null

    var videoUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = layoutInflater.inflate(R.layout.player_fragment, null, false)
        binding = PlayerFragmentBinding.bind(view)

        player = SimpleExoPlayer.Builder(requireContext()).build()
        binding?.playerView?.player = player

        // If videoUri was not set before the view was created, the player stays empty.
        videoUri?.let { uri ->
            val mediaItem = MediaItem.fromUri(uri)
            player.setMediaItems(listOf(mediaItem), true)
            player.prepare()
            player.play()
        }
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        player.release()
        binding?.playerView?.player = null
        binding = null
    }
}
