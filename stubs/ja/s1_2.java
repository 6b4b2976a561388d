// Stand-in for ExoPlayer's Player interface (renamed ja.s1_2) and its EventListener (s1_2.a_2), as
// the media renderer stand-in ja.c2_2 offers them. Every listener method has a default body.
package ja;

public interface s1_2 {
    /** The current timeline. */
    g2_2 A();

    /** Seeks to the position in milliseconds. */
    void I(long positionMs);

    /** Sets whether playback proceeds once ready. */
    void s(boolean playWhenReady);

    interface a_2 {
        /** The tracks changed. */
        default void A(mb.v0_2 trackGroups, fc.k_2 trackSelections) {
        }

        /** playWhenReady or the state (1 idle, 2 buffering, 3 ready, 4 ended) changed. */
        default void C(boolean playWhenReady, int playbackState) {
        }

        /** The timeline changed. */
        default void L(g2_2 timeline, Object manifest, int reason) {
        }

        /** Playback failed. */
        default void R(w_2 error) {
        }

        /** The playback parameters changed. */
        default void e(q1_2 playbackParameters) {
        }

        /** Loading started or stopped. */
        default void g(boolean isLoading) {
        }

        /** The position jumped (reason 1: a seek). */
        default void h(int reason) {
        }
    }
}
