/*
 * Renders a list of episodes as cards showing the episode number, title, a watch-status line, a
 * progress bar and a plot excerpt. Rows are diffed by episode id and full equality. Watch
 * positions live in a separate map that updateWatchProgress replaces, so bind reads both the
 * episode and that map. Clicks go to onEpisodeClick, and long clicks go to the optional long-click
 * callback.
 */
package com.vallador.player.ui.series

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vallador.player.ResourceIds
import com.vallador.player.data.models.Episode
import com.vallador.player.ui.HomeViewModel.Companion.FINISHED_MS
import com.vallador.player.ui.HomeViewModel.Companion.RESUME_MIN_MS
import com.vallador.player.ui.HomeViewModel.Companion.WATCHED_MS
import com.vallador.player.utils.setupFocusScale
import com.vallador.player.utils.setupLongPressTouch
import app.ui.binding.VideoCardBinding

class EpisodeAdapter(
    private val onEpisodeClick: (Episode) -> Unit,
    private val onEpisodeLongClick: ((Episode) -> Unit)? = null,
) : ListAdapter<Episode, EpisodeAdapter.ViewHolder>(DiffCallback()) {

    /**
     * Maps an episode id parsed to Int to a position in milliseconds. It is replaced only by
     * updateWatchProgress and read on every bind.
     */
    private var watchPositions: Map<Int, Long> = emptyMap()

    class DiffCallback : DiffUtil.ItemCallback<Episode>() {
        override fun areItemsTheSame(a: Episode, b: Episode) = a.id == b.id
        override fun areContentsTheSame(a: Episode, b: Episode) = a == b
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = VideoCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(val binding: VideoCardBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(episode: Episode) {
            binding.subtitleText.text = "E${episode.episodeNum}"
            binding.durationText.text = episode.title.ifBlank { "Episode ${episode.episodeNum}" }

            // Ids that do not parse as Int fall back to 0, so all such episodes share whatever
            // position is stored under key 0.
            val episodeId = episode.id.toIntOrNull() ?: 0
            val position = watchPositions[episodeId] ?: 0L
            val duration = episode.info?.duration ?: ""
            // Progress is measured against a fixed 90-minute reference length
            val completed = position >= FINISHED_MS
            // The finished check wins over resume. At or below RESUME_MIN_MS only the duration is
            // shown, which may be empty.
            binding.titleText.text = when {
                completed -> "Watched${if (duration.isNotBlank()) " · $duration" else ""}"
                position > RESUME_MIN_MS -> "Resume from ${formatPosition(position)}${if (duration.isNotBlank()) " · $duration" else ""}"
                else -> duration
            }
            // The bar shows only between the resume and watched thresholds. Its value is the
            // percentage of FINISHED_MS, clamped to 1..95 so partial progress never looks empty or
            // full; a position of half FINISHED_MS gives 50.
            if (position > RESUME_MIN_MS && position < WATCHED_MS) {
                binding.progressBar.progress = ((position.toFloat() / FINISHED_MS) * 100)
                    .toInt()
                    .coerceIn(1, 95)
                binding.progressBar.visibility = View.VISIBLE
            } else {
                binding.progressBar.visibility = View.GONE
            }

            // The plot is cut to 100 characters, and an ellipsis is added whenever the result is
            // exactly 100 long, including a plot of exactly that length.
            binding.dateText.text = episode.info?.plot?.take(100)?.let { plot ->
                if (plot.length == 100) "$plot..." else plot
            } ?: ""

            val poster = episode.info?.movieImage
            // Setting the placeholder directly replaces whatever image the recycled card held.
            if (poster.isNullOrEmpty()) {
                binding.thumbnail.setImageResource(ResourceIds.DrawableIds.episode_placeholder)
            } else {
                Glide.with(binding.thumbnail)
                    .load(poster)
                    .placeholder(ResourceIds.DrawableIds.episode_placeholder)
                    .centerCrop()
                    .into(binding.thumbnail)
            }

            // Focus and clicks are left to the root card, not the play button.
            binding.playButton.isFocusable = false
            binding.playButton.isFocusableInTouchMode = false
            binding.playButton.isClickable = false

            binding.root.setupFocusScale(1.045f, 24f) { focused ->
                binding.durationText.alpha = if (focused) 1f else 0.92f
                binding.dateText.alpha = if (focused) 1f else 0.82f
                binding.titleText.alpha = if (focused) 1f else 0.82f
                binding.thumbnail.alpha = if (focused) 1f else 0.88f
                binding.playButton.alpha = if (focused) 1f else 0.72f
            }
            binding.root.setupLongPressTouch()
            binding.root.setOnClickListener { onEpisodeClick(episode) }
            // This returns true only when a long-click callback exists; otherwise the press is not
            // consumed.
            binding.root.setOnLongClickListener {
                onEpisodeLongClick?.invoke(episode)
                onEpisodeLongClick != null
            }
        }
    }

    /**
     * 3725000 ms becomes 3725 s, giving "1:02:05"; 125000 ms gives "2:05" with no hour part.
     */
    private fun formatPosition(ms: Long): String {
        val totalSecs = (ms / 1000).coerceAtLeast(0)
        val h = totalSecs / 3600
        val m = (totalSecs % 3600) / 60
        val s = totalSecs % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /**
     * Positions are not part of Episode, so DiffUtil cannot see them changing and every row is
     * rebound. The equality check skips that rebind when the map is unchanged.
     */
    fun updateWatchProgress(positions: Map<Int, Long>) {
        if (positions != watchPositions) {
            watchPositions = positions
            notifyDataSetChanged()
        }
    }

}
