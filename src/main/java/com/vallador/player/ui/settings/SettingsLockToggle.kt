/*
 * Toggles the settings lock behind the parental PIN: with no PIN yet, the user creates one and the
 * lock turns on; otherwise the PIN must be entered before the lock is flipped.
 */
package com.vallador.player.ui.settings

import androidx.lifecycle.lifecycleScope

import com.vallador.player.data.repository.ParentalControlRepository
import com.vallador.player.ui.parental.ParentalGate

import kotlinx.coroutines.launch

class SettingsLockToggle(private val fragment: SettingsFragment) {
    suspend operator fun invoke() {
        val repo = ParentalControlRepository()
        if (!repo.hasPin()) {
            with(ParentalGate) {
                fragment.setOrChangePin {
                    // The gate's callbacks do not suspend, so repository writes run in the
                    // fragment's lifecycle scope.
                    fragment.lifecycleScope.launch { repo.setSettingsLocked(true) }
                }
            }
        } else {
            with(ParentalGate) {
                fragment.requireUnlocked("Parental PIN", "Enter PIN to change settings lock") {
                    fragment.lifecycleScope.launch {
                        // Reads the current state when the PIN is accepted, not beforehand.
                        val isLocked = repo.isSettingsLocked()
                        repo.setSettingsLocked(!isLocked)
                    }
                }
            }
        }
    }
}
