/*
 * Builds and shows AlertDialogs for a D-pad driven live channel screen: a category reorder menu, a
 * channel action menu and a read-only channel info panel. Each menu turns the caller's state into
 * a list of option labels, shows them through an ArrayAdapter with styled rows, and maps the
 * chosen label back to one of the caller's callbacks by matching its text. Styling and initial
 * focus are applied in a show listener, once the dialog's window, buttons and list exist; two
 * dialogs do this through styleTvDialogFocus, while the reorder dialog does it inline. All pixel
 * sizes go through dp.
 */
package com.vallador.player.ui.live

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.vallador.player.R
import com.vallador.player.data.models.Category
import com.vallador.player.data.models.LiveStream

/**
 * Focusable AlertDialogs for Live channel/category actions and channel info.
 */
object LiveChannelDialogs {

    /**
     * Shows moves for the category at position index out of count categories; which moves appear
     * depends on where that position sits.
     */
    fun showCategoryReorderActions(
        context: Context,
        category: Category,
        index: Int,
        count: Int,
        onMoveToTop: () -> Unit,
        onMoveUp: () -> Unit,
        onMoveDown: () -> Unit,
        onMoveToBottom: () -> Unit,
        onResetOrder: () -> Unit
    ) {
        val options = mutableListOf<String>()
        // For example, index 0 of count 3 gives Move Down, Move to Bottom and Reset; index 2 of 3
        // gives Move to Top, Move Up and Reset; a count of 1 leaves only Reset.
        if (index > 0) options.add("Move to Top")
        if (index > 0) options.add("Move Up")
        if (index < count - 1) options.add("Move Down")
        if (index < count - 1) options.add("Move to Bottom")
        options.add("Reset Live category order")

        val baseAdapter = object : ArrayAdapter<String>(
            context,
            android.R.layout.simple_list_item_1,
            options
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getView(position, convertView, parent)
                // Rows are made non-focusable so focus stays with the ListView itself, which then
                // moves its selection and handles item clicks instead of a row view taking them.
                v.isFocusable = false
                v.isFocusableInTouchMode = false
                v.setBackgroundResource(R.drawable.bg_dialog_item)
                v.setPadding(
                    dp(context, 20),
                    dp(context, 14),
                    dp(context, 20),
                    dp(context, 14)
                )
                v.minimumHeight = dp(context, 56)
                (v as? TextView)?.apply {
                    setTextColor(ContextCompat.getColor(context, R.color.dialog_text))
                    textSize = 17f
                }
                return v
            }
        }

        // The click handler dispatches on the label text, so each string in options must match its
        // when branch exactly; a label changed in only one place would make that option do
        // nothing.
        val dialog = AlertDialog.Builder(context, R.style.TvDialogTheme)
            .setTitle(category.categoryName.ifBlank { "Live category" })
            .setAdapter(baseAdapter) { _, which ->
                when (options[which]) {
                    "Move to Top" -> onMoveToTop()
                    "Move Up" -> onMoveUp()
                    "Move Down" -> onMoveDown()
                    "Move to Bottom" -> onMoveToBottom()
                    "Reset Live category order" -> onResetOrder()
                }
            }
            .setNegativeButton("Cancel", null)
            .create()

        // Styling waits for the show listener because the dialog's buttons and list view are only
        // available once it is shown.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
                setTextColor(ContextCompat.getColor(context, R.color.dialog_text))
                setBackgroundResource(R.drawable.bg_dialog_button)
                isFocusable = true
                isFocusableInTouchMode = true
                minHeight = dp(context, 48)
            }
            dialog.listView?.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                divider = null
                setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8))
                // Posted so the focus request runs after the list has been laid out.
                post { requestFocus() }
            }
        }

        dialog.show()
    }

    fun showChannelActions(
        context: Context,
        channel: LiveStream,
        isFavourite: Boolean,
        cachedEpgRows: Int,
        onPlayPreview: () -> Unit,
        onToggleFavourite: () -> Unit,
        onOpenCatchup: () -> Unit,
        onRefreshEpg: () -> Unit,
        onClearEpgCache: () -> Unit,
        onShowInfo: () -> Unit
    ) {
        val options = mutableListOf<String>()
        options.add("Play / Preview")
        // Only one favourite label is ever present, and both labels lead to the same toggle
        // callback.
        options.add(if (isFavourite) "Remove from Favourites" else "Add to Favourites")
        // Catchup is offered only when tvArchive is exactly 1; any other value gives five options
        // instead of six.
        if (channel.tvArchive == 1) {
            options.add("Open Catchup")
        }
        options.add("Refresh EPG for this channel")
        options.add("Clear EPG cache for this channel")
        options.add("Channel info / debug")

        val baseAdapter = object : ArrayAdapter<String>(
            context,
            android.R.layout.simple_list_item_1,
            options
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getView(position, convertView, parent)
                v.isFocusable = false
                v.isFocusableInTouchMode = false
                v.setBackgroundResource(R.drawable.bg_dialog_item)
                v.setPadding(
                    dp(context, 20),
                    dp(context, 14),
                    dp(context, 20),
                    dp(context, 14)
                )
                v.minimumHeight = dp(context, 56)
                (v as? TextView)?.apply {
                    setTextColor(ContextCompat.getColor(context, R.color.dialog_text))
                    textSize = 17f
                }
                return v
            }
        }

        val dialog = AlertDialog.Builder(context, R.style.TvDialogTheme)
            .setTitle(channel.name.ifBlank { "Channel" })
            .setAdapter(baseAdapter) { d, which ->
                when (options[which]) {
                    "Play / Preview" -> onPlayPreview()
                    "Add to Favourites", "Remove from Favourites" -> onToggleFavourite()
                    "Open Catchup" -> onOpenCatchup()
                    "Refresh EPG for this channel" -> onRefreshEpg()
                    "Clear EPG cache for this channel" -> onClearEpgCache()
                    "Channel info / debug" -> onShowInfo()
                }
                // Dismisses after the callback has run, so the callback still sees the open
                // dialog.
                d.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .create()

        dialog.setOnShowListener {
            styleTvDialogFocus(context, dialog)
        }

        dialog.show()
    }

    fun showChannelInfo(
        context: Context,
        channel: LiveStream,
        cachedEpgRows: Int,
        onRefreshEpg: () -> Unit
    ) {
        // With tvArchive 1 and a duration of 7 this yields "Yes (7 days)"; a null or non-positive
        // duration gives plain "Yes", and any other tvArchive gives "No".
        val catchupLabel = if (channel.tvArchive == 1) {
            val days = channel.tvArchiveDuration?.takeIf { it > 0 }
            "Yes" + (days?.let { " ($it days)" } ?: "")
        } else {
            "No"
        }
        val message = buildString {
            appendLine("Name: ${channel.name}")
            appendLine("Channel number: #${channel.num}")
            appendLine("Stream ID: ${channel.streamId}")
            appendLine("Category ID: ${channel.categoryId}")
            appendLine("Catchup: $catchupLabel")
            appendLine("Cached EPG rows: $cachedEpgRows")
            // The logo line is left out when streamIcon is null or blank.
            if (!channel.streamIcon.isNullOrBlank()) {
                appendLine("Logo: ${channel.streamIcon}")
            }
        }
        val dialog = AlertDialog.Builder(context, R.style.TvDialogTheme)
            .setTitle("Channel info")
            .setMessage(message)
            .setPositiveButton("Refresh EPG") { _, _ -> onRefreshEpg() }
            .setNegativeButton("Close", null)
            .create()

        dialog.setOnShowListener {
            // The body is a plain message rather than a list, so the Close button takes the
            // initial focus.
            styleTvDialogFocus(context, dialog, listBody = false)
        }

        dialog.show()
    }

    /**
     * Styles the dialog buttons for D-pad use. With [listBody] the list takes the initial focus,
     * otherwise the negative button does.
     */
    fun styleTvDialogFocus(context: Context, dialog: AlertDialog, listBody: Boolean = true) {
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog)
        // Buttons the dialog does not have come back null from getButton and are skipped.
        for (which in listOf(
            AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEGATIVE,
            AlertDialog.BUTTON_NEUTRAL
        )) {
            dialog.getButton(which)?.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                setTextColor(ContextCompat.getColor(context, R.color.dialog_text))
                setBackgroundResource(R.drawable.bg_dialog_button)
                minHeight = dp(context, 48)
                setPadding(dp(context, 18), 0, dp(context, 18), 0)
            }
        }
        if (!listBody) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.requestFocus()
        } else {
            // Without a list view only the buttons are styled, and no element is given focus here.
            val lv = dialog.listView ?: return
            lv.isFocusable = true
            lv.isFocusableInTouchMode = true
            // Single choice mode with the item drawable as selector gives the D-pad cursor a
            // visible highlight that is drawn behind the row text.
            lv.choiceMode = ListView.CHOICE_MODE_SINGLE
            lv.divider = null
            lv.selector = ContextCompat.getDrawable(context, R.drawable.bg_dialog_item)
            lv.setDrawSelectorOnTop(false)
            lv.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Only the currently attached child views are cleared, and then the newly
                    // selected view is marked, so at most one visible row shows the selected state
                    // as the cursor moves.
                    for (i in 0 until lv.childCount) {
                        lv.getChildAt(i).isSelected = false
                    }
                    view?.isSelected = true
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
            // Posted so it runs after the list's first layout; selection starts on row 0, and this
            // is only done when the list has items.
            lv.post {
                lv.requestFocus()
                if (lv.count > 0) {
                    lv.setSelection(0)
                }
            }
        }
    }

    /**
     * Scales by screen density and truncates; for example, 14 at density 1.5 gives 21, and 14 at
     * density 0.75 gives 10.
     */
    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
