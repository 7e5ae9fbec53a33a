/*
 * Lists action labels as plain text rows restyled for the dark guide screen, each row focusable so
 * it can be selected.
 */
package com.vallador.player.ui.epg

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.vallador.player.R

class EpgActionAdapter(
    actions: List<String>,
    private val fragment: EpgFragment,
    context: Context
) : ArrayAdapter<String>(
    context,
    android.R.layout.simple_list_item_1,
    actions
) {

    /**
     * The base adapter inflates or reuses the row and binds the label, and the styling is
     * reapplied on every call.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)

        (view as? TextView)?.apply {
            setTextColor(
                ContextCompat.getColor(
                    fragment.requireContext(),
                    R.color.white
                )
            )
            textSize = 16f
            // These padding values are raw pixels, so the spacing differs with screen density.
            setPadding(28, 18, 28, 18)
        }

        view.setBackgroundColor(
            ContextCompat.getColor(
                fragment.requireContext(),
                R.color.dark_background
            )
        )

        view.isFocusable = true
        // Focus in touch mode lets a row take focus without a touch, not only by tapping.
        view.isFocusableInTouchMode = true

        return view
    }
}
