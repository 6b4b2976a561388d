// Stand-in for ExoPlayer's SimpleExoPlayer (renamed ja.c2_2) and its Builder (c2_2.b_2): a media
// renderer that decodes nothing. It keeps play-when-ready, the state (1 idle, 2 buffering, 3 ready,
// 4 ended), the position and the speed; the position advances with the clock while playing. A
// prepared source is ready once its duration has been read with MediaMetadataRetriever (unknown:
// TIME_UNSET); a source that cannot be opened is a source error. Listeners are told on the main
// thread.
package ja;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mb.u_2;

public class c2_2 implements s1_2 {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<a_2> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endRunnable = this::onEnded;
    private u_2 source;
    private boolean playWhenReady;
    private int state = 1;
    private int reportedState = 1;
    private boolean reportedPlayWhenReady;
    private long durationMs = TIME_UNSET;
    private long positionMs;
    private long clockStartMs;
    private float speed = 1f;
    private float volume = 1f;
    private int prepareCount;

    c2_2(Context context) {
        this.context = context;
    }

    public static class b_2 {
        private final Context context;

        public b_2(Context context) {
            this.context = context.getApplicationContext();
        }

        /** The track selector; the renderer stand-in has no tracks to select. */
        public b_2 z(fc.f_2 trackSelector) {
            return this;
        }

        public c2_2 w() {
            return new c2_2(context);
        }
    }

    /** Prepares the source; it becomes ready (or fails) on the main thread. */
    public void z0(u_2 mediaSource, boolean resetPosition, boolean resetState) {
        source = mediaSource;
        if (resetPosition) {
            positionMs = 0;
        }
        durationMs = TIME_UNSET;
        setState(2);
        final int prepare = ++prepareCount;
        handler.post(() -> {
            if (prepare != prepareCount || state != 2) {
                return;
            }
            try {
                durationMs = readDuration(mediaSource);
            } catch (IOException | RuntimeException e) {
                setState(1);
                w_2 error = new w_2(0, e instanceof IOException ? e : new IOException(e));
                for (a_2 listener : listeners) {
                    listener.R(error);
                }
                return;
            }
            for (a_2 listener : listeners) {
                listener.L(A(), null, 1);
                listener.A(new mb.v0_2(), new fc.k_2());
            }
            setState(3);
        });
    }

    private long readDuration(u_2 mediaSource) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Uri uri = mediaSource.uri;
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                retriever.setDataSource(uri.toString(), mediaSource.headers);
            } else if ("asset".equals(scheme)) {
                try (AssetFileDescriptor fd = context.getAssets().openFd(uri.getPath().substring(1))) {
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                retriever.setDataSource(context, uri);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : TIME_UNSET;
        } finally {
            retriever.release();
        }
    }

    public void q(a_2 listener) {
        listeners.add(listener);
    }

    public void n(a_2 listener) {
        listeners.remove(listener);
    }

    /** Releases the player: it stops and tells no one any more. */
    public void A0() {
        J();
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    /** Nothing is buffered ahead: a ready source counts as fully buffered. */
    public int F() {
        return state == 3 || state == 4 ? 100 : 0;
    }

    /** Stops: back to idle at the current position. */
    public void J() {
        positionMs = E();
        prepareCount++;
        setState(1);
    }

    @Override
    public void s(boolean playWhenReady) {
        positionMs = E();
        clockStartMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        report();
    }

    /** The duration in milliseconds, or TIME_UNSET. */
    public long f() {
        return durationMs;
    }

    public boolean g() {
        return playWhenReady;
    }

    /** The position in milliseconds. */
    public long E() {
        long position = positionMs;
        if (playWhenReady && state == 3) {
            position += (long) ((SystemClock.elapsedRealtime() - clockStartMs) * speed);
        }
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    @Override
    public void I(long positionMs) {
        this.positionMs = Math.max(0, durationMs > 0 ? Math.min(positionMs, durationMs) : positionMs);
        clockStartMs = SystemClock.elapsedRealtime();
        if (state == 4) {
            setState(3);
        }
        schedule();
        handler.post(() -> {
            for (a_2 listener : listeners) {
                listener.h(1);
            }
        });
    }

    public void N0(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    /** Sets the speed (the pitch is not rendered). */
    public void c(q1_2 parameters) {
        positionMs = E();
        clockStartMs = SystemClock.elapsedRealtime();
        speed = parameters.speed;
        schedule();
        handler.post(() -> {
            for (a_2 listener : listeners) {
                listener.e(parameters);
            }
        });
    }

    public float getSpeed() {
        return speed;
    }

    /** A prepared source without a known duration is a live stream. */
    public boolean o() {
        return state >= 2 && source != null && durationMs == TIME_UNSET;
    }

    /** Only a source of known duration can be seeked. */
    public boolean l() {
        return durationMs > 0;
    }

    public int getPlaybackState() {
        return state;
    }

    @Override
    public g2_2 A() {
        return new g2_2(source == null);
    }

    private void setState(int newState) {
        positionMs = E();
        clockStartMs = SystemClock.elapsedRealtime();
        state = newState;
        report();
    }

    /** Tells the listeners about a change of playWhenReady or state, and re-arms the end. */
    private void report() {
        schedule();
        if (reportedState == state && reportedPlayWhenReady == playWhenReady) {
            return;
        }
        reportedState = state;
        reportedPlayWhenReady = playWhenReady;
        final boolean ready = playWhenReady;
        final int reported = state;
        handler.post(() -> {
            for (a_2 listener : listeners) {
                listener.C(ready, reported);
            }
        });
    }

    private void schedule() {
        handler.removeCallbacks(endRunnable);
        if (playWhenReady && state == 3 && durationMs > 0) {
            handler.postDelayed(endRunnable, (long) Math.ceil((durationMs - E()) / speed));
        }
    }

    private void onEnded() {
        if (playWhenReady && state == 3 && E() >= durationMs) {
            positionMs = durationMs;
            setState(4);
        } else {
            schedule();
        }
    }
}
