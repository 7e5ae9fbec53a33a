/*
 * Resolves the progress row, a LinearLayout with a progress bar and two text views, into final
 * references. Inflating goes through bind, which throws at the first missing id or returns a
 * holder whose root is the view it was given.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds;

/**
 * View binding for a row layout with a progress bar and two text views.
 */
public final class ProgressRowBinding {

    private final LinearLayout rootLayout;

    /**
     * Typed as android's ProgressBar, so the view under this id may be a ProgressBar or any
     * subclass of it.
     */
    public final ProgressBar progressBar;
    public final TextView label;
    public final TextView detailText;

    private ProgressRowBinding(LinearLayout rootLayout, ProgressBar progressBar,
                              TextView label, TextView detailText) {
        this.rootLayout = rootLayout;
        this.progressBar = progressBar;
        this.label = label;
        this.detailText = detailText;
    }

    /**
     * A null parent leaves the row without container-derived layout parameters until the caller
     * adds it.
     */
    public static ProgressRowBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ProgressRowBinding inflate(LayoutInflater inflater,
                                            ViewGroup parent,
                                            boolean attachToParent) {
        // Passing false makes the call return the row itself; a non-null parent only supplies
        // layout parameters.
        View root = inflater.inflate(ResourceIds.LayoutIds.PROGRESS_ROW, parent, false);
        // A true flag needs a non-null parent, or addView throws a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Order is bar, label, detail text. The first absent id throws a NullPointerException naming
     * it, and a wrong view class throws a ClassCastException.
     */
    public static ProgressRowBinding bind(View root) {
        int id;

        id = ResourceIds.ViewIds.PROGRESS_BAR;
        ProgressBar progressBar = ViewBindings.findChildViewById(root, id);
        if (progressBar == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.PROGRESS_LABEL;
        TextView label = ViewBindings.findChildViewById(root, id);
        if (label == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.DETAIL_TEXT;
        TextView detailText = ViewBindings.findChildViewById(root, id);
        if (detailText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        // The cast requires a LinearLayout root.
        return new ProgressRowBinding((LinearLayout) root, progressBar, label, detailText);
    }

    public View getRootView() {
        return getRoot();
    }

    public LinearLayout getRoot() {
        return rootLayout;
    }
}
