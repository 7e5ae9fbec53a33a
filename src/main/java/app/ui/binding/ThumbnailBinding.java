/*
 * Resolves the thumbnail layout, a FrameLayout holding an image and a label, into two final
 * references. Both inflate paths end in bind, so a returned binding never holds a null view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds;

/**
 * View binding for a frame layout with an image and a text view.
 */
public final class ThumbnailBinding {

    private final FrameLayout rootFrame;

    public final ImageView thumbnail;
    public final TextView label;

    private ThumbnailBinding(FrameLayout rootFrame, ImageView thumbnail, TextView label) {
        this.rootFrame = rootFrame;
        this.thumbnail = thumbnail;
        this.label = label;
    }

    /**
     * Without a parent, the frame gets no container-derived layout parameters.
     */
    public static ThumbnailBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ThumbnailBinding inflate(LayoutInflater inflater,
                                           ViewGroup parent,
                                           boolean attachToParent) {
        // Passing false makes the call return the frame rather than the parent.
        View root = inflater.inflate(ResourceIds.LayoutIds.THUMBNAIL, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The image is checked before the label, so if both are missing only the image's id is
     * reported.
     */
    public static ThumbnailBinding bind(View root) {
        int id;

        id = ResourceIds.ViewIds.THUMBNAIL;
        ImageView thumbnail = ViewBindings.findChildViewById(root, id);
        if (thumbnail == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.THUMBNAIL_LABEL;
        TextView label = ViewBindings.findChildViewById(root, id);
        if (label == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        // The cast assumes a FrameLayout root; any other root type throws a ClassCastException
        // here.
        return new ThumbnailBinding((FrameLayout) root, thumbnail, label);
    }

    public View getRootView() {
        return getRoot();
    }

    public FrameLayout getRoot() {
        return rootFrame;
    }
}
