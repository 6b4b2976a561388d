// Stand-in for ExoPlayer's Timeline (renamed ja.g2_2): the renderer stand-in's timeline holds its
// one source or nothing.
package ja;

public class g2_2 {
    private final boolean empty;

    g2_2(boolean empty) {
        this.empty = empty;
    }

    /** True when there is nothing to play. */
    public boolean q() {
        return empty;
    }
}
