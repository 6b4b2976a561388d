// Stand-in for ExoPlayer's TrackGroupArray (renamed mb.v0_2): the renderer stand-in decodes
// nothing, so it reports no track groups.
package mb;

public class v0_2 {
    public final int length = 0;
}
