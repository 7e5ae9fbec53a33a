/*
 * Shows the catchup channel list from the activity-scoped HomeViewModel and opens a per-channel
 * EPG screen when a row is tapped. onViewCreated builds the adapter and asks the view model to
 * load all catchup channels. It then collects the catchupChannels state for the life of the view,
 * switching between a progress bar, the list and an empty or error message. Because the view model
 * is scoped to the activity, its state outlives this fragment being replaced and later restored
 * from the back stack.
 */
package com.vallador.player.ui.catchup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallador.player.R
import com.vallador.player.ui.HomeViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class CatchupFragment : Fragment() {

    /**
     * Assigned in onViewCreated; reading it before then throws.
     */
    lateinit var channelAdapter: CatchupChannelAdapter
    private val viewModel: HomeViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_catchup, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rvChannels: RecyclerView = view.findViewById(R.id.rvChannels)
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
        val tvEmpty: TextView        = view.findViewById(R.id.tvEmpty)
        val tvHeader: TextView       = view.findViewById(R.id.tvHeader)

        tvHeader.text = "Catchup / TV Archive"

        // Channel adapter — tap opens EPG fragment for that channel
        channelAdapter = CatchupChannelAdapter { stream ->
            // Navigate to CatchupEpgFragment for this channel
            val epgFragment = CatchupEpgFragment.newInstance(
                streamId        = stream.streamId,
                channelName     = stream.name,
                icon            = stream.streamIcon,
                archiveDays     = stream.tvArchiveDuration
            )
            // Replacing contentContainer and adding a back stack entry lets Back return to this
            // list; the view is then recreated and onViewCreated runs again.
            parentFragmentManager.beginTransaction()
                .replace(R.id.contentContainer, epgFragment)
                .addToBackStack("catchup_epg")
                .commit()
        }

        rvChannels.layoutManager = LinearLayoutManager(requireContext())
        rvChannels.adapter = channelAdapter
        rvChannels.isFocusable = true
        // With FOCUS_AFTER_DESCENDANTS the list takes focus itself only when no row accepts it,
        // which the focus fallback below relies on.
        rvChannels.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        // Runs on every view creation, including each return from the EPG screen.
        viewModel.loadAllCatchupChannels()

        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest cancels handling of an older state when a newer one arrives, and
            // collection ends when the view lifecycle scope is destroyed.
            viewModel.catchupChannels.collectLatest { state ->
                if (state.isLoading) {
                    progressBar.visibility = View.VISIBLE
                    tvEmpty.visibility = View.GONE
                } else {
                    // Data wins over error: a state that carries both shows the list and ignores
                    // the message.
                    state.data?.let { channels ->
                        progressBar.visibility = View.GONE
                        channelAdapter.submitList(channels)
                        // Focus the first item, falling back to the list itself
                        rvChannels.postDelayed({
                            rvChannels.scrollToPosition(0)
                            rvChannels.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                                ?: rvChannels.requestFocus()
                        }, 120L)
                        if (channels.isNotEmpty()) {
                            tvEmpty.visibility = View.GONE
                        } else {
                            tvEmpty.text = "No catchup channels available.\nYour provider may not support TV archive."
                            tvEmpty.visibility = View.VISIBLE
                        }
                    } ?: run {
                        // A state that is not loading and has neither data nor error changes
                        // nothing, so the previous visibility stays in place.
                        if (state.error != null) {
                            progressBar.visibility = View.GONE
                            tvEmpty.text = "Error: ${state.error}"
                            tvEmpty.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }
}
