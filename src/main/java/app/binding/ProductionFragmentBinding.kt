/*
 * Holds the production screen's status text, progress bar and the container a native ad is placed
 * into, each found by id once in bind.
 */
package app.binding

import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvavio.videoreverse.R

class ProductionFragmentBinding(
    val root: View,
    val status: TextView,
    val progress: ProgressBar,
    val container: FrameLayout
) {
    companion object {
        fun bind(view: View) = ProductionFragmentBinding(
            view,
            view.findViewById(R.id.status),
            view.findViewById(R.id.progress),
            view.findViewById(R.id.container)
        )
    }
}
