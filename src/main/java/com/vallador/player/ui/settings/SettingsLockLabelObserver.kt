/*
 * Keeps the label in step with the repository's settingsLocked flow, rewriting the text for each
 * emitted value.
 */
package com.vallador.player.ui.settings

import android.widget.TextView

import com.vallador.player.data.repository.ParentalControlRepository

class SettingsLockLabelObserver(private val textView: TextView) {
    suspend operator fun invoke() {
        // Suspends while collecting, so the caller's coroutine stays busy until the flow ends or
        // is cancelled.
        ParentalControlRepository().settingsLocked.collect(SettingsLockLabelCollector(textView))
    }
}
