// A stand-in for LibVLC's MediaPlayer, used on the JVM only (tests, the start command), where LibVLC's
// native libraries do not load. It decodes nothing and shows no video: play() reads the start of the
// media from its URI (http(s) or file) on a background thread, then reports Buffering and Playing, and
// Vout while a view is attached; a media that cannot be read reports EncounteredError. The time runs
// on the clock while playing; the length stays unknown (0). Subtitle files added with addSlave become
// subtitle tracks. Events reach the listener on the main looper. Only the members the app calls.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    public static class Event extends AbstractVLCEvent {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int SeekableChanged = 0x10d;
        public static final int PausableChanged = 0x10e;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;
        public static final int ESSelected = 0x116;
        public static final int RecordChanged = 0x11e;

        protected Event(int type) {
            super(type);
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<TrackDescription> spuTracks = new ArrayList<>();
    private final Vout vout = new Vout();
    private volatile IMedia media;
    private volatile EventListener listener;
    private volatile boolean opened, playing, seekable, viewsAttached, released;
    private volatile int volume = 100, spuTrack = -1, session;
    private volatile long timeBaseMs, sinceMs;
    private volatile float rate = 1f, scale;
    private volatile String aspectRatio;

    /**
     * The LibVLC argument is ignored and nothing native is created, unlike LibVLC, where the
     * constructor builds a native player from that instance.
     */
    public MediaPlayer(ILibVLC libVLC) {
    }

    public void setMedia(IMedia media) {
        stop();
        this.media = media;
    }

    public IMedia getMedia() {
        return media;
    }

    public synchronized void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    private void post(int type) {
        main.post(() -> {
            EventListener l = listener;
            if (l != null) l.onEvent(new Event(type));
        });
    }

    public void play() {
        IMedia m = media;
        if (m == null || playing) return;
        if (opened) {
            startClock();
            post(Event.Playing);
            return;
        }
        post(Event.Opening);
        int id = session;
        Thread t = new Thread(() -> open(m, id), "libvlc-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Reads the first bytes of the media; an empty or unreadable one is an error. */
    private void open(IMedia m, int id) {
        boolean canSeek = false;
        try {
            Uri uri = m.getUri();
            String scheme = String.valueOf(uri.getScheme());
            InputStream in;
            if (scheme.equals("file")) {
                in = new FileInputStream(uri.getPath());
                canSeek = true;
            } else if (scheme.equals("http") || scheme.equals("https")) {
                HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                if (c.getResponseCode() >= 400) throw new IOException("HTTP " + c.getResponseCode());
                canSeek = "bytes".equalsIgnoreCase(c.getHeaderField("Accept-Ranges"));
                in = c.getInputStream();
            } else {
                throw new IOException("unsupported scheme " + scheme);
            }
            try (InputStream s = in) {
                if (s.read(new byte[8192]) <= 0) throw new IOException("empty media");
            }
        } catch (IOException | RuntimeException e) {
            main.post(() -> {
                if (media == m && session == id) post(Event.EncounteredError);
            });
            return;
        }
        boolean seekableMedia = canSeek;
        main.post(() -> {
            if (media != m || session != id || opened) return;
            opened = true;
            seekable = seekableMedia;
            post(Event.Buffering);
            startClock();
            post(Event.Playing);
            if (viewsAttached) post(Event.Vout);
        });
    }

    private void startClock() {
        sinceMs = SystemClock.elapsedRealtime();
        playing = true;
    }

    public void pause() {
        if (!playing) return;
        timeBaseMs = getTime();
        playing = false;
        post(Event.Paused);
    }

    public void stop() {
        boolean wasOpened = opened;
        session++;
        playing = false;
        opened = false;
        timeBaseMs = 0L;
        if (wasOpened) post(Event.Stopped);
    }

    public void release() {
        released = true;
        listener = null;
        stop();
        media = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isSeekable() {
        return seekable;
    }

    public long getTime() {
        return playing ? timeBaseMs + (long) ((SystemClock.elapsedRealtime() - sinceMs) * rate) : timeBaseMs;
    }

    /** A media that is not seekable keeps its time. */
    public long setTime(long time) {
        if (!seekable) time = getTime();
        timeBaseMs = time;
        sinceMs = SystemClock.elapsedRealtime();
        return time;
    }

    /** Nothing is decoded, so the length is unknown. */
    public long getLength() {
        return 0L;
    }

    /**
     * Always 0 in this stub, unlike LibVLC, where it gives the playback position as a fraction of
     * the length, from 0 to 1.
     */
    public float getPosition() {
        return 0f;
    }

    /** With no known length a ratio has nothing to seek to. */
    public void setPosition(float position) {
    }

    public void setRate(float rate) {
        setTime(getTime());
        this.rate = rate;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * The value is only stored and 0 is returned for any volume, unlike LibVLC, where the call
     * changes the audio output's volume.
     */
    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Only stored in this stub, with no video to scale, unlike LibVLC, which applies the scale to
     * the video output.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    /** No audio is decoded, so there are no audio tracks. */
    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public int getAudioTrack() {
        return -1;
    }

    public boolean setAudioTrack(int index) {
        return false;
    }

    public synchronized TrackDescription[] getSpuTracks() {
        if (spuTracks.isEmpty()) return null;
        List<TrackDescription> all = new ArrayList<>();
        all.add(new TrackDescription(-1, "Disable"));
        all.addAll(spuTracks);
        return all.toArray(new TrackDescription[0]);
    }

    /** Like LibVLC's, a released player has no native instance left to ask. */
    public int getSpuTrack() {
        if (released) throw new IllegalStateException("can't get VLCObject instance");
        return spuTrack;
    }

    public synchronized boolean setSpuTrack(int index) {
        if (index != -1 && spuTracks.stream().noneMatch(t -> t.id == index)) return false;
        spuTrack = index;
        return true;
    }

    /** Type 0 is a subtitle; a readable local file (file:// URI) becomes a subtitle track. */
    public synchronized boolean addSlave(int type, String uri, boolean select) {
        Uri parsed = Uri.parse(uri);
        if (type != 0 || !"file".equals(parsed.getScheme())) return false;
        File file = new File(parsed.getPath());
        if (!file.canRead()) return false;
        TrackDescription track = new TrackDescription(spuTracks.size() + 1, file.getName());
        spuTracks.add(track);
        if (select) spuTrack = track.id;
        post(Event.ESAdded);
        return true;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    private class Vout implements IVLCVout {
        private SurfaceView view;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            view = videoSurfaceView;
        }

        @Override
        public void attachViews() {
            if (view == null) return;
            viewsAttached = true;
            if (playing) post(Event.Vout);
        }

        @Override
        public void detachViews() {
            viewsAttached = false;
        }

        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
