/*
 * Returns the host activity's ViewModelStore, so ViewModels kept in it outlive the fragment and
 * last as long as the activity.
 */
package com.vallador.player.ui.live

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProducer(
    private val fragment: Fragment,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
