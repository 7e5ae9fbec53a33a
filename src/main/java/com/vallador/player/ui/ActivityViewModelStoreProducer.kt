/*
 * Gives a fragment its host activity's ViewModelStore, read on each call, so ViewModels resolved
 * with it share the activity's scope.
 */
package com.vallador.player.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ActivityViewModelStoreProducer(private val fragment: Fragment) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
