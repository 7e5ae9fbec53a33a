/*
 * Gives typed access to the views of the player controls layout. inflate builds the layout from
 * LayoutIds.playerControls, optionally adds it to a parent, and passes it to bind. bind looks up
 * each required child under the root in a fixed sequence: the buttons first, then the linear
 * layouts, then the text views. Every lookup sits inside the previous one's null check, so the
 * first missing view ends the search, and the throw at the bottom names it through the id
 * variable. Only a fully populated binding is ever returned.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds.LayoutIds;
import com.vallador.player.ResourceIds.ViewIds;

/**
 * Holds the 23 child views of the player controls panel layout: four image buttons, eight linear layouts
 * and eleven text views. All are required, and bind throws if any is missing, so no field is ever
 * null.
 */
public final class PlayerControlsPanelBinding {
    /**
     * The inflated root, kept private. Callers reach it through getRoot or getRootLayout, and bind
     * fills it by casting the whole inflated view rather than by an ID lookup.
     */
    @NonNull private final LinearLayout root;
    /**
     * The four buttons, playButton through forwardButton, are bound from the IDs of the same names
     * and are the first four lookups in bind.
     */
    @NonNull public final ImageButton playButton;
    @NonNull public final ImageButton previousButton;
    @NonNull public final ImageButton rewindButton;
    @NonNull public final ImageButton forwardButton;
    /**
     * The eight linear layouts are lookups five through twelve in bind, each bound from the
     * ViewIds entry of the same name.
     */
    @NonNull public final LinearLayout speedLayout;
    @NonNull public final LinearLayout volumeLayout;
    @NonNull public final LinearLayout qualityLayout;
    @NonNull public final LinearLayout subtitleLayout;
    @NonNull public final LinearLayout audioLayout;
    @NonNull public final LinearLayout captionLayout;
    @NonNull public final LinearLayout chapterLayout;
    @NonNull public final LinearLayout settingsLayout;
    /**
     * The eleven text views are lookups thirteen through twenty-three, each again bound from the
     * ViewIds entry of the same name, with totalLabel last.
     */
    @NonNull public final TextView timeLabel;
    @NonNull public final TextView durationLabel;
    @NonNull public final TextView positionLabel;
    @NonNull public final TextView speedLabel;
    @NonNull public final TextView volumeLabel;
    @NonNull public final TextView qualityLabel;
    @NonNull public final TextView subtitleLabel;
    @NonNull public final TextView audioLabel;
    @NonNull public final TextView captionLabel;
    @NonNull public final TextView chapterLabel;
    @NonNull public final TextView totalLabel;

    /**
     * Arguments are stored in the order bind passes them. Most parameters share a type, so
     * swapping two of the same type in a call would still compile and cross-wire the fields.
     */
    private PlayerControlsPanelBinding(@NonNull LinearLayout root, @NonNull ImageButton playButton, @NonNull ImageButton previousButton, @NonNull ImageButton rewindButton, @NonNull ImageButton forwardButton, @NonNull LinearLayout speedLayout, @NonNull LinearLayout volumeLayout, @NonNull LinearLayout qualityLayout, @NonNull LinearLayout subtitleLayout, @NonNull LinearLayout audioLayout, @NonNull LinearLayout captionLayout, @NonNull LinearLayout chapterLayout, @NonNull LinearLayout settingsLayout, @NonNull TextView timeLabel, @NonNull TextView durationLabel, @NonNull TextView positionLabel, @NonNull TextView speedLabel, @NonNull TextView volumeLabel, @NonNull TextView qualityLabel, @NonNull TextView subtitleLabel, @NonNull TextView audioLabel, @NonNull TextView captionLabel, @NonNull TextView chapterLabel, @NonNull TextView totalLabel) {
        this.root = root;
        this.playButton = playButton;
        this.previousButton = previousButton;
        this.rewindButton = rewindButton;
        this.forwardButton = forwardButton;
        this.speedLayout = speedLayout;
        this.volumeLayout = volumeLayout;
        this.qualityLayout = qualityLayout;
        this.subtitleLayout = subtitleLayout;
        this.audioLayout = audioLayout;
        this.captionLayout = captionLayout;
        this.chapterLayout = chapterLayout;
        this.settingsLayout = settingsLayout;
        this.timeLabel = timeLabel;
        this.durationLabel = durationLabel;
        this.positionLabel = positionLabel;
        this.speedLabel = speedLabel;
        this.volumeLabel = volumeLabel;
        this.qualityLabel = qualityLabel;
        this.subtitleLabel = subtitleLabel;
        this.audioLabel = audioLabel;
        this.captionLabel = captionLabel;
        this.chapterLabel = chapterLabel;
        this.totalLabel = totalLabel;
    }

    /**
     * Returns the same LinearLayout as getRootLayout, typed as a plain View for callers that need
     * only the base type.
     */
    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public LinearLayout getRootLayout() {
        return root;
    }

    /**
     * Inflates with a null parent, so the root's layout params from XML are not applied;
     * inflate sizes it for a container.
     */
    @NonNull
    public static PlayerControlsPanelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PlayerControlsPanelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed with attachToRoot false, so the inflater uses it only to build the
        // root's layout params. The view is then added by hand when attachToParent is true, which
        // needs a non-null parent.
        View view = inflater.inflate(LayoutIds.playerControls, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static PlayerControlsPanelBinding bind(@NonNull View view) {
        // id is reassigned before every lookup, so when the chain stops it holds the ID that came
        // back null. For example, if the four buttons and speedLayout are found but volumeLayout
        // is not, the throw reports ViewIds.volumeLayout and no binding is created.
        int id = ViewIds.playButton;
        // findChildViewById returns its match typed to the receiving variable. A view whose ID
        // matches but whose class differs fails at this assignment with a ClassCastException, not
        // with the NullPointerException below.
        ImageButton playButton = ViewBindings.findChildViewById(view, id);
        if (playButton != null) {
            id = ViewIds.previousButton;
            ImageButton previousButton = ViewBindings.findChildViewById(view, id);
            if (previousButton != null) {
                id = ViewIds.rewindButton;
                ImageButton rewindButton = ViewBindings.findChildViewById(view, id);
                if (rewindButton != null) {
                    id = ViewIds.forwardButton;
                    ImageButton forwardButton = ViewBindings.findChildViewById(view, id);
                    if (forwardButton != null) {
                        // The fifth lookup starts the layout group; by this point all four buttons
                        // are non-null.
                        id = ViewIds.speedLayout;
                        LinearLayout speedLayout = ViewBindings.findChildViewById(view, id);
                        if (speedLayout != null) {
                            id = ViewIds.volumeLayout;
                            LinearLayout volumeLayout = ViewBindings.findChildViewById(view, id);
                            if (volumeLayout != null) {
                                id = ViewIds.qualityLayout;
                                LinearLayout qualityLayout = ViewBindings.findChildViewById(view, id);
                                if (qualityLayout != null) {
                                    id = ViewIds.subtitleLayout;
                                    LinearLayout subtitleLayout = ViewBindings.findChildViewById(view, id);
                                    if (subtitleLayout != null) {
                                        // None of these if statements has an else branch. A
                                        // failure at any depth therefore falls out of every
                                        // enclosing block and reaches the single throw at the end
                                        // of bind.
                                        id = ViewIds.audioLayout;
                                        LinearLayout audioLayout = ViewBindings.findChildViewById(view, id);
                                        if (audioLayout != null) {
                                            id = ViewIds.captionLayout;
                                            LinearLayout captionLayout = ViewBindings.findChildViewById(view, id);
                                            if (captionLayout != null) {
                                                id = ViewIds.chapterLayout;
                                                LinearLayout chapterLayout = ViewBindings.findChildViewById(view, id);
                                                if (chapterLayout != null) {
                                                    id = ViewIds.settingsLayout;
                                                    LinearLayout settingsLayout = ViewBindings.findChildViewById(view, id);
                                                    if (settingsLayout != null) {
                                                        // The thirteenth lookup starts the text view group.
                                                        // The twelve views found so far are held only in
                                                        // locals until the constructor call.
                                                        id = ViewIds.timeLabel;
                                                        TextView timeLabel = ViewBindings.findChildViewById(view, id);
                                                        if (timeLabel != null) {
                                                            id = ViewIds.durationLabel;
                                                            TextView durationLabel = ViewBindings.findChildViewById(view, id);
                                                            if (durationLabel != null) {
                                                                id = ViewIds.positionLabel;
                                                                TextView positionLabel = ViewBindings.findChildViewById(view, id);
                                                                if (positionLabel != null) {
                                                                    id = ViewIds.speedLabel;
                                                                    TextView speedLabel = ViewBindings.findChildViewById(view, id);
                                                                    if (speedLabel != null) {
                                                                        // If volumeLabel is missing, for example, the
                                                                        // sixteen views found before it are discarded and
                                                                        // the message names ViewIds.volumeLabel.
                                                                        id = ViewIds.volumeLabel;
                                                                        TextView volumeLabel = ViewBindings.findChildViewById(view, id);
                                                                        if (volumeLabel != null) {
                                                                            id = ViewIds.qualityLabel;
                                                                            TextView qualityLabel = ViewBindings.findChildViewById(view, id);
                                                                            if (qualityLabel != null) {
                                                                                id = ViewIds.subtitleLabel;
                                                                                TextView subtitleLabel = ViewBindings.findChildViewById(view, id);
                                                                                if (subtitleLabel != null) {
                                                                                    // Lookups stop at the first gap. A layout missing
                                                                                    // several views reports only the earliest in this
                                                                                    // order, for example audioLabel before captionLabel.
                                                                                    id = ViewIds.audioLabel;
                                                                                    TextView audioLabel = ViewBindings.findChildViewById(view, id);
                                                                                    if (audioLabel != null) {
                                                                                        id = ViewIds.captionLabel;
                                                                                        TextView captionLabel = ViewBindings.findChildViewById(view, id);
                                                                                        if (captionLabel != null) {
                                                                                            id = ViewIds.chapterLabel;
                                                                                            TextView chapterLabel = ViewBindings.findChildViewById(view, id);
                                                                                            if (chapterLabel != null) {
                                                                                                // This is the twenty-third and last lookup; the
                                                                                                // constructor is reached only when it succeeds.
                                                                                                id = ViewIds.totalLabel;
                                                                                                TextView totalLabel = ViewBindings.findChildViewById(view, id);
                                                                                                if (totalLabel != null) {
                                                                                                    // The cast of view to LinearLayout happens only
                                                                                                    // here, after every child is found. A root of
                                                                                                    // another type therefore throws ClassCastException
                                                                                                    // only for an otherwise complete layout.
                                                                                                    return new PlayerControlsPanelBinding((LinearLayout) view, playButton, previousButton, rewindButton, forwardButton, speedLayout, volumeLayout, qualityLayout, subtitleLayout, audioLayout, captionLayout, chapterLayout, settingsLayout, timeLabel, durationLabel, positionLabel, speedLabel, volumeLabel, qualityLabel, subtitleLabel, audioLabel, captionLabel, chapterLabel, totalLabel);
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
                }
            }
        }
        // getResourceName gives the package:type/entry name of the failing ID for the message. The
        // exception type is NullPointerException, even though the cause is a missing child view.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
