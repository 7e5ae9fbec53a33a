/*
 * Binds the playback panel layout, a LinearLayout root with ten required children: a button, a
 * horizontal scroll view, a nested linear layout, an image, a progress bar, a recycler view and
 * four text views. inflate builds it from LayoutIds.playbackPanel and passes it to bind. bind
 * looks up the children one by one in a nested chain and returns a binding only when all are
 * present. The shared id variable lets the final throw name the first absent child.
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

public final class PlaybackPanelBinding {
    @NonNull private final LinearLayout root;
    @NonNull public final ImageButton button;
    @NonNull public final HorizontalScrollView scrollView;
    /**
     * container is a child looked up by ViewIds.container, not the root; the root is held
     * separately.
     */
    @NonNull public final LinearLayout container;
    @NonNull public final ImageView image;
    @NonNull public final ProgressBar progress;
    @NonNull public final RecyclerView list;
    @NonNull public final TextView titleText;
    @NonNull public final TextView subtitleText;
    @NonNull public final TextView durationText;
    @NonNull public final TextView timeText;

    private PlaybackPanelBinding(@NonNull LinearLayout root, @NonNull ImageButton button, @NonNull HorizontalScrollView scrollView, @NonNull LinearLayout container, @NonNull ImageView image, @NonNull ProgressBar progress, @NonNull RecyclerView list, @NonNull TextView titleText, @NonNull TextView subtitleText, @NonNull TextView durationText, @NonNull TextView timeText) {
        this.root = root;
        this.button = button;
        this.scrollView = scrollView;
        this.container = container;
        this.image = image;
        this.progress = progress;
        this.list = list;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.durationText = durationText;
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
    public static PlaybackPanelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PlaybackPanelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only for layout params at inflation. The view is added by hand when
        // attachToParent is true, so parent must then be non-null.
        View view = inflater.inflate(LayoutIds.playbackPanel, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static PlaybackPanelBinding bind(@NonNull View view) {
        // id is reassigned before each lookup, so the throw names whichever one failed. For
        // example, with button, scrollView and container present but the image missing, id ends as
        // ViewIds.panelImage.
        int id = ViewIds.button;
        ImageButton button = ViewBindings.findChildViewById(view, id);
        if (button != null) {
            id = ViewIds.scrollView;
            HorizontalScrollView scrollView = ViewBindings.findChildViewById(view, id);
            if (scrollView != null) {
                id = ViewIds.container;
                LinearLayout container = ViewBindings.findChildViewById(view, id);
                if (container != null) {
                    // The image ID here is ViewIds.panelImage, a different ID from the
                    // ViewIds.barImage used by the bar binding.
                    id = ViewIds.panelImage;
                    ImageView image = ViewBindings.findChildViewById(view, id);
                    if (image != null) {
                        id = ViewIds.progress;
                        ProgressBar progress = ViewBindings.findChildViewById(view, id);
                        if (progress != null) {
                            id = ViewIds.list;
                            RecyclerView list = ViewBindings.findChildViewById(view, id);
                            if (list != null) {
                                // From here on, each text field is bound from the ViewIds entry of
                                // the same name, in the order title, subtitle, duration, time.
                                id = ViewIds.titleText;
                                TextView titleText = ViewBindings.findChildViewById(view, id);
                                if (titleText != null) {
                                    id = ViewIds.subtitleText;
                                    TextView subtitleText = ViewBindings.findChildViewById(view, id);
                                    if (subtitleText != null) {
                                        id = ViewIds.durationText;
                                        TextView durationText = ViewBindings.findChildViewById(view, id);
                                        if (durationText != null) {
                                            id = ViewIds.timeText;
                                            TextView timeText = ViewBindings.findChildViewById(view, id);
                                            if (timeText != null) {
                                                // The root cast runs only after all ten lookups
                                                // succeed. A root that is not a LinearLayout
                                                // therefore throws ClassCastException rather than a
                                                // missing-view error.
                                                return new PlaybackPanelBinding((LinearLayout) view, button, scrollView, container, image, progress, list, titleText, subtitleText, durationText, timeText);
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
        // Reached only when some lookup returned null. getResourceName turns the failing id into
        // its package:type/entry name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
