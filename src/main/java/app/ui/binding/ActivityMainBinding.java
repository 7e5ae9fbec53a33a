/*
 * Wraps the inflated activity_main layout, whose root is a FrameLayout, so callers get it through
 * typed fields instead of lookups. Both inflate overloads inflate the layout and pass its root to
 * bind, which builds the instance. getRoot and getRootLayout return that same root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vallador.player.ResourceIds.LayoutIds;

public final class ActivityMainBinding {
    public final FrameLayout container;

    private final FrameLayout rootLayout;

    private ActivityMainBinding(FrameLayout rootLayout, FrameLayout container) {
        this.rootLayout = rootLayout;
        this.container = container;
    }

    public static ActivityMainBinding bind(View view) {
        if (view == null) {
            throw new NullPointerException("rootView");
        }
        // The root is cast to FrameLayout, which throws ClassCastException if it is another type.
        // The root is also used as container, so both fields refer to one view.
        return new ActivityMainBinding((FrameLayout) view, (FrameLayout) view);
    }

    public static ActivityMainBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View root = layoutInflater.inflate(LayoutIds.activity_main, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public View getRoot() {
        return getRootLayout();
    }

    public FrameLayout getRootLayout() {
        return this.rootLayout;
    }
}
