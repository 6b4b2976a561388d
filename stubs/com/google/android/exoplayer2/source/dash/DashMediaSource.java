// Stand-in for ExoPlayer's DashMediaSource and its Factory, whose createMediaSource is renamed b. The renderer
// stand-in opens every kind of source the same way.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import mb.u_2;

public class DashMediaSource {
    public static class Factory {
        private final hc.j_2.a_2 dataSourceFactory;

        public Factory(hc.j_2.a_2 dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public u_2 b(Uri uri) {
            return new u_2(uri, dataSourceFactory);
        }
    }
}
