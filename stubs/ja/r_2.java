// Stand-in for ExoPlayer's DefaultControlDispatcher (renamed ja.r_2): hands the commands to the
// player as they are.
package ja;

public class r_2 implements q_2 {
    @Override
    public boolean g(s1_2 player, int windowIndex, long positionMs) {
        player.I(positionMs);
        return true;
    }

    @Override
    public boolean k(s1_2 player, boolean playWhenReady) {
        player.s(playWhenReady);
        return true;
    }
}
