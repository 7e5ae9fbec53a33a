/*
 * Function object that opens the settings content on the given home fragment when invoked.
 */
package com.vallador.player.ui

internal class OpenSettingsAction(private val fragment: HomeFragment) : () -> Unit {
    override fun invoke() = fragment.openContent("settings")
}
