/*
 * Binds the list loading layout, a LinearLayout root with a progress bar, a recycler view and two
 * text views, all of them required. inflate builds it from LayoutIds.listLoading and passes it to
 * bind. bind looks up the four children in order and returns a binding only when every one is
 * found; otherwise it throws, naming the first missing ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.vallador.player.ResourceIds.LayoutIds;
import com.vallador.player.ResourceIds.ViewIds;

public final class ListLoadingBinding {
    @NonNull private final LinearLayout root;
    @NonNull public final ProgressBar progress;
    @NonNull public final RecyclerView list;
    @NonNull public final TextView titleText;
    @NonNull public final TextView subtitleText;

    private ListLoadingBinding(@NonNull LinearLayout root, @NonNull ProgressBar progress, @NonNull RecyclerView list, @NonNull TextView titleText, @NonNull TextView subtitleText) {
        this.root = root;
        this.progress = progress;
        this.list = list;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public LinearLayout getRootLayout() {
        return root;
    }

    @NonNull
    public static ListLoadingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListLoadingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching lets the parent supply layout params. The add
        // follows when attachToParent is true, and that needs a non-null parent.
        View view = inflater.inflate(LayoutIds.listLoading, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ListLoadingBinding bind(@NonNull View view) {
        // id follows each lookup. If the progress bar is found but the list is not, the message
        // names ViewIds.loadingList.
        int id = ViewIds.progress;
        ProgressBar progress = ViewBindings.findChildViewById(view, id);
        if (progress != null) {
            id = ViewIds.loadingList;
            RecyclerView list = ViewBindings.findChildViewById(view, id);
            if (list != null) {
                // titleText is read from ViewIds.timeText and subtitleText from
                // ViewIds.secondaryText, so these IDs do not share the field names.
                id = ViewIds.timeText;
                TextView titleText = ViewBindings.findChildViewById(view, id);
                if (titleText != null) {
                    id = ViewIds.secondaryText;
                    TextView subtitleText = ViewBindings.findChildViewById(view, id);
                    if (subtitleText != null) {
                        return new ListLoadingBinding((LinearLayout) view, progress, list, titleText, subtitleText);
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName turns id into a readable
        // resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
