package com.vallador.player.ui.settings

import android.view.View
import android.widget.AdapterView

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import s3.m_2

class SubtitleLanguageListener(
    private val subtitleLanguages: List<m_2>,
    private val fragment: SettingsFragment,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        // A position outside the list, or an entry whose c() is null, falls back to "en".
        val lang = subtitleLanguages.getOrNull(pos)?.c() as String? ?: "en"
        // Tied to the fragment's lifecycle, so the save is cancelled if the fragment is destroyed.
        fragment.lifecycleScope.launch { fragment.prefs.setSubtitleLanguage(lang) }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
