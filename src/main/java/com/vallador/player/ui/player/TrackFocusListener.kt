/*
 * Hands each focus change of a track dialog row to TrackDialogPresenter.highlightRowOnFocus, along
 * with the row's fixed indexes, its track list and a shared selection holder.
 */
package com.vallador.player.ui.player

import android.view.View

import kotlin.jvm.internal.Ref

class TrackFocusListener(
    private val selectionRef: Ref.IntRef,
    private val trackIndex: Int,
    private val tracks: List<*>,
    private val groupIndex: Int,
    private val itemIndex: Int,
    private val presenter: TrackDialogPresenter,
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // selectionRef is a mutable int box, so updates made through it reach every holder of the
        // same Ref.
        TrackDialogPresenter.highlightRowOnFocus(
            selectionRef = selectionRef,
            trackIndex = trackIndex,
            tracks = tracks,
            groupIndex = groupIndex,
            itemIndex = itemIndex,
            presenter = presenter,
            view = view,
            hasFocus = hasFocus,
        )
    }
}
