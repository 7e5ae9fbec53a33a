package views;

import android.view.View;

import androidx.viewbinding.ViewBindings;

/**
 * Child lookup used by the bindings: searches only below rootView and returns null when no
 * descendant has the id.
 */
public final class ViewFinder {
    private ViewFinder() {}

    public static View findView(View rootView, int id) {
        return ViewBindings.findChildViewById(rootView, id);
    }
}
