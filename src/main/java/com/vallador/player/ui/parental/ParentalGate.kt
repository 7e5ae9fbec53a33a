/*
 * Gates fragment actions behind a parental PIN held by ParentalControlRepository, with one
 * in-memory unlock time shared by every caller of this object. requireUnlocked runs the callback
 * at once while the 30-minute window is open. Otherwise it shows a PIN dialog whose Unlock button
 * checks the PIN in a coroutine, records the unlock time and then calls back. setOrChangePin first
 * goes through requireUnlocked when a PIN already exists, then showNewPinDialog validates and
 * saves the new PIN.
 */
package com.vallador.player.ui.parental

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.vallador.player.ResourceIds
import com.vallador.player.data.repository.ParentalControlRepository
import kotlinx.coroutines.launch

/**
 * Helpers لكل منطقة محمية بكلمة مرور.
 * تستخدم جلسة قصيرة المدى لتجنب طلب PIN بشكل متكرر.
 */
object ParentalGate {

    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    private const val SESSION_TIMEOUT_MS = 30 * 60 * 1000L // 30 دقيقة

    /**
     * Zero means locked. The value lives only in this object, so it lasts for the process and is
     * not saved anywhere shown here.
     */
    private var lastUnlockedAt: Long = 0L

    /**
     * Open only after at least one unlock and while less than the timeout has passed: unlocked at
     * t, a check at t + 1,799,999 ms is open, while one at t + 1,800,000 ms is closed.
     */
    fun isSessionUnlocked(): Boolean =
        lastUnlockedAt > 0L && (System.currentTimeMillis() - lastUnlockedAt) < SESSION_TIMEOUT_MS

    /**
     * Resetting to zero makes the next requireUnlocked ask for the PIN again.
     */
    fun lockSession() {
        lastUnlockedAt = 0L
    }

    /**
     * يطلب إدخال PIN قبل السماح بالوصول. لو الجلسة فعّالة، يمرّ مباشرة.
     */
    fun Fragment.requireUnlocked(
        title: String = "Parental PIN",
        message: String = "Enter PIN to continue",
        onUnlocked: () -> Unit
    ) {
        if (isSessionUnlocked()) {
            // Refreshing the time makes the window slide, so each gated action inside it grants
            // another 30 minutes from now.
            lastUnlockedAt = System.currentTimeMillis()
            onUnlocked()
            return
        }

        val repo = ParentalControlRepository()
        // hasPin and checkPin are called inside a coroutine, so the work runs in the view
        // lifecycle scope; viewLifecycleOwner throws if the fragment has no view.
        viewLifecycleOwner.lifecycleScope.launch {
            // Without a stored PIN the callback never runs and the caller gets only a toast.
            if (!repo.hasPin()) {
                // لا يوجد PIN بعد
                Toast.makeText(
                    requireContext(),
                    getString(ResourceIds.StringIds.pinNotSet),
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }

            val input = pinInput(requireContext())
            val dialog = AlertDialog.Builder(
                requireContext(),
                ResourceIds.StyleIds.dialogTheme
            )
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton("Unlock", null)
                .setNegativeButton("Cancel", null)
                .create()
            // The buttons were built with null listeners and are rebound here, after show, because
            // getButton only works once the dialog is shown and a custom listener stops the
            // automatic dismiss, so a wrong PIN keeps the dialog open for another try.
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener {
                        viewLifecycleOwner.lifecycleScope.launch {
                            if (repo.checkPin(input.text?.toString().orEmpty())) {
                                lastUnlockedAt = System.currentTimeMillis()
                                dialog.dismiss()
                                onUnlocked()
                            } else {
                                // The field is cleared on a wrong PIN so the next attempt starts
                                // empty.
                                input.text?.clear()
                                Toast.makeText(
                                    requireContext(),
                                    getString(ResourceIds.StringIds.wrongPin),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                input.requestFocus()
            }
            dialog.show()
        }
    }

    /**
     * يغيّر/ينشئ PIN بعد التحقق من الكلمة الحالية (لو موجودة).
     */
    fun Fragment.setOrChangePin(onDone: (() -> Unit)? = null) {
        val repo = ParentalControlRepository()
        viewLifecycleOwner.lifecycleScope.launch {
            if (repo.hasPin()) {
                // An existing PIN must be confirmed first, unless the session is still open, in
                // which case requireUnlocked skips the prompt.
                requireUnlocked(title = "Change parental PIN", message = "Enter current PIN") {
                    showNewPinDialog(repo, onDone)
                }
            } else {
                showNewPinDialog(repo, onDone)
            }
        }
    }

    private fun Fragment.showNewPinDialog(
        repo: ParentalControlRepository,
        onDone: (() -> Unit)?
    ) {
        val newInput = pinInput(requireContext()).apply { hint = "New PIN" }
        val confirmInput = pinInput(requireContext()).apply { hint = "Confirm PIN" }

        val container = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 12, 32, 0)
            addView(newInput)
            addView(confirmInput)
        }

        val dialog = AlertDialog.Builder(
            requireContext(),
            ResourceIds.StyleIds.dialogTheme
        )
            .setTitle("Set parental PIN")
            .setMessage("Use 4 to 8 digits.")
            .setView(container)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener {
                    val pin = newInput.text?.toString().orEmpty()
                    val confirmation = confirmInput.text?.toString().orEmpty()
                    // Validity is checked before the match, so an invalid PIN reports invalidPin
                    // even when both fields agree.
                    if (!ParentalControlRepository.isValidPin(pin)) {
                        Toast.makeText(requireContext(), getString(ResourceIds.StringIds.invalidPin), Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    if (pin != confirmation) {
                        Toast.makeText(requireContext(), getString(ResourceIds.StringIds.pinMismatch), Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // The dialog closes and onDone runs only after setPin returns.
                    viewLifecycleOwner.lifecycleScope.launch {
                        repo.setPin(pin)
                        dialog.dismiss()
                        Toast.makeText(requireContext(), getString(ResourceIds.StringIds.pinSaved), Toast.LENGTH_SHORT).show()
                        onDone?.invoke()
                    }
                }
            newInput.requestFocus()
        }
        dialog.show()
    }

    private fun pinInput(ctx: Context): EditText {
        return EditText(ctx).apply {
            // The numeric password variation gives a digit keypad and masks the digits as they are
            // typed.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            isSingleLine = true
            setPadding(32, 16, 32, 16)
        }
    }
}
