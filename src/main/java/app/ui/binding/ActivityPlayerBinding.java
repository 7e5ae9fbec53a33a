package app.ui.binding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds.LayoutIds;
import com.vallador.player.ResourceIds.ViewIds;

/**
 * View binding for the player activity layout, rooted in a FrameLayout: the Media3 PlayerView,
 * the LibVLC SurfaceView, a loading spinner, a message text, a status text and two live info rows.
 * The spinner, message and status views are each also published under the other names the player
 * code reads them by, so every name of one group is the same view.
 */
public final class ActivityPlayerBinding {
    /**
     * Typed FrameLayout: the player adds the LibVLC controls overlay to the root.
     */
    @NonNull private final FrameLayout root;

    public final PlayerView playerView;

    // LibVLC video surface; vlcContainer is the same view.
    public final SurfaceView vlcSurface;
    public final View vlcContainer;

    // Loading spinner and its other names.
    public final ProgressBar progressBar;
    public final ProgressBar progressBuffer;
    public final ProgressBar progressCenter;
    public final ProgressBar loadingSpinner;
    public final ProgressBar loadingIndicator;
    public final ProgressBar bufferingIndicator;
    public final ProgressBar loadingOverlay;

    // Message text (errors, loading ticks) and its other names.
    public final TextView tvError;
    public final TextView errorText;
    public final TextView errorOverlay;
    public final TextView loadingText;
    public final TextView messageText;

    // Small status text (aspect ratio, "Seeking…") and its other names.
    public final TextView tvStatus;
    public final TextView tvAspectLabel;
    public final TextView aspectLabel;
    public final TextView seekControls;

    // Live info rows
    public final LinearLayout llTopInfo;
    public final LinearLayout llProgramInfo;

    private ActivityPlayerBinding(
            @NonNull FrameLayout root, @NonNull PlayerView playerView, @NonNull SurfaceView vlcSurface,
            @NonNull ProgressBar progressBar, @NonNull TextView tvError, @NonNull TextView tvStatus,
            @NonNull LinearLayout llTopInfo, @NonNull LinearLayout llProgramInfo
    ) {
        this.root = root;
        this.playerView = playerView;
        this.vlcSurface = vlcSurface; this.vlcContainer = vlcSurface;
        this.progressBar = progressBar; this.progressBuffer = progressBar; this.progressCenter = progressBar;
        this.loadingSpinner = progressBar; this.loadingIndicator = progressBar; this.bufferingIndicator = progressBar;
        this.loadingOverlay = progressBar;
        this.tvError = tvError; this.errorText = tvError; this.errorOverlay = tvError;
        this.loadingText = tvError; this.messageText = tvError;
        this.tvStatus = tvStatus; this.tvAspectLabel = tvStatus; this.aspectLabel = tvStatus; this.seekControls = tvStatus;
        this.llTopInfo = llTopInfo; this.llProgramInfo = llProgramInfo;
    }

    @NonNull public FrameLayout getRoot() { return root; }

    public View getRootView() { return getRoot(); }

    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) { return inflate(inflater, null, false); }

    /**
     * The parent only supplies layout params; attaching happens on the next line. When
     * attachToParent is true, parent must be non-null, or addView throws NullPointerException.
     */
    @NonNull public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.activity_player, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull public static ActivityPlayerBinding bind(@NonNull View rootView) {
        int id;

        // Stops at the first missing view so the error names that view's ID
        missing: {
            id = ViewIds.playerView; PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
            if (playerView == null) break missing;
            id = ViewIds.vlcSurface; SurfaceView vlcSurface = ViewBindings.findChildViewById(rootView, id);
            if (vlcSurface == null) break missing;
            id = ViewIds.progressBar; ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) break missing;
            id = ViewIds.tvError; TextView tvError = ViewBindings.findChildViewById(rootView, id);
            if (tvError == null) break missing;
            id = ViewIds.tvStatus; TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) break missing;
            id = ViewIds.llTopInfo; LinearLayout llTopInfo = ViewBindings.findChildViewById(rootView, id);
            if (llTopInfo == null) break missing;
            id = ViewIds.llProgramInfo; LinearLayout llProgramInfo = ViewBindings.findChildViewById(rootView, id);
            if (llProgramInfo == null) break missing;

            // The root is cast only after every lookup succeeded.
            return new ActivityPlayerBinding((FrameLayout) rootView, playerView, vlcSurface, progressBar, tvError, tvStatus, llTopInfo, llProgramInfo);
        }
        // id still holds the last ID tried, which is the one that came back null.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
