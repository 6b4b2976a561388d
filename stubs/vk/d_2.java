// Stand-in for a renamed media browser service library class (vk.d_2): androidx.media's
// MediaBrowserServiceCompat whose browse tree is built by a headless JS task. On create it takes
// the subclass's media session and session callback and starts the task; H() starts it again.
// The JS task, which would fill the tree, cannot run here (the React Native host stand-in records
// it), so the tree has no children.
package vk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.facebook.react.ReactHostStandIn;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class d_2 extends MediaBrowserServiceCompat {
    /** The media session the browser controls. */
    public abstract MediaSessionCompat F();

    /** A browser client asked to play the item with this id. */
    public abstract void I(int mediaItemId, String appKey);

    /** The callback for the session's commands. */
    public abstract MediaSessionCompat.Callback C(WeakReference<?> service);

    /** The headless task that builds the browse tree, with its arguments. */
    public abstract HeadlessJsTaskConfig x(Intent intent, WritableMap arguments);

    @Override
    public void onCreate() {
        super.onCreate();
        MediaSessionCompat session = F();
        session.setCallback(C(new WeakReference<>(this)));
        setSessionToken(session.getSessionToken());
        H();
    }

    /** Starts the browse tree's headless task. */
    protected void H() {
        ReactHostStandIn.startHeadlessTask(x(null, new JavaOnlyMap()));
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }
}
