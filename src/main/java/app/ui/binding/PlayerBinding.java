/*
 * Binds the player layout's view tree to typed fields. inflate builds the tree from
 * ResourceIds.LayoutIds.player, optionally attaches it to a parent, then passes the root to bind,
 * which can also be called on its own with a root inflated elsewhere. bind looks up every child by
 * its ViewIds constant in one fixed sequence, hands the included side navigation's root to
 * SideNavBinding.bind, and passes all results to the private constructor, which only stores them.
 * A missing view ends the sequence with a NullPointerException naming that view's ID, and no
 * binding is returned.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds;
import com.vallador.player.ResourceIds.ViewIds;

/**
 * Instances are immutable holders: every field is final and set once by the constructor, and the
 * only way to get one is through bind or the inflate overloads that end in bind.
 */
public final class PlayerBinding {
    /**
     * Private and typed LinearLayout because bind casts the root before constructing; read it
     * through getRootView or getRoot.
     */
    private final LinearLayout rootView;
    /**
     * Filled from ViewIds.playerImageButton1 through playerImageButton5, in that order, which is
     * also the order bind checks them.
     */
    public final ImageButton imageButton1;
    public final ImageButton imageButton2;
    public final ImageButton imageButton3;
    public final ImageButton imageButton4;
    public final ImageButton imageButton5;
    /**
     * Each progress bar field comes from its own lookup with its own ID, rather than one view
     * shared under several names.
     */
    public final ProgressBar progressBar1;
    public final LinearLayout linearLayout1;
    public final ProgressBar progressBar2;
    public final ImageView imageView;
    public final LinearLayout linearLayout2;
    public final FrameLayout frameLayout1;
    public final LinearLayout linearLayout3;
    public final FrameLayout frameLayout2;
    public final ScrollView scrollView;
    public final ProgressBar progressBar3;
    public final LinearLayout linearLayout4;
    public final LinearLayout linearLayout5;
    /**
     * Found by ViewIds.playerView, the same constant ActivityPlayerBinding uses; here it is
     * searched for under this layout's root.
     */
    public final PlayerView playerView;
    /**
     * Declared as plain View, so any view class carrying the overlay ID satisfies the lookup; only
     * its absence can fail.
     */
    public final View overlayView;
    public final SurfaceView surfaceView;
    public final LinearLayout linearLayout6;
    public final LinearLayout linearLayout7;
    public final LinearLayout linearLayout8;
    public final LinearLayout linearLayout9;
    public final LinearLayout linearLayout10;
    public final LinearLayout linearLayout11;
    public final LinearLayout linearLayout12;
    /**
     * Bound as views only; this class sets no adapter or layout manager on either RecyclerView.
     */
    public final RecyclerView recyclerView1;
    public final RecyclerView recyclerView2;
    /**
     * A nested binding rather than a view; its fields come from SideNavBinding.bind run on the
     * included layout's root.
     */
    public final SideNavBinding includedLayout;
    /**
     * Looked up after SideNavBinding.bind has run, so a failure inside the include surfaces before
     * a missing SwipeRefreshLayout would be reported.
     */
    public final SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Filled in numeric order; every one except textView3 uses a ViewIds.playerTextViewN constant,
     * while textView3 comes from ViewIds.sharedTextView.
     */
    public final TextView textView1;
    public final TextView textView2;
    public final TextView textView3;
    public final TextView textView4;
    public final TextView textView5;
    public final TextView textView6;
    public final TextView textView7;
    public final TextView textView8;
    public final TextView textView9;
    public final TextView textView10;
    public final TextView textView11;
    public final TextView textView12;
    public final TextView textView13;
    public final TextView textView14;
    public final TextView textView15;
    public final TextView textView16;
    public final TextView textView17;
    public final TextView textView18;
    public final TextView textView19;
    public final TextView textView20;
    public final TextView textView21;
    public final TextView textView22;
    public final TextView textView23;

    /**
     * Private, so bind is the only caller; the arguments are positional and many neighbouring
     * parameters share a type, so swapping two in the call still compiles and binds the wrong
     * views.
     */
    private PlayerBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageButton imageButton1,
            @NonNull ImageButton imageButton2,
            @NonNull ImageButton imageButton3,
            @NonNull ImageButton imageButton4,
            @NonNull ImageButton imageButton5,
            @NonNull ProgressBar progressBar1,
            @NonNull LinearLayout linearLayout1,
            @NonNull ProgressBar progressBar2,
            @NonNull ImageView imageView,
            @NonNull LinearLayout linearLayout2,
            @NonNull FrameLayout frameLayout1,
            @NonNull LinearLayout linearLayout3,
            @NonNull FrameLayout frameLayout2,
            @NonNull ScrollView scrollView,
            @NonNull ProgressBar progressBar3,
            @NonNull LinearLayout linearLayout4,
            @NonNull LinearLayout linearLayout5,
            @NonNull PlayerView playerView,
            @NonNull View overlayView,
            @NonNull SurfaceView surfaceView,
            @NonNull LinearLayout linearLayout6,
            @NonNull LinearLayout linearLayout7,
            @NonNull LinearLayout linearLayout8,
            @NonNull LinearLayout linearLayout9,
            @NonNull LinearLayout linearLayout10,
            @NonNull LinearLayout linearLayout11,
            @NonNull LinearLayout linearLayout12,
            @NonNull RecyclerView recyclerView1,
            @NonNull RecyclerView recyclerView2,
            @NonNull SideNavBinding includedLayout,
            @NonNull SwipeRefreshLayout swipeRefreshLayout,
            @NonNull TextView textView1,
            @NonNull TextView textView2,
            @NonNull TextView textView3,
            @NonNull TextView textView4,
            @NonNull TextView textView5,
            @NonNull TextView textView6,
            @NonNull TextView textView7,
            @NonNull TextView textView8,
            @NonNull TextView textView9,
            @NonNull TextView textView10,
            @NonNull TextView textView11,
            @NonNull TextView textView12,
            @NonNull TextView textView13,
            @NonNull TextView textView14,
            @NonNull TextView textView15,
            @NonNull TextView textView16,
            @NonNull TextView textView17,
            @NonNull TextView textView18,
            @NonNull TextView textView19,
            @NonNull TextView textView20,
            @NonNull TextView textView21,
            @NonNull TextView textView22,
            @NonNull TextView textView23
    ) {
        // Each parameter goes to the field of the same name, one to one; no view is stored under a
        // second name.
        this.rootView = rootView;
        this.imageButton1 = imageButton1;
        this.imageButton2 = imageButton2;
        this.imageButton3 = imageButton3;
        this.imageButton4 = imageButton4;
        this.imageButton5 = imageButton5;
        this.progressBar1 = progressBar1;
        this.linearLayout1 = linearLayout1;
        this.progressBar2 = progressBar2;
        this.imageView = imageView;
        this.linearLayout2 = linearLayout2;
        this.frameLayout1 = frameLayout1;
        this.linearLayout3 = linearLayout3;
        this.frameLayout2 = frameLayout2;
        this.scrollView = scrollView;
        this.progressBar3 = progressBar3;
        this.linearLayout4 = linearLayout4;
        this.linearLayout5 = linearLayout5;
        this.playerView = playerView;
        this.overlayView = overlayView;
        this.surfaceView = surfaceView;
        this.linearLayout6 = linearLayout6;
        this.linearLayout7 = linearLayout7;
        this.linearLayout8 = linearLayout8;
        this.linearLayout9 = linearLayout9;
        this.linearLayout10 = linearLayout10;
        this.linearLayout11 = linearLayout11;
        this.linearLayout12 = linearLayout12;
        this.recyclerView1 = recyclerView1;
        this.recyclerView2 = recyclerView2;
        // Stores the nested binding itself, so the include's views are reached through
        // includedLayout's own fields rather than as fields of this class.
        this.includedLayout = includedLayout;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.textView1 = textView1;
        this.textView2 = textView2;
        this.textView3 = textView3;
        this.textView4 = textView4;
        this.textView5 = textView5;
        this.textView6 = textView6;
        this.textView7 = textView7;
        this.textView8 = textView8;
        this.textView9 = textView9;
        this.textView10 = textView10;
        this.textView11 = textView11;
        this.textView12 = textView12;
        this.textView13 = textView13;
        this.textView14 = textView14;
        this.textView15 = textView15;
        this.textView16 = textView16;
        this.textView17 = textView17;
        this.textView18 = textView18;
        this.textView19 = textView19;
        this.textView20 = textView20;
        this.textView21 = textView21;
        this.textView22 = textView22;
        this.textView23 = textView23;
    }

    /**
     * Returns the same object as getRootView, widened to View; bind only constructs after a
     * successful cast, so it is not null.
     */
    @NonNull
    public View getRoot() {
        return getRootView();
    }

    /**
     * Returns the root as the LinearLayout that bind cast it to, for callers that need
     * LinearLayout methods.
     */
    @NonNull
    public LinearLayout getRootView() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container and is not
     * attached; the caller adds it wherever needed.
     */
    @NonNull
    public static PlayerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false here; parent, when given, only lends layout params for the root,
        // and attaching is done separately below.
        View root = inflater.inflate(ResourceIds.LayoutIds.player, parent, false);
        if (attachToParent) {
            // addView with no index appends root as the last child of parent; a null parent with
            // attachToParent true throws NullPointerException here, before any lookup.
            parent.addView(root);
        }
        // bind runs after attaching, so if a lookup fails, root has already been added to parent
        // and stays there as the exception leaves.
        return bind(root);
    }

    /**
     * Never returns null: it either returns a full binding or throws. Lookups run top to bottom
     * and stop at the first miss, so a layout missing several views reports only the earliest one
     * in this order.
     */
    @NonNull
    public static PlayerBinding bind(@NonNull View rootView) {

        // Overwritten before each lookup and untouched by break, so after the block it holds the
        // ID whose lookup returned null.
        int id;
        // Labeled block: break missingId skips to the code after the block, and the only normal
        // exit is the return at its end, so reaching the throw means some view was missing.
        missingId: {
        // findChildViewById searches rootView's children and their descendants, not rootView
        // itself, and returns null when rootView is not a ViewGroup; a plain View root therefore
        // stops here and the error names playerImageButton1.
        id = ViewIds.playerImageButton1;
        // The generic result is cast to ImageButton on assignment, so a view with this ID of
        // another class throws ClassCastException here rather than taking the missing-view path.
        ImageButton imageButton1 = ViewBindings.findChildViewById(rootView, id);
        if (imageButton1 == null) {
            break missingId;
        }

        id = ViewIds.playerImageButton2;
        ImageButton imageButton2 = ViewBindings.findChildViewById(rootView, id);
        if (imageButton2 == null) {
            break missingId;
        }

        id = ViewIds.playerImageButton3;
        ImageButton imageButton3 = ViewBindings.findChildViewById(rootView, id);
        if (imageButton3 == null) {
            break missingId;
        }

        id = ViewIds.playerImageButton4;
        ImageButton imageButton4 = ViewBindings.findChildViewById(rootView, id);
        if (imageButton4 == null) {
            break missingId;
        }

        id = ViewIds.playerImageButton5;
        ImageButton imageButton5 = ViewBindings.findChildViewById(rootView, id);
        if (imageButton5 == null) {
            break missingId;
        }

        // Example: if all five image buttons are found but this lookup returns null, id is left at
        // ViewIds.playerProgressBar1, the exception names that ID, and none of the later lookups
        // run.
        id = ViewIds.playerProgressBar1;
        ProgressBar progressBar1 = ViewBindings.findChildViewById(rootView, id);
        if (progressBar1 == null) {
            break missingId;
        }

        id = ViewIds.playerLinearLayout1;
        LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
        if (linearLayout1 == null) {
            break missingId;
        }

        id = ViewIds.playerProgressBar2;
        ProgressBar progressBar2 = ViewBindings.findChildViewById(rootView, id);
        if (progressBar2 == null) {
            break missingId;
        }

        id = ViewIds.playerImageView;
        ImageView imageView = ViewBindings.findChildViewById(rootView, id);
        if (imageView == null) {
            break missingId;
        }

        id = ViewIds.playerLinearLayout2;
        LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
        if (linearLayout2 == null) {
            break missingId;
        }

        id = ViewIds.playerFrameLayout1;
        FrameLayout frameLayout1 = ViewBindings.findChildViewById(rootView, id);
        if (frameLayout1 == null) {
            break missingId;
        }

        id = ViewIds.playerLinearLayout3;
        LinearLayout linearLayout3 = ViewBindings.findChildViewById(rootView, id);
        if (linearLayout3 == null) {
            break missingId;
        }

        id = ViewIds.playerFrameLayout2;
        FrameLayout frameLayout2 = ViewBindings.findChildViewById(rootView, id);
        if (frameLayout2 == null) {
            break missingId;
        }

        // Each lookup searches the whole tree below the root, so views nested inside this
        // ScrollView are found by later lookups regardless of this order.
        id = ViewIds.playerScrollView;
        ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
        if (scrollView == null) {
            break missingId;
        }

        id = ViewIds.playerProgressBar3;
        ProgressBar progressBar3 = ViewBindings.findChildViewById(rootView, id);
        if (progressBar3 == null) {
            break missingId;
        }

        id = ViewIds.playerLinearLayout4;
        LinearLayout linearLayout4 = ViewBindings.findChildViewById(rootView, id);
        if (linearLayout4 == null) {
            break missingId;
        }

        id = ViewIds.playerLinearLayout5;
        LinearLayout linearLayout5 = ViewBindings.findChildViewById(rootView, id);
        if (linearLayout5 == null) {
            break missingId;
        }

        id = ViewIds.playerView;
        PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
        if (playerView == null) {
            break missingId;
        }

        id = ViewIds.playerOverlayView;
        View overlayView = ViewBindings.findChildViewById(rootView, id);
        if (overlayView == null) {
            break missingId;
        }

        // The SurfaceView is only stored; nothing here attaches a holder callback or a player to
        // it.
        id = ViewIds.playerSurfaceView;
        SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
        if (surfaceView == null) {
            break missingId;
        }

        id = ViewIds.playerLinearLayout6;
        LinearLayout linearLayout6 = ViewBindings.findChildViewById(rootView, id);
        if (linearLayout6 == null) {
            break missingId;
        }

        id = ViewIds.playerLinearLayout7;
        LinearLayout linearLayout7 = ViewBindings.findChildViewById(rootView, id);
        if (linearLayout7 == null) {
            break missingId;
        }

        id = ViewIds.playerLinearLayout8;
        LinearLayout linearLayout8 = ViewBindings.findChildViewById(rootView, id);
        if (linearLayout8 == null) {
            break missingId;
        }

        id = ViewIds.playerLinearLayout9;
        LinearLayout linearLayout9 = ViewBindings.findChildViewById(rootView, id);
        if (linearLayout9 == null) {
            break missingId;
        }

        id = ViewIds.playerLinearLayout10;
        LinearLayout linearLayout10 = ViewBindings.findChildViewById(rootView, id);
        if (linearLayout10 == null) {
            break missingId;
        }

        id = ViewIds.playerLinearLayout11;
        LinearLayout linearLayout11 = ViewBindings.findChildViewById(rootView, id);
        if (linearLayout11 == null) {
            break missingId;
        }

        id = ViewIds.playerLinearLayout12;
        LinearLayout linearLayout12 = ViewBindings.findChildViewById(rootView, id);
        if (linearLayout12 == null) {
            break missingId;
        }

        // The cast targets the androidx RecyclerView, so the layout must use that class or a
        // subclass for this assignment to succeed.
        id = ViewIds.playerRecyclerView1;
        RecyclerView recyclerView1 = ViewBindings.findChildViewById(rootView, id);
        if (recyclerView1 == null) {
            break missingId;
        }

        id = ViewIds.playerRecyclerView2;
        RecyclerView recyclerView2 = ViewBindings.findChildViewById(rootView, id);
        if (recyclerView2 == null) {
            break missingId;
        }

        // The include's root is found as a plain View. Only its presence is checked here; what it
        // must contain is left to SideNavBinding.bind.
        id = ViewIds.playerIncludedLayout;
        View includedRoot = ViewBindings.findChildViewById(rootView, id);
        if (includedRoot == null) {
            break missingId;
        }
        // Runs in the middle of the sequence, before the SwipeRefreshLayout and text view lookups;
        // any exception thrown by SideNavBinding.bind is not caught here and leaves this method
        // directly, without passing through the missing-ID message below.
        SideNavBinding includedLayout = SideNavBinding.bind(includedRoot);

        // Only its presence is required; no refresh listener is set here.
        id = ViewIds.playerSwipeRefreshLayout;
        SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
        if (swipeRefreshLayout == null) {
            break missingId;
        }

        id = ViewIds.playerTextView1;
        TextView textView1 = ViewBindings.findChildViewById(rootView, id);
        if (textView1 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView2;
        TextView textView2 = ViewBindings.findChildViewById(rootView, id);
        if (textView2 == null) {
            break missingId;
        }

        // Unlike its neighbours, this lookup uses ViewIds.sharedTextView, so textView3 is
        // whichever TextView that ID resolves to under this root, and a miss reports the shared
        // ID's name.
        id = ViewIds.sharedTextView;
        TextView textView3 = ViewBindings.findChildViewById(rootView, id);
        if (textView3 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView4;
        TextView textView4 = ViewBindings.findChildViewById(rootView, id);
        if (textView4 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView5;
        TextView textView5 = ViewBindings.findChildViewById(rootView, id);
        if (textView5 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView6;
        TextView textView6 = ViewBindings.findChildViewById(rootView, id);
        if (textView6 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView7;
        TextView textView7 = ViewBindings.findChildViewById(rootView, id);
        if (textView7 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView8;
        TextView textView8 = ViewBindings.findChildViewById(rootView, id);
        if (textView8 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView9;
        TextView textView9 = ViewBindings.findChildViewById(rootView, id);
        if (textView9 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView10;
        TextView textView10 = ViewBindings.findChildViewById(rootView, id);
        if (textView10 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView11;
        TextView textView11 = ViewBindings.findChildViewById(rootView, id);
        if (textView11 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView12;
        TextView textView12 = ViewBindings.findChildViewById(rootView, id);
        if (textView12 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView13;
        TextView textView13 = ViewBindings.findChildViewById(rootView, id);
        if (textView13 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView14;
        TextView textView14 = ViewBindings.findChildViewById(rootView, id);
        if (textView14 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView15;
        TextView textView15 = ViewBindings.findChildViewById(rootView, id);
        if (textView15 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView16;
        TextView textView16 = ViewBindings.findChildViewById(rootView, id);
        if (textView16 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView17;
        TextView textView17 = ViewBindings.findChildViewById(rootView, id);
        if (textView17 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView18;
        TextView textView18 = ViewBindings.findChildViewById(rootView, id);
        if (textView18 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView19;
        TextView textView19 = ViewBindings.findChildViewById(rootView, id);
        if (textView19 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView20;
        TextView textView20 = ViewBindings.findChildViewById(rootView, id);
        if (textView20 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView21;
        TextView textView21 = ViewBindings.findChildViewById(rootView, id);
        if (textView21 == null) {
            break missingId;
        }

        id = ViewIds.playerTextView22;
        TextView textView22 = ViewBindings.findChildViewById(rootView, id);
        if (textView22 == null) {
            break missingId;
        }

        // Last lookup: once textView23 is found, every required view is present and the block ends
        // in the return below.
        id = ViewIds.playerTextView23;
        TextView textView23 = ViewBindings.findChildViewById(rootView, id);
        if (textView23 == null) {
            break missingId;
        }

        // The root cast happens last, so a root of the wrong class with every child present throws
        // ClassCastException here instead of the missing-view error; the arguments follow the
        // constructor's parameter order exactly.
        return new PlayerBinding((LinearLayout) rootView, imageButton1, imageButton2, imageButton3, imageButton4, imageButton5, progressBar1, linearLayout1, progressBar2, imageView, linearLayout2, frameLayout1, linearLayout3, frameLayout2, scrollView, progressBar3, linearLayout4, linearLayout5, playerView, overlayView, surfaceView, linearLayout6, linearLayout7, linearLayout8, linearLayout9, linearLayout10, linearLayout11, linearLayout12, recyclerView1, recyclerView2, includedLayout, swipeRefreshLayout, textView1, textView2, textView3, textView4, textView5, textView6, textView7, textView8, textView9, textView10, textView11, textView12, textView13, textView14, textView15, textView16, textView17, textView18, textView19, textView20, textView21, textView22, textView23);
        }
        // getResourceName turns the int ID into its full package:type/entry name; if the ID has no
        // resource name it throws Resources.NotFoundException, which then replaces the
        // missing-view error.
        String missingId = rootView.getResources().getResourceName(id);
        // Uses the same message text as the other bindings' errors, so the failure reads the same
        // whichever layout it came from.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
