/*
 * Resolves the item row, a LinearLayout with a close button, an icon and two text views, into
 * direct final references. Callers either inflate the layout, optionally attaching it to a parent,
 * or pass an existing root to bind. Both paths go through the same id checks and the private
 * constructor, so a returned binding never holds a null view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds;

/**
 * View binding for a row layout with an image button, an image and two text views.
 */
public final class ItemRowBinding {

    private final LinearLayout rootLayout;

    public final ImageButton closeButton;
    public final ImageView icon;
    public final TextView titleText;
    public final TextView subtitleText;

    private ItemRowBinding(LinearLayout rootLayout, ImageButton closeButton,
                          ImageView icon, TextView titleText, TextView subtitleText) {
        this.rootLayout = rootLayout;
        this.closeButton = closeButton;
        this.icon = icon;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    /**
     * With a null parent, the row's own layout attributes are not turned into layout parameters,
     * so the caller adds it to a container later.
     */
    public static ItemRowBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemRowBinding inflate(LayoutInflater inflater,
                                        ViewGroup parent,
                                        boolean attachToParent) {
        // Passing false makes the call return the row rather than the parent; a non-null parent
        // still supplies layout parameters.
        View root = inflater.inflate(ResourceIds.LayoutIds.ITEM_ROW, parent, false);
        // A true flag requires a non-null parent, and the row is appended after the parent's
        // existing children.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The close button is checked first, so if it and any later view are both missing, the error
     * names the close button's id. Each lookup searches only the root's descendants, never the
     * root itself.
     */
    public static ItemRowBinding bind(View root) {
        int id;

        id = ResourceIds.ViewIds.CLOSE_BUTTON;
        ImageButton closeButton = ViewBindings.findChildViewById(root, id);
        if (closeButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.ITEM_ICON;
        ImageView icon = ViewBindings.findChildViewById(root, id);
        if (icon == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.ITEM_TITLE_TEXT;
        TextView titleText = ViewBindings.findChildViewById(root, id);
        if (titleText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.ITEM_SUBTITLE_TEXT;
        TextView subtitleText = ViewBindings.findChildViewById(root, id);
        if (subtitleText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        // The cast assumes the layout root is a LinearLayout; any other root throws a
        // ClassCastException.
        return new ItemRowBinding((LinearLayout) root, closeButton, icon, titleText, subtitleText);
    }

    public View getRootView() {
        return getRoot();
    }

    public LinearLayout getRoot() {
        return rootLayout;
    }
}
