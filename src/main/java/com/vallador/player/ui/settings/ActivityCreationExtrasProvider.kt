/*
 * Supplies view model creation extras, taking the fragment's own producer first and using the host
 * activity's defaults when it is absent or returns null.
 */
package com.vallador.player.ui.settings

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProvider(private val extrasProducer: (() -> CreationExtras)?, private val fragment: Fragment) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        (extrasProducer?.invoke())?.let { return it }
        return fragment.requireActivity()
            .defaultViewModelCreationExtras
    }
}
