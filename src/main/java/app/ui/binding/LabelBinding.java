/*
 * Wraps the label layout, whose inflated root is itself a TextView, so one view serves as both the
 * root and the text field. inflate builds it from LayoutIds.label, and bind casts it. A root of
 * any other class therefore fails there with ClassCastException.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallador.player.ResourceIds.LayoutIds;

public final class LabelBinding {
    @NonNull private final TextView root;
    @NonNull public final TextView text;

    private LabelBinding(@NonNull TextView root, @NonNull TextView text) {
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
    public static LabelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LabelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies only layout params at inflation. The add follows when attachToParent
        // is true, so parent must be non-null in that case.
        View view = inflater.inflate(LayoutIds.label, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static LabelBinding bind(@NonNull View view) {
        // The layout's root is the text view itself.
        TextView text = (TextView) view;
        if (text == null) {
            throw new NullPointerException("rootView");
        }
        // Root and text are the same object, so getRootView and text always refer to one view.
        return new LabelBinding(text, text);
    }
}
