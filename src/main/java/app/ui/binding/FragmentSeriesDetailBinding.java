/*
 * Wraps the series-detail layout and hands out its child views as final fields, with the
 * FrameLayout root kept apart behind getRoot. inflate and inflateInto inflate the layout and pass
 * the result to bind. bind looks up each child by ID, then builds the binding through the private
 * constructor or throws, naming the first ID it could not find. The lookup order differs from the
 * constructor order: buttons, chip group and scroll container come first, then images, progress
 * bar and list, then the four text views. That order only affects which missing ID the exception
 * reports.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

import com.vallador.player.ResourceIds.LayoutIds;
import com.vallador.player.ResourceIds.ViewIds;

/**
 * FrameLayout root containing two images, four text views, a MaterialButton,
 * a ChipGroup, an ImageButton, a ProgressBar, a RecyclerView and a NestedScrollView.
 */
public final class FragmentSeriesDetailBinding {
    /**
     * The view that bind received, narrowed to FrameLayout by the cast in bind.
     */
    @NonNull private final FrameLayout root;

    // Images / text
    public final ImageView coverImage;
    public final ImageView thumbnail;
    /**
     * titleView comes from trackTitle and plotView from trackArtist. errorView comes from
     * secondaryText and seasonInfoView from sideLabel. Map fields to IDs through the constructor,
     * not the names.
     */
    public final TextView titleView;
    public final TextView plotView;
    public final TextView errorView;
    public final TextView seasonInfoView;

    // Controls
    public final MaterialButton btnTrailer;
    public final ChipGroup tagGroup;
    /**
     * btnBack is the ImageButton under closeButton.
     */
    public final ImageButton btnBack;

    // Misc
    public final ProgressBar progressBar;
    /**
     * recyclerView is the list under trackList, and scrollView is the NestedScrollView under
     * scrollContent.
     */
    public final RecyclerView recyclerView;
    public final NestedScrollView scrollView;

    /**
     * Private, so every instance comes from bind with all arguments already checked for null.
     */
    private FragmentSeriesDetailBinding(
            @NonNull FrameLayout root,
            @NonNull ImageView cover, @NonNull ImageView thumbnail,
            @NonNull TextView title, @NonNull TextView plot, @NonNull TextView secondaryText, @NonNull TextView sideLabel,
            @NonNull MaterialButton playButton, @NonNull ChipGroup chipGroup, @NonNull ImageButton closeButton,
            @NonNull ProgressBar progressBar, @NonNull RecyclerView list, @NonNull NestedScrollView scrollContent
    ) {
        this.root = root; this.coverImage = cover; this.thumbnail = thumbnail;
        this.titleView = title; this.plotView = plot; this.errorView = secondaryText; this.seasonInfoView = sideLabel;
        // Assignment is by position. Swapping two arguments of the same type in the call in bind
        // would swap the views with no error.
        this.btnTrailer = playButton; this.tagGroup = chipGroup; this.btnBack = closeButton;
        this.progressBar = progressBar; this.recyclerView = list; this.scrollView = scrollContent;
    }

    @NonNull public FrameLayout getRoot() { return root; }

    public View getRootView() { return getRoot(); }

    /**
     * Inflates with no parent and leaves the view unattached.
     */
    public static FragmentSeriesDetailBinding inflate(@NonNull LayoutInflater inflater) { return inflateInto(inflater, null, false); }
    /**
     * If attachToParent is true, parent must be non-null, because addView is called on it.
     */
    @NonNull public static FragmentSeriesDetailBinding inflateInto(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params, but attaching is done separately on the next line.
        View root = inflater.inflate(LayoutIds.fragment_series_detail, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull public static FragmentSeriesDetailBinding bind(@NonNull View rootView) {
        int id;

        // Stops at the first missing view so the error names that view's ID
        missing: {
            // closeButton is checked first. If it and trackTitle were both absent, the message
            // would name closeButton.
            id = ViewIds.closeButton; ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) break missing;
            id = ViewIds.playButton; MaterialButton playButton = ViewBindings.findChildViewById(rootView, id);
            if (playButton == null) break missing;
            id = ViewIds.chipGroup; ChipGroup chipGroup = ViewBindings.findChildViewById(rootView, id);
            if (chipGroup == null) break missing;
            id = ViewIds.scrollContent; NestedScrollView scrollContent = ViewBindings.findChildViewById(rootView, id);
            if (scrollContent == null) break missing;

            id = ViewIds.coverImage; ImageView cover = ViewBindings.findChildViewById(rootView, id);
            if (cover == null) break missing;
            id = ViewIds.thumbnailImage; ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
            if (thumbnail == null) break missing;

            id = ViewIds.progressBar; ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) break missing;
            id = ViewIds.trackList; RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) break missing;

            // The text views are checked last, so a missing text view is reported only when every
            // control, image and list above was found.
            id = ViewIds.trackTitle; TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) break missing;
            id = ViewIds.trackArtist; TextView plot = ViewBindings.findChildViewById(rootView, id);
            if (plot == null) break missing;
            id = ViewIds.secondaryText; TextView secondaryText = ViewBindings.findChildViewById(rootView, id);
            if (secondaryText == null) break missing;
            id = ViewIds.sideLabel; TextView sideLabel = ViewBindings.findChildViewById(rootView, id);
            if (sideLabel == null) break missing;

            // The cast throws ClassCastException if the layout's root is not a FrameLayout.
            return new FragmentSeriesDetailBinding((FrameLayout) rootView, cover, thumbnail, title, plot, secondaryText, sideLabel, playButton, chipGroup, closeButton, progressBar, list, scrollContent);
        }
        // Reached only through break missing. id still holds the ID of the failed lookup.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
