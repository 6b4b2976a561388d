/*
 * Firebase messaging service that turns incoming push messages into notifications or navigation,
 * and registers the push token again when it changes. A message with a "sendbird" data field is
 * treated as a chat message: its JSON fills a NotificationHandler whose action is a ChatHandler
 * command, and its unread count sets the top bar badge. Other messages record a received metric
 * and are dropped when their collapse key repeats the stored one. Surviving messages then either
 * navigate silently on the main thread or show a notification built from the intent extras. The
 * last collapse key is kept in shared preferences between messages.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ConnectivityUtil;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtil;
import com.lanmetra.widgets.topBar.TopBarBadge;

import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class PushIntentService extends FirebaseMessagingService {
    // region Constructor, Getters, and Setters

    public PushIntentService() {
        super();

        Log.d("PushIntentService", "Starting push intent service");
    }

    // endregion


    // ******************************************************************************************
    // region Message Handling

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        final Intent intent = remoteMessage.toIntent();

        Bundle extraParameters = intent.getExtras();
        // Messages without extras are ignored.
        if(!extraParameters.isEmpty()){
            final String sendBirdJsonString = remoteMessage.getData().get("sendbird");
            if (sendBirdJsonString != null) {
                // This message comes from Sendbird; open it in the chat screen
                ReactNativeHandler chatScreenHandler = new ChatHandler();
                // The chat command carries the raw payload with the handle_notification name and a
                // require_login flag.
                JsonObject params = new JsonObject();
                params.add("name", new JsonPrimitive("handle_notification"));
                params.add("sendbird", new JsonPrimitive(sendBirdJsonString));
                params.add("require_login", new JsonPrimitive(true));

                chatScreenHandler.setModuleCommand(params);

                // Build the notification from the Sendbird payload
                NotificationHandler notificationHandler = new NotificationHandler();
                notificationHandler.body = remoteMessage.getData().get("message");
                // The chat handler is the notification's only action; the body starts as the
                // data's "message" field.
                notificationHandler.actions = Arrays.asList((ActionHandler)chatScreenHandler);

                // Any JSON failure skips the remaining fields and the badge update, but the
                // notification below is still shown with whatever was set.
                try {
                    JSONObject sendBirdObject = new JSONObject(sendBirdJsonString);

                    JSONObject channelObject = null;
                    if (sendBirdObject.has("channel")) {
                        channelObject = sendBirdObject.getJSONObject("channel");
                    }

                    JSONObject senderObject = null;
                    if (sendBirdObject.has("sender")) {
                        senderObject = sendBirdObject.getJSONObject("sender");
                    }

                    String channelName = StringUtil.getJsonString(channelObject, "name");
                    // The sender name falls back to the channel name when the payload has no
                    // sender.
                    String senderName = channelName;
                    if (senderObject != null) {
                        senderName = StringUtil.getJsonString(senderObject, "name");
                    }

                    // The default template applies only without a sender; with a sender its
                    // profile_url replaces it, and an empty value leaves the notification without
                    // images.
                    String profileUrlTemplate = "https://artwork.example/images/cdn/{app_key}/{width}/{height}/ios/circle.png";
                    if (senderObject != null) {
                        profileUrlTemplate = StringUtil.getJsonString(senderObject, "profile_url");
                    }

                    notificationHandler.conversationSenderName = senderName;
                    if (StringUtil.isNotEmpty(profileUrlTemplate)) {
                        // Placeholders become fixed values, so "{width}/{height}" turns into
                        // "256/256" and {name} and {ext} become image and png.
                        final String senderProfileUrl = profileUrlTemplate.replace("{app_key}", "YOUR_APP_KEY")
                                            .replace("{width}", String.valueOf(256))
                                            .replace("{height}", String.valueOf(256))
                                            .replace("{name}", "image")
                                            .replace("{ext}", "png");

                        ImageSet notificationImage = new ImageSet();
                        URL url = ConnectivityUtil.toUrl(senderProfileUrl);
                        // An unparsable URL leaves the image set empty, but it is still attached.
                        if (url != null)
                            notificationImage.addItem(url, 256, null);

                        notificationHandler.images = notificationImage;
                    }

                    notificationHandler.conversationId = StringUtil.getJsonString(channelObject, "channel_url");
                    notificationHandler.conversationMessage = StringUtil.getJsonString(sendBirdObject, "message");
                    notificationHandler.conversationName = channelName;
                    // The conversation name falls back to "Message", and the title falls back to
                    // the conversation name when push_title is absent.
                    if (channelName == null) {
                        notificationHandler.conversationName = "Message";
                    }
                    notificationHandler.title = StringUtil.getJsonString(sendBirdObject, "push_title");
                    if (notificationHandler.title == null) {
                        notificationHandler.title = notificationHandler.conversationName;
                    }

                    // for a direct conversation, use the sender's name as the title
                    String chatServiceChannelType = StringUtil.getJsonString(channelObject, "custom_type");
                    // Direct channels use the sender's name for both title and conversation name,
                    // and the message text for the body.
                    if ("direct".equals(chatServiceChannelType)) {
                        notificationHandler.title = notificationHandler.conversationName = notificationHandler.conversationSenderName;
                        notificationHandler.body = notificationHandler.conversationMessage;
                    }

                    // admin messages are shown as announcements
                    if ("ADMM".equals(StringUtil.getJsonString(sendBirdObject, "type"))) {
                        // Checked after the direct case, so for type "ADMM" the announcement body
                        // overrides the direct one.
                        notificationHandler.conversationSenderName = "Announcement";
                        notificationHandler.body = String.format("Announcement: %s", notificationHandler.conversationMessage);
                    }

                    // update the badge number with the unread message count
                    final int unreadMessageCount = sendBirdObject.getInt("unread_message_count");
                    // getInt throws when the count is missing; the catch logs it, and every field
                    // set earlier is kept.
                    TopBarBadge.setBadgeCount(unreadMessageCount);
                } catch (Exception e) {
                    Log.d("PushIntentService", "Unable to update badge number");
                }

                // Runs after both a complete parse and a caught failure.
                NavigationHandler.navigate(notificationHandler, TheChurchApp.getAppContext());
            }
            else {
                // region Collapsing Push Notifications
                //
                // A notification is dropped if its collapse key matches the previous one. Silent
                // notifications only navigate and show nothing.
                final boolean silent_notification = Boolean.parseBoolean(intent.getStringExtra("silent"));
                final String id = intent.getStringExtra("id");
                final String metricsUrl = intent.getStringExtra("metrics_url");
                final String subtype = intent.getStringExtra("subtype");

                // attempt to create an action handler using the notification extra's
                String actions = null;
                ActionHandler actionHandler = null;
                if (intent.hasExtra("actions"))
                    actions = intent.getStringExtra("actions");
                try {
                    // Missing or invalid actions leave the handler null; thrown exceptions are
                    // discarded.
                    actionHandler = ActionHandler.CreateHandler(actions);
                } catch (Exception e) {
                }

                // for silent notifications the handler's command is added to the collapse key
                String collapseAddition = (actionHandler != null && silent_notification) ? actionHandler.command : null;

                // A metric is recorded only when the message has a non-empty id, with the collapse
                // addition as its context.
                if (StringUtil.isNotEmpty(id)) {
                    MetricData event = new MetricData();
                    event.type = "notification_event";
                    event.subtype = subtype;
                    event.action = "received";
                    event.context = collapseAddition;
                    event.id = id;

                    // queue the metric; silent notifications transmit it right away
                    boolean didSaveData = AsyncDataUploader.getInstance().queueMetric(event, metricsUrl);
                    // Only silent messages whose metric was saved transmit right away; the rest
                    // stay queued.
                    if (didSaveData && silent_notification)
                        AsyncDataUploader.transmitQueuedItems();
                }

                SharedPreferences settings = TheChurchApp.getPreferences();

                // There is a collapse key property that we check against
                final String prevCollapseKey = settings.getString("prevPushCollapseKey", null);
                String collapseKey = intent.getStringExtra("collapse_key");
                // Example: collapse key "news" with command "refresh" gives "news_refresh", so
                // silent messages with different commands do not collapse each other.
                if (collapseKey != null && collapseAddition != null)
                    collapseKey = String.format("%s_%s", collapseKey, collapseAddition);

                // If prevCollapseKey and collapseKey are equal then do not display the push notification,
                // unless collapseKey is "do_not_collapse"
                if (collapseKey != null &&
                        collapseKey.equals(prevCollapseKey) &&
                        !collapseKey.equals("do_not_collapse"))
                    return;

                // remember the collapse key of this notification
                SharedPreferences.Editor editor = settings.edit();
                // A null key removes the entry, so the next message with a collapse key is not
                // dropped against an older one.
                editor.putString("prevPushCollapseKey", collapseKey);
                editor.commit();
                // endregion

                if (silent_notification) {
                    // Silent messages show nothing; only a NavigationHandler action is run, posted
                    // to the main looper because Firebase delivers messages on a background
                    // thread.
                    if (actionHandler instanceof NavigationHandler) {
                        final ActionHandler navigationHandlerFinal = actionHandler;
                        Handler handler = new Handler(TheChurchApp.getAppContext().getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NavigationHandler.navigate((NavigationHandler) navigationHandlerFinal, TheChurchApp.getAppContext());
                            }
                        });
                    }
                } else {
                    // The body is taken from msg, then message, then default, in that order.
                    String body = intent.getStringExtra("msg");
                    if (body == null)
                        body = intent.getStringExtra("message");
                    if (body == null)
                        body = intent.getStringExtra("default");
                    String title = intent.getStringExtra("title");

                    NotificationHandler notificationHandler = new NotificationHandler();
                    notificationHandler.identifier = id;
                    notificationHandler.metricsUrl = metricsUrl;
                    notificationHandler.subtype = subtype;
                    notificationHandler.title = title;
                    notificationHandler.subtitle = intent.getStringExtra("subtitle");
                    notificationHandler.body = body;
                    notificationHandler.actions = actionHandler != null ? Arrays.asList(actionHandler) : null;

                    // If an attachment_image_url extra is included then include the parameter in the notification handler
                    String attachmentImageUrl = intent.getStringExtra("attachment_image_url");
                    // An attachment image is attached the same way as a chat sender's picture, at
                    // width 256.
                    if (attachmentImageUrl != null) {
                        ImageSet notificationImage = new ImageSet();
                        URL url = ConnectivityUtil.toUrl(attachmentImageUrl);
                        if (url != null) {
                            notificationImage.addItem(url, 256, null);
                        }
                        notificationHandler.images = notificationImage;
                    }

                    NavigationHandler.navigate(notificationHandler, TheChurchApp.getAppContext());
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d("PushIntentService", String.format("%s started", "PushIntentService"));

        // The token is registered for the current instance only when PushUtil allows it.
        if (PushUtil.shouldRegisterToken(ApplicationInstance.getCurrentInstance()))
            PushUtil.registerToken(ApplicationInstance.getCurrentInstance());
    }

    // endregion
    // ******************************************************************************************
}
