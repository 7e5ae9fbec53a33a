/*
 * Returns the host activity's default ViewModel factory as a no-argument function for code
 * expecting a factory producer.
 */
package com.vallador.player.ui.series

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProducer(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // requireActivity throws IllegalStateException when the fragment is detached, so invoke
        // only while attached.
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
