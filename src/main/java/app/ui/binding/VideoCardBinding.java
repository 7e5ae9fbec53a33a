/*
 * Resolves the video card, a CardView with a play button, a thumbnail, a progress bar and four
 * texts, into final references. Both inflate overloads go through bind, which checks every id in a
 * fixed order and throws at the first one that is missing. Only after all seven lookups succeed
 * does bind call the private constructor, so a built binding holds no null view and no other
 * state.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds;

/**
 * View binding for a card layout with an image button, an image, a progress bar and four text views.
 */
public final class VideoCardBinding {

    /**
     * Same card that was passed to bind, after its cast to CardView.
     */
    private final CardView rootCard;

    public final ImageView thumbnail;
    public final ImageButton playButton;
    public final ProgressBar progressBar;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView durationText;
    public final TextView dateText;

    /**
     * Takes playButton before thumbnail, unlike the field declarations; the call in bind follows
     * this parameter order.
     */
    private VideoCardBinding(CardView rootCard, ImageButton playButton,
                            ImageView thumbnail, ProgressBar progressBar,
                            TextView titleText, TextView subtitleText,
                            TextView durationText, TextView dateText) {
        this.rootCard = rootCard;
        this.playButton = playButton;
        this.thumbnail = thumbnail;
        this.progressBar = progressBar;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.durationText = durationText;
        this.dateText = dateText;
    }

    /**
     * With a null parent, the card's layout attributes are not turned into layout parameters until
     * the caller adds it somewhere.
     */
    public static VideoCardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static VideoCardBinding inflate(LayoutInflater inflater,
                                          ViewGroup parent,
                                          boolean attachToParent) {
        // Passing false makes the call return the card itself; a non-null parent still supplies
        // layout parameters.
        View root = inflater.inflate(ResourceIds.LayoutIds.VIDEO_CARD, parent, false);
        // A true flag requires a non-null parent, and the card stays attached even if bind then
        // throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The play button is looked up first, so if it and any text view are both absent, the error
     * names the play button's id. Lookups search only the root's descendants.
     */
    public static VideoCardBinding bind(View root) {
        int id;

        id = ResourceIds.ViewIds.PLAY_BUTTON;
        ImageButton playButton = ViewBindings.findChildViewById(root, id);
        if (playButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.VIDEO_THUMBNAIL;
        ImageView thumbnail = ViewBindings.findChildViewById(root, id);
        if (thumbnail == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        // Must be a ProgressBar or one of its subclasses, otherwise this assignment throws a
        // ClassCastException.
        id = ResourceIds.ViewIds.VIDEO_PROGRESS_BAR;
        ProgressBar progressBar = ViewBindings.findChildViewById(root, id);
        if (progressBar == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.VIDEO_TITLE_TEXT;
        TextView titleText = ViewBindings.findChildViewById(root, id);
        if (titleText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.VIDEO_SUBTITLE_TEXT;
        TextView subtitleText = ViewBindings.findChildViewById(root, id);
        if (subtitleText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.DURATION_TEXT;
        TextView durationText = ViewBindings.findChildViewById(root, id);
        if (durationText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.DATE_TEXT;
        TextView dateText = ViewBindings.findChildViewById(root, id);
        if (dateText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        // The cast requires a CardView root.
        return new VideoCardBinding((CardView) root, playButton, thumbnail,
                progressBar, titleText, subtitleText, durationText, dateText);
    }

    /**
     * Same card as getRoot, widened to View.
     */
    public View getRootView() {
        return getRoot();
    }

    public CardView getRoot() {
        return rootCard;
    }
}
