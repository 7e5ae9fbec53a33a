/*
 * Hands a fragment its host activity's default ViewModel factory, read on each call;
 * requireActivity throws if the fragment is detached.
 */
package com.vallador.player.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal class ActivityViewModelFactoryProducer(private val fragment: Fragment) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
