/*
 * Abstract media browser service that hands media-session requests to the shared session in
 * MediaPlaybackManager, builds the argument map for the "AndroidMediaBrowser" headless JS task,
 * and listens for local "ActiveAppKeyChanged" broadcasts. The receiver is registered in onCreate
 * and unregistered in onDestroy, so it only fires while the service is alive. Subclasses must
 * supply getEmptyBinder for binds that carry no action.
 */
package com.lanmetra.thechurchapp.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.FeedApi
import com.lanmetra.thechurchapp.auth.AuthSession
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.InstanceRegistry
import com.lanmetra.util.StringUtil
import java.lang.ref.WeakReference
import vk.d_2

abstract class MediaBrowserServiceBase : d_2() {

    /**
     * Each broadcast is handed to onAppKeyChanged, which ignores the intent's contents.
     */
    private val activeAppKeyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onAppKeyChanged(intent)
        }
    }

    override fun F(): MediaSessionCompat {
        return MediaPlaybackManager.getInstance().getMediaSession().session
    }

    override fun I(mediaItemId: Int, appKey: String?) {
        MediaPlaybackManager.getInstance().getMediaSession().handleBrowserRequest(appKey, mediaItemId)
    }

    override fun C(service: WeakReference<*>): MediaSessionCompat.Callback {
        return ServiceCallback(service)
    }

    override fun onBind(intent: Intent): IBinder? {
        // Binds whose intent has no action get the subclass's binder instead of the superclass's.
        return if (intent.action != null) super.onBind(intent) else getEmptyBinder()
    }

    override fun x(
        intent: Intent?, arguments: WritableMap
    ): HeadlessJsTaskConfig {
        var appKey = ApplicationInstance.getCurrentInstance().appKey
        // The root instance's own key is replaced by FeedApi's effective key. A blank result falls
        // back to the literal key on the next line.
        if (ApplicationInstance.getCurrentInstance() == ApplicationInstance.getRootInstance()) {
            appKey = FeedApi.getEffectiveAppKey()
        }
        arguments.putString("appKey", (if (StringUtil.isNotBlank(appKey)) appKey else "APP_KEY_PLACEHOLDER"))
        arguments.putString("rootAppKey", "APP_KEY_PLACEHOLDER")

        // selectedInstance falls back to the base instance when the current one has no auth
        // sessions. A missing session puts null for both tokenUrl and accessToken.
        val paySession: AuthSession? = InstanceRegistry.shared.getAppStackManager().selectedInstance.getAuthManager()
            .getSession("AUTH_PROVIDER_ID_PLACEHOLDER")
        arguments.putString("tokenUrl", paySession?.tokenUrl)
        arguments.putString("accessToken", paySession?.accessToken())
        arguments.putString(
            "sapToken",
            ApplicationInstance.getCurrentInstance().getAppUser().getSapToken()
        )

        // The arguments are (task key, data, timeout, allowed in foreground): a timeout of 0 sets
        // no time limit, and true lets the task run while the app is in the foreground.
        return HeadlessJsTaskConfig("AndroidMediaBrowser", arguments, 0L, true)
    }

    protected abstract fun getEmptyBinder(): IBinder?

    open fun registerReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
            .registerReceiver(activeAppKeyReceiver, IntentFilter("ActiveAppKeyChanged"))
    }

    open fun unregisterReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
            .unregisterReceiver(activeAppKeyReceiver)
    }

    override fun onCreate() {
        super.onCreate()

        registerReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver()
        // The playback manager is told only after the receiver is removed.
        MediaPlaybackManager.onBrowserServiceDestroyed()
    }

    private fun onAppKeyChanged(intent: Intent) {
        H()
    }
}
