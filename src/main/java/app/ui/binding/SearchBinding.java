/*
 * Finds fifteen child views of an inflated search layout by id and holds them as public final
 * fields next to the FrameLayout root. Each inflate overload inflates the layout, optionally
 * attaches it to a parent, and then hands the root to bind. bind looks up the views in a fixed
 * order and stops at the first one that is absent, throwing a NullPointerException that names that
 * id's resource. Only a fully resolved set reaches the private constructor, so no field of a
 * returned binding is null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.vallador.player.ResourceIds;
import com.vallador.player.ResourceIds.ViewIds;

public final class SearchBinding {
    /**
     * This is exposed through getRoot, typed as View, and getRootView, typed as FrameLayout; both
     * return this same object.
     */
    private final FrameLayout rootView;
    public final Button button;
    public final MaterialButton m3uToggle;
    public final MaterialButton xtreamToggle;
    public final EditText editText1;
    public final EditText editText2;
    public final EditText editText3;
    public final EditText editText4;
    public final EditText editText5;
    public final LinearLayout linearLayout1;
    public final LinearLayout linearLayout2;
    public final ProgressBar progressBar;
    public final RecyclerView recyclerView;
    public final MaterialButtonToggleGroup toggleGroup;
    public final TextView textView1;
    public final TextView textView2;

    private SearchBinding(
            @NonNull FrameLayout rootView,
            @NonNull Button button,
            @NonNull MaterialButton m3uToggle,
            @NonNull MaterialButton xtreamToggle,
            @NonNull EditText editText1,
            @NonNull EditText editText2,
            @NonNull EditText editText3,
            @NonNull EditText editText4,
            @NonNull EditText editText5,
            @NonNull LinearLayout linearLayout1,
            @NonNull LinearLayout linearLayout2,
            @NonNull ProgressBar progressBar,
            @NonNull RecyclerView recyclerView,
            @NonNull MaterialButtonToggleGroup toggleGroup,
            @NonNull TextView textView1,
            @NonNull TextView textView2
    ) {
        this.rootView = rootView;
        this.button = button;
        this.m3uToggle = m3uToggle;
        this.xtreamToggle = xtreamToggle;
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.linearLayout1 = linearLayout1;
        this.linearLayout2 = linearLayout2;
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
        this.toggleGroup = toggleGroup;
        this.textView1 = textView1;
        this.textView2 = textView2;
    }

    @NonNull
    public View getRoot() {
        return getRootView();
    }

    @NonNull
    public FrameLayout getRootView() {
        return rootView;
    }

    @NonNull
    public static SearchBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent gives the root layout params built from it without attaching it;
        // attaching is done by hand below, so parent must be non-null when attachToParent is true.
        View root = inflater.inflate(ResourceIds.LayoutIds.search, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SearchBinding bind(@NonNull View rootView) {

        // id is declared outside the labeled block so that after a break it still holds the id of
        // the lookup that failed, which the message below reports.
        int id;
        // The success path returns inside this block, so reaching the code after it always means a
        // break happened. For example, if searchEditText3 is absent, the first five lookups
        // succeed, id becomes searchEditText3, the lookup returns null, and break jumps to the
        // throw; the later views are never looked up.
        missingId: {
        id = ViewIds.searchButton;
        // The result type is inferred from the variable, so a view with this id but of another
        // class fails with ClassCastException rather than the missing-ID message.
        Button button = ViewBindings.findChildViewById(rootView, id);
        if (button == null) {
            break missingId;
        }

        id = ViewIds.m3uToggle;
        // The toggle buttons are found by searching rootView on their own ids, not by looking
        // inside toggleGroup.
        MaterialButton m3uToggle = ViewBindings.findChildViewById(rootView, id);
        if (m3uToggle == null) {
            break missingId;
        }

        id = ViewIds.xtreamToggle;
        MaterialButton xtreamToggle = ViewBindings.findChildViewById(rootView, id);
        if (xtreamToggle == null) {
            break missingId;
        }

        id = ViewIds.searchEditText1;
        EditText editText1 = ViewBindings.findChildViewById(rootView, id);
        if (editText1 == null) {
            break missingId;
        }

        id = ViewIds.searchEditText2;
        EditText editText2 = ViewBindings.findChildViewById(rootView, id);
        if (editText2 == null) {
            break missingId;
        }

        id = ViewIds.searchEditText3;
        EditText editText3 = ViewBindings.findChildViewById(rootView, id);
        if (editText3 == null) {
            break missingId;
        }

        id = ViewIds.searchEditText4;
        EditText editText4 = ViewBindings.findChildViewById(rootView, id);
        if (editText4 == null) {
            break missingId;
        }

        id = ViewIds.searchEditText5;
        EditText editText5 = ViewBindings.findChildViewById(rootView, id);
        if (editText5 == null) {
            break missingId;
        }

        id = ViewIds.searchLinearLayout1;
        LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
        if (linearLayout1 == null) {
            break missingId;
        }

        id = ViewIds.searchLinearLayout2;
        LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
        if (linearLayout2 == null) {
            break missingId;
        }

        id = ViewIds.searchProgressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) {
            break missingId;
        }

        id = ViewIds.searchRecyclerView;
        RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
        if (recyclerView == null) {
            break missingId;
        }

        id = ViewIds.searchToggleGroup;
        MaterialButtonToggleGroup toggleGroup = ViewBindings.findChildViewById(rootView, id);
        if (toggleGroup == null) {
            break missingId;
        }

        // Uses the shared id that PlayerBinding also uses, so the same name appears in both
        // bindings' messages when it is missing.
        id = ViewIds.sharedTextView;
        TextView textView1 = ViewBindings.findChildViewById(rootView, id);
        if (textView1 == null) {
            break missingId;
        }

        id = ViewIds.searchTextView2;
        TextView textView2 = ViewBindings.findChildViewById(rootView, id);
        if (textView2 == null) {
            break missingId;
        }

        // The root is cast to FrameLayout only here, so a root of another type throws
        // ClassCastException, and only after every child lookup has succeeded.
        return new SearchBinding((FrameLayout) rootView, button, m3uToggle, xtreamToggle, editText1, editText2, editText3, editText4, editText5, linearLayout1, linearLayout2, progressBar, recyclerView, toggleGroup, textView1, textView2);
        }
        // getResourceName turns the int id into its full resource name; if id is not a known
        // resource, it throws Resources.NotFoundException instead of the message below.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
