/*
 * Shows the favourites held by the activity-scoped HomeViewModel and lets the user filter them by
 * type with four tabs. A tab click highlights that tab and passes a type string to
 * setFavouriteFilter. The view model's filteredFavourites flow then emits a new list, and the
 * collector switches between the empty text and the list and hands the list to FavouritesAdapter.
 * Row clicks go to playFavourite, and the remove button sends the entry's fields to
 * toggleFavourite. The companion's clearFilter applies the All-tab state from outside the
 * fragment, using views and a holder passed in by the caller.
 */
package com.vallador.player.ui.favourites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import kotlin.jvm.internal.Ref
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallador.player.ResourceIds
import com.vallador.player.ui.HomeViewModel
import com.vallador.player.utils.TouchFocusHelper
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class FavouritesFragment : Fragment() {

    /**
     * activityViewModels returns the activity's instance, so the filter and list are shared with
     * the activity's other fragments and outlive this fragment's view.
     */
    private val viewModel: HomeViewModel by activityViewModels()
    /**
     * Assigned afresh in each onViewCreated, before the collector that uses it is launched.
     */
    private lateinit var adapter: FavouritesAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(ResourceIds.LayoutIds.fragmentFavourites, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rvFavourites: RecyclerView = view.findViewById(ResourceIds.ViewIds.rvFavourites)
        val tvEmpty: TextView = view.findViewById(ResourceIds.ViewIds.tvFavouritesEmpty)
        val progressBar: ProgressBar = view.findViewById(ResourceIds.ViewIds.favouritesProgress)
        val tabAll: TextView = view.findViewById(ResourceIds.ViewIds.tabFavouritesAll)
        val tabLive: TextView = view.findViewById(ResourceIds.ViewIds.tabFavouritesLive)
        val tabMovie: TextView = view.findViewById(ResourceIds.ViewIds.tabFavouritesMovies)
        val tabSeries: TextView = view.findViewById(ResourceIds.ViewIds.tabFavouritesSeries)

        adapter = FavouritesAdapter(
            onItemClick = { fav -> viewModel.playFavourite(fav) },
            onRemoveClick = { fav ->
                viewModel.toggleFavourite(
                    fav.streamId, fav.name, fav.streamIcon, fav.type,
                    fav.categoryId, fav.containerExtension, fav.rating
                )
            }
        )
        rvFavourites.layoutManager = LinearLayoutManager(requireContext())
        rvFavourites.adapter = adapter

        var currentFilter: String? = null

        // Marks exactly one tab as selected and colours it active, and colours the rest inactive;
        // for example, passing tabMovie leaves tabAll, tabLive and tabSeries inactive.
        fun setFilterActive(selected: TextView) {
            listOf(tabAll, tabLive, tabMovie, tabSeries).forEach {
                it.isSelected = it == selected
                it.setTextColor(if (it == selected)
                    requireContext().getColor(ResourceIds.ColorIds.tabActiveText)
                else
                    requireContext().getColor(ResourceIds.ColorIds.tabInactiveText))
            }
        }

        tabAll.setOnClickListener { currentFilter = null; setFilterActive(tabAll); viewModel.setFavouriteFilter(null) }
        // The filter strings "live", "vod" and "series" are the same type values the adapter maps
        // to labels and icons.
        tabLive.setOnClickListener { currentFilter = "live"; setFilterActive(tabLive); viewModel.setFavouriteFilter("live") }
        tabMovie.setOnClickListener { currentFilter = "vod"; setFilterActive(tabMovie); viewModel.setFavouriteFilter("vod") }
        tabSeries.setOnClickListener { currentFilter = "series"; setFilterActive(tabSeries); viewModel.setFavouriteFilter("series") }

        listOf(tabAll, tabLive, tabMovie, tabSeries).forEach {
            TouchFocusHelper.setupLongPressTouch(it)
        }

        // The All tab is highlighted on every view creation, and the shared view model's filter is
        // cleared to match it.
        setFilterActive(tabAll)
        viewModel.setFavouriteFilter(null)

        // The view lifecycle scope cancels collection when the view is destroyed, so emissions
        // never touch views from an old layout; collectLatest drops an unfinished block when a
        // newer list arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.filteredFavourites.collectLatest { favs ->
                progressBar.visibility = View.GONE
                // The empty text and the list are mutually exclusive; the progress bar is hidden
                // on the first emission and never shown again here.
                tvEmpty.visibility = if (favs.isEmpty()) View.VISIBLE else View.GONE
                rvFavourites.visibility = if (favs.isEmpty()) View.GONE else View.VISIBLE
                // submitList diffs the new list against the current one on a background thread and
                // then applies only the changed rows.
                adapter.submitList(favs)
            }
        }
    }

    companion object {
        /** The All tab's click as AllTabClickListener forwards it: no filter, All highlighted. */
        fun clearFilter(
            currentFilter: Ref.ObjectRef<String?>, tabAll: TextView?, fragment: FavouritesFragment,
            tabLive: TextView?, tabMovie: TextView?, tabSeries: TextView?, view: View
        ) {
            // Writing through the holder's element means a caller sharing the same Ref sees the
            // cleared value.
            currentFilter.element = null
            // listOfNotNull skips any tab that is null, and colours come from the passed view's
            // context instead of the fragment's.
            listOfNotNull(tabAll, tabLive, tabMovie, tabSeries).forEach {
                it.isSelected = it == tabAll
                it.setTextColor(view.context.getColor(
                    if (it == tabAll) ResourceIds.ColorIds.tabActiveText else ResourceIds.ColorIds.tabInactiveText))
            }
            // The companion can reach the private viewModel because it is declared inside the
            // fragment class.
            fragment.viewModel.setFavouriteFilter(null)
        }
    }
}
