/*
 * Gives typed access to the views of the LayoutIds.refreshList layout, so callers read them as
 * fields instead of looking each one up. Either inflate method builds the tree from that layout
 * and hands its root to bind, or a caller with an already inflated root calls bind directly. bind
 * looks up fifteen child ids in a fixed order, stops at the first one not found and throws a
 * NullPointerException naming it. Only when all are found does it cast the root to LinearLayout
 * and pass all sixteen views to the private constructor, whose final fields are set once and never
 * change.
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
 * Final with a private constructor, so instances come only from bind or the inflate methods.
 */
public final class RefreshListBinding {
    /**
     * The root passed to bind; getRoot and getRootLayout both return this same object.
     */
    private final LinearLayout rootLayout;

    /**
     * Field and id names differ: progressCategories holds the view found under
     * ViewIds.progressBar1, chipSearch under listText1, emptyView under listText8, and so on, so
     * check the constructor when matching a field to its id.
     */
    public final ProgressBar progressCategories;
    public final TextView chipSearch;
    public final TextView chipSearchClear;
    public final TextView chipSortAdded;
    public final TextView chipSortNameAsc;
    public final TextView chipSortDefault;
    public final TextView chipSortRating;
    public final TextView chipSortNameDesc;
    public final RecyclerView rvCategories;
    public final RecyclerView rvVod;
    public final LinearLayout containerLayout;
    public final HorizontalScrollView horizontalScrollView;
    public final SwipeRefreshLayout swipeRefresh;
    public final TextView emptyView;
    public final ProgressBar progressStreams;

    /**
     * Parameters are taken by position, and bind passes them in its lookup order; swapping two of
     * the same type, such as the seven TextViews, still compiles but silently swaps which view a
     * field refers to.
     */
    private RefreshListBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull ProgressBar progressBar1,
            @NonNull TextView listText1,
            @NonNull TextView listText2,
            @NonNull TextView listText3,
            @NonNull TextView listText4,
            @NonNull TextView listText5,
            @NonNull TextView listText6,
            @NonNull TextView listText7,
            @NonNull RecyclerView recyclerView1,
            @NonNull RecyclerView recyclerView2,
            @NonNull LinearLayout containerLayout,
            @NonNull HorizontalScrollView horizontalScrollView,
            @NonNull SwipeRefreshLayout swipeRefreshLayout,
            @NonNull TextView listText8,
            @NonNull ProgressBar progressBar2
    ) {
        this.rootLayout = rootLayout;
        this.progressCategories = progressBar1;
        this.chipSearch = listText1;
        this.chipSearchClear = listText2;
        this.chipSortAdded = listText3;
        this.chipSortNameAsc = listText4;
        this.chipSortDefault = listText5;
        this.chipSortRating = listText6;
        this.chipSortNameDesc = listText7;
        this.rvCategories = recyclerView1;
        this.rvVod = recyclerView2;
        this.containerLayout = containerLayout;
        this.horizontalScrollView = horizontalScrollView;
        this.swipeRefresh = swipeRefreshLayout;
        this.emptyView = listText8;
        this.progressStreams = progressBar2;
    }

    /**
     * Returns the same object as getRootLayout, widened to View.
     */
    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public LinearLayout getRootLayout() {
        return rootLayout;
    }

    /**
     * rootView must be the LinearLayout root of a refreshList tree; each lookup searches the views
     * beneath it.
     */
    @NonNull
    public static RefreshListBinding bind(@NonNull View rootView) {
        // The id of the last view looked up; it names the missing view when a lookup fails.
        int id;
        // Breaking out of this labeled block skips the return and reaches the throw with id still
        // set to the failing lookup; e.g. if listText3 is absent, four lookups run, id ends as
        // ViewIds.listText3 and the rest are never searched.
        missingId: {
            id = ViewIds.progressBar1;
            ProgressBar progressBar1 = ViewBindings.findChildViewById(rootView, id);
            if (progressBar1 == null) {
                break missingId;
            }
            id = ViewIds.listText1;
            TextView listText1 = ViewBindings.findChildViewById(rootView, id);
            if (listText1 == null) {
                break missingId;
            }
            id = ViewIds.listText2;
            TextView listText2 = ViewBindings.findChildViewById(rootView, id);
            if (listText2 == null) {
                break missingId;
            }
            id = ViewIds.listText3;
            TextView listText3 = ViewBindings.findChildViewById(rootView, id);
            if (listText3 == null) {
                break missingId;
            }
            id = ViewIds.listText4;
            TextView listText4 = ViewBindings.findChildViewById(rootView, id);
            if (listText4 == null) {
                break missingId;
            }
            id = ViewIds.listText5;
            TextView listText5 = ViewBindings.findChildViewById(rootView, id);
            if (listText5 == null) {
                break missingId;
            }
            id = ViewIds.listText6;
            TextView listText6 = ViewBindings.findChildViewById(rootView, id);
            if (listText6 == null) {
                break missingId;
            }
            id = ViewIds.listText7;
            TextView listText7 = ViewBindings.findChildViewById(rootView, id);
            if (listText7 == null) {
                break missingId;
            }
            id = ViewIds.recyclerView1;
            RecyclerView recyclerView1 = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView1 == null) {
                break missingId;
            }
            id = ViewIds.recyclerView2;
            RecyclerView recyclerView2 = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView2 == null) {
                break missingId;
            }
            id = ViewIds.containerLayout;
            LinearLayout containerLayout = ViewBindings.findChildViewById(rootView, id);
            if (containerLayout == null) {
                break missingId;
            }
            id = ViewIds.horizontalScrollView;
            HorizontalScrollView horizontalScrollView = ViewBindings.findChildViewById(rootView, id);
            if (horizontalScrollView == null) {
                break missingId;
            }
            id = ViewIds.swipeRefreshLayout;
            SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefreshLayout == null) {
                break missingId;
            }
            id = ViewIds.listText8;
            TextView listText8 = ViewBindings.findChildViewById(rootView, id);
            if (listText8 == null) {
                break missingId;
            }
            id = ViewIds.progressBar2;
            ProgressBar progressBar2 = ViewBindings.findChildViewById(rootView, id);
            if (progressBar2 == null) {
                break missingId;
            }
            // Reached only when all fifteen lookups found a view; the cast throws
            // ClassCastException if the root is not a LinearLayout, even though every child was
            // found.
            return new RefreshListBinding(
                    (LinearLayout) rootView,
                    progressBar1,
                    listText1,
                    listText2,
                    listText3,
                    listText4,
                    listText5,
                    listText6,
                    listText7,
                    recyclerView1,
                    recyclerView2,
                    containerLayout,
                    horizontalScrollView,
                    swipeRefreshLayout,
                    listText8,
                    progressBar2
            );
        }
        // Maps the numeric id back to its resource name so the message names the missing view
        // instead of a raw number.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a parent and is not attached
     * anywhere.
     */
    @NonNull
    public static RefreshListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Giving parent to the inflater lets it build matching layout params, while attach stays false
     * so bind receives the layout's own root rather than the parent. With attachToParent true,
     * parent must be non-null because addView is called on it.
     */
    @NonNull
    public static RefreshListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View rootView = inflater.inflate(LayoutIds.refreshList, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }
}
