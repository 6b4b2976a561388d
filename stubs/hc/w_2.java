// Stand-in for ExoPlayer's HttpDataSource (renamed hc.w_2): its Factory (a_2) and the request
// properties (f_2) that factory sends with every request.
package hc;

import java.util.HashMap;
import java.util.Map;

public interface w_2 extends j_2 {
    interface a_2 extends j_2.a_2 {
        /** The default request properties, which callers may add to. */
        f_2 c();
    }

    class f_2 {
        final Map<String, String> values = new HashMap<>();

        /** Sets a request property. */
        public synchronized void b(String name, String value) {
            values.put(name, value);
        }
    }
}
