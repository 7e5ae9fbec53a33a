/*
 * Reacts to the view model's loading state. A Loading state opens or updates a progress dialog.
 * Done and Failed states close the dialog and clear the state, then either open the waiting tab or
 * show the error.
 */
package com.vallador.player.ui

import android.widget.Toast

import com.vallador.player.ui.HomeViewModel.LoadingState

internal suspend fun HomeFragment.handleLoadingState(state: LoadingState?) {
    when (state) {
        null -> Unit
        is LoadingState.Done -> {
            dismissLoadingDialog()
            // pendingTab is read and cleared before navigating, so the tab is opened once for this
            // load.
            val tabToOpen = pendingTab
            pendingTab = null
            viewModel.clearLoadingState()
            if (tabToOpen != null) navigateToTab(tabToOpen)
        }
        is LoadingState.Failed -> {
            dismissLoadingDialog()
            pendingTab = null
            viewModel.clearLoadingState()
            Toast.makeText(requireContext(), state.message, Toast.LENGTH_LONG).show()
        }
        is LoadingState.Loading -> {
            // The dialog is created only when none is showing, and later Loading states just
            // rewrite its title and count text.
            if (loadingDialog == null) showLoadingDialog(state.section)
            loadingDialogTitleView?.text = "Loading ${state.section.label}…"
            loadingDialogCountView?.text = when (state.phase) {
                LoadingState.Phase.CONNECTING -> "Connecting…"
                LoadingState.Phase.DOWNLOADING ->
                    "${numberFmt.format(state.count)} ${state.section.plural}"
            }
        }
    }
}
