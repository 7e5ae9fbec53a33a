/*
 * Wraps an inflated layout whose root is a FrameLayout and exposes that root both as the root view
 * and as the content container. Both inflate overloads end in bind, and bind is the only caller of
 * the private constructor, so every instance passes through the cast in bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallador.player.ResourceIds;

public final class ContainerContentBinding {
    private final FrameLayout rootView;
    /**
     * This is the same FrameLayout object as rootView, because bind passes the root for both
     * arguments.
     */
    public final FrameLayout content;

    private ContainerContentBinding(
            @NonNull FrameLayout rootView,
            @NonNull FrameLayout content
    ) {
        this.rootView = rootView;
        this.content = content;
    }

    @NonNull
    public View getRoot() {
        return getRootView();
    }

    @NonNull
    public FrameLayout getRootView() {
        return rootView;
    }

    @NonNull
    public static ContainerContentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ContainerContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent lets the inflater build the root's layout params from it, while false
        // keeps the root unattached until the next lines; parent must be non-null whenever
        // attachToParent is true.
        View root = inflater.inflate(ResourceIds.LayoutIds.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ContainerContentBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root that is not a FrameLayout throws ClassCastException here.
        FrameLayout content = (FrameLayout) rootView;

        return new ContainerContentBinding((FrameLayout) rootView, content);
    }
}
