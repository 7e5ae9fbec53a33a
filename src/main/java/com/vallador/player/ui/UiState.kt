/*
 * Generic holder pairing a loading flag, optional data and optional error message.
 */
package com.vallador.player.ui

data class UiState<T>(val isLoading: Boolean = false, val data: T? = null, val error: String? = null)
