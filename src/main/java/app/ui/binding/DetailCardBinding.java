/*
 * Resolves the detail card's eleven child views once, so callers reach them through final fields
 * instead of repeated lookups. Both inflate overloads end in bind. bind looks up each view by id
 * and throws a NullPointerException naming the first absent id; it calls the private constructor
 * only after every lookup succeeds. The root must be a CardView, and bind casts it without
 * checking. After construction the binding holds no changing state, so one instance stays usable
 * for as long as its views are kept.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds;

/**
 * View binding for a card layout with an image button, three buttons, two rows and five text views.
 */
public final class DetailCardBinding {

    /**
     * Private, so callers can read the card through getRoot but cannot replace it; it is the very
     * view that was passed to bind.
     */
    private final CardView rootCard;

    public final ImageButton menuButton;
    public final Button actionButton1;
    public final Button actionButton2;
    public final Button actionButton3;
    public final LinearLayout topRow;
    public final LinearLayout bottomRow;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView infoText;
    public final TextView statusText;
    public final TextView footerText;

    /**
     * Only bind calls this, and only after every lookup has succeeded, so no field of a built
     * binding is null.
     */
    private DetailCardBinding(CardView rootCard, ImageButton menuButton,
                             Button actionButton1, Button actionButton2, Button actionButton3,
                             LinearLayout topRow, LinearLayout bottomRow,
                             TextView titleText, TextView subtitleText,
                             TextView infoText, TextView statusText, TextView footerText) {
        this.rootCard = rootCard;
        this.menuButton = menuButton;
        this.actionButton1 = actionButton1;
        this.actionButton2 = actionButton2;
        this.actionButton3 = actionButton3;
        this.topRow = topRow;
        this.bottomRow = bottomRow;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.infoText = infoText;
        this.statusText = statusText;
        this.footerText = footerText;
    }

    /**
     * With a null parent, the inflater cannot turn the card's own layout attributes into layout
     * parameters, so the caller must add it to a container later.
     */
    public static DetailCardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DetailCardBinding inflate(LayoutInflater inflater,
                                           ViewGroup parent,
                                           boolean attachToParent) {
        // Passing false makes the call return the card itself rather than the parent, while a
        // non-null parent still supplies layout parameters for the card.
        View root = inflater.inflate(ResourceIds.LayoutIds.DETAIL_CARD, parent, false);
        // When attachToParent is true, parent must be non-null or addView throws a
        // NullPointerException; the card is appended after the parent's existing children.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding happens after attaching, so if a lookup fails the card is already inside the
        // parent.
        return bind(root);
    }

    /**
     * Accepts any already inflated root. ViewBindings.findChildViewById searches the root's
     * descendants and returns null when none carries the id.
     */
    public static DetailCardBinding bind(View root) {
        // One variable is reused for every lookup, so each error message names the id that was
        // just tried.
        int id;

        id = ResourceIds.ViewIds.MENU_BUTTON;
        ImageButton menuButton = ViewBindings.findChildViewById(root, id);
        // getResourceName turns the numeric id into a readable name for the message. Only the
        // first missing view in this order is reported: if both the menu button and the footer
        // text are absent, the message names the menu button's id. A view that exists but has the
        // wrong class fails differently, with a ClassCastException at the assignment, because the
        // generic result is cast to the variable's type there.
        if (menuButton == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.ACTION_BUTTON_1;
        Button actionButton1 = ViewBindings.findChildViewById(root, id);
        if (actionButton1 == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.ACTION_BUTTON_2;
        Button actionButton2 = ViewBindings.findChildViewById(root, id);
        if (actionButton2 == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.ACTION_BUTTON_3;
        Button actionButton3 = ViewBindings.findChildViewById(root, id);
        if (actionButton3 == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.TOP_ROW;
        LinearLayout topRow = ViewBindings.findChildViewById(root, id);
        if (topRow == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.DETAIL_BOTTOM_ROW;
        LinearLayout bottomRow = ViewBindings.findChildViewById(root, id);
        if (bottomRow == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.DETAIL_TITLE_TEXT;
        TextView titleText = ViewBindings.findChildViewById(root, id);
        if (titleText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.DETAIL_SUBTITLE_TEXT;
        TextView subtitleText = ViewBindings.findChildViewById(root, id);
        if (subtitleText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.DETAIL_INFO_TEXT;
        TextView infoText = ViewBindings.findChildViewById(root, id);
        if (infoText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.STATUS_TEXT;
        TextView statusText = ViewBindings.findChildViewById(root, id);
        if (statusText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = ResourceIds.ViewIds.FOOTER_TEXT;
        TextView footerText = ViewBindings.findChildViewById(root, id);
        if (footerText == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        // The cast requires the layout root to be a CardView; any other root type throws a
        // ClassCastException here, after all lookups have passed.
        return new DetailCardBinding((CardView) root, menuButton, actionButton1, actionButton2,
                actionButton3, topRow, bottomRow, titleText, subtitleText, infoText,
                statusText, footerText);
    }

    /**
     * Returns the same card as getRoot, typed as a plain View for callers that need no
     * card-specific methods.
     */
    public View getRootView() {
        return getRoot();
    }

    public CardView getRoot() {
        return rootCard;
    }
}
