// Stand-in for ExoPlayer's ProgressiveMediaSource (renamed mb.l_2) and its Factory (l_2.b_2).
package mb;

import android.net.Uri;

public class l_2 {
    public static class b_2 {
        private final hc.j_2.a_2 dataSourceFactory;

        public b_2(hc.j_2.a_2 dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public u_2 a(Uri uri) {
            return new u_2(uri, dataSourceFactory);
        }
    }
}
