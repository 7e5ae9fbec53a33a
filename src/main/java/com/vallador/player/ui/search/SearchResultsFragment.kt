/*
 * Shows search results for a query passed in the fragment's arguments. It loads live streams, VOD
 * items and series from the M3U source when one is present, otherwise from the other repository.
 * It keeps up to 20 case-insensitive name matches of each kind and hands the combined list to a
 * SearchAdapter. Clicking a live item starts playback through the shared view model, while VOD and
 * series items open their detail screens with a back-stack entry. Build it through newInstance so
 * the query argument exists.
 */
package com.vallador.player.ui.search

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
import com.vallador.player.data.repository.Result
import com.vallador.player.ui.HomeViewModel
import com.vallador.player.ui.series.SeriesDetailFragment
import com.vallador.player.ui.vod.VodDetailFragment
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class SearchResultsFragment : Fragment() {

    /**
     * Scoped to the activity, so playback and the repositories are shared with every other screen
     * that uses the same HomeViewModel.
     */
    private val viewModel: HomeViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_search_results, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a query the view stays as inflated: no adapter, no spinner and no search.
        val query = arguments?.getString("query") ?: return

        val tvQuery   = view.findViewById<TextView>(R.id.tv_search_query)
        val rvResults = view.findViewById<RecyclerView>(R.id.rv_search_results)
        val progress  = view.findViewById<ProgressBar>(R.id.progress_search)
        val tvEmpty   = view.findViewById<TextView>(R.id.tv_empty)

        tvQuery.text = "Search: \"$query\""

        // The VOD and series handlers replace the parent's content container; pressing back pops
        // that transaction and recreates this view, which runs onViewCreated and the whole search
        // again.
        val adapter = SearchAdapter(
            onLiveClick   = { viewModel.playLive(it) },
            onVodClick    = { item ->
                parentFragmentManager.beginTransaction()
                    .replace(R.id.contentContainer, VodDetailFragment.newInstance(item))
                    .addToBackStack("vod_detail")
                    .commit()
            },
            onSeriesClick = { series ->
                parentFragmentManager.beginTransaction()
                    .replace(R.id.contentContainer,
                        SeriesDetailFragment.newInstance(series.seriesId, series.name, series.cover))
                    .addToBackStack("series_detail")
                    .commit()
            }
        )
        rvResults.layoutManager = LinearLayoutManager(requireContext())
        rvResults.adapter = adapter

        progress.visibility = View.VISIBLE

        // Tied to the view lifecycle, so leaving the screen cancels the search before it touches
        // destroyed views.
        viewLifecycleOwner.lifecycleScope.launch {
            // An M3U provider answers the same calls; with neither, the empty text shows.
            val repo = viewModel.repo
            val m3u = viewModel.m3uRepo
            val results = mutableListOf<SearchItem>()

            // Search live
            try {
                // Each category is fetched in full with a null argument and filtered in memory; a
                // query of "news" matches "Evening News" through ignoreCase, and with 30 matches
                // only the first 20 in source order are kept. A non-Success result or an exception
                // leaves this category out while the others still run.
                val result = m3u?.getLiveStreams(null) ?: repo?.getLiveStreams(null)
                if (result is Result.Success)
                    result.data.filter { it.name.contains(query, ignoreCase = true) }
                        .take(20).forEach { results += SearchItem.Live(it) }
            } catch (_: Exception) {}

            // Search VOD
            try {
                val result = m3u?.getVodStreams(null) ?: repo?.getVodStreams(null)
                if (result is Result.Success)
                    result.data.filter { it.name.contains(query, ignoreCase = true) }
                        .take(20).forEach { results += SearchItem.Vod(it) }
            } catch (_: Exception) {}

            // Search Series
            try {
                val result = m3u?.getSeries(null) ?: repo?.getSeries(null)
                if (result is Result.Success)
                    result.data.filter { it.name.contains(query, ignoreCase = true) }
                        .take(20).forEach { results += SearchItem.Series(it) }
            } catch (_: Exception) {}

            // Runs only after all three searches finish, so the list appears once. A cancelled job
            // stops here, as the searches above swallow its cancellation.
            ensureActive()
            progress.visibility = View.GONE
            adapter.submitList(results)
            // Live results come first, then VOD, then series; when all three are empty or failed,
            // the empty text is shown instead.
            tvEmpty.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    companion object {
        /**
         * Stores the query under the same "query" key that onViewCreated reads back.
         */
        fun newInstance(query: String) = SearchResultsFragment().apply {
            arguments = Bundle().apply { putString("query", query) }
        }
    }
}
