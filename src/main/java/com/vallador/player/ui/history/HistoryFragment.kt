/*
 * Shows the activity's shared watch history as a list with four filter tabs: All, Live, Vod and
 * Series. onViewCreated wires each tab to highlight itself through setFilterActive and to pass a
 * type string, or null for All, to HomeViewModel.setHistoryFilter. It then resets the view to All
 * and collects filteredHistory for the view's lifetime. Each list it receives goes to
 * HistoryAdapter and also decides whether the empty message shows. Tapping a row hands the entry
 * to playFromHistory.
 */
package com.vallador.player.ui.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vallador.player.R
import com.vallador.player.ui.HomeViewModel
import com.vallador.player.utils.setupLongPressTouch

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class HistoryFragment : Fragment() {

    /**
     * Scoped to the activity, so the history data is shared with other fragments of that activity
     * and outlives this view; each new view clears the filter.
     */
    private val viewModel: HomeViewModel by
        activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_history,
            container,
            false
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(
            view,
            savedInstanceState
        )
        // rv and tvEmpty are used without null checks, so fragment_history must contain both ids,
        // while the tab views may be missing.
        val rv = view.findViewById<RecyclerView>(
            R.id.rvHistory
        )
        val tvEmpty = view.findViewById<TextView>(
            R.id.tvEmpty
        )
        val tabAll = view.findViewById<TextView>(
            R.id.filterAll
        )
        val tabLive = view.findViewById<TextView>(
            R.id.filterLive
        )
        val tabVod = view.findViewById<TextView>(
            R.id.filterVod
        )
        val tabSeries = view.findViewById<TextView>(
            R.id.filterSeries
        )
        // Playback is left to the activity-scoped view model.
        val adapter = HistoryAdapter { item ->
            viewModel.playFromHistory(item)
        }
        rv.layoutManager =
            LinearLayoutManager(requireContext())
        rv.adapter = adapter
        // The filter strings match the types HistoryAdapter labels ("live", "vod", "series"), and
        // null means no filtering.
        tabAll?.setOnClickListener {
            setFilterActive(
                tabAll, tabLive, tabVod, tabSeries, tabAll
            )
            viewModel.setHistoryFilter(null)
        }
        tabLive?.setOnClickListener {
            setFilterActive(
                tabAll, tabLive, tabVod, tabSeries, tabLive
            )
            viewModel.setHistoryFilter("live")
        }
        tabVod?.setOnClickListener {
            setFilterActive(
                tabAll, tabLive, tabVod, tabSeries, tabVod
            )
            viewModel.setHistoryFilter("vod")
        }
        tabSeries?.setOnClickListener {
            setFilterActive(
                tabAll, tabLive, tabVod, tabSeries, tabSeries
            )
            viewModel.setHistoryFilter("series")
        }
        // Each tab that exists gets the same long-press touch handling as the list rows.
        listOf(
            tabAll, tabLive, tabVod, tabSeries
        ).forEach { tab ->
            tab?.let {
                it.setupLongPressTouch()
            }
        }
        // Starts with All highlighted and the filter cleared to match. Unlike the other tabs,
        // tabAll must exist here, or this throws.
        setFilterActive(
            tabAll, tabLive, tabVod, tabSeries,
            tabAll!!
        )
        viewModel.setHistoryFilter(null)
        // Collecting in the view's lifecycle scope stops the collection when this view is
        // destroyed, so an old view's adapter and tvEmpty are never updated. collectLatest drops
        // an older list if a newer one arrives first.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.filteredHistory
                .collectLatest { list ->
                adapter.submitList(list)
                // The list and the empty message come from the same emission, so they always
                // agree.
                tvEmpty.visibility =
                    if (list.isEmpty()) View.VISIBLE
                    else View.GONE
            }
        }
    }

    // Marks only the given tab as selected among the filter tabs.
    private fun setFilterActive(
        allTab: TextView?,
        liveTab: TextView?,
        vodTab: TextView?,
        seriesTab: TextView?,
        selected: TextView
    ) {
        listOf(
            allTab, liveTab, vodTab, seriesTab
        ).forEach {
            // Missing tabs are skipped. View keeps reference equality, so only the selected
            // instance becomes true: tapping Live sets Live to true and All, Vod and Series to
            // false.
            it?.isSelected = it == selected
        }
    }
}
