// Stand-in for ExoPlayer's TrackSelectionArray (renamed fc.k_2): the renderer stand-in decodes
// nothing, so nothing is selected.
package fc;

public class k_2 {
    public final int length = 0;
}
