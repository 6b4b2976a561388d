// Stand-in for ExoPlayer's DataSource (renamed hc.j_2) and its Factory (j_2.a_2). The renderer
// stand-in reads no data itself: a factory gives the request headers a source is opened with.
package hc;

import java.util.Map;

public interface j_2 {
    interface a_2 {
        /** The headers sent when a source is opened. */
        Map<String, String> d();
    }
}
