package com.vallador.player.ui.favourites

import android.view.View
import android.widget.TextView

import kotlin.jvm.internal.Ref

/**
 * Forwards every click, with the clicked view, to FavouritesFragment.clearFilter together with the
 * captured tabs.
 */
class FavouritesClickListener(
    val owner: Ref.ObjectRef<String?>,
    val firstTab: TextView?,
    val fragment: FavouritesFragment,
    val secondTab: TextView?,
    val thirdTab: TextView?,
    val fourthTab: TextView?
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View) {
        FavouritesFragment.clearFilter(owner, firstTab, fragment, secondTab, thirdTab, fourthTab, view)
    }
}
