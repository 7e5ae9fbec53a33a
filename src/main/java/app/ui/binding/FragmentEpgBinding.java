/*
 * Gives typed access to the child views of the fragment_epg layout and to its LinearLayout root.
 * Both inflate overloads inflate the layout and feed its root to bind, which looks up each child
 * by ID in a fixed order, from firstButton to subtitleText. The first lookup that returns null
 * ends the search and makes bind throw a NullPointerException carrying that child's resource name.
 * getRoot and getRootLayout return the root captured at bind time.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds.LayoutIds;
import com.vallador.player.ResourceIds.ViewIds;

/**
 * Holds the views of the fragment_epg layout, which has a LinearLayout root. Every field is
 * required: an instance exists only if bind found all fourteen child views.
 */
public final class FragmentEpgBinding {
    public final Button firstButton;

    public final Button secondButton;

    public final Button thirdButton;

    public final Button fourthButton;

    public final Button fifthButton;

    public final HorizontalScrollView scrollView;

    public final LinearLayout controlsLayout;

    public final EditText inputField;

    public final ProgressBar progressBar;

    public final RecyclerView primaryList;

    public final RecyclerView secondaryList;

    public final LinearLayout footerLayout;

    public final TextView titleText;

    public final TextView subtitleText;

    /**
     * Held privately and reached only through getRootLayout or getRoot; it is the view passed to
     * bind, cast to LinearLayout.
     */
    private final LinearLayout rootLayout;

    /**
     * Private, so the only way to build an instance is through bind, which calls it only after
     * every lookup has returned a non-null view.
     */
    private FragmentEpgBinding(LinearLayout rootLayout, Button firstButton, Button secondButton, Button thirdButton, Button fourthButton, Button fifthButton, HorizontalScrollView scrollView, LinearLayout controlsLayout, EditText inputField, ProgressBar progressBar, RecyclerView primaryList, RecyclerView secondaryList, LinearLayout footerLayout, TextView titleText, TextView subtitleText) {
        this.rootLayout = rootLayout;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
        this.fifthButton = fifthButton;
        this.scrollView = scrollView;
        this.controlsLayout = controlsLayout;
        this.inputField = inputField;
        this.progressBar = progressBar;
        this.primaryList = primaryList;
        this.secondaryList = secondaryList;
        this.footerLayout = footerLayout;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    public static FragmentEpgBinding bind(View view) {
        // Declared outside the nested checks so that, when any failed lookup falls through to the
        // throw, it still holds the ID that was being searched for.
        int id;
        // Each ID is assigned to id before its lookup. Swapping those two steps would make the
        // error report name the previous view, which was already found, instead of the failing
        // one.
        id = ViewIds.firstButton;
        Button firstButton = ViewBindings.findChildViewById(view, id);
        if (firstButton != null) {
            id = ViewIds.secondButton;
            Button secondButton = ViewBindings.findChildViewById(view, id);
            if (secondButton != null) {
                id = ViewIds.thirdButton;
                Button thirdButton = ViewBindings.findChildViewById(view, id);
                if (thirdButton != null) {
                    id = ViewIds.fourthButton;
                    Button fourthButton = ViewBindings.findChildViewById(view, id);
                    if (fourthButton != null) {
                        id = ViewIds.fifthButton;
                        Button fifthButton = ViewBindings.findChildViewById(view, id);
                        if (fifthButton != null) {
                            id = ViewIds.scrollView;
                            HorizontalScrollView scrollView = ViewBindings.findChildViewById(view, id);
                            if (scrollView != null) {
                                id = ViewIds.controlsLayout;
                                LinearLayout controlsLayout = ViewBindings.findChildViewById(view, id);
                                if (controlsLayout != null) {
                                    id = ViewIds.inputField;
                                    EditText inputField = ViewBindings.findChildViewById(view, id);
                                    if (inputField != null) {
                                        id = ViewIds.progressBar;
                                        ProgressBar progressBar = ViewBindings.findChildViewById(view, id);
                                        if (progressBar != null) {
                                            id = ViewIds.primaryList;
                                            RecyclerView primaryList = ViewBindings.findChildViewById(view, id);
                                            if (primaryList != null) {
                                                id = ViewIds.secondaryList;
                                                RecyclerView secondaryList = ViewBindings.findChildViewById(view, id);
                                                if (secondaryList != null) {
                                                    id = ViewIds.footerLayout;
                                                    LinearLayout footerLayout = ViewBindings.findChildViewById(view, id);
                                                    if (footerLayout != null) {
                                                        // titleText is looked up under the statusText ID,
                                                        // the same ID that ItemListBinding and
                                                        // ListStatusBinding use for their footerText, so
                                                        // bind throws unless the layout gives that TextView
                                                        // this ID.
                                                        id = ViewIds.statusText;
                                                        TextView titleText = ViewBindings.findChildViewById(view, id);
                                                        if (titleText != null) {
                                                            id = ViewIds.subtitleText;
                                                            TextView subtitleText = ViewBindings.findChildViewById(view, id);
                                                            if (subtitleText != null) {
                                                                // Reached only when all fourteen lookups succeeded.
                                                                // The root cast comes last, so a root that is not a
                                                                // LinearLayout raises ClassCastException only after
                                                                // every child has been found.
                                                                return new FragmentEpgBinding((LinearLayout) view, firstButton, secondButton, thirdButton, fourthButton, fifthButton, scrollView, controlsLayout, inputField, progressBar, primaryList, secondaryList, footerLayout, titleText, subtitleText);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // id holds the first required view that could not be found
        String resourceName = view.getResources().getResourceName(id);
        // Example: if firstButton and secondButton are found but thirdButton is not, id equals
        // ViewIds.thirdButton and the message ends with that ID's resource name as getResourceName
        // returns it.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static FragmentEpgBinding inflate(LayoutInflater layoutInflater) {
        // Inflates with no parent, so the root is left detached.
        return inflate(layoutInflater, null, false);
    }

    public static FragmentEpgBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // The layout is always inflated with attachToRoot false and attached by hand afterwards,
        // so inflate returns the layout's own root rather than the parent. With attachToParent
        // true, viewGroup must be non-null or the addView call throws NullPointerException.
        View root = layoutInflater.inflate(LayoutIds.fragment_epg, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public View getRoot() {
        // Returns the same LinearLayout as getRootLayout, typed as a plain View.
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return this.rootLayout;
    }
}
