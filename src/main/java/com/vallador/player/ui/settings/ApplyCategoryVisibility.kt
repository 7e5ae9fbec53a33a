/*
 * Compares each category's checkbox with its stored hidden state and writes only the rows that
 * changed through the view model, then confirms with a toast.
 */
package com.vallador.player.ui.settings

import android.widget.Toast
import com.vallador.player.R
import com.vallador.player.data.models.Category

/**
     * Persists the differences between the currently hidden categories and
     * the user's checkbox selections.
     */
    internal suspend fun SettingsFragment.applyCategoryVisibility(
        categories: List<Category>,
        hiddenIds: Set<String>,
        checked: BooleanArray,
        section: String,
    ) {
        // checked must line up index for index with categories and be at least as long, or the
        // indexing throws.
        categories.forEachIndexed { i, cat ->
            val wasHidden = hiddenIds.contains(cat.categoryId)
            // A checked box means hidden. Rows whose box matches their stored state match neither
            // branch and are skipped.
            when {
                checked[i] && !wasHidden  -> viewModel.setCategoryHidden(cat, section, true)
                !checked[i] && wasHidden  -> viewModel.setCategoryHidden(cat, section, false)
            }
        }
        Toast.makeText(requireContext(), getString(R.string.hidden_categories_saved), Toast.LENGTH_SHORT).show()
    }
