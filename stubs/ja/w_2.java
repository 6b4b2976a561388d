// Stand-in for ExoPlayer's ExoPlaybackException (renamed ja.w_2): p is the type (0 source,
// 1 renderer, 2 unexpected) and h/g/i give the cause of that type.
package ja;

import java.io.IOException;

public class w_2 extends Exception {
    public final int p;

    public w_2(int type, Throwable cause) {
        super(cause);
        p = type;
    }

    public IOException h() {
        return (IOException) getCause();
    }

    public Exception g() {
        return (Exception) getCause();
    }

    public RuntimeException i() {
        return (RuntimeException) getCause();
    }
}
