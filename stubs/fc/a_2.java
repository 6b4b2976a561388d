// Stand-in for ExoPlayer's AdaptiveTrackSelection (renamed fc.a_2) and its Factory (a_2.b_2). The
// renderer stand-in has no tracks to adapt between; the factory only marks adaptive selection.
package fc;

public class a_2 {
    public static class b_2 {
        public b_2() {
        }
    }
}
