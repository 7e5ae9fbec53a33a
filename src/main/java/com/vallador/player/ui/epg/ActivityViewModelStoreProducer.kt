/*
 * Hands back the hosting activity's ViewModelStore, so view models built from it outlive one
 * fragment.
 */
package com.vallador.player.ui.epg

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProducer(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
