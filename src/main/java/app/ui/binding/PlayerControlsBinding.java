/*
 * Resolves the player controls layout into twenty-six typed view references under a FrameLayout
 * root. Nine ids come from the Media3 UI library's R class and seventeen from the app's
 * ResourceIds, so the layout must declare both sets. bind checks the app's control buttons first,
 * then the Media3 views, then the remaining app views and texts. It either returns a fully filled
 * holder or throws at the first missing id, so no field of a built binding is null. The holder
 * keeps no state beyond these final references.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds;

/**
 * View binding for the player controls layout, combining Media3 control ids with the app's own views.
 */
public final class PlayerControlsBinding {

    /**
     * Same view that was passed to bind, after its cast to FrameLayout; exposed only through
     * getRoot.
     */
    private final FrameLayout rootFrame;

    /**
     * This group mixes app-id views with the nine Media3-id views. Declaration order differs from
     * lookup order in bind, and the lookup order only decides which missing view is reported
     * first.
     */
    public final ImageButton castButton;
    public final ImageButton captionsButton;
    public final TextView durationText;
    public final ImageButton fastForwardButton;
    public final ImageButton fullscreenButton;
    public final ImageButton lockButton;
    public final ImageButton nextButton;
    public final ImageButton overflowButton;
    public final ImageButton playPauseButton;
    public final TextView positionText;
    public final ImageButton previousButton;
    /**
     * Typed as Media3's DefaultTimeBar, so the view under the exo_progress id must be that class
     * or a subclass; any other class fails in bind with a ClassCastException.
     */
    public final DefaultTimeBar progressBar;
    public final ImageButton repeatButton;
    public final ImageButton rewindButton;
    public final ImageButton settingsButton;
    public final ImageButton shuffleButton;
    public final ImageButton speedButton;

    /**
     * Every view from here down is looked up by the app's own ids.
     */
    public final ImageView albumArt;
    public final LinearLayout bottomRow;
    public final TextView errorText;
    public final TextView hintText;
    public final TextView infoText;
    public final TextView subtitleText;
    public final LinearLayout timeRow;
    public final TextView titleText;
    public final LinearLayout volumeRow;

    /**
     * Parameters follow the field order, not the lookup order. Many neighbours share a type
     * (ImageButton, TextView, LinearLayout), so swapped arguments still compile and would wire the
     * wrong view; the call in bind must match this list exactly.
     */
    private PlayerControlsBinding(FrameLayout rootFrame, ImageButton castButton,
                                 ImageButton captionsButton, TextView durationText,
                                 ImageButton fastForwardButton, ImageButton fullscreenButton,
                                 ImageButton lockButton, ImageButton nextButton,
                                 ImageButton overflowButton, ImageButton playPauseButton,
                                 TextView positionText, ImageButton previousButton,
                                 DefaultTimeBar progressBar, ImageButton repeatButton,
                                 ImageButton rewindButton, ImageButton settingsButton,
                                 ImageButton shuffleButton, ImageButton speedButton,
                                 ImageView albumArt, LinearLayout bottomRow,
                                 TextView errorText, TextView hintText,
                                 TextView infoText, TextView subtitleText,
                                 LinearLayout timeRow, TextView titleText,
                                 LinearLayout volumeRow) {
        this.rootFrame = rootFrame;
        this.castButton = castButton;
        this.captionsButton = captionsButton;
        this.durationText = durationText;
        this.fastForwardButton = fastForwardButton;
        this.fullscreenButton = fullscreenButton;
        this.lockButton = lockButton;
        this.nextButton = nextButton;
        this.overflowButton = overflowButton;
        this.playPauseButton = playPauseButton;
        this.positionText = positionText;
        this.previousButton = previousButton;
        this.progressBar = progressBar;
        this.repeatButton = repeatButton;
        this.rewindButton = rewindButton;
        this.settingsButton = settingsButton;
        this.shuffleButton = shuffleButton;
        this.speedButton = speedButton;
        this.albumArt = albumArt;
        this.bottomRow = bottomRow;
        this.errorText = errorText;
        this.hintText = hintText;
        this.infoText = infoText;
        this.subtitleText = subtitleText;
        this.timeRow = timeRow;
        this.titleText = titleText;
        this.volumeRow = volumeRow;
    }

    /**
     * With a null parent, no layout parameters are generated for the frame; the caller must add it
     * to a container.
     */
    public static PlayerControlsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static PlayerControlsBinding inflate(LayoutInflater inflater,
                                               ViewGroup parent,
                                               boolean attachToParent) {
        // Passing false makes the call return the controls frame rather than the parent; a
        // non-null parent still supplies the frame's layout parameters.
        View root = inflater.inflate(ResourceIds.LayoutIds.PLAYER_CONTROLS, parent, false);
        // attachToParent set to true needs a non-null parent, otherwise addView throws a
        // NullPointerException. The frame goes after the parent's existing children, and it is
        // attached even if bind then throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup searches only the descendants of root. A missing id throws a
     * NullPointerException naming that id, and a view of the wrong class throws a
     * ClassCastException at its assignment.
     */
    public static PlayerControlsBinding bind(View root) {
        // Reused for each lookup so the error message always names the id just tried, whether it
        // came from ResourceIds or from the Media3 library.
        int id;

        // The eight app-defined control buttons are checked first; if one of them and a Media3
        // view are both missing, the app button's id is the one reported.
        id = ResourceIds.ViewIds.OVERFLOW_BUTTON;
        ImageButton overflowButton = ViewBindings.findChildViewById(root, id);
        if (overflowButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.SETTINGS_BUTTON;
        ImageButton settingsButton = ViewBindings.findChildViewById(root, id);
        if (settingsButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.CAPTIONS_BUTTON;
        ImageButton captionsButton = ViewBindings.findChildViewById(root, id);
        if (captionsButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.REPEAT_BUTTON;
        ImageButton repeatButton = ViewBindings.findChildViewById(root, id);
        if (repeatButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.SHUFFLE_BUTTON;
        ImageButton shuffleButton = ViewBindings.findChildViewById(root, id);
        if (shuffleButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.SPEED_BUTTON;
        ImageButton speedButton = ViewBindings.findChildViewById(root, id);
        if (speedButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.LOCK_BUTTON;
        ImageButton lockButton = ViewBindings.findChildViewById(root, id);
        if (lockButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.CAST_BUTTON;
        ImageButton castButton = ViewBindings.findChildViewById(root, id);
        if (castButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        // First of nine lookups whose ids come from androidx.media3.ui.R rather than ResourceIds.
        // The layout must give these views exactly those library ids; changing them to app ids
        // makes these lookups return null and throw.
        id = androidx.media3.ui.R.id.exo_duration;
        TextView durationText = ViewBindings.findChildViewById(root, id);
        if (durationText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = androidx.media3.ui.R.id.exo_ffwd;
        ImageButton fastForwardButton = ViewBindings.findChildViewById(root, id);
        if (fastForwardButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = androidx.media3.ui.R.id.exo_fullscreen;
        ImageButton fullscreenButton = ViewBindings.findChildViewById(root, id);
        if (fullscreenButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = androidx.media3.ui.R.id.exo_next;
        ImageButton nextButton = ViewBindings.findChildViewById(root, id);
        if (nextButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        // Bound as one ImageButton under the play-pause id, so the layout must place a single view
        // of that class there.
        id = androidx.media3.ui.R.id.exo_play_pause;
        ImageButton playPauseButton = ViewBindings.findChildViewById(root, id);
        if (playPauseButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = androidx.media3.ui.R.id.exo_position;
        TextView positionText = ViewBindings.findChildViewById(root, id);
        if (positionText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = androidx.media3.ui.R.id.exo_prev;
        ImageButton previousButton = ViewBindings.findChildViewById(root, id);
        if (previousButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = androidx.media3.ui.R.id.exo_progress;
        // Besides existing, the view here must be a DefaultTimeBar; a plain View or another bar
        // class throws a ClassCastException on this assignment.
        DefaultTimeBar progressBar = ViewBindings.findChildViewById(root, id);
        if (progressBar == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = androidx.media3.ui.R.id.exo_rew;
        ImageButton rewindButton = ViewBindings.findChildViewById(root, id);
        if (rewindButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        // From here on the lookups return to app ids: artwork, the three rows, then the five
        // texts.
        id = ResourceIds.ViewIds.ALBUM_ART;
        ImageView albumArt = ViewBindings.findChildViewById(root, id);
        if (albumArt == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.TIME_ROW;
        LinearLayout timeRow = ViewBindings.findChildViewById(root, id);
        if (timeRow == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.VOLUME_ROW;
        LinearLayout volumeRow = ViewBindings.findChildViewById(root, id);
        if (volumeRow == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.PLAYER_BOTTOM_ROW;
        LinearLayout bottomRow = ViewBindings.findChildViewById(root, id);
        if (bottomRow == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.PLAYER_TITLE_TEXT;
        TextView titleText = ViewBindings.findChildViewById(root, id);
        if (titleText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.PLAYER_SUBTITLE_TEXT;
        TextView subtitleText = ViewBindings.findChildViewById(root, id);
        if (subtitleText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.PLAYER_INFO_TEXT;
        TextView infoText = ViewBindings.findChildViewById(root, id);
        if (infoText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.ERROR_TEXT;
        TextView errorText = ViewBindings.findChildViewById(root, id);
        if (errorText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.HINT_TEXT;
        TextView hintText = ViewBindings.findChildViewById(root, id);
        if (hintText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        // The root must be a FrameLayout or this cast throws. The arguments must follow the
        // constructor's parameter order, not the lookup order above.
        return new PlayerControlsBinding((FrameLayout) root, castButton, captionsButton,
                durationText, fastForwardButton, fullscreenButton, lockButton,
                nextButton, overflowButton, playPauseButton, positionText,
                previousButton, progressBar, repeatButton, rewindButton,
                settingsButton, shuffleButton, speedButton, albumArt,
                bottomRow, errorText, hintText, infoText, subtitleText,
                timeRow, titleText, volumeRow);
    }

    /**
     * Same frame as getRoot, widened to View for callers that need only a View.
     */
    public View getRootView() {
        return getRoot();
    }

    public FrameLayout getRoot() {
        return rootFrame;
    }
}
