/*
 * Builds typed references to the movie detail layout's views, either by inflating the layout or by
 * taking an existing view tree. Both inflate overloads end in bind, and bind is the only caller of
 * the private constructor. bind looks up each required child by ID in a fixed order, and the first
 * one not found aborts with a NullPointerException naming that resource. Every reference is stored
 * in a final field once and never changes.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds.LayoutIds;
import com.vallador.player.ResourceIds.ViewIds;

/**
 * View binding for the movie detail layout: a FrameLayout root holding the backdrop and poster
 * images, nine text views, the action buttons and a progress bar.
 */
public final class FragmentVodDetailBinding {
    /**
     * The view that was passed to bind, cast to FrameLayout; getRoot and getRootView both return
     * this same object.
     */
    @NonNull private final FrameLayout root;

    // Images
    public final ImageView backdropImage;
    public final ImageView posterImage;

    // Text
    public final TextView titleText;
    /**
     * Each of these text views has its own ID, and bind casts each result to TextView. A child
     * with that ID but another view class throws ClassCastException at its lookup.
     */
    public final TextView ratingText;
    public final TextView resumeText;
    public final TextView descriptionText;
    public final TextView genreText;
    public final TextView directorText;
    public final TextView castText;
    public final TextView durationText;
    public final TextView releaseDateText;

    // Actions
    public final ImageButton btnBack;
    /**
     * These three are Button while btnBack and btnFavourite are ImageButton, so the layout must
     * use matching classes for bind's casts to succeed.
     */
    public final Button btnPlay;
    public final Button btnTrailer;
    public final Button btnMarkWatched;
    public final ImageButton btnFavourite;

    /**
     * Looked up last in bind, so a missing progress bar is reported only when every other view
     * exists.
     */
    public final ProgressBar progressBar;

    /**
     * Argument order must match the call in bind; nine adjacent parameters are TextViews.
     */
    private FragmentVodDetailBinding(
            @NonNull FrameLayout root,
            @NonNull ImageView backdropImage, @NonNull ImageView posterImage,
            @NonNull TextView titleText, @NonNull TextView ratingText, @NonNull TextView resumeText,
            @NonNull TextView descriptionText, @NonNull TextView genreText, @NonNull TextView directorText,
            @NonNull TextView castText, @NonNull TextView durationText, @NonNull TextView releaseDateText,
            @NonNull ImageButton btnBack, @NonNull Button btnPlay, @NonNull Button btnTrailer,
            @NonNull Button btnMarkWatched, @NonNull ImageButton btnFavourite,
            @NonNull ProgressBar progressBar
    ) {
        // Stores the arguments as given and checks nothing, since bind has already rejected every
        // null lookup.
        this.root = root;
        this.backdropImage = backdropImage; this.posterImage = posterImage;
        this.titleText = titleText; this.ratingText = ratingText; this.resumeText = resumeText;
        this.descriptionText = descriptionText; this.genreText = genreText; this.directorText = directorText;
        this.castText = castText; this.durationText = durationText; this.releaseDateText = releaseDateText;
        this.btnBack = btnBack; this.btnPlay = btnPlay; this.btnTrailer = btnTrailer;
        this.btnMarkWatched = btnMarkWatched; this.btnFavourite = btnFavourite;
        this.progressBar = progressBar;
    }

    @NonNull public FrameLayout getRoot() { return root; }

    /**
     * Returns the same object as getRoot, widened to View.
     */
    public View getRootView() { return getRoot(); }

    /**
     * Passing a null parent and false means the root gets no layout params from a container and is
     * not attached anywhere.
     */
    public static FragmentVodDetailBinding inflate(@NonNull LayoutInflater inflater) { return inflate(inflater, null, false); }

    /**
     * The parent only supplies layout params; attaching happens on the next line. When
     * attachToParent is true, parent must be non-null, or addView throws NullPointerException.
     */
    @NonNull public static FragmentVodDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is false because inflate with attach true returns the parent, while bind needs
        // the layout's own root.
        View root = inflater.inflate(LayoutIds.fragment_vod_detail, parent, false);
        // Adding after inflation gives the same tree as attaching during inflation, and root still
        // points at the inflated view.
        if (attachToParent) parent.addView(root);
        // bind runs after addView, so if a view is missing the exception is thrown with the root
        // already added to parent.
        return bind(root);
    }

    @NonNull public static FragmentVodDetailBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so the throw after it can still read the ID that
        // failed.
        int id;

        // Stops at the first missing view so the error names that view's ID
        missing: {
            // findChildViewById searches the whole subtree of rootView, so each view may sit at
            // any depth. For example, with posterImage and castText both absent, the lookup breaks
            // at posterImage and the message names posterImage.
            id = ViewIds.backdropImage; ImageView backdropImage = ViewBindings.findChildViewById(rootView, id);
            if (backdropImage == null) break missing;
            id = ViewIds.posterImage; ImageView posterImage = ViewBindings.findChildViewById(rootView, id);
            if (posterImage == null) break missing;
            id = ViewIds.titleText; TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) break missing;
            id = ViewIds.ratingText; TextView ratingText = ViewBindings.findChildViewById(rootView, id);
            if (ratingText == null) break missing;
            id = ViewIds.resumeText; TextView resumeText = ViewBindings.findChildViewById(rootView, id);
            if (resumeText == null) break missing;
            id = ViewIds.descriptionText; TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
            if (descriptionText == null) break missing;
            id = ViewIds.genreText; TextView genreText = ViewBindings.findChildViewById(rootView, id);
            if (genreText == null) break missing;
            id = ViewIds.directorText; TextView directorText = ViewBindings.findChildViewById(rootView, id);
            if (directorText == null) break missing;
            id = ViewIds.castText; TextView castText = ViewBindings.findChildViewById(rootView, id);
            if (castText == null) break missing;
            id = ViewIds.durationText; TextView durationText = ViewBindings.findChildViewById(rootView, id);
            if (durationText == null) break missing;
            id = ViewIds.releaseDateText; TextView releaseDateText = ViewBindings.findChildViewById(rootView, id);
            if (releaseDateText == null) break missing;
            id = ViewIds.btnBack; ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) break missing;
            id = ViewIds.btnPlay; Button btnPlay = ViewBindings.findChildViewById(rootView, id);
            if (btnPlay == null) break missing;
            id = ViewIds.btnTrailer; Button btnTrailer = ViewBindings.findChildViewById(rootView, id);
            if (btnTrailer == null) break missing;
            id = ViewIds.btnMarkWatched; Button btnMarkWatched = ViewBindings.findChildViewById(rootView, id);
            if (btnMarkWatched == null) break missing;
            id = ViewIds.btnFavourite; ImageButton btnFavourite = ViewBindings.findChildViewById(rootView, id);
            if (btnFavourite == null) break missing;
            id = ViewIds.progressBar; ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            // This is the last null check; past it every local is non-null and the constructor
            // call below is reached.
            if (progressBar == null) break missing;

            // The root is cast only after every lookup succeeded.
            return new FragmentVodDetailBinding((FrameLayout) rootView, backdropImage, posterImage, titleText, ratingText, resumeText, descriptionText, genreText, directorText, castText, durationText, releaseDateText, btnBack, btnPlay, btnTrailer, btnMarkWatched, btnFavourite, progressBar);
        }
        // id still holds the last ID tried, which is the one that came back null.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
