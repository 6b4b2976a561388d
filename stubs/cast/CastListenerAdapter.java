// Stand-in for the app's adapter from Google Cast framework events to a CastListener (the Cast SDK
// is not served here). It holds the listener weakly, so a registration does not keep it alive.
package cast;

import java.lang.ref.WeakReference;

public class CastListenerAdapter {
    final WeakReference<CastListener> listener;

    public CastListenerAdapter(CastListener listener) {
        this.listener = new WeakReference<>(listener);
    }
}
