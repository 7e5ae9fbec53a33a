package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Binding for the layout included in the player layout. Nothing below its root is bound, so bind
 * only checks the root.
 */
public final class IncludedBinding {
    private final LinearLayout rootLayout;

    private IncludedBinding(LinearLayout rootLayout) {
        this.rootLayout = rootLayout;
    }

    public static IncludedBinding bind(View view) {
        if (view == null) {
            throw new NullPointerException("rootView");
        }
        return new IncludedBinding((LinearLayout) view);
    }

    public View getRoot() {
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return rootLayout;
    }
}
