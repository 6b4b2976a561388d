// Stand-in for the app's cast listener over the Google Cast framework, which is not served here:
// what the cast session reports to the playback manager.
package cast;

public interface CastListener {
    /** The cast connection opened or closed. */
    void v(boolean connected);

    /** The remote player's state (1 idle, 2 playing, 3 paused, 4 buffering) changed. */
    void k(int playerState, boolean isStatusUpdate);

    /** Loading or playing on the cast device failed. */
    void q();

    /** Whether the current media can be cast. */
    boolean c();

    /** The cast device is ready to play. */
    void d();
}
