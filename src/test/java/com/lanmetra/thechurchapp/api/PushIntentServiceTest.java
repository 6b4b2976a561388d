/*
 * Each test gets a fresh FeedServer on the default port, started in @Before and stopped in @After,
 * and a PushIntentService built by Robolectric. Messages are built from key/value extras and
 * handed to the service on a worker thread. Results are read from the notifications posted to the
 * shadow NotificationManager, from the PendingIntents behind them, and from the events in
 * ReactHostStandIn's records. The cases cover a plain message with an action, a chat message,
 * collapse keys, and a silent message that navigates and reports a metric.
 */
package com.lanmetra.thechurchapp.api;

import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.facebook.react.ReactHostStandIn;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.widgets.topBar.TopBarBadge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class PushIntentServiceTest {
    /**
     * The JSON object is left open so that each test can close it, either directly with "}" or
     * after adding a "command" field.
     */
    private static final String ACTION = "{\"handler\":\"rss\",\"url\":\"http://127.0.0.1:8765/feeds/K6M7QS/events\"";
    private FeedServer server;
    private PushIntentService service;

    @Before
    public void start() throws Exception {
        server = FeedServer.start(FeedServer.DEFAULT_PORT);
        service = Robolectric.setupService(PushIntentService.class);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Delivers a message on a worker thread, as Firebase does. */
    private void deliver(String... extras) throws InterruptedException {
        // Extras alternate key and value, for example ("id", "n1", "title", "X") gives {id=n1,
        // title=X}; an odd count fails at extras[i + 1].
        Bundle bundle = new Bundle();
        for (int i = 0; i < extras.length; i += 2) {
            bundle.putString(extras[i], extras[i + 1]);
        }
        // join() makes the delivery finish before the test goes on, but anything the service posts
        // to the main looper is still pending afterwards, as the silent-message test relies on.
        Thread thread = new Thread(() -> service.onMessageReceived(new RemoteMessage(bundle)));
        thread.start();
        thread.join();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(Notification n, String key) {
        CharSequence value = n.extras.getCharSequence(key);
        // Extras hold CharSequences, so they are converted for comparison, and null is kept when a
        // key is absent.
        return value == null ? null : value.toString();
    }

    @Test
    public void messageBecomesNotificationOpeningItsAction() throws Exception {
        deliver("id", "n1", "title", "Service times", "subtitle", "This week", "message", "Doors open at 9",
                "default", "Fallback", "actions", ACTION + "}");

        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Service times", text(n, Notification.EXTRA_TITLE));
        assertEquals("This week", text(n, Notification.EXTRA_SUB_TEXT));
        assertEquals("Doors open at 9", text(n, Notification.EXTRA_TEXT));
        // The shadow gives back the intent the PendingIntent wraps without sending it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(FragmentHostActivity.class.getName(), tap.getComponent().getClassName());
        // The action's "rss" handler travels as a parcelable extra on the tap intent.
        NavigationHandler handler = tap.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertTrue(handler instanceof RssHandler);
    }

    @Test
    public void chatPushShowsConversationAndOpensChatWithCommand() throws Exception {
        // A chat payload of type "ADMM" with three unread messages: the sender's name becomes the
        // title, the text is prefixed with "Announcement: ", and the unread count goes out as a
        // badge event.
        deliver("message", "Ana: See you", "sendbird", "{\"channel\":{\"name\":\"Youth\",\"channel_url\":\"ch-1\","
                + "\"custom_type\":\"direct\"},\"sender\":{\"name\":\"Ana\",\"profile_url\":\"\"},"
                + "\"message\":\"See you\",\"type\":\"ADMM\",\"unread_message_count\":3}");

        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("Ana", text(n, Notification.EXTRA_TITLE));
        assertEquals("Announcement: See you", text(n, Notification.EXTRA_TEXT));
        assertEquals(3, lastEvent(TopBarBadge.EVENT_BADGE_COUNT).getInt("count"));

        // the tap intent goes through the system as a parcel, then opens the chat screen
        Parcel parcel = Parcel.obtain();
        // Writing the intent to a parcel and reading it back checks that the handler extra
        // survives the trip the system would make.
        shadowOf(n.contentIntent).getSavedIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent tap = Intent.CREATOR.createFromParcel(parcel);
        FragmentHostActivity screen = Robolectric.buildActivity(FragmentHostActivity.class, tap).setup().get();
        assertTrue(screen.getCurrentNavigationHandler() instanceof ChatHandler);
        // Opening the screen sends a command event; its flags and the chat payload, holding the
        // channel URL, are checked.
        Bundle command = lastEvent("commonModuleCommand");
        assertEquals("handle_notification", command.getString("name"));
        assertTrue(command.getBoolean("require_login"));
        assertTrue(command.getString("sendbird").contains("ch-1"));
    }

    /**
     * Scans every record and keeps the payload of the last one with the given name; returns null
     * if none matches.
     */
    private static Bundle lastEvent(String name) {
        Bundle last = null;
        for (ReactHostStandIn.Record record : ReactHostStandIn.getRecords()) {
            if (name.equals(record.name)) {
                last = (Bundle) record.payload;
            }
        }
        return last;
    }

    @Test
    public void repeatedCollapseKeyIsDroppedUnlessDoNotCollapse() throws Exception {
        // The second "news" message repeats a collapse key already seen and is dropped, while both
        // "do_not_collapse" messages are kept, giving 3 of 4.
        deliver("id", "1", "msg", "First", "collapse_key", "news");
        deliver("id", "2", "msg", "Again", "collapse_key", "news");
        deliver("id", "3", "msg", "Third", "collapse_key", "do_not_collapse");
        deliver("id", "4", "msg", "Fourth", "collapse_key", "do_not_collapse");
        assertEquals(3, notifications().getAllNotifications().size());
    }

    @Test
    public void silentMessageNavigatesOnMainThreadAndSendsMetric() throws Exception {
        deliver("silent", "true", "id", "s1", "subtype", "sync", "metrics_url", server.getBase() + "/metrics",
                "collapse_key", "feed", "actions", ACTION + ",\"command\":\"refresh\"}");
        // Straight after delivery nothing has started yet, because the navigation is queued for
        // the main thread.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // Draining the main looper runs the queued navigation.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(started.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL) instanceof RssHandler);
        // A silent message posts no notification.
        assertEquals(0, notifications().getAllNotifications().size());
        // The metric is sent asynchronously, so the test polls for a request whose body carries
        // the "received" action, the command "refresh" as context, and the message id.
        waitFor(() -> server.getRequests().stream().anyMatch(r -> r.path.equals("/metrics")
                && r.body.contains("\"action\":\"received\"") && r.body.contains("\"context\":\"refresh\"")
                && r.body.contains("\"id\":\"s1\"")));
    }
}
