// Stand-in for ExoPlayer's ControlDispatcher (renamed ja.q_2): how a media session's commands
// reach the player.
package ja;

public interface q_2 {
    /** Seeks the player; true when dispatched. */
    boolean g(s1_2 player, int windowIndex, long positionMs);

    /** Plays or pauses the player; true when dispatched. */
    boolean k(s1_2 player, boolean playWhenReady);
}
