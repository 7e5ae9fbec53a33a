/*
 * Sets the lock label from each emitted value: locked settings offer unlocking, unlocked ones
 * offer locking.
 */
package com.vallador.player.ui.settings

import android.widget.TextView

import kotlinx.coroutines.flow.FlowCollector

class SettingsLockLabelCollector(private val textView: TextView) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        textView.text = if (value) "Unlock Settings with PIN" else "Lock Settings with PIN"
    }
}
