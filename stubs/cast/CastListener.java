// Stand-in for the app's cast listener over the Google Cast framework, which is not served here:
// what the cast session reports to the playback manager.
package cast;

public interface CastListener {
    /** The cast connection opened or closed. */
    void onCastConnectionChanged(boolean connected);

    /** The remote player's state (1 idle, 2 playing, 3 paused, 4 buffering) changed. */
    void onRemotePlayerStateChanged(int playerState, boolean isStatusUpdate);

    /** Loading or playing on the cast device failed. */
    void onCastError();

    /** Whether the current media can be cast. */
    boolean isCurrentMediaCastable();

    /** The cast device is ready to play. */
    void onCastReady();
}
