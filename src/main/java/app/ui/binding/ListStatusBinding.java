/*
 * Gives typed access to the seven child views of the listStatus layout (four labels, a
 * ProgressBar, a RecyclerView and a footer TextView) below a LinearLayout root. The inflate
 * overloads inflate that layout and hand its root to bind, which checks the children one at a time
 * in declaration order. bind returns an instance only when all seven are found; otherwise it
 * throws a NullPointerException naming the first child that was not found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds.LayoutIds;
import com.vallador.player.ResourceIds.ViewIds;

public final class ListStatusBinding {
    public final TextView firstLabel;

    public final TextView secondLabel;

    public final TextView thirdLabel;

    public final TextView fourthLabel;

    public final ProgressBar progressBar;

    public final RecyclerView recyclerView;

    public final TextView footerText;

    private final LinearLayout rootLayout;

    /**
     * Private, so every instance comes from bind, after all seven lookups have returned non-null
     * views.
     */
    private ListStatusBinding(LinearLayout rootLayout, TextView firstLabel, TextView secondLabel, TextView thirdLabel, TextView fourthLabel, ProgressBar progressBar, RecyclerView recyclerView, TextView footerText) {
        this.rootLayout = rootLayout;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
        this.fourthLabel = fourthLabel;
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
        this.footerText = footerText;
    }

    public static ListStatusBinding bind(View view) {
        int id;
        id = ViewIds.firstLabel;
        TextView firstLabel = ViewBindings.findChildViewById(view, id);
        if (firstLabel != null) {
            id = ViewIds.secondLabel;
            TextView secondLabel = ViewBindings.findChildViewById(view, id);
            if (secondLabel != null) {
                id = ViewIds.thirdLabel;
                TextView thirdLabel = ViewBindings.findChildViewById(view, id);
                if (thirdLabel != null) {
                    id = ViewIds.fourthLabel;
                    TextView fourthLabel = ViewBindings.findChildViewById(view, id);
                    if (fourthLabel != null) {
                        id = ViewIds.progressBar;
                        ProgressBar progressBar = ViewBindings.findChildViewById(view, id);
                        if (progressBar != null) {
                            // recyclerView is found under the statusList ID and footerText under
                            // statusText, the ID ItemListBinding also uses for its footer. The
                            // four label IDs are shared with ItemListBinding as well.
                            id = ViewIds.statusList;
                            RecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
                            if (recyclerView != null) {
                                id = ViewIds.statusText;
                                TextView footerText = ViewBindings.findChildViewById(view, id);
                                if (footerText != null) {
                                    // The root is cast last, so a root that is not a LinearLayout
                                    // raises ClassCastException only after every child was found.
                                    return new ListStatusBinding((LinearLayout) view, firstLabel, secondLabel, thirdLabel, fourthLabel, progressBar, recyclerView, footerText);
                                }
                            }
                        }
                    }
                }
            }
        }
        // id holds the first required view that could not be found
        String resourceName = view.getResources().getResourceName(id);
        // Example: if the labels are found but no ProgressBar exists under progressBar, id is left
        // at ViewIds.progressBar, so the message ends with that ID's resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static ListStatusBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ListStatusBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // attachToRoot is false so inflate returns the layout's root and not the parent. Attaching
        // then happens by hand, which needs a non-null viewGroup.
        View root = layoutInflater.inflate(LayoutIds.listStatus, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public View getRoot() {
        // Same LinearLayout as getRootLayout, returned as a View.
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return this.rootLayout;
    }
}
