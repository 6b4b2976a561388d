// Stand-in for the app's wrapper of the Google Cast framework, a device SDK that is not served
// here. It finds no cast device: casting is unavailable and never connected, so the playback
// manager plays locally. Listeners are kept so registering and removing them works as usual.
package cast;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

public final class CastManager {
    private static final List<CastListenerAdapter> listeners = new ArrayList<>();

    private CastManager() {
    }

    /** The remote media client of a cast session, with its idle reason (1 finished). */
    public static class RemoteClient {
        public int getIdleReason() {
            return 0;
        }
    }

    /** No cast device or framework here. */
    public static boolean isAvailable() {
        return false;
    }

    public static boolean isConnected() {
        return false;
    }

    public static synchronized void addListener(CastListenerAdapter listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(CastListenerAdapter listener) {
        listeners.remove(listener);
    }

    /** Nothing plays remotely without a device. */
    public static boolean isRemotePlaying() {
        return false;
    }

    /** Only network media can be cast; local files and assets cannot. */
    public static boolean isCastable(String url, boolean includeStreams) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"))
                && (includeStreams || !url.contains(".m3u8"));
    }

    /** Nothing is loaded without a device. */
    public static boolean isMediaLoaded(String url) {
        return false;
    }

    /** Cast player state 1: idle. */
    public static int getPlayerState() {
        return 1;
    }

    public static int getDuration() {
        return 0;
    }

    public static int getPosition() {
        return 0;
    }

    /** Loading needs a connected device: without one nothing is loaded. */
    public static void load(PlaylistItem item) {
    }

    public static void pause() {
    }

    public static void seek(int positionMs) {
    }

    /** No session, so no remote client. */
    public static RemoteClient getRemoteClient() {
        return null;
    }

    /** A device's capabilities (1 video out); there is no device. */
    public static boolean supportsCapability(int capability) {
        return false;
    }
}
