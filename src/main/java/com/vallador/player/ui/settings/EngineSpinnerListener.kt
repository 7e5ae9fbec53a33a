/*
 * Turns spinner selections into a suspend save: each selected position is mapped to an engine
 * string by indexToEngine and passed to save inside the fragment's lifecycle scope.
 */
package com.vallador.player.ui.settings

import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class EngineSpinnerListener(
    private val fragment: SettingsFragment,
    private val save: suspend (String) -> Unit
) : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // The save runs in the fragment's lifecycle scope, so it is cancelled if that
                // scope ends.
                fragment.lifecycleScope.launch { save(indexToEngine(pos)) }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
