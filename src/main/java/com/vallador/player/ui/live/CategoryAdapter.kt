/*
 * Shows categories as single TextView rows, adding an item count to the name when one is known and
 * marking the selected row and the row being reordered. ListAdapter diffs the category list
 * itself. The selection, reorder target and counts live in the adapter, outside that diff, so each
 * setter forces a full rebind. Click and long-click pass the bound Category to the caller.
 */
package com.vallador.player.ui.live

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.vallador.player.ResourceIds
import com.vallador.player.data.models.Category
import com.vallador.player.utils.setupFocusScale
import com.vallador.player.utils.setupLongPressTouch

class CategoryAdapter(
    private val onCategoryClick: (Category) -> Unit,
    private val onCategoryLongClick: (Category) -> Unit = {}
) : ListAdapter<Category, CategoryAdapter.ViewHolder>(DiffCallback()) {

    // Rows are matched against these by categoryId during bind.
    private var selectedId: String = ""
    private var reorderModeId: String? = null
    private var countMap: Map<String, Int> = emptyMap()

    // Counts are keyed by categoryId and are not part of Category, so DiffUtil cannot see them
    // changing; hence the full refresh.
    fun setCountMap(counts: Map<String, Int>) {
        countMap = counts
        notifyDataSetChanged()
    }

    fun setSelected(categoryId: String) {
        selectedId = categoryId
        notifyDataSetChanged()
    }

    fun setReorderMode(reorderModeId: String?) {
        this.reorderModeId = reorderModeId
        notifyDataSetChanged()
    }

    // indexOfFirst gives -1 when no category matches, which is raised to 0 so callers always get a
    // usable position.
    fun getSelectedPosition(): Int =
        currentList.indexOfFirst { it.categoryId == selectedId }.coerceAtLeast(0)

    fun getItemOrNull(position: Int): Category? = currentList.getOrNull(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(ResourceIds.LayoutIds.itemCategory, parent, false) as TextView
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(private val textView: TextView) : RecyclerView.ViewHolder(textView) {
        fun bind(item: Category) {
            val count = countMap[item.categoryId]
            // A missing or zero count shows the bare name; a count of 12 gives "News  (12)".
            textView.text = if (count != null && count > 0) {
                "${item.categoryName}  (${count})"
            } else {
                item.categoryName
            }
            // isSelected and isActivated are view states that drawables and text colours can react
            // to.
            textView.isSelected = item.categoryId == selectedId
            textView.isActivated = item.categoryId == reorderModeId

            textView.setupFocusScale(scale = 1.06f, focusElevationDp = 22f)
            textView.setupLongPressTouch()

            textView.setOnClickListener { onCategoryClick(item) }
            // Returning true consumes the long press, so no click follows it.
            textView.setOnLongClickListener {
                onCategoryLongClick(item)
                true
            }
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<Category>() {
        override fun areItemsTheSame(a: Category, b: Category) = a.categoryId == b.categoryId
        /**
         * Contents are compared with ==, so only changes visible to Category's equals rebind a
         * row.
         */
        override fun areContentsTheSame(a: Category, b: Category) = a == b
    }
}
