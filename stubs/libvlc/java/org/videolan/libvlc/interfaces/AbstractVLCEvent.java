// A stand-in for LibVLC's AbstractVLCEvent, used on the JVM only (tests, the start command), where
// LibVLC's native libraries do not load. Only what the app's calls need: the event type and the
// listener shape.
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent {
    public final int type;

    public AbstractVLCEvent(int type) {
        this.type = type;
    }

    public interface Listener<T extends AbstractVLCEvent> {
        void onEvent(T event);
    }
}
