/*
 * Binds the card item layout. inflate builds it from LayoutIds.cardItem, optionally adds it to a
 * parent, and hands it to bind. bind looks up five required children under the root and wraps
 * them, with the CardView root, in one holder whose fields are final. Lookups run in a fixed
 * order; the first one that returns null ends the chain and throws, naming that view's ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds.LayoutIds;
import com.vallador.player.ResourceIds.ViewIds;

public final class CardItemBinding {
    @NonNull private final CardView root;
    @NonNull public final ImageView thumbnail;
    @NonNull public final ImageView icon;
    @NonNull public final ProgressBar progress;
    @NonNull public final TextView titleText;
    @NonNull public final TextView subtitleText;

    private CardItemBinding(@NonNull CardView root, @NonNull ImageView thumbnail, @NonNull ImageView icon, @NonNull ProgressBar progress, @NonNull TextView titleText, @NonNull TextView subtitleText) {
        this.root = root;
        this.thumbnail = thumbnail;
        this.icon = icon;
        this.progress = progress;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public CardView getRootLayout() {
        return root;
    }

    @NonNull
    public static CardItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CardItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params during inflation. The view is added afterwards
        // when attachToParent is true, so parent must then be non-null.
        View view = inflater.inflate(LayoutIds.cardItem, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static CardItemBinding bind(@NonNull View view) {
        // id is reassigned before each lookup, so when the chain stops it holds the ID that came
        // back null. For example, with thumbnail and icon present but the progress bar absent, id
        // ends as ViewIds.cardProgress and the message names it.
        int id = ViewIds.thumbnail;
        ImageView thumbnail = ViewBindings.findChildViewById(view, id);
        if (thumbnail != null) {
            id = ViewIds.icon;
            ImageView icon = ViewBindings.findChildViewById(view, id);
            if (icon != null) {
                id = ViewIds.cardProgress;
                ProgressBar progress = ViewBindings.findChildViewById(view, id);
                if (progress != null) {
                    id = ViewIds.cardTitleText;
                    TextView titleText = ViewBindings.findChildViewById(view, id);
                    if (titleText != null) {
                        // subtitleText is filled from ViewIds.secondaryText, and progress above
                        // from ViewIds.cardProgress, so these IDs do not share the field names.
                        id = ViewIds.secondaryText;
                        TextView subtitleText = ViewBindings.findChildViewById(view, id);
                        if (subtitleText != null) {
                            // The root must be a CardView, and this cast is checked only after all
                            // five children are found.
                            return new CardItemBinding((CardView) view, thumbnail, icon, progress, titleText, subtitleText);
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null. getResourceName turns the numeric id into
        // its package:type/entry name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
