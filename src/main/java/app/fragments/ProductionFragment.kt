/*
 * Shows a job's progress and outcome from broadcasts, with a native ad loaded beside them.
 * onCreateView inflates the binding, registers the receiver and starts an ad load; onDestroyView
 * unregisters, destroys the ad and drops the binding, so later broadcasts find nothing to update.
 * A done broadcast with status 1 swaps this screen for a PlayerFragment on the output uri.
 */
package app.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.ads.AdLoadedListener
import app.ads.NativeAdBinder
import app.ads.NativeAdHolder
import app.binding.ProductionFragmentBinding
import com.google.android.gms.ads.AdLoader
import com.zalvavio.videoreverse.R

/**
 * Follows the running job from its broadcasts beside a native ad, then plays the output.
 */
class ProductionFragment : Fragment() {

    var binding: ProductionFragmentBinding? = null
    var nativeAd: NativeAdHolder? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts that arrive after onDestroyView see a null binding and are ignored.
            val binding = binding ?: return
            // The filter admits only the progress and done actions, so anything else reaching this
            // receiver is a done broadcast.
            if (intent.action == "com.zalvavio.videoreverse.action.jobProgress") {
                // The float percent is truncated: 56.7 becomes 56, used for both the bar and the
                // status text.
                val percent = intent.getFloatExtra("ConverterService:TaskProgress", 0f).toInt()
                binding.progress.progress = percent
                binding.status.text = getString(R.string.production_progress, percent)
            } else if (intent.getIntExtra("ConverterService:TaskStatus", 0) == 1) {
                // Status 1 means success; any other status, including a missing extra read as 0,
                // shows the failure text below.
                val output = Uri.parse(intent.getStringExtra("ConverterService:TaskOutput"))
                // Replaces this fragment within its own container id, which runs onDestroyView and
                // so ends this receiver.
                parentFragmentManager.beginTransaction()
                    .replace(id, PlayerFragment().apply { videoUri = output })
                    .commit()
            } else {
                binding.status.text = getString(R.string.production_failed)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = layoutInflater.inflate(R.layout.production_fragment, null, false)
        binding = ProductionFragmentBinding.bind(view)

        val filter = IntentFilter("com.zalvavio.videoreverse.action.jobProgress").apply {
            addAction("com.zalvavio.videoreverse.action.jobDone")
        }
        // The export flag exists from API 33; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts
        // out.
        if (Build.VERSION.SDK_INT >= 33) {
            requireContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(receiver, filter)
        }

        // The load is not cancelled in onDestroyView; the screen tests expect an ad arriving after
        // the view or the activity is gone to be destroyed instead of shown.
        AdLoader.loadAd(NativeAdBinder(AdLoadedListener(this)))
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering a receiver that is not registered throws, so this must stay paired with
        // the registration in onCreateView.
        requireContext().unregisterReceiver(receiver)
        nativeAd?.destroy()
        nativeAd = null
        binding = null
    }
}
