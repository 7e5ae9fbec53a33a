/*
 * Resolves the info row, a LinearLayout holding an icon and two text views, into three final
 * references. Both inflate overloads end in bind, which throws at the first missing id or
 * otherwise builds a holder whose root is the view that was passed in.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds;

/**
 * View binding for a row layout with an image and two text views.
 */
public final class InfoRowBinding {

    private final LinearLayout rootLayout;

    public final ImageView icon;
    public final TextView titleText;
    public final TextView subtitleText;

    private InfoRowBinding(LinearLayout rootLayout, ImageView icon,
                          TextView titleText, TextView subtitleText) {
        this.rootLayout = rootLayout;
        this.icon = icon;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    /**
     * With no parent, the row gets no layout parameters from a container until the caller adds it
     * somewhere.
     */
    public static InfoRowBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static InfoRowBinding inflate(LayoutInflater inflater,
                                        ViewGroup parent,
                                        boolean attachToParent) {
        // Passing false makes the call return the row itself; a non-null parent only supplies
        // layout parameters before the optional addView below.
        View root = inflater.inflate(ResourceIds.LayoutIds.INFO_ROW, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in the order icon, title, subtitle. The first absent id ends the call with a
     * NullPointerException naming it, and a view of the wrong class throws a ClassCastException
     * instead.
     */
    public static InfoRowBinding bind(View root) {
        int id;

        id = ResourceIds.ViewIds.INFO_ICON;
        ImageView icon = ViewBindings.findChildViewById(root, id);
        if (icon == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.INFO_TITLE_TEXT;
        TextView titleText = ViewBindings.findChildViewById(root, id);
        if (titleText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.INFO_SUBTITLE_TEXT;
        TextView subtitleText = ViewBindings.findChildViewById(root, id);
        if (subtitleText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        // The layout root must be a LinearLayout, or this cast throws.
        return new InfoRowBinding((LinearLayout) root, icon, titleText, subtitleText);
    }

    public View getRootView() {
        return getRoot();
    }

    public LinearLayout getRoot() {
        return rootLayout;
    }
}
