/*
 * Refresh states, each except Idle carrying a message string; sealed, so a when over them can be
 * exhaustive.
 */
package com.vallador.player.ui.login

sealed class RefreshState {
    object Idle : RefreshState()
    data class Loading(val message: String) : RefreshState()
    data class Success(val message: String) : RefreshState()
    data class Error(val message: String) : RefreshState()
}
