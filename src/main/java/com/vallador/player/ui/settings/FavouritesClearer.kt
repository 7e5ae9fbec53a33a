/*
 * Deletes every stored favourite through the app-wide favourites DAO, then shows a short toast
 * confirming it.
 */
package com.vallador.player.ui.settings

import android.widget.Toast

import com.vallador.player.R
import com.vallador.player.XStreamApp

class FavouritesClearer(private val fragment: SettingsFragment) {
    suspend operator fun invoke() {
        val dao = XStreamApp.instance.favouriteDao
        dao.clearAll()
        // The toast is shown only after clearAll returns, so a failure there skips it.
        Toast.makeText(
            fragment.requireContext(),
            fragment.getString(R.string.favourites_cleared),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
