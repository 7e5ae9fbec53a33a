/*
 * Brings the parental locks of one section's categories in line with the checkbox selections,
 * calling the repository only for rows whose lock state differs, then confirming with a toast.
 */
package com.vallador.player.ui.settings

import android.widget.Toast
import com.vallador.player.R
import com.vallador.player.data.models.Category
import com.vallador.player.data.repository.ParentalControlRepository

/**
     * Toggles the lock of every category whose checkbox differs from its stored
     * lock state, one [ParentalControlRepository.toggleLocked] call per row.
     */
    internal suspend fun SettingsFragment.applyLockChanges(
        categories: List<Category>,
        section: String,
        lockKeys: Set<String>,
        checked: BooleanArray,
        repository: ParentalControlRepository,
    ) {
        // Stored lock state is looked up by the key built from the section and the category id.
        categories.forEachIndexed { i, cat ->
            val key = ParentalControlRepository.categoryKey(section, cat.categoryId)
            // Example: a key in lockKeys with its box unchecked, or a key not in lockKeys with its
            // box checked, is passed on; a row whose box matches is left alone.
            if (lockKeys.contains(key) != checked[i]) {
                // Each call is awaited before the next row is checked, so the updates run one
                // after another.
                repository.toggleLocked(
                    key = key,
                    contentType = section,
                    targetType = "category",
                    targetId = cat.categoryId,
                    displayName = cat.categoryName,
                )
            }
        }
        // The toast is shown even when no row changed.
        Toast.makeText(requireContext(), getString(R.string.locked_categories_saved), Toast.LENGTH_SHORT).show()
    }
