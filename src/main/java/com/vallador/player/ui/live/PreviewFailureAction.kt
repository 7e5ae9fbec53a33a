/*
 * Handles a failed preview by recording the URL's failure with SharedPlayerHolder, then on the UI
 * thread hiding the progress bar and surface and showing linearLayout5.
 */
package com.vallador.player.ui.live

import android.view.View
import com.vallador.player.ui.player.SharedPlayerHolder

internal class PreviewFailureAction(
    private val url: String,
    private val fragment: LiveFragment,
) : () -> Unit {
    override fun invoke() {
        SharedPlayerHolder.recordFailure(url)
        fragment.activity?.runOnUiThread {
            // The fragment's views may have been destroyed before this posted block runs, so the
            // update is skipped then.
            if (fragment._binding == null) return@runOnUiThread
            fragment.binding.progressBar3.visibility = View.GONE
            fragment.binding.linearLayout5.visibility = View.VISIBLE
            fragment.binding.surfaceView.visibility = View.INVISIBLE
        }
    }
}
