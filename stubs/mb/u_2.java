// Stand-in for ExoPlayer's MediaSource (renamed mb.u_2): for the renderer stand-in a source is the
// URI and the headers it is opened with.
package mb;

import android.net.Uri;

import java.util.Map;

public class u_2 {
    public final Uri uri;
    public final Map<String, String> headers;

    public u_2(Uri uri, hc.j_2.a_2 dataSourceFactory) {
        this.uri = uri;
        this.headers = dataSourceFactory.d();
    }
}
