// A stand-in for LibVLC's IVLCVout, used on the JVM only (tests, the start command), where LibVLC's
// native libraries do not load. Only the members the app calls.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView videoSurfaceView);

    void attachViews();

    void detachViews();

    void setWindowSize(int width, int height);
}
