/*
 * Gives typed access to the views of the LayoutIds.scrollForm layout: a ScrollView root with
 * thirty row layouts, eleven spinners and four text views beneath it. The inflate methods build
 * that tree and pass its root to bind, and callers holding a tree already inflated call bind
 * directly. bind searches for the forty-five child ids in a fixed order, rows, then spinners, then
 * text views, and throws a NullPointerException naming the first id it cannot find. Only when
 * every search succeeds does it cast the root to ScrollView and pass the root and all children, in
 * that same order, to the private constructor, whose final fields never change afterwards.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds.LayoutIds;
import com.vallador.player.ResourceIds.ViewIds;

/**
 * Final with a private constructor, so instances come only from bind or the inflate methods.
 */
public final class ScrollFormBinding {
    /**
     * The root passed to bind; getRoot and getRootScrollView both return this same object.
     */
    private final ScrollView rootScrollView;

    /**
     * Thirty row layouts, bound from ViewIds.rowLayout1 through rowLayout30; field rowLayoutN
     * holds the view found under ViewIds.rowLayoutN.
     */
    public final LinearLayout rowLayout1;
    public final LinearLayout rowLayout2;
    public final LinearLayout rowLayout3;
    public final LinearLayout rowLayout4;
    public final LinearLayout rowLayout5;
    public final LinearLayout rowLayout6;
    public final LinearLayout rowLayout7;
    public final LinearLayout rowLayout8;
    public final LinearLayout rowLayout9;
    public final LinearLayout rowLayout10;
    public final LinearLayout rowLayout11;
    public final LinearLayout rowLayout12;
    public final LinearLayout rowLayout13;
    public final LinearLayout rowLayout14;
    public final LinearLayout rowLayout15;
    public final LinearLayout rowLayout16;
    public final LinearLayout rowLayout17;
    public final LinearLayout rowLayout18;
    public final LinearLayout rowLayout19;
    public final LinearLayout rowLayout20;
    public final LinearLayout rowLayout21;
    public final LinearLayout rowLayout22;
    public final LinearLayout rowLayout23;
    public final LinearLayout rowLayout24;
    public final LinearLayout rowLayout25;
    public final LinearLayout rowLayout26;
    public final LinearLayout rowLayout27;
    public final LinearLayout rowLayout28;
    public final LinearLayout rowLayout29;
    public final LinearLayout rowLayout30;

    /**
     * Eleven spinners, each holding the view found under the ViewIds entry of the same name.
     */
    public final Spinner formSpinner1;
    public final Spinner formSpinner2;
    public final Spinner formSpinner3;
    public final Spinner formSpinner4;
    public final Spinner formSpinner5;
    public final Spinner formSpinner6;
    public final Spinner formSpinner7;
    public final Spinner formSpinner8;
    public final Spinner formSpinner9;
    public final Spinner formSpinner10;
    public final Spinner formSpinner11;

    /**
     * Four text views, tied to ViewIds.formText1 to formText4 in the same way.
     */
    public final TextView formText1;
    public final TextView formText2;
    public final TextView formText3;
    public final TextView formText4;

    /**
     * Takes the root and then forty-five child views strictly by position: thirty LinearLayouts,
     * eleven Spinners, four TextViews. Because neighbours in each run share a type, swapping two
     * arguments compiles and silently swaps which view a field refers to, so any change here has
     * to be mirrored in the call at the end of bind.
     */
    private ScrollFormBinding(
            @NonNull ScrollView rootScrollView,
            @NonNull LinearLayout rowLayout1,
            @NonNull LinearLayout rowLayout2,
            @NonNull LinearLayout rowLayout3,
            @NonNull LinearLayout rowLayout4,
            @NonNull LinearLayout rowLayout5,
            @NonNull LinearLayout rowLayout6,
            @NonNull LinearLayout rowLayout7,
            @NonNull LinearLayout rowLayout8,
            @NonNull LinearLayout rowLayout9,
            @NonNull LinearLayout rowLayout10,
            @NonNull LinearLayout rowLayout11,
            @NonNull LinearLayout rowLayout12,
            @NonNull LinearLayout rowLayout13,
            @NonNull LinearLayout rowLayout14,
            @NonNull LinearLayout rowLayout15,
            @NonNull LinearLayout rowLayout16,
            @NonNull LinearLayout rowLayout17,
            @NonNull LinearLayout rowLayout18,
            @NonNull LinearLayout rowLayout19,
            @NonNull LinearLayout rowLayout20,
            @NonNull LinearLayout rowLayout21,
            @NonNull LinearLayout rowLayout22,
            @NonNull LinearLayout rowLayout23,
            @NonNull LinearLayout rowLayout24,
            @NonNull LinearLayout rowLayout25,
            @NonNull LinearLayout rowLayout26,
            @NonNull LinearLayout rowLayout27,
            @NonNull LinearLayout rowLayout28,
            @NonNull LinearLayout rowLayout29,
            @NonNull LinearLayout rowLayout30,
            @NonNull Spinner formSpinner1,
            @NonNull Spinner formSpinner2,
            @NonNull Spinner formSpinner3,
            @NonNull Spinner formSpinner4,
            @NonNull Spinner formSpinner5,
            @NonNull Spinner formSpinner6,
            @NonNull Spinner formSpinner7,
            @NonNull Spinner formSpinner8,
            @NonNull Spinner formSpinner9,
            @NonNull Spinner formSpinner10,
            @NonNull Spinner formSpinner11,
            @NonNull TextView formText1,
            @NonNull TextView formText2,
            @NonNull TextView formText3,
            @NonNull TextView formText4
    ) {
        // Plain assignments with no checks; the @NonNull markers are annotations only and do not
        // reject null at runtime.
        this.rootScrollView = rootScrollView;
        this.rowLayout1 = rowLayout1;
        this.rowLayout2 = rowLayout2;
        this.rowLayout3 = rowLayout3;
        this.rowLayout4 = rowLayout4;
        this.rowLayout5 = rowLayout5;
        this.rowLayout6 = rowLayout6;
        this.rowLayout7 = rowLayout7;
        this.rowLayout8 = rowLayout8;
        this.rowLayout9 = rowLayout9;
        this.rowLayout10 = rowLayout10;
        this.rowLayout11 = rowLayout11;
        this.rowLayout12 = rowLayout12;
        this.rowLayout13 = rowLayout13;
        this.rowLayout14 = rowLayout14;
        this.rowLayout15 = rowLayout15;
        this.rowLayout16 = rowLayout16;
        this.rowLayout17 = rowLayout17;
        this.rowLayout18 = rowLayout18;
        this.rowLayout19 = rowLayout19;
        this.rowLayout20 = rowLayout20;
        this.rowLayout21 = rowLayout21;
        this.rowLayout22 = rowLayout22;
        this.rowLayout23 = rowLayout23;
        this.rowLayout24 = rowLayout24;
        this.rowLayout25 = rowLayout25;
        this.rowLayout26 = rowLayout26;
        this.rowLayout27 = rowLayout27;
        this.rowLayout28 = rowLayout28;
        this.rowLayout29 = rowLayout29;
        this.rowLayout30 = rowLayout30;
        this.formSpinner1 = formSpinner1;
        this.formSpinner2 = formSpinner2;
        this.formSpinner3 = formSpinner3;
        this.formSpinner4 = formSpinner4;
        this.formSpinner5 = formSpinner5;
        this.formSpinner6 = formSpinner6;
        this.formSpinner7 = formSpinner7;
        this.formSpinner8 = formSpinner8;
        this.formSpinner9 = formSpinner9;
        this.formSpinner10 = formSpinner10;
        this.formSpinner11 = formSpinner11;
        this.formText1 = formText1;
        this.formText2 = formText2;
        this.formText3 = formText3;
        this.formText4 = formText4;
    }

    /**
     * Returns the same object as getRootScrollView, widened to View.
     */
    @NonNull
    public View getRoot() {
        return getRootScrollView();
    }

    /**
     * Gives the root typed as ScrollView, so callers can use its scrolling methods without a cast.
     */
    @NonNull
    public ScrollView getRootScrollView() {
        return rootScrollView;
    }

    /**
     * Builds the binding only if all forty-five children are found beneath rootView; the first
     * missing one ends the search. Whether one view is missing or many, the message names just the
     * earliest in lookup order.
     */
    @NonNull
    public static ScrollFormBinding bind(@NonNull View rootView) {
        // The id of the last view looked up; it names the missing view when a lookup fails.
        int id;
        // Breaking out of this labeled block is the single failure path: it skips the constructor
        // call and falls through to the throw with id still set to the lookup that failed.
        missingId: {
            // Rows are searched first, 1 to 30, so with rows 5 and 12 both absent the error names
            // rowLayout5 and rows 6 onward are never looked up.
            id = ViewIds.rowLayout1;
            // findChildViewById returns an unchecked generic type, so if the view under this id is
            // not a LinearLayout this assignment throws ClassCastException instead of taking the
            // missing-view path.
            LinearLayout rowLayout1 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout1 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout2;
            LinearLayout rowLayout2 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout2 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout3;
            LinearLayout rowLayout3 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout3 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout4;
            LinearLayout rowLayout4 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout4 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout5;
            LinearLayout rowLayout5 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout5 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout6;
            LinearLayout rowLayout6 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout6 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout7;
            LinearLayout rowLayout7 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout7 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout8;
            LinearLayout rowLayout8 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout8 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout9;
            LinearLayout rowLayout9 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout9 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout10;
            LinearLayout rowLayout10 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout10 == null) {
                break missingId;
            }
            // Each step sets id before its lookup, so at a break id names the view just looked for
            // rather than the last one found.
            id = ViewIds.rowLayout11;
            LinearLayout rowLayout11 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout11 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout12;
            LinearLayout rowLayout12 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout12 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout13;
            LinearLayout rowLayout13 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout13 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout14;
            LinearLayout rowLayout14 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout14 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout15;
            LinearLayout rowLayout15 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout15 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout16;
            LinearLayout rowLayout16 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout16 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout17;
            LinearLayout rowLayout17 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout17 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout18;
            LinearLayout rowLayout18 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout18 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout19;
            LinearLayout rowLayout19 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout19 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout20;
            LinearLayout rowLayout20 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout20 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout21;
            LinearLayout rowLayout21 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout21 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout22;
            LinearLayout rowLayout22 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout22 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout23;
            LinearLayout rowLayout23 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout23 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout24;
            LinearLayout rowLayout24 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout24 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout25;
            LinearLayout rowLayout25 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout25 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout26;
            LinearLayout rowLayout26 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout26 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout27;
            LinearLayout rowLayout27 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout27 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout28;
            LinearLayout rowLayout28 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout28 == null) {
                break missingId;
            }
            id = ViewIds.rowLayout29;
            LinearLayout rowLayout29 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout29 == null) {
                break missingId;
            }
            // Last row lookup; past this point a failure can only come from a spinner or a text
            // view.
            id = ViewIds.rowLayout30;
            LinearLayout rowLayout30 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout30 == null) {
                break missingId;
            }
            // Spinners follow all thirty rows, so a missing spinner is reported only when every
            // row was found; e.g. with every row present and formSpinner1 absent, id is
            // ViewIds.formSpinner1 at the break.
            id = ViewIds.formSpinner1;
            Spinner formSpinner1 = ViewBindings.findChildViewById(rootView, id);
            if (formSpinner1 == null) {
                break missingId;
            }
            id = ViewIds.formSpinner2;
            Spinner formSpinner2 = ViewBindings.findChildViewById(rootView, id);
            if (formSpinner2 == null) {
                break missingId;
            }
            id = ViewIds.formSpinner3;
            Spinner formSpinner3 = ViewBindings.findChildViewById(rootView, id);
            if (formSpinner3 == null) {
                break missingId;
            }
            id = ViewIds.formSpinner4;
            Spinner formSpinner4 = ViewBindings.findChildViewById(rootView, id);
            if (formSpinner4 == null) {
                break missingId;
            }
            id = ViewIds.formSpinner5;
            Spinner formSpinner5 = ViewBindings.findChildViewById(rootView, id);
            if (formSpinner5 == null) {
                break missingId;
            }
            // The lookups do not depend on each other; their order decides only which id the error
            // names and how many searches run before it.
            id = ViewIds.formSpinner6;
            Spinner formSpinner6 = ViewBindings.findChildViewById(rootView, id);
            if (formSpinner6 == null) {
                break missingId;
            }
            id = ViewIds.formSpinner7;
            Spinner formSpinner7 = ViewBindings.findChildViewById(rootView, id);
            if (formSpinner7 == null) {
                break missingId;
            }
            id = ViewIds.formSpinner8;
            Spinner formSpinner8 = ViewBindings.findChildViewById(rootView, id);
            if (formSpinner8 == null) {
                break missingId;
            }
            id = ViewIds.formSpinner9;
            Spinner formSpinner9 = ViewBindings.findChildViewById(rootView, id);
            if (formSpinner9 == null) {
                break missingId;
            }
            id = ViewIds.formSpinner10;
            Spinner formSpinner10 = ViewBindings.findChildViewById(rootView, id);
            if (formSpinner10 == null) {
                break missingId;
            }
            // Last of the eleven spinner lookups; the count must match the eleven Spinner
            // parameters of the constructor.
            id = ViewIds.formSpinner11;
            Spinner formSpinner11 = ViewBindings.findChildViewById(rootView, id);
            if (formSpinner11 == null) {
                break missingId;
            }
            // The four text views come last, so a layout that lacks only formText4 still runs
            // forty-four successful searches before failing.
            id = ViewIds.formText1;
            TextView formText1 = ViewBindings.findChildViewById(rootView, id);
            if (formText1 == null) {
                break missingId;
            }
            id = ViewIds.formText2;
            TextView formText2 = ViewBindings.findChildViewById(rootView, id);
            if (formText2 == null) {
                break missingId;
            }
            id = ViewIds.formText3;
            TextView formText3 = ViewBindings.findChildViewById(rootView, id);
            if (formText3 == null) {
                break missingId;
            }
            // Final lookup; once it succeeds id is not read again, since the method returns from
            // inside the block.
            id = ViewIds.formText4;
            TextView formText4 = ViewBindings.findChildViewById(rootView, id);
            if (formText4 == null) {
                break missingId;
            }
            // Reached only when all forty-five lookups succeeded; the cast to ScrollView throws
            // ClassCastException if the root is some other view, since no lookup checks the root's
            // own type.
            return new ScrollFormBinding(
                    (ScrollView) rootView,
                    rowLayout1,
                    rowLayout2,
                    rowLayout3,
                    rowLayout4,
                    rowLayout5,
                    rowLayout6,
                    rowLayout7,
                    rowLayout8,
                    rowLayout9,
                    rowLayout10,
                    rowLayout11,
                    rowLayout12,
                    rowLayout13,
                    rowLayout14,
                    rowLayout15,
                    rowLayout16,
                    rowLayout17,
                    rowLayout18,
                    rowLayout19,
                    rowLayout20,
                    rowLayout21,
                    rowLayout22,
                    rowLayout23,
                    rowLayout24,
                    rowLayout25,
                    rowLayout26,
                    rowLayout27,
                    rowLayout28,
                    rowLayout29,
                    rowLayout30,
                    formSpinner1,
                    formSpinner2,
                    formSpinner3,
                    formSpinner4,
                    formSpinner5,
                    formSpinner6,
                    formSpinner7,
                    formSpinner8,
                    formSpinner9,
                    formSpinner10,
                    formSpinner11,
                    formText1,
                    formText2,
                    formText3,
                    formText4
            );
        }
        // Runs only after a break; getResourceName turns the id kept from the failed step into its
        // resource name, which is appended to the fixed message.
        String resourceName = rootView.getResources().getResourceName(id);
        // Unchecked, so callers are not forced to catch it, and a caller that does catch it gets
        // no partial binding.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Inflates with no parent, leaving the root without parent layout params and unattached; the
     * caller adds it to a hierarchy itself.
     */
    @NonNull
    public static ScrollFormBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent goes to the inflater only so it can build matching layout params; attach stays false
     * there because inflate would then return the parent instead of the ScrollView root that bind
     * needs.
     */
    @NonNull
    public static ScrollFormBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View rootView = inflater.inflate(LayoutIds.scrollForm, parent, false);
        // With attachToParent true, parent must be non-null, as addView is called on it directly.
        if (attachToParent) {
            parent.addView(rootView);
        }
        // bind runs after attaching, so if a view is missing the exception is thrown with the root
        // already added to parent.
        return bind(rootView);
    }
}
