// Stand-in for ExoPlayer's DefaultDataSourceFactory (renamed hc.r_2): local and asset sources need
// no headers; network sources are opened through the wrapped HTTP factory.
package hc;

import android.content.Context;

import java.util.Map;

public class r_2 implements j_2.a_2 {
    private final j_2.a_2 baseFactory;

    public r_2(Context context, Object transferListener, j_2.a_2 baseFactory) {
        this.baseFactory = baseFactory;
    }

    @Override
    public Map<String, String> d() {
        return baseFactory.d();
    }
}
