/*
 * Wraps the search-results layout and hands out its progress bar, results list and two text views
 * as final fields. inflate and inflateInto inflate the layout and pass it to bind. bind looks up
 * each child by ID, then builds the binding or throws, naming the first missing ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds.LayoutIds;
import com.vallador.player.ResourceIds.ViewIds;

/**
 * View binding for the search results layout: a LinearLayout root holding a progress bar,
 * a results list and two text views.
 */
public final class SearchResultsBinding {
    @NonNull private final LinearLayout root;

    // Status
    public final ProgressBar progressBar;
    public final TextView titleHeader;
    public final TextView statusText;

    // Body
    public final RecyclerView resultsRecyclerView;

    /**
     * Apart from root, the parameters carry no null annotations. bind only reaches this
     * constructor after every lookup has returned non-null.
     */
    private SearchResultsBinding(
            @NonNull LinearLayout root,
            ProgressBar progressBar, TextView titleHeader, TextView statusText, RecyclerView resultsRecyclerView) {
        this.root = root;
        this.progressBar = progressBar;
        this.titleHeader = titleHeader;
        this.statusText = statusText;
        this.resultsRecyclerView = resultsRecyclerView;
    }

    @NonNull
    public LinearLayout getRoot() { return root; }

    public View getRootView() { return getRoot(); }

    /**
     * Inflates with no parent and leaves the view unattached.
     */
    public static SearchResultsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflateInto(inflater, null, false);
    }
    @NonNull
    public static SearchResultsBinding inflateInto(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is done separately on the next line, so attachToParent set to true needs a
        // non-null parent.
        View root = inflater.inflate(LayoutIds.searchResults, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static SearchResultsBinding bind(@NonNull View view) {
        int id;

        // Stops at the first missing view so the error names that view's ID
        missing: {
            // Lookup order is progressBar, resultsList, titleText, then statusText. This differs
            // from the constructor's order and decides which missing ID is reported first.
            id = ViewIds.progressBar; ProgressBar progressBar = ViewBindings.findChildViewById(view, id);
            if (progressBar == null) break missing;
            id = ViewIds.resultsList; RecyclerView resultsRecyclerView = ViewBindings.findChildViewById(view, id);
            if (resultsRecyclerView == null) break missing;
            id = ViewIds.titleText; TextView titleHeader = ViewBindings.findChildViewById(view, id);
            if (titleHeader == null) break missing;
            id = ViewIds.statusText; TextView statusText = ViewBindings.findChildViewById(view, id);
            if (statusText == null) break missing;

            // The cast throws ClassCastException if the layout's root is not a LinearLayout.
            return new SearchResultsBinding((LinearLayout) view, progressBar, titleHeader, statusText, resultsRecyclerView);
        }
        // Reached only through break missing. The message names the resource of the lookup that
        // returned null.
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }
}
