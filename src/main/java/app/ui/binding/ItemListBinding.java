/*
 * Gives typed access to the six child views of the itemList layout (four labels, a RecyclerView
 * and a footer TextView) under a LinearLayout root. Both inflate overloads inflate that layout and
 * pass its root to bind. bind searches for the children in declaration order and either builds the
 * instance or throws a NullPointerException naming the first child it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds.LayoutIds;
import com.vallador.player.ResourceIds.ViewIds;

public final class ItemListBinding {
    public final TextView firstLabel;

    public final TextView secondLabel;

    public final TextView thirdLabel;

    public final TextView fourthLabel;

    public final RecyclerView recyclerView;

    public final TextView footerText;

    private final LinearLayout rootLayout;

    private ItemListBinding(LinearLayout rootLayout, TextView firstLabel, TextView secondLabel, TextView thirdLabel, TextView fourthLabel, RecyclerView recyclerView, TextView footerText) {
        this.rootLayout = rootLayout;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
        this.fourthLabel = fourthLabel;
        this.recyclerView = recyclerView;
        this.footerText = footerText;
    }

    public static ItemListBinding bind(View view) {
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
                        // recyclerView is found under the itemList ID, the same name as the layout
                        // this class inflates. footerText is found under statusText, the ID that
                        // FragmentEpgBinding uses for its titleText.
                        id = ViewIds.itemList;
                        RecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
                        if (recyclerView != null) {
                            id = ViewIds.statusText;
                            TextView footerText = ViewBindings.findChildViewById(view, id);
                            if (footerText != null) {
                                // Built only once all six lookups succeed; a root that is not a
                                // LinearLayout throws ClassCastException here.
                                return new ItemListBinding((LinearLayout) view, firstLabel, secondLabel, thirdLabel, fourthLabel, recyclerView, footerText);
                            }
                        }
                    }
                }
            }
        }
        // id holds the first required view that could not be found
        String resourceName = view.getResources().getResourceName(id);
        // Example: with all four labels present but no view for itemList, id equals
        // ViewIds.itemList and its resource name ends the message.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static ItemListBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ItemListBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Inflated with attachToRoot false and added by hand, so the returned root is the layout's
        // root. A true attachToParent needs a non-null viewGroup.
        View root = layoutInflater.inflate(LayoutIds.itemList, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public View getRoot() {
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return this.rootLayout;
    }
}
