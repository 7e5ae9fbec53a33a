/*
 * Turns an inflated EPG row layout into typed references: inflate builds the view tree from
 * LayoutIds.epg_row and hands its root to bind, which looks up each child by ID in a fixed order
 * and then either returns a binding holding them all or throws when one is absent. bind can also
 * be called directly on a row view inflated elsewhere. The binding only stores references and sets
 * no text, image or progress itself.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds.LayoutIds;
import com.vallador.player.ResourceIds.ViewIds;

/**
 * View binding for one EPG guide row, rooted in a LinearLayout: a channel panel with logo and
 * name, then three programme cards (now, next, later), each with a label, a title and a time.
 * Only the now card has a progress bar.
 */
public final class EpgRowBinding {
    /**
     * Exposed through getRoot as a LinearLayout and through getRootView as a plain View; both
     * return this same object, which bind has already cast, so a root of another class never
     * reaches this field.
     */
    @NonNull private final LinearLayout root;

    // Channel
    public final LinearLayout channelPanel;
    public final ImageView logo;
    public final TextView name;

    // Programme cards
    public final CardView cardNow;
    public final TextView nowLabel;
    public final TextView tvNowTitle;
    public final TextView tvNowTime;
    public final ProgressBar nowProgress;
    public final CardView cardNext;
    public final TextView nextLabel;
    public final TextView tvNextTitle;
    public final TextView tvNextTime;
    public final CardView cardLater;
    public final TextView laterLabel;
    public final TextView tvLaterTitle;
    public final TextView tvLaterTime;

    /**
     * Argument order must match the call in bind; most neighbouring parameters are TextViews.
     */
    private EpgRowBinding(
            @NonNull LinearLayout root,
            @NonNull LinearLayout channelPanel, @NonNull ImageView logo, @NonNull TextView name,
            @NonNull CardView cardNow, @NonNull TextView nowLabel, @NonNull TextView tvNowTitle, @NonNull TextView tvNowTime, @NonNull ProgressBar nowProgress,
            @NonNull CardView cardNext, @NonNull TextView nextLabel, @NonNull TextView tvNextTitle, @NonNull TextView tvNextTime,
            @NonNull CardView cardLater, @NonNull TextView laterLabel, @NonNull TextView tvLaterTitle, @NonNull TextView tvLaterTime
    ) {
        this.root = root;
        // Every field gets its own parameter; unlike ActivityPlayerBinding's aliases, no view is
        // stored here under a second name.
        this.channelPanel = channelPanel; this.logo = logo; this.name = name;
        this.cardNow = cardNow; this.nowLabel = nowLabel; this.tvNowTitle = tvNowTitle; this.tvNowTime = tvNowTime; this.nowProgress = nowProgress;
        this.cardNext = cardNext; this.nextLabel = nextLabel; this.tvNextTitle = tvNextTitle; this.tvNextTime = tvNextTime;
        this.cardLater = cardLater; this.laterLabel = laterLabel; this.tvLaterTitle = tvLaterTitle; this.tvLaterTime = tvLaterTime;
    }

    @NonNull public LinearLayout getRoot() { return root; }

    /**
     * Returns the same object as getRoot, only typed as View.
     */
    public View getRootView() { return getRoot(); }

    /**
     * Builds a detached row: with no parent, the inflated root gets no layout params from a
     * container and is not attached anywhere.
     */
    public static EpgRowBinding inflate(@NonNull LayoutInflater inflater) { return inflate(inflater, null, false); }

    /**
     * The parent only supplies layout params; attaching happens on the next line. When
     * attachToParent is true, parent must be non-null, or addView throws NullPointerException.
     */
    @NonNull public static EpgRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.epg_row, parent, false);
        if (attachToParent) parent.addView(root);
        // bind runs after any attaching, so if a lookup fails, the row has already been added to
        // parent and stays there as the exception leaves.
        return bind(root);
    }

    @NonNull public static EpgRowBinding bind(@NonNull View rootView) {
        // Set before each lookup and left unchanged by the break, so once the block is left it
        // holds the ID whose lookup returned null.
        int id;

        // Stops at the first missing view so the error names that view's ID
        missing: {
            // ViewBindings.findChildViewById searches rootView's children and their descendants
            // but not rootView itself, and returns null when rootView is not a ViewGroup; a plain
            // View root therefore fails at this first lookup, and the error names channelPanel.
            id = ViewIds.channelPanel; LinearLayout channelPanel = ViewBindings.findChildViewById(rootView, id);
            if (channelPanel == null) break missing;
            id = ViewIds.logo; ImageView logo = ViewBindings.findChildViewById(rootView, id);
            if (logo == null) break missing;
            id = ViewIds.name; TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) break missing;
            id = ViewIds.cardNow; CardView cardNow = ViewBindings.findChildViewById(rootView, id);
            if (cardNow == null) break missing;
            id = ViewIds.nowLabel; TextView nowLabel = ViewBindings.findChildViewById(rootView, id);
            if (nowLabel == null) break missing;
            id = ViewIds.tvNowTitle; TextView tvNowTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvNowTitle == null) break missing;
            id = ViewIds.tvNowTime; TextView tvNowTime = ViewBindings.findChildViewById(rootView, id);
            if (tvNowTime == null) break missing;
            // The generic result is cast to the declared type on assignment, so a view with this
            // ID that is not a ProgressBar throws ClassCastException here instead of taking the
            // missing-view path.
            id = ViewIds.nowProgress; ProgressBar nowProgress = ViewBindings.findChildViewById(rootView, id);
            if (nowProgress == null) break missing;
            id = ViewIds.cardNext; CardView cardNext = ViewBindings.findChildViewById(rootView, id);
            if (cardNext == null) break missing;
            id = ViewIds.nextLabel; TextView nextLabel = ViewBindings.findChildViewById(rootView, id);
            if (nextLabel == null) break missing;
            id = ViewIds.tvNextTitle; TextView tvNextTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvNextTitle == null) break missing;
            id = ViewIds.tvNextTime; TextView tvNextTime = ViewBindings.findChildViewById(rootView, id);
            if (tvNextTime == null) break missing;
            id = ViewIds.cardLater; CardView cardLater = ViewBindings.findChildViewById(rootView, id);
            if (cardLater == null) break missing;
            id = ViewIds.laterLabel; TextView laterLabel = ViewBindings.findChildViewById(rootView, id);
            if (laterLabel == null) break missing;
            id = ViewIds.tvLaterTitle; TextView tvLaterTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvLaterTitle == null) break missing;
            id = ViewIds.tvLaterTime; TextView tvLaterTime = ViewBindings.findChildViewById(rootView, id);
            if (tvLaterTime == null) break missing;

            // The root is cast only after every lookup succeeded.
            return new EpgRowBinding((LinearLayout) rootView, channelPanel, logo, name, cardNow, nowLabel, tvNowTitle, tvNowTime, nowProgress, cardNext, nextLabel, tvNextTitle, tvNextTime, cardLater, laterLabel, tvLaterTitle, tvLaterTime);
        }
        // For example, if every view through tvNextTime is found but cardLater is not, id still
        // holds ViewIds.cardLater and getResourceName gives its package:id/entry name for the
        // message; an ID with no resource name throws Resources.NotFoundException instead.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
