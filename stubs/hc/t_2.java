// Stand-in for ExoPlayer's DefaultHttpDataSourceFactory (renamed hc.t_2): HTTP sources are opened
// with the user agent and the default request properties.
package hc;

import java.util.HashMap;
import java.util.Map;

public class t_2 implements w_2.a_2 {
    private final String userAgent;
    private final w_2.f_2 properties = new w_2.f_2();

    /** The transfer listener, timeouts and redirect flag are not used by the renderer stand-in. */
    public t_2(String userAgent, Object transferListener, int connectTimeoutMs, int readTimeoutMs, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
    }

    @Override
    public w_2.f_2 c() {
        return properties;
    }

    @Override
    public Map<String, String> d() {
        synchronized (properties) {
            Map<String, String> headers = new HashMap<>(properties.values);
            headers.put("User-Agent", userAgent);
            return headers;
        }
    }
}
