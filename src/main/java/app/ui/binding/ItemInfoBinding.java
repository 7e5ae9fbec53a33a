/*
 * Binds the item info layout, a LinearLayout root holding an image and two text views, all of them
 * required. inflate builds it from LayoutIds.itemInfo and passes it to bind. bind looks up the
 * three children in a nested chain and returns a binding only if each one is found; otherwise it
 * throws, naming the first missing ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds.LayoutIds;
import com.vallador.player.ResourceIds.ViewIds;

public final class ItemInfoBinding {
    @NonNull private final LinearLayout root;
    @NonNull public final ImageView image;
    @NonNull public final TextView titleText;
    @NonNull public final TextView subtitleText;

    private ItemInfoBinding(@NonNull LinearLayout root, @NonNull ImageView image, @NonNull TextView titleText, @NonNull TextView subtitleText) {
        this.root = root;
        this.image = image;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public LinearLayout getRootLayout() {
        return root;
    }

    @NonNull
    public static ItemInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only for layout params at inflation. The view is added by hand when
        // attachToParent is true, which requires a non-null parent.
        View view = inflater.inflate(LayoutIds.itemInfo, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ItemInfoBinding bind(@NonNull View view) {
        // id tracks the lookup in progress. With the image present but the title missing, id is
        // ViewIds.infoTitleText when the chain stops, and that name goes into the thrown message.
        int id = ViewIds.infoImage;
        ImageView image = ViewBindings.findChildViewById(view, id);
        if (image != null) {
            id = ViewIds.infoTitleText;
            TextView titleText = ViewBindings.findChildViewById(view, id);
            if (titleText != null) {
                id = ViewIds.infoSubtitleText;
                TextView subtitleText = ViewBindings.findChildViewById(view, id);
                if (subtitleText != null) {
                    // The root cast runs last, after all three children have been found.
                    return new ItemInfoBinding((LinearLayout) view, image, titleText, subtitleText);
                }
            }
        }
        // getResourceName gives the readable name of whichever ID failed.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
