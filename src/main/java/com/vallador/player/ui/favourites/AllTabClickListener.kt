/*
 * Turns a click on the All tab into a call to FavouritesFragment.clearFilter, passing the filter
 * holder, the four tab views and the clicked view.
 */
package com.vallador.player.ui.favourites

import android.view.View
import android.widget.TextView

import kotlin.jvm.internal.Ref

class AllTabClickListener(
    val currentFilter: Ref.ObjectRef<String?>,
    val tabAll: TextView?,
    val fragment: FavouritesFragment,
    val tabLive: TextView?,
    val tabMovie: TextView?,
    val tabSeries: TextView?
) : View.OnClickListener {
    override fun onClick(view: View) {
        FavouritesFragment.clearFilter(currentFilter, tabAll, fragment, tabLive, tabMovie, tabSeries, view)
    }
}
