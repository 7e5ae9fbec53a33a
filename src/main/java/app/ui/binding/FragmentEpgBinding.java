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

    private final LinearLayout rootLayout;

    private FragmentEpgBinding(LinearLayout linearLayout, Button button, Button button2, Button button3, Button button4, Button button5, HorizontalScrollView horizontalScrollView, LinearLayout linearLayout2, EditText editText, ProgressBar progressBar, RecyclerView recyclerView, RecyclerView recyclerView2, LinearLayout linearLayout3, TextView titleText, TextView subtitleText) {
        this.rootLayout = linearLayout;
        this.firstButton = button;
        this.secondButton = button2;
        this.thirdButton = button3;
        this.fourthButton = button4;
        this.fifthButton = button5;
        this.scrollView = horizontalScrollView;
        this.controlsLayout = linearLayout2;
        this.inputField = editText;
        this.progressBar = progressBar;
        this.primaryList = recyclerView;
        this.secondaryList = recyclerView2;
        this.footerLayout = linearLayout3;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    /**
     * Looks the children up one at a time in field order and stops at the first one that is
     * absent, so the error names only that view even when several are missing. Each result is cast
     * to its field's type, so a view with the right ID but another class throws
     * ClassCastException.
     */
    public static FragmentEpgBinding bind(View view) {
        int id;
        id = ViewIds.firstButton;
        Button button = ViewBindings.findChildViewById(view, id);
        if (button != null) {
            id = ViewIds.secondButton;
            Button button2 = ViewBindings.findChildViewById(view, id);
            if (button2 != null) {
                id = ViewIds.thirdButton;
                Button button3 = ViewBindings.findChildViewById(view, id);
                if (button3 != null) {
                    id = ViewIds.fourthButton;
                    Button button4 = ViewBindings.findChildViewById(view, id);
                    if (button4 != null) {
                        id = ViewIds.fifthButton;
                        Button button5 = ViewBindings.findChildViewById(view, id);
                        if (button5 != null) {
                            id = ViewIds.scrollView;
                            HorizontalScrollView horizontalScrollView = ViewBindings.findChildViewById(view, id);
                            if (horizontalScrollView != null) {
                                id = ViewIds.controlsLayout;
                                LinearLayout linearLayout = ViewBindings.findChildViewById(view, id);
                                if (linearLayout != null) {
                                    id = ViewIds.inputField;
                                    EditText editText = ViewBindings.findChildViewById(view, id);
                                    if (editText != null) {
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
                                                        // The title field is filled from the view with ID
                                                        // statusText, the same ID the list layouts use for
                                                        // their footer text.
                                                        id = ViewIds.statusText;
                                                        TextView titleText = ViewBindings.findChildViewById(view, id);
                                                        if (titleText != null) {
                                                            id = ViewIds.subtitleText;
                                                            TextView subtitleText = ViewBindings.findChildViewById(view, id);
                                                            if (subtitleText != null) {
                                                                // The root itself must be a LinearLayout, or this
                                                                // cast throws after all children were found.
                                                                return new FragmentEpgBinding((LinearLayout) view, button, button2, button3, button4, button5, horizontalScrollView, linearLayout, editText, progressBar, primaryList, secondaryList, footerLayout, titleText, subtitleText);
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
        // Reached only after a failed lookup. id still holds that lookup's ID, e.g. secondButton
        // when firstButton was found and secondButton was not.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static FragmentEpgBinding inflate(LayoutInflater layoutInflater) {
        // Inflates without a parent, so the root gets no layout params from one and stays
        // detached.
        return inflate(layoutInflater, null, false);
    }

    public static FragmentEpgBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // The parent is passed only so the inflater can build layout params for the root.
        // Attaching is left to the step below so that it follows the caller's flag.
        View root = layoutInflater.inflate(LayoutIds.fragment_epg, viewGroup, false);
        if (attachToParent) {
            // With attachToParent true, viewGroup must not be null or this throws.
            viewGroup.addView(root);
        }
        // Binding runs after attaching, so a missing view throws with the root already added to
        // the parent.
        return bind(root);
    }

    public View getRoot() {
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return this.rootLayout;
    }
}
