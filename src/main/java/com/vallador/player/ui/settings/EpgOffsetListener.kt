/*
 * Turns a spinner choice into an EPG time offset in minutes. The offset is applied to EpgEntry
 * immediately, then saved to preferences within the fragment's lifecycle scope.
 */
package com.vallador.player.ui.settings

import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.lifecycleScope
import com.vallador.player.data.models.EpgEntry
import kotlinx.coroutines.launch

internal class EpgOffsetListener(
    private val epgOffsets: Array<Int>,
    private val fragment: SettingsFragment
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // A position outside the offsets array falls back to an offset of 0 minutes.
        val offsetMin = epgOffsets.getOrElse(pos) { 0 }
        EpgEntry.epgTimeOffsetMinutes = offsetMin
        fragment.lifecycleScope.launch {
            fragment.prefs.setEpgTimeOffsetMinutes(offsetMin)
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
