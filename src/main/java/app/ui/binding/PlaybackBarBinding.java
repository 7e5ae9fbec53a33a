/*
 * Binds the playback bar layout, a LinearLayout root with nine required children. inflate builds
 * it from LayoutIds.playbackBar and hands it to bind. bind checks the button first, then casts the
 * root, then looks up the remaining children in a nested chain. The root fills two fields, root
 * and container, while the child with ID ViewIds.container goes into content. The first missing
 * child ends the chain and is named in the thrown message.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds.LayoutIds;
import com.vallador.player.ResourceIds.ViewIds;

public final class PlaybackBarBinding {
    @NonNull private final LinearLayout root;
    @NonNull public final ImageButton button;
    /**
     * Holds the root layout itself, the same object as root.
     */
    @NonNull public final LinearLayout container;
    @NonNull public final HorizontalScrollView scrollView;
    /**
     * Holds the child found by ViewIds.container.
     */
    @NonNull public final LinearLayout content;
    @NonNull public final ImageView image;
    @NonNull public final ProgressBar progress;
    @NonNull public final RecyclerView list;
    @NonNull public final TextView titleText;
    @NonNull public final TextView subtitleText;
    @NonNull public final TextView timeText;

    private PlaybackBarBinding(@NonNull LinearLayout root, @NonNull ImageButton button, @NonNull LinearLayout container, @NonNull HorizontalScrollView scrollView, @NonNull LinearLayout content, @NonNull ImageView image, @NonNull ProgressBar progress, @NonNull RecyclerView list, @NonNull TextView titleText, @NonNull TextView subtitleText, @NonNull TextView timeText) {
        this.root = root;
        this.button = button;
        this.container = container;
        this.scrollView = scrollView;
        this.content = content;
        this.image = image;
        this.progress = progress;
        this.list = list;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.timeText = timeText;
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
    public static PlaybackBarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PlaybackBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here. The view is added to parent afterwards when
        // attachToParent is true, which requires parent to be non-null.
        View view = inflater.inflate(LayoutIds.playbackBar, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static PlaybackBarBinding bind(@NonNull View view) {
        // Each reassignment of id records the lookup in progress. If the button is absent, the
        // throw names ViewIds.button before the root's type is ever checked.
        int id = ViewIds.button;
        ImageButton button = ViewBindings.findChildViewById(view, id);
        if (button != null) {
            // The root layout also serves as the container.
            LinearLayout root = (LinearLayout) view;
            // The root cast has already run at this point, so a root that is not a LinearLayout
            // throws ClassCastException before any of the later lookups.
            id = ViewIds.scrollView;
            HorizontalScrollView scrollView = ViewBindings.findChildViewById(view, id);
            if (scrollView != null) {
                id = ViewIds.container;
                LinearLayout content = ViewBindings.findChildViewById(view, id);
                if (content != null) {
                    id = ViewIds.barImage;
                    ImageView image = ViewBindings.findChildViewById(view, id);
                    if (image != null) {
                        id = ViewIds.progress;
                        ProgressBar progress = ViewBindings.findChildViewById(view, id);
                        if (progress != null) {
                            id = ViewIds.list;
                            RecyclerView list = ViewBindings.findChildViewById(view, id);
                            if (list != null) {
                                // titleText is filled from ViewIds.subtitleText and subtitleText
                                // from ViewIds.durationText. The field-to-ID pairing therefore
                                // differs from the panel binding, where each text field uses the
                                // ID of the same name.
                                id = ViewIds.subtitleText;
                                TextView titleText = ViewBindings.findChildViewById(view, id);
                                if (titleText != null) {
                                    id = ViewIds.durationText;
                                    TextView subtitleText = ViewBindings.findChildViewById(view, id);
                                    if (subtitleText != null) {
                                        id = ViewIds.timeText;
                                        TextView timeText = ViewBindings.findChildViewById(view, id);
                                        if (timeText != null) {
                                            // root appears twice in this call, as both the root
                                            // argument and the container argument.
                                            return new PlaybackBarBinding(root, button, root, scrollView, content, image, progress, list, titleText, subtitleText, timeText);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. The message names the failing ID, such as
        // ViewIds.list when every view before the list was found.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
