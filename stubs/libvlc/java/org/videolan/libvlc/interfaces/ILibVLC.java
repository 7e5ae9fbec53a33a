// A stand-in for LibVLC's ILibVLC, used on the JVM only (tests, the start command), where LibVLC's
// native libraries do not load. Only what the app's calls need: the type LibVLC is passed as.
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
}
