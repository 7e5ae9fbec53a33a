/*
 * Hands out the hosting activity's view-model store; requireActivity throws if the fragment is
 * detached.
 */
package com.vallador.player.ui.series

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProducer(private val fragment: Fragment) : (() -> ViewModelStore) {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
