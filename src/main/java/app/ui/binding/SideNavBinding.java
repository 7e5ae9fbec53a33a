package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Binding for the layout included in the player layout. Nothing below its root is bound, so bind
 * only checks the root.
 */
public final class SideNavBinding {
    private final LinearLayout rootLayout;

    private SideNavBinding(LinearLayout rootLayout) {
        this.rootLayout = rootLayout;
    }

    public static SideNavBinding bind(View view) {
        if (view == null) {
            throw new NullPointerException("rootView");
        }
        return new SideNavBinding((LinearLayout) view);
    }

    public View getRoot() {
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return rootLayout;
    }
}
