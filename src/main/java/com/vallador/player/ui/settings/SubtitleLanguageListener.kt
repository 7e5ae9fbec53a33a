/*
 * Saves the subtitle language picked in a spinner, writing the language code to preferences in the
 * fragment's lifecycle scope.
 */
package com.vallador.player.ui.settings

import android.view.View
import android.widget.AdapterView

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class SubtitleLanguageListener(
    private val subtitleLanguages: List<Pair<String, String>>,
    private val fragment: SettingsFragment,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        // Entries are (code, name); a position outside the list falls back to "en".
        val lang = subtitleLanguages.getOrNull(pos)?.first ?: "en"
        // Returns at once; the write is cancelled if the fragment's lifecycle ends first.
        fragment.lifecycleScope.launch { fragment.prefs.setSubtitleLanguage(lang) }
    }

    /**
     * An empty selection leaves the stored language unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
