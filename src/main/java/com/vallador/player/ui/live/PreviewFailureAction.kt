package com.vallador.player.ui.live

import android.view.View
import com.vallador.player.ui.player.SharedPlayerHolder

internal class PreviewFailureAction(
    private val url: String,
    private val fragment: LiveFragment,
) : () -> Unit {
    override fun invoke() {
        // Recorded before the UI hop, so it happens even without an activity.
        SharedPlayerHolder.recordFailure(url)
        fragment.activity?.runOnUiThread {
            // View may already be destroyed.
            if (fragment._binding == null) return@runOnUiThread
            fragment.binding.p.visibility = View.GONE
            fragment.binding.r.visibility = View.VISIBLE
            fragment.binding.u.visibility = View.INVISIBLE
        }
    }
}
