/*
 * Supplies the hosting activity's default ViewModel factory on demand, so view models are created
 * at activity scope.
 */
package com.vallador.player.ui.epg

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProducer(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
