/*
 * Shows a checklist of one section's categories so the user can choose which to lock. Categories
 * come from the view model's repository, and each is checked when its key from
 * ParentalControlRepository.categoryKey is already in the locked-key set. On Save, the opening
 * locked keys and the checked array go to applyLockChanges on the fragment's lifecycle scope. show
 * is a suspend function because it waits for the repository calls and the locked-key flow.
 */
package com.vallador.player.ui.settings

import android.app.AlertDialog
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.vallador.player.R
import com.vallador.player.data.repository.ParentalControlRepository
import com.vallador.player.data.repository.Result
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Per-section parental lock categories dialog.
 */
class LockCategoriesDialog(private val fragment: SettingsFragment, private val section: String, private val sectionTitle: String) {
    suspend fun show() {
        // Returns without any message when the view model has no repository.
        val repo = fragment.viewModel.repo ?: return

        // Any section other than live, vod or series, or a failed load, gives null and ends at the
        // toast below.
        val categories = when (section) {
            "live" -> (repo.getLiveCategories() as? Result.Success)?.data
            "vod" -> (repo.getVodCategories() as? Result.Success)?.data
            "series" -> (repo.getSeriesCategories() as? Result.Success)?.data
            else -> null
        }
        if (categories.isNullOrEmpty()) {
            Toast.makeText(
                fragment.requireContext(),
                fragment.getString(R.string.no_categories_found),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        val parentalRepo = ParentalControlRepository()

        // Only the first emission of the flow is read, as a snapshot taken when the dialog opens.
        val lockedKeys = fragment.viewModel.getParentalLockKeys(section).first().toSet()
        val names = categories.map { it.categoryName }.toTypedArray()
        val checked = categories.map { cat ->
            lockedKeys.contains(ParentalControlRepository.categoryKey(section, cat.categoryId))
        }.toBooleanArray()

        val (customScrollView, checkBoxes) = fragment.createFocusableCheckList(names, checked)

        val dialog = AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogTheme)
            .setTitle("Lock $sectionTitle Categories")
            .setView(customScrollView)
            .setPositiveButton("Save") { _, _ ->
                fragment.lifecycleScope.launch {
                    // checked is the same array given to createFocusableCheckList, and lockedKeys
                    // is the snapshot from opening.
                    fragment.applyLockChanges(categories, section, lockedKeys, checked, parentalRepo)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
        fragment.styleDialogButtons(dialog)
        fragment.installDialogJumpToSave(dialog, checkBoxes)
        // Focus the first locked category, or the first entry when none is locked
        val firstChecked = checked.indexOf(true).coerceAtLeast(0)
        checkBoxes.getOrNull(firstChecked)?.post {
            // The index is worked out again inside the posted runnable. With checked = [false,
            // true], focus goes to the second box; with nothing checked, -1 is raised to 0.
            val pos = checked.indexOf(true).coerceAtLeast(0)
            checkBoxes.getOrNull(pos)?.requestFocus()
        }
    }
}
