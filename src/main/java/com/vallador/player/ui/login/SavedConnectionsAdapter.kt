/*
 * Shows saved playlist connections as cards in a RecyclerView and sends each card's button presses
 * to the five callbacks given to the constructor. ListAdapter compares each submitted list against
 * the old one with DiffCallback. onCreateViewHolder inflates a DetailCardBinding, and
 * onBindViewHolder passes the item at that position to ViewHolder.bind. bind fills the card's text
 * through buildStatusText and buildCountsText, and buildStatusText formats its timestamps through
 * formatTime.
 */
package com.vallador.player.ui.login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.DetailCardBinding
import com.vallador.player.data.models.SavedConnection
import com.vallador.player.utils.setupFocusScale
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SavedConnectionsAdapter(
    private val onItemClick: (SavedConnection) -> Unit,
    private val onEditClick: (SavedConnection) -> Unit,
    private val onDeleteClick: (SavedConnection) -> Unit,
    private val onRefreshClick: (SavedConnection) -> Unit,
    private val onRefreshEpgClick: (SavedConnection) -> Unit
) : ListAdapter<SavedConnection, SavedConnectionsAdapter.ViewHolder>(DiffCallback()) {

    inner class ViewHolder(private val binding: DetailCardBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: SavedConnection) {
            binding.footerText.text = item.playlistTitle()
            binding.statusText.text = if (item.isM3u) {
                item.serverUrl
                    .removePrefix("http://")
                    .removePrefix("https://")
                    .take(64)
            } else {
                "${item.username.ifBlank { "user" }} · ${item.serverUrl.removePrefix("http://").removePrefix("https://")}"
            }
            binding.subtitleText.text = if (item.isM3u) "M3U / XMLTV" else "XTREAM / PORTAL"
            binding.titleText.text = buildStatusText(item)
            binding.infoText.text = buildCountsText(item)

            // Every card part is set on each bind, so a recycled view never keeps state from an
            // earlier item.
            binding.actionButton1.text = "Refresh"
            binding.actionButton1.setOnClickListener { onRefreshClick(item) }
            binding.actionButton2.text = "Refresh EPG"
            binding.actionButton2.setOnClickListener { onRefreshEpgClick(item) }
            binding.actionButton3.text = "Edit"
            binding.actionButton3.setOnClickListener { onEditClick(item) }
            // The menu button goes straight to the delete callback, with no other choice in
            // between.
            binding.menuButton.setOnClickListener { onDeleteClick(item) }

            binding.root.isFocusable = true
            binding.root.isClickable = true
            binding.root.setupFocusScale(scale = 1.025f)
            binding.root.setOnClickListener { onItemClick(item) }
        }
    }

    private fun buildCountsText(connection: SavedConnection): String {
        // A null count shows as a dash, so a connection with no counts reads "Live: — · Movies: —
        // · Series: —".
        val live = connection.liveCount?.toString() ?: "—"
        val vod = connection.vodCount?.toString() ?: "—"
        val series = connection.seriesCount?.toString() ?: "—"
        return "Live: $live · Movies: $vod · Series: $series"
    }

    private fun buildStatusText(connection: SavedConnection): String {
        val parts = mutableListOf<String>()
        // A timestamp of zero or less adds no part. The status message is added only when it is
        // not blank, and it is cut to 90 characters.
        if (connection.lastPlaylistRefreshAt > 0L) {
            parts.add("Updated ${formatTime(connection.lastPlaylistRefreshAt)}")
        }
        if (connection.lastEpgRefreshAt > 0L) {
            parts.add("EPG ${formatTime(connection.lastEpgRefreshAt)}")
        }
        connection.lastRefreshStatus?.takeIf { it.isNotBlank() }?.let {
            parts.add(it.take(90))
        }
        // When no part was added, the card asks the user to refresh instead of showing an empty
        // line.
        return if (parts.isEmpty()) {
            "Press REFRESH to calculate playlist counts"
        } else {
            parts.joinToString(" · ")
        }
    }

    private fun formatTime(timeMillis: Long): String {
        return try {
            // Each call builds a new formatter in the device's default locale, giving day, short
            // month name and 24-hour time. Any exception falls back to "recently".
            SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()).format(Date(timeMillis))
        } catch (e: Exception) {
            "recently"
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = DetailCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class DiffCallback : DiffUtil.ItemCallback<SavedConnection>() {
        override fun areItemsTheSame(oldItem: SavedConnection, newItem: SavedConnection): Boolean {
            // Entries count as the same connection when URL, username and provider type all match.
            // A change to any of those three is treated as one row removed and another inserted,
            // not as an update.
            return oldItem.serverUrl == newItem.serverUrl &&
                oldItem.username == newItem.username &&
                oldItem.providerType == newItem.providerType
        }

        override fun areContentsTheSame(oldItem: SavedConnection, newItem: SavedConnection): Boolean {
            // Any difference that equals reports, such as new counts or refresh times, makes the
            // row rebind.
            return oldItem == newItem
        }
    }
}
