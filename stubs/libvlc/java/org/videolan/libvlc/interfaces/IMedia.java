// A stand-in for LibVLC's IMedia, used on the JVM only (tests, the start command), where LibVLC's
// native libraries do not load. Only what the app's calls need.
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    Uri getUri();
}
