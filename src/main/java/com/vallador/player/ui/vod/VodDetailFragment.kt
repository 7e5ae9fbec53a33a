/*
 * Shows a detail screen for one VOD item whose list fields are copied into fragment arguments by
 * newInstance and read back in onViewCreated. Those values fill the title, rating and images
 * straight away and are captured by the click handlers for play, trailer, watched and favourite.
 * Two observers on the activity-scoped HomeViewModel keep the play/resume labels and the favourite
 * icon current. loadVodInfo then fetches extended info from the repository, which can replace the
 * rating and backdrop and reveal the trailer button. The view binding exists only between
 * onCreateView and onDestroyView, so every binding access must happen inside that window.
 */
package com.vallador.player.ui.vod

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.vallador.player.ResourceIds
import com.vallador.player.data.models.VodStream
import com.vallador.player.data.repository.Result
import com.vallador.player.ui.HomeViewModel
import com.vallador.player.ui.HomeViewModel.Companion.FINISHED_MS
import com.vallador.player.ui.HomeViewModel.Companion.RESUME_MIN_MS
import com.vallador.player.ui.TrailerActivity
import com.vallador.player.utils.CommonUtils
import com.vallador.player.utils.TouchFocusHelper
import kotlinx.coroutines.launch
import app.ui.binding.FragmentVodDetailBinding

class VodDetailFragment : Fragment() {

    /**
     * Scoped to the host activity, so this fragment shares history, favourites and playback state
     * with the other screens that use HomeViewModel.
     */
    private val viewModel: HomeViewModel by activityViewModels()
    private var _binding: FragmentVodDetailBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView has cleared the backing field.
     */
    private val binding get() = _binding!!

    companion object {
        /**
         * Each key written here must match the key read in onViewCreated; a mismatch silently
         * falls back to that field's default there.
         */
        fun newInstance(vod: VodStream) = VodDetailFragment().apply {
            arguments = Bundle().apply {
                putInt("stream_id",          vod.streamId)
                putString("name",            vod.name)
                putString("icon",            vod.streamIcon)
                putString("rating",          vod.rating)
                putString("extension",       vod.containerExtension)
                putString("category_id",     vod.categoryId)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentVodDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bundle.getInt returns 0 for a missing key, so this return fires only when there are no
        // arguments at all, not when stream_id alone is absent.
        val streamId     = arguments?.getInt("stream_id") ?: return
        val name         = arguments?.getString("name") ?: ""
        val icon         = arguments?.getString("icon") ?: ""
        val rating       = arguments?.getString("rating") ?: ""
        // A missing extension defaults to "mkv" for both playback and favourites.
        val extension    = arguments?.getString("extension") ?: "mkv"
        val categoryId   = arguments?.getString("category_id") ?: ""

        // Basic info from list item
        binding.titleText.text = name
        // A rating of "0" counts as no rating, so the label is left empty rather than showing a
        // zero star.
        binding.ratingText.text = if (rating.isNotEmpty() && rating != "0") "⭐ $rating" else ""

        if (icon.isNotEmpty()) {
            Glide.with(binding.posterImage).load(icon)
                .placeholder(ResourceIds.DrawableIds.placeholderDrawable)
                .centerCrop().into(binding.posterImage)
            // The list icon is also used as the first backdrop; loadVodInfo may swap it later for
            // the info image.
            loadBackdropImage(icon)
        } else {
            loadBackdropImage("")
        }

        // Back
        binding.btnBack.apply {
            TouchFocusHelper.setupTouchFocus(this)
            setOnClickListener { parentFragmentManager.popBackStack() }
        }

        // Play
        binding.btnPlay.apply {
            TouchFocusHelper.setupTouchFocus(this)
            setOnClickListener { onPlayClick(name, streamId, icon, rating, categoryId, extension) }
        }

        // Trailer — hidden until info loads and a trailer is given
        binding.btnTrailer.visibility = View.INVISIBLE
        binding.btnTrailer.apply {
            TouchFocusHelper.setupTouchFocus(this)
            setOnClickListener {
                // The tag is set only when loadVodInfo finds a trailer, so a click before then, or
                // with no trailer, does nothing.
                val trailerUrl = tag as? String ?: return@setOnClickListener
                openTrailer(trailerUrl)
            }
        }

        // Auto-focus the Play button
        binding.btnPlay.post { binding.btnPlay.requestFocus() }

        // Observe watch history to determine resume state for this specific stream
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs in the view lifecycle scope, so it stops with the view; each new history list
            // re-evaluates this stream's entry and relabels the buttons.
            viewModel.recentHistory.collect { history ->
                val entry = history.firstOrNull { it.streamId == streamId && it.type == "vod" && it.positionMs > RESUME_MIN_MS }
                if (entry != null) {
                    val positionMs    = entry.positionMs
                    // Minutes and seconds come from integer division; for example 125000 ms gives
                    // 2 minutes and 5 seconds, shown as "2:05".
                    val resumeMinutes = (positionMs / 60_000).toInt()
                    val resumeSeconds = ((positionMs % 60_000) / 1_000).toInt()
                    val progressPct   = (positionMs * 100 / FINISHED_MS).toInt().coerceIn(1, 95)
                    // At or beyond FINISHED_MS the item counts as watched and offers replay; below
                    // it, the saved position is shown for resuming.
                    if (positionMs >= FINISHED_MS) {
                        // Essentially finished — offer replay
                        binding.btnPlay.text       = "▶  Replay"
                        binding.resumeText.text    = "Watched"
                    } else {
                        binding.btnPlay.text       = "▶  Continue"
                        binding.resumeText.text    = "Resume from ${resumeMinutes}:${String.format("%02d", resumeSeconds)}"
                    }
                    // Any saved progress above RESUME_MIN_MS turns this button into a clear
                    // action; the click handler below applies the same test.
                    binding.btnMarkWatched.text    = "Clear"
                    binding.resumeText.visibility  = View.VISIBLE
                } else {
                    binding.btnPlay.text           = "▶  Play"
                    binding.resumeText.visibility  = View.GONE
                    binding.btnMarkWatched.text    = "✓  Done"
                }
            }
        }

        // Mark Watched / Clear
        val vod = VodStream(
            streamId = streamId, name = name, streamIcon = icon,
            rating = rating, containerExtension = extension,
            categoryId = categoryId
        )
        // The click handler reads the history value at click time with the same predicate as the
        // observer, so the label and the action it performs agree.
        binding.btnMarkWatched.apply {
            TouchFocusHelper.setupTouchFocus(this)
            setOnClickListener {
                val hasProgress = viewModel.recentHistory.value.any {
                    it.streamId == streamId && it.type == "vod" && it.positionMs > RESUME_MIN_MS
                }
                if (hasProgress) {
                    viewModel.clearWatchProgress(streamId, "vod")
                    CommonUtils.fragmentToast(this@VodDetailFragment, "Watch progress cleared")
                } else {
                    viewModel.markVodWatched(vod)
                    CommonUtils.fragmentToast(this@VodDetailFragment, "Marked watched")
                }
            }
        }

        // Favourite button — reflects actual state, toggles on click
        binding.btnFavourite.apply {
            TouchFocusHelper.setupTouchFocus(this)
            setOnClickListener {
                viewModel.toggleFavourite(streamId, name, icon, "vod", categoryId, extension, rating)
            }
        }

        // Observe favourite state — update icon + colour, no animation
        viewLifecycleOwner.lifecycleScope.launch {
            // Re-runs for every change in the favourite set, so the icon follows toggles made here
            // or elsewhere.
            viewModel.favouriteIds.collect { favIds ->
                val isFav = favIds.contains(streamId)
                binding.btnFavourite.setImageResource(
                    if (isFav) ResourceIds.DrawableIds.favouriteFilled else ResourceIds.DrawableIds.favouriteOutline
                )
                binding.btnFavourite.setColorFilter(
                    if (isFav) requireContext().getColor(ResourceIds.ColorIds.accentColor)
                    else requireContext().getColor(ResourceIds.ColorIds.mutedColor)
                )
            }
        }

        // Load extended info
        loadVodInfo(streamId, icon)
    }

    /**
     * Rebuilds a VodStream from the argument values, since only those fields were passed in, and
     * hands it to the view model to start playback.
     */
    private fun onPlayClick(name: String, streamId: Int, icon: String, rating: String, categoryId: String, extension: String) {
        val vod = VodStream(
            streamId = streamId, name = name, streamIcon = icon,
            rating = rating, containerExtension = extension, categoryId = categoryId
        )
        viewModel.playVod(vod)
    }

    private fun loadVodInfo(streamId: Int, fallbackIcon: String) {
        binding.progressBar.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            // Without a repository the info request is skipped entirely.
            val repo = viewModel.repo ?: return@launch
            when (val result = repo.getVodInfo(streamId)) {
                is Result.Success -> {
                    binding.progressBar.visibility = View.GONE
                    val info = result.data.info

                    // A successful response with no info block only hides the progress bar and
                    // leaves the list values in place.
                    info?.let {
                        // Description
                        val desc = it.description.orEmpty()
                        // Each detail row below is hidden when its field is null or blank, so
                        // empty fields take no space.
                        binding.descriptionText.text       = desc.ifBlank { "" }
                        binding.descriptionText.visibility = if (desc.isBlank()) View.GONE else View.VISIBLE

                        // Genre
                        val genre = it.genre.orEmpty()
                        binding.genreText.text       = genre
                        binding.genreText.visibility = if (genre.isBlank()) View.GONE else View.VISIBLE

                        // Director
                        val director = it.director.orEmpty()
                        binding.directorText.text       = if (director.isNotBlank()) "Director:  $director" else ""
                        binding.directorText.visibility = if (director.isBlank()) View.GONE else View.VISIBLE

                        // Cast
                        val cast = it.cast.orEmpty()
                        binding.castText.text       = if (cast.isNotBlank()) "Cast:  $cast" else ""
                        binding.castText.visibility = if (cast.isBlank()) View.GONE else View.VISIBLE

                        // Duration
                        val duration = it.duration.orEmpty()
                        binding.durationText.text       = if (duration.isNotBlank()) "Length:  $duration" else ""
                        binding.durationText.visibility = if (duration.isBlank()) View.GONE else View.VISIBLE

                        // Release date
                        val released = it.releaseDate.orEmpty()
                        binding.releaseDateText.text       = if (released.isNotBlank()) "Release Date:  $released" else ""
                        binding.releaseDateText.visibility = if (released.isBlank()) View.GONE else View.VISIBLE

                        // Backdrop — prefer movie_image over list icon
                        val backdrop = it.movieImage.orEmpty().ifBlank { fallbackIcon }
                        // For example, a blank movieImage with a list icon present loads the list
                        // icon again; if both are blank the placeholder is shown.
                        loadBackdropImage(backdrop)

                        // Rating
                        val infoRating = it.rating.orEmpty()
                        // The list rating stays unless the info rating is non-blank and not "0".
                        if (infoRating.isNotBlank() && infoRating != "0")
                            binding.ratingText.text = "⭐ $infoRating"

                        // Trailer — show button only when a trailer is given
                        val trailerId = it.youtubeTrailer.orEmpty()
                        // The button started INVISIBLE, which keeps its space while loading; GONE
                        // removes that space once no trailer is known.
                        if (trailerId.isBlank()) {
                            binding.btnTrailer.visibility = View.GONE
                        } else {
                            binding.btnTrailer.tag        = trailerId
                            binding.btnTrailer.visibility = View.VISIBLE
                        }
                    }
                }
                is Result.Error -> {
                    // On failure the message replaces the description so the screen does not stay
                    // empty.
                    binding.progressBar.visibility    = View.GONE
                    binding.descriptionText.text      = "Could not load details."
                    binding.descriptionText.visibility = View.VISIBLE
                }
                else -> Unit
            }
        }
    }

    private fun loadBackdropImage(url: String) {
        // A blank URL sets the placeholder directly instead of asking Glide to load an empty path.
        if (url.isBlank()) {
            binding.backdropImage.setImageResource(ResourceIds.DrawableIds.placeholderDrawable)
            return
        }
        // The placeholder shows while loading and on error, so the backdrop is never left empty.
        Glide.with(binding.backdropImage)
            .load(url)
            .placeholder(ResourceIds.DrawableIds.placeholderDrawable)
            .error(ResourceIds.DrawableIds.placeholderDrawable)
            .centerCrop()
            .into(binding.backdropImage)
    }

    /**
     * The stored tag may be a full URL or a bare ID; it is reduced to an ID first, and an
     * unparseable value shows a toast instead of starting TrailerActivity.
     */
    private fun openTrailer(rawUrl: String) {
        if (rawUrl.isBlank()) return
        val id = extractYoutubeId(rawUrl)
        if (id.isBlank()) {
            CommonUtils.fragmentToast(this, "Trailer not available")
            return
        }
        TrailerActivity.start(requireContext(), id)
    }

    /** Parses raw IDs, watch URLs, youtu.be, and embed URLs down to a bare YouTube video ID. */
    private fun extractYoutubeId(raw: String): String = when {
        raw.contains("youtube.com/watch")  -> Uri.parse(raw).getQueryParameter("v") ?: ""
        raw.contains("youtu.be/")          -> Uri.parse(raw).lastPathSegment ?: ""
        raw.contains("youtube.com/embed/") -> Uri.parse(raw).lastPathSegment ?: ""
        // Any other http URL is tried for a v parameter; the specific patterns above are checked
        // first because they also start with http.
        raw.startsWith("http")             -> Uri.parse(raw).getQueryParameter("v") ?: ""
        else                               -> raw.trim() // already a bare ID
    }

    /**
     * Clearing the binding releases the view hierarchy while the fragment instance may stay on the
     * back stack.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
