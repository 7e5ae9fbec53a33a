/*
 * Wraps the detail-screen layout and hands out its child views as final fields, with the
 * LinearLayout root kept apart behind getRoot. inflate and inflateInto inflate the layout and pass
 * the result to bind. Callers may also call bind directly on a view tree they inflated themselves.
 * bind looks up each child by ID in a fixed order. It either builds the binding through the
 * private constructor or throws, naming the first ID it could not find. Each field is assigned
 * once, so a binding stays tied to the view tree it was built from.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds.LayoutIds;
import com.vallador.player.ResourceIds.ViewIds;

/**
 * View binding for the detail screen layout, rooted in a LinearLayout:
 * - Progress bar and seven text views
 * - Two RecyclerViews and a second progress bar
 * - An inner LinearLayout, a horizontal scroller, a pull-to-refresh layout and a footer text
 */
public final class DetailScreenBinding {
    /**
     * The view that bind received, narrowed to LinearLayout by the cast in bind.
     */
    @NonNull private final LinearLayout root;

    // Header/meta
    public final ProgressBar categoryLoading;
    /**
     * chipSearch holds the TextView found under detailTitle, and chipSearchClear holds the one
     * under detailSubtitle. Map fields to layout IDs through the constructor assignments, not the
     * names.
     */
    public final TextView chipSearch;
    public final TextView chipSearchClear;
    public final TextView description;
    public final TextView duration;
    public final TextView rating;
    public final TextView genre;
    public final TextView year;

    // Lists
    public final RecyclerView primaryList;
    public final RecyclerView secondaryList;
    /**
     * seriesLoading is the ProgressBar found under listProgress, while categoryLoading is the one
     * under detailProgress.
     */
    public final ProgressBar seriesLoading;

    // Containers + footer
    public final LinearLayout innerContainer;
    public final HorizontalScrollView horizontalScroller;
    public final SwipeRefreshLayout refreshLayout;
    /**
     * emptyView is the TextView found under the titleText ID.
     */
    public final TextView emptyView;

    /**
     * Private, so instances come only from bind, which has already checked every argument for
     * null.
     */
    private DetailScreenBinding(
            @NonNull LinearLayout root,
            @NonNull ProgressBar progressBar, @NonNull TextView title, @NonNull TextView subtitle,
            @NonNull TextView description, @NonNull TextView duration, @NonNull TextView rating,
            @NonNull TextView genre, @NonNull TextView year,
            @NonNull RecyclerView primaryList, @NonNull RecyclerView secondaryList,
            @NonNull ProgressBar loadingIndicator,
            @NonNull LinearLayout innerContainer, @NonNull HorizontalScrollView horizontalScroller,
            @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView footerText
    ) {
        this.root = root;
        this.categoryLoading = progressBar;
        // Parameters map to fields by position, so title becomes chipSearch and subtitle becomes
        // chipSearchClear. Reordering parameters here or in the call in bind silently swaps views.
        this.chipSearch = title; this.chipSearchClear = subtitle;
        this.description = description; this.duration = duration; this.rating = rating;
        this.genre = genre; this.year = year;
        this.primaryList = primaryList; this.secondaryList = secondaryList;
        this.seriesLoading = loadingIndicator;
        this.innerContainer = innerContainer; this.horizontalScroller = horizontalScroller; this.refreshLayout = swipeRefresh; this.emptyView = footerText;
    }

    @NonNull public LinearLayout getRoot() { return root; }

    /**
     * Returns the same object as getRoot, typed as plain View.
     */
    public View getRootView() { return getRoot(); }

    /**
     * Passes a null parent and false, so the new view has no parent to take layout params from and
     * is left unattached.
     */
    public static DetailScreenBinding inflate(@NonNull LayoutInflater inflater) { return inflateInto(inflater, null, false); }
    /**
     * If attachToParent is true, parent must be non-null, because addView is called on it.
     */
    @NonNull public static DetailScreenBinding inflateInto(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches here; the parent is passed only so the root's layout params can
        // be built from it. Attaching happens on the next line, which keeps a single path into
        // bind.
        View root = inflater.inflate(LayoutIds.detailScreen, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull public static DetailScreenBinding bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress, so the throw after the block can report the one
        // that failed.
        int id;

        // Stops at the first missing view so the error names that view's ID
        missing: {
            // The first null in this order decides the reported ID. For example, if both
            // detailGenre and titleText are absent, the message names detailGenre.
            id = ViewIds.detailProgress; ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) break missing;
            id = ViewIds.detailTitle; TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) break missing;
            id = ViewIds.detailSubtitle; TextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) break missing;
            id = ViewIds.detailDescription; TextView description = ViewBindings.findChildViewById(rootView, id);
            if (description == null) break missing;
            id = ViewIds.detailDuration; TextView duration = ViewBindings.findChildViewById(rootView, id);
            if (duration == null) break missing;
            id = ViewIds.detailRating; TextView rating = ViewBindings.findChildViewById(rootView, id);
            if (rating == null) break missing;
            id = ViewIds.detailGenre; TextView genre = ViewBindings.findChildViewById(rootView, id);
            if (genre == null) break missing;
            id = ViewIds.detailYear; TextView year = ViewBindings.findChildViewById(rootView, id);
            if (year == null) break missing;
            id = ViewIds.primaryList; RecyclerView primaryList = ViewBindings.findChildViewById(rootView, id);
            if (primaryList == null) break missing;
            id = ViewIds.secondaryList; RecyclerView secondaryList = ViewBindings.findChildViewById(rootView, id);
            if (secondaryList == null) break missing;
            id = ViewIds.listProgress; ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
            if (loadingIndicator == null) break missing;
            id = ViewIds.innerContainer; LinearLayout innerContainer = ViewBindings.findChildViewById(rootView, id);
            if (innerContainer == null) break missing;
            id = ViewIds.horizontalScroller; HorizontalScrollView horizontalScroller = ViewBindings.findChildViewById(rootView, id);
            if (horizontalScroller == null) break missing;
            id = ViewIds.swipeRefresh; SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh == null) break missing;
            // footerText is resolved from titleText, the same ID name that SearchResultsBinding
            // uses for its header. Each binding searches only under its own root.
            id = ViewIds.titleText; TextView footerText = ViewBindings.findChildViewById(rootView, id);
            if (footerText == null) break missing;

            // The cast throws ClassCastException if the layout's root is not a LinearLayout, even
            // when every child was found.
            return new DetailScreenBinding((LinearLayout) rootView, progressBar, title, subtitle, description, duration, rating, genre, year, primaryList, secondaryList, loadingIndicator, innerContainer, horizontalScroller, swipeRefresh, footerText);
        }
        // Reached only through break missing. getResourceName turns the numeric ID into its
        // package:type/entry form for the message.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
