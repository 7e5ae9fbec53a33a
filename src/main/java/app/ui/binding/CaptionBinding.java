/*
 * Wraps the caption layout, whose inflated root is itself a TextView, so one view serves as both
 * the root and the text field. inflate builds the view from LayoutIds.caption and passes it to
 * bind, which casts it and builds the binding. getRoot and getRootView both return that same view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallador.player.ResourceIds.LayoutIds;

public final class CaptionBinding {
    @NonNull private final TextView root;
    @NonNull public final TextView text;

    private CaptionBinding(@NonNull TextView root, @NonNull TextView text) {
        this.root = root;
        this.text = text;
    }

    @NonNull
    public View getRoot() {
        return getRootView();
    }

    @NonNull
    public TextView getRootView() {
        return root;
    }

    @NonNull
    public static CaptionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CaptionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed with attachToRoot false, so the inflater uses it only to build the
        // root's layout params. The view is added by hand just below when attachToParent is true,
        // and that path needs a non-null parent.
        View view = inflater.inflate(LayoutIds.caption, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static CaptionBinding bind(@NonNull View view) {
        // The layout's root is the text view itself.
        TextView text = (TextView) view;
        if (text == null) {
            throw new NullPointerException("rootView");
        }
        // Both fields get the same object, so text and getRootView can be used interchangeably.
        return new CaptionBinding(text, text);
    }
}
