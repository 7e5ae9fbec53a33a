// A stand-in for LibVLC's LibVLC, used on the JVM only (tests, the start command): the real class
// loads LibVLC's native libraries when it is set up and ends the process when they do not load, as
// on a desktop JVM. This one loads nothing. Only the members the app calls.
package org.videolan.libvlc;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    final Context appContext;
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.appContext = context.getApplicationContext();
        this.options = new ArrayList<>(options);
    }

    public void release() {
    }
}
