/*
 * Turns a handler name and feed URI into a concrete navigation handler, and starts the Activity
 * that displays that handler. The CreateHandler overloads pick a subclass by matching fragments of
 * the name. navigate asks getIntent for an Intent that carries the handler itself as a Parcelable,
 * plus string extras inherited from the launching Activity, and starts it or shows an error
 * message. Deep links arrive as Base64 JSON in a URI or as an "actions" Intent extra; their
 * headers are pushed into NetworkUtil and the handlers are queued on the main looper until a
 * non-splash Activity can receive them. Parcel writing and reading must stay in the same order,
 * because createParceledHandler rebuilds the subclass from the first two strings before reading
 * the rest.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthBrowserHandler;
import com.lanmetra.thechurchapp.auth.AuthLoginHandler;
import com.lanmetra.thechurchapp.auth.AuthSession;
import com.lanmetra.thechurchapp.dataObjects.BackNavigation;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.appDetail.AppDetailHandler;
import com.lanmetra.thechurchapp.handlers.bible.BibleHandler;
import com.lanmetra.thechurchapp.handlers.blockPage.BlockPageHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.debug.DebugHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailHandler;
import com.lanmetra.thechurchapp.handlers.dynamicMedia.DynamicMediaHandler;
import com.lanmetra.thechurchapp.handlers.eventDetail.EventDetailHandler;
import com.lanmetra.thechurchapp.handlers.feedback.FeedbackHandler;
import com.lanmetra.thechurchapp.handlers.giving.GivingHandler;
import com.lanmetra.thechurchapp.handlers.groups.GroupsHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxDetailHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxHandler;
import com.lanmetra.thechurchapp.handlers.internal.auth.AuthDebugHandler;
import com.lanmetra.thechurchapp.handlers.location.LocationsHandler;
import com.lanmetra.thechurchapp.handlers.mediaList.MediaListHandler;
import com.lanmetra.thechurchapp.handlers.more.MoreHandler;
import com.lanmetra.thechurchapp.handlers.nativeShell.NativeShellHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteListHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.reader.ReaderHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.schedule.ScheduleHandler;
import com.lanmetra.thechurchapp.handlers.search.SearchHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsHandler;
import com.lanmetra.thechurchapp.handlers.system.EmailHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselTableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.test.TestHandler;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.thechurchapp.media.MediaDownloadsHandler;
import com.lanmetra.util.ActiveInstanceHelper;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ConnectivityUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtil;
import com.lanmetra.widgets.showcase.PromptHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import network.NameValuePair;

/**
 * Base navigation handler; subclasses override getFragment, getTargetActivityClass and
 * getDefaultTopBarStyle to change where and how the handler is shown.
 */
public class NavigationHandler extends ActionHandler implements Parcelable {
    /**
     * Rebuilds handlers through createParceledHandler, so an unparceled handler comes back as the
     * same subclass that CreateHandler would pick for its name and URI.
     */
    public static class NavigationHandlerCreator implements Parcelable.Creator {
        @Override
        public NavigationHandler createFromParcel(Parcel source) {
            return createParceledHandler(source);
        }

        @Override
        public NavigationHandler[] newArray(int size) {
            return new NavigationHandler[size];
        }
    }

    /**
     * Used by Android to unparcel the handler that getIntent stores under KEY_HANDLER_PARCEL.
     */
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandlerCreator();

    /**
     * Intent extra keys that getIntent copies from the launching Activity's Intent into the new
     * one, so the association follows the user through nested screens.
     */
    public static final String KEY_INTENT_ASSOCIATED_CHAT = "associated_chat";
    public static final String KEY_INTENT_ASSOCIATED_APPKEY = "associated_appkey";
    public static final String KEY_INTENT_SUPPRESS_ACTIONBAR = "suppress_actionbar";
    public static final String KEY_INTENT_SUPPRESS_CUSTOM_BACK_NAVIGATION = "suppress_custom_back_navigation";
    /**
     * Key under which getIntent stores this handler object in the Intent it builds.
     */
    public static final String KEY_HANDLER_PARCEL = "keyHandlerParcel";

    private static final String TAG = "NavigationHandler";

    @Expose
    public Header header;

    @Expose
    public BackNavigation backNavigation;

    @Expose
    public boolean hasMedia = false;

    @Expose
    public PresentationStyle presentationStyle = PresentationStyle.DEFAULT;

    /**
     * Filled from the overridable getDefaultTopBarStyle, so each subclass can pick its own
     * default; writeToParcel falls back to the same method when this is null.
     */
    @Expose
    public TopBarStyle topBarStyle = getDefaultTopBarStyle();

    /**
     * Written to and read from the parcel next to topBarStyle; NONE is used when it is null at
     * write time.
     */
    @Expose
    public TopBarStyle customTopBarStyle = TopBarStyle.NONE;

    @Expose
    public String theme = null;

    /**
     * Only copied by copy and cleared by reuse; navigate and getIntent use the context passed to
     * them instead.
     */
    private Context context = null;

    /**
     * Becomes PDF when a feed URI with a decoded path of "pdf" is set, and forceExternal can
     * switch it from InternalBrowser to ExternalBrowser; getHandlerType derives its result from
     * handlerName and does not read this field.
     */
    protected HandlerType type = HandlerType.Undefined;
    protected URL shortUrl = null;
    /**
     * Sent to the started Activity as the "modifier" string extra.
     */
    private String modifier = null;

    /**
     * Copy of the name taken each time setHandlerName runs; toString returns it, so it is null
     * until a name is set.
     */
    private String originalHandler;

    /**
     * String extras that putExtrasInIntent copies into every Intent built by getIntent; setExtra
     * drops empty keys and empty values.
     */
    protected HashMap<String, String> extras = new HashMap<String, String>();

    protected NavigationHandler() {
    }

    /**
     * Create a handler from a handler name and a feed uri string
     */
    public static NavigationHandler CreateHandler(String handlerName, String feedUri) {
        // A null string is passed on as a null Uri, so the created handler keeps whatever feed URI
        // its constructor gave it.
        return CreateHandler(handlerName, (feedUri == null) ? null : Uri.parse(feedUri));
    }

    /**
     * Create a handler from a string and a uri
     */
    public static NavigationHandler CreateHandler(String handlerName, URL uri) {
        // The URL is converted through its external form so that the Uri overload does all the
        // matching.
        return CreateHandler(handlerName, (uri == null) ? null : Uri.parse(uri.toExternalForm()));
    }

    /**
     * Create a copy of this handler with its properties
     */
    public NavigationHandler copy() {
        // Rebuilds the subclass from name and URI; if the name matches nothing, a plain
        // NavigationHandler carrying the same name and URI is used.
        NavigationHandler nh = CreateHandler(handlerName, feedUri);
        if (nh == null) {
            nh = new NavigationHandler();
            nh.handlerName = handlerName;
            nh.feedUri = feedUri;
        }
        nh.context = context;
        nh.type = type;
        nh.shortUrl = shortUrl;
        nh.modifier = modifier;
        nh.originalHandler = originalHandler;
        // The extras map is copied, so later setExtra calls on either handler do not change the
        // other; the header, back navigation and style fields are not copied here.
        nh.extras = new HashMap<String, String>(extras);

        return nh;
    }

    /**
     * Reset the handler's state so it can be used again
     */
    public void reuse() {
        // Clears identity and extras so the same object can be configured for a different
        // destination.
        context = null;
        type = HandlerType.Undefined;
        feedUri = null;
        shortUrl = null;
        modifier = null;
        handlerName = null;
        originalHandler = null;
        extras.clear();
    }

    private void putExtrasInIntent(Intent intent) {
        // Every entry becomes a String extra on the Intent; a key that already exists on the
        // Intent is overwritten by the value from this map.
        Iterator it = extras.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            intent.putExtra(pairs.getKey().toString(), pairs.getValue().toString());
        }
    }

    /**
     * Add extra key/value pair to pass into the handler
     */
    public void setExtra(String key, String value) {
        // Both arguments must be non-null, because they are trimmed before the empty check.
        key = key.trim();
        value = value.trim();

        // An empty key or value, after trimming, is ignored rather than stored, so a blank value
        // cannot remove an extra that is already there.
        if (!"".equals(key) && !"".equals(value)) {
            extras.put(key, value);
        }
    }

    /**
     * Set an extra flag indicating which application should own the chat
     */
    public void setExtraWithChatAssociation() {
        // Application handlers never receive the association extras; getIntent likewise skips its
        // pass-through for AppHandler and ApplicationStructure.
        if (this instanceof AppHandler) {
            return;
        }
        setExtra(KEY_INTENT_ASSOCIATED_CHAT, ApplicationInstance.getRootInstance().getAppKey());
    }

    /**
     * Set an extra flag associating the handler with the root application
     */
    public void setExtraWithRootAppAssociation() {
        if (this instanceof AppHandler) {
            return;
        }
        setExtra(KEY_INTENT_ASSOCIATED_APPKEY, ApplicationInstance.getRootInstance().getAppKey());
    }

    /**
     * Set the extra flag to suppress the action bar
     */
    public void setExtraWithSuppressActionBar() {
        if (this instanceof AppHandler) {
            return;
        }
        // The stored value is the root app key; getIntent does not read this key, so the flag
        // reaches the new Activity only through the copied extras.
        setExtra(KEY_INTENT_SUPPRESS_ACTIONBAR, ApplicationInstance.getRootInstance().getAppKey());
    }

    /**
     * Try to figure out what handler to create based on the handler name and feed url
     *
     * @return the created handler
     */
    public static NavigationHandler CreateHandler(String handlerName, Uri feedUri) {
        NavigationHandler handler = null;

        // A null name always gives null, whatever the URI.
        if (handlerName != null) {
            // Branches use substring matching and are tested top to bottom, so the first fragment
            // found wins: "appDetail" is tested before "detail", "inboxDetail" before "inbox" and
            // "notes" before "note". New names must be placed above any shorter fragment they
            // contain. A URI whose decoded path is "pdf" selects PDFHandler whatever the name is.
            if (handlerName.contains("pdf") || isPDF(feedUri)) {
                handler = new PDFHandler();
            } else if (handlerName.contains("playlist")) {
                handler = new PlaylistHandler(HandlerType.PlayAudio);
            } else if (handlerName.contains("audio")) {
                handler = new PlaylistHandler(HandlerType.PlayAudio);
            } else if (handlerName.contains("video")) {
                handler = new PlaylistHandler(HandlerType.PlayVideo);
            } else if (handlerName.contains("rtsp")) {
                handler = new PlaylistHandler(HandlerType.PlayVideo);
            } else if (handlerName.contains("mediaDownloads")) {
                handler = new MediaDownloadsHandler();
            } else if (handlerName.contains("subtabs")) {
                handler = new SubtabsHandler();
            } else if (handlerName.contains("grid")) {
                handler = new TableHandler(DisplayOptions.Style.Grid);
            } else if (handlerName.contains("grouped")) {
                handler = new TableHandler();
            } else if (handlerName.contains("plain")) {
                handler = new TableHandler();
            } else if (handlerName.contains("carousel")) {
                handler = new CarouselTableHandler();
            } else if (handlerName.contains("reader")) {
                handler = new ReaderHandler();
            } else if (handlerName.contains("table")) {
                handler = new TableHandler();
            } else if (handlerName.contains("list")) {
                handler = new TableHandler();
            } else if (handlerName.contains("authBrowser")) {
                handler = new AuthBrowserHandler();
            } else if (handlerName.contains("authLogin")) {
                handler = new AuthLoginHandler();
            } else if (handlerName.contains("appDetail")) {
                handler = new AppDetailHandler();
            } else if (handlerName.contains("blockPage")) {
                handler = new BlockPageHandler();
            } else if (handlerName.contains("detail")) {
                handler = new MediaDetailHandler();
            } else if (handlerName.contains("eventDetail")) {
                handler = new EventDetailHandler();
            }
            // handle ....mediaDetail type handlers
            else if (handlerName.contains("mediaDetail")) {
                handler = new MediaDetailHandler();
            } else if (handlerName.contains("internalBrowser")) {
                handler = new InternalBrowserHandler();
            } else if (handlerName.contains("externalBrowser")) {
                handler = new ExternalBrowserHandler();
            } else if (handlerName.contains("browser")) {
                handler = new BrowserHandler();
            } else if (handlerName.contains("rss")) {
                handler = new RssHandler();
            } else if (handlerName.contains("atom")) {
                handler = new RssHandler();
            } else if (handlerName.contains("locations")) {
                handler = new LocationsHandler();
            } else if (handlerName.contains("more")) {
                handler = new MoreHandler();
            } else if (handlerName.contains("email")) {
                handler = new EmailHandler();
            } else if (handlerName.contains("phone")) {
                handler = new PhoneHandler();
            } else if (handlerName.contains("defaultShare")) {
                handler = new ShareHandler(ShareHandler.ShareType.DEFAULT_SHARE);
            } else if (handlerName.contains("htmlShare")) {
                handler = new ShareHandler(ShareHandler.ShareType.HTML_SHARE);
            } else if (handlerName.equalsIgnoreCase("app")) {
                handler = new AppHandler();
            } else if (handlerName.contains("home")) {
                handler = new ApplicationStructure();
            } else if (handlerName.contains("inboxDetail")) {
                handler = new InboxDetailHandler();
            } else if (handlerName.contains("inbox")) {
                handler = new InboxHandler();
            } else if (handlerName.contains("notes")) {
                handler = new NoteListHandler();
            } else if (handlerName.contains("note")) {
                handler = new NoteHandler();
            } else if (handlerName.contains("notification")) {
                handler = new NotificationHandler();
            } else if (handlerName.contains("settings")) {
                handler = new SettingsHandler();
            } else if (handlerName.contains("appUser")) {
                handler = new AppUserHandler();
            } else if (handlerName.contains("feedback")) {
                handler = new FeedbackHandler();
            } else if (handlerName.contains("prompt")) {
                handler = new PromptHandler();
            } else if (handlerName.contains("chat")) {
                handler = new ChatHandler();
            } else if (handlerName.contains("bible")) {
                handler = new BibleHandler();
            } else if (handlerName.contains("volunteerRequests")) {
                handler = new ScheduleHandler();
            } else if (handlerName.contains("schedule")) {
                handler = new ScheduleHandler();
            } else if (handlerName.contains("search")) {
                handler = new SearchHandler();
            } else if (handlerName.contains("nativeShell")) {
                handler = new NativeShellHandler();
            } else if (handlerName.contains("mediaList")) {
                handler = new MediaListHandler();
            } else if (handlerName.contains("dynamicMedia")) {
                handler = new DynamicMediaHandler();
            } else if (handlerName.contains("groups")) {
                handler = new GroupsHandler();
            } else if (handlerName.contains("giving")) {
                handler = new GivingHandler();
            } else if (handlerName.contains("nohandler")) {
                // "nohandler" gives a plain base handler, which is displayed in
                // FragmentHostActivity.
                handler = new NavigationHandler();
            } else if (handlerName.contains("debug")) {
                handler = new DebugHandler();
            } else if (handlerName.contains("test")) {
                handler = new TestHandler();
            }
            else {
                handler = null; // could not find any matching handler
            }

            if (null != handler) {
                // setHandlerName also records originalHandler, which toString returns.
                handler.setHandlerName(handlerName);
                // A null URI leaves whatever the subclass constructor set, rather than clearing
                // it.
                if (feedUri != null) {
                    handler.feedUri = feedUri;
                }
            }
        }

        return handler;
    }

    public static void navigate(String handlerName, URL feedUri, Context context) {
        navigate(CreateHandler(handlerName, feedUri), context);
    }

    public static void navigate(String handlerName, String feedUri, Context context) {
        navigate(CreateHandler(handlerName, feedUri), context);
    }

    public static void navigate(TableRow row, Context context) {
        // A row whose handler is not a NavigationHandler is passed on as null, so the user sees
        // the handler error message.
        navigate((row.getHandler() instanceof NavigationHandler) ? (NavigationHandler) row.getHandler() : null, context);
    }

    public static void navigate(NavigationHandler handler, Context context) {
        // This path reports failures with error_handler_content and adds no Intent flags.
        navigateOrShowError(handler, context, R.string.error_handler_content, 0);
    }

    public static void navigateOrShowError(NavigationHandler handler, Context context) {
        navigateOrShowError(handler, context, R.string.error_content_is_unavailable, 0);
    }

    public static void navigateOrShowError(NavigationHandler handler, Context context, int errorMessageId, int flags) {
        // A null handler never throws here; the error text is shown in the given context instead,
        // so this context must be non-null.
        if (handler != null) {
            handler.navigate(context, errorMessageId, flags);
        } else {
            ActiveInstanceHelper.showMessage(context, context.getString(errorMessageId));
        }
    }

    public static void loadHandler(String name, NavigationHandler handler, Context context) {
        // Nothing happens, and no error is shown, unless the handler has both a name and a feed
        // URI.
        if (handler != null && handler.getHandlerName() != null && handler.getFeedUri() != null) {
            navigateOrShowError(handler, context);
        }
    }

    public void navigate(Context context) {
        navigate(context, R.string.error_content_is_unavailable, 0);
    }

    public void navigate(Context context, int errorMessageId, int flags) {
        // With no context passed, the application context is used, and getIntent then adds
        // FLAG_ACTIVITY_NEW_TASK.
        if (context == null) {
            context = TheChurchApp.getAppContext();
        }

        if (context == null) {
            return;
        }

        Intent intent = getIntent(context);
        boolean started;
        // The Intent is started only if the PackageManager can resolve an Activity for it, which
        // avoids the exception startActivity throws for an unresolvable Intent.
        if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            // The caller's flags are added to any flags that getIntent already set.
            intent.addFlags(flags);
            context.startActivity(intent);
            started = true;
        } else {
            started = false;
        }

        // A null Intent and an unresolvable Intent both end here and show the given error message.
        if (!started) {
            ActiveInstanceHelper.showMessage(context, context.getString(errorMessageId));
        }
    }

    /**
     * Get handler type, transposing handlerName into the HandlerType
     */
    public HandlerType getHandlerType() {
        // Matches handlerName against the enum constant names, ignoring case; for example "pdf"
        // gives HandlerType.PDF. A null or unmatched name gives Undefined.
        for (HandlerType handlerType : HandlerType.values()) {
            if (handlerType.name().equalsIgnoreCase(handlerName)) {
                return handlerType;
            }
        }
        return HandlerType.Undefined;
    }

    public void setFeedUri(URL feedUri) {
        // The URL must be non-null, because it is converted through toExternalForm.
        setFeedUri(Uri.parse(feedUri.toExternalForm()));
    }

    public void setFeedUri(String feedUri) {
        // A null or empty string keeps the current feed URI; any other value is trimmed before
        // parsing.
        if (StringUtil.isNonEmpty(feedUri)) {
            setFeedUri(Uri.parse(feedUri.trim()));
        }
    }

    @Override
    public void setFeedUri(Uri feedUri) {
        // The base class stores the URI first, so that checkFeedUri reads the new value through
        // getFeedUri.
        super.setFeedUri(feedUri);
        checkFeedUri();
    }

    private void checkFeedUri() {
        String path = NetworkUtil.getDecodedPath(getFeedUri());
        // Only an exact decoded path of "pdf" changes the type; any other path leaves type as it
        // was.
        if (path != null && path.equals("pdf")) {
            type = HandlerType.PDF;
        }
    }

    public static boolean isPDF(Uri uri) {
        String decodedPath = NetworkUtil.getDecodedPath(uri);
        return decodedPath != null && decodedPath.equals("pdf");
    }

    public URL getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrlString) {
        try {
            if (StringUtil.isNonEmpty(shortUrlString)) {
                // An empty string keeps the current short URL instead of clearing it.
                this.shortUrl = new URL(shortUrlString);
            }
        } catch (MalformedURLException e) {
            // A malformed string is logged and the previous short URL is kept.
            Log.e("NavigationHandler", e.toString());
        }
    }

    public void setShortUrl(URL shortUrl) {
        this.shortUrl = shortUrl;
    }


    /**
     * Clear the handler's data
     */
    @Override
    public void clearData() {
        // Also drops the header, back navigation, modifier and original name, so toString returns
        // null after this.
        super.clearData();
        header = null;
        backNavigation = null;
        modifier = null;
        originalHandler = null;
    }

    @Override
    public void destroy() {
        super.destroy();

        // The header gets its own destroy call before the reference is dropped.
        if (header != null) {
            header.destroy();
        }
        header = null;
    }

    /**
     * Set the handlerName post creation
     */
    @Override
    public void setHandlerName(String handlerName) {
        super.setHandlerName(handlerName);
        // Reads the field after super has set it, so originalHandler holds exactly the stored
        // name.
        this.originalHandler = this.handlerName;
    }

    public String getTitle() {
        return header != null ? header.title : null;
    }

    public void setTitle(String title) {
        // The Header is created on first use, so setTitle always works, while getTitle returns
        // null until a header exists.
        if (header == null) {
            header = new Header();
        }
        header.title = title;
    }

    public HandlerFragment getFragment() {
        // The base handler has no fragment, so the fragment updates in loadData, onParseCompleted,
        // loadDataFailed, FeedNotModified and onReceiveAuthEvent do nothing unless a subclass
        // returns one.
        return null;
    }

    @Override
    public boolean loadData(final String cacheKey) {
        // The state is captured before super.loadData changes it, so the delayed check can tell
        // whether this call moved the handler into DOWNLOADING.
        final DataState previousState = dataState;
        boolean invokedDownload = super.loadData(cacheKey);
        // No spinner is scheduled when the data was INVALIDATED before the call.
        if (invokedDownload && previousState != DataState.INVALIDATED) {
            // display the loading spinner after a small delay. this is useful
            // for when the data is in the middle of being downloaded.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 200 ms the spinner is shown only if the download is still running and
                    // the state differs from the one captured before the call; a download that
                    // finishes within the delay shows no spinner.
                    if (dataState == DataState.DOWNLOADING && previousState != dataState) {
                        HandlerFragment fragment = getFragment();
                        if (fragment != null) {
                            fragment.showLoading();
                        }
                    }
                }
            }, 200);
        }
        return invokedDownload;
    }

    public void resetFragment() {
        // do nothing
    }

    public Intent getIntent(Context context) {
        if (context == null) {
            context = TheChurchApp.getAppContext();
        }

        if (context == null) {
            return null;
        }

        // The Activity class comes from getTargetActivityClass, so subclasses can choose another
        // host Activity.
        Intent i = new Intent(context, getTargetActivityClass());

        // The URI is normalized in place, so this handler keeps the normalized value after the
        // Intent is built.
        if (feedUri != null && !feedUri.equals(Uri.EMPTY)) {
            feedUri = ConnectivityUtil.normalizeUri(feedUri);
        }

        // The handler itself is stored as the Parcelable extra; the receiving Activity rebuilds it
        // through CREATOR.
        i.putExtra(KEY_HANDLER_PARCEL, this);

        i.putExtra("modifier", modifier);

        // get the context as an activity for further handling of intent flags
        Activity activity = null;

        // pass through associated appkey
        if (context instanceof Activity && !(this instanceof AppHandler) && !(this instanceof ApplicationStructure)) {
            activity = (Activity) context;
            // Values inherited from the caller's Intent go through setExtra, so they stay in this
            // handler's extras map and reach the Intent later through putExtrasInIntent.
            String associatedAppKey = activity.getIntent().getStringExtra(KEY_INTENT_ASSOCIATED_APPKEY);
            if (associatedAppKey != null) {
                setExtra(KEY_INTENT_ASSOCIATED_APPKEY, associatedAppKey);
            }
        }

        // pass through associated chat
        if (context instanceof Activity && !(this instanceof AppHandler) && !(this instanceof ApplicationStructure)) {
            activity = (Activity) context;
            String associatedChat = activity.getIntent().getStringExtra(KEY_INTENT_ASSOCIATED_CHAT);
            if (associatedChat != null) {
                setExtra(KEY_INTENT_ASSOCIATED_CHAT, associatedChat);
            }
        }

        // Unlike the two string extras, the back-navigation flag is put straight on the new Intent
        // as a boolean and is not stored in extras.
        if (context instanceof Activity && !(this instanceof AppHandler) && !(this instanceof ApplicationStructure)) {
            activity = (Activity) context;
            boolean suppressCustomBackNavigation = activity.getIntent().getBooleanExtra(KEY_INTENT_SUPPRESS_CUSTOM_BACK_NAVIGATION, false);

            if (suppressCustomBackNavigation) {
                i.putExtra(KEY_INTENT_SUPPRESS_CUSTOM_BACK_NAVIGATION, true);
            }
        }

        // Runs after the pass-through steps, so inherited values stored by setExtra are included.
        putExtrasInIntent(i);

        // Starting an Activity from an Application context needs FLAG_ACTIVITY_NEW_TASK, because
        // there is no calling task to join.
        if (context instanceof Application) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return i;
    }

    protected TopBarStyle getDefaultTopBarStyle() {
        return TopBarStyle.DEFAULT;
    }

    public Class<?> getTargetActivityClass() {
        return FragmentHostActivity.class;
    }

    public boolean supportsActionItem(int itemId) {
        return false;
    }

    public boolean onActionItemClicked(int id) {
        return false;
    }

    /**
     * Dispatch a deep-link navigation handler to the given activity
     */
    private static void dispatchSapNavHandler(Activity activity, NavigationHandler handler) {
        // Handlers dispatched to the splash screen are dropped here; queueSapHandler avoids this
        // by waiting for a non-splash Activity.
        boolean ignore = (activity instanceof SplashActivity);

        if (ignore) {
            return;
        }

        if (activity instanceof MainActivity) {
            MainActivity ma = (MainActivity) activity;

            // An uninitialized main screen cannot navigate yet, so the handler waits in
            // TheChurchApp.pendingHandlers.
            if (ma.initialized) {
                ma.navigateToHandler(handler);
            } else {
                TheChurchApp.pendingHandlers.add(handler);
            }
        } else if (!ignore) {
            // Any other Activity starts the handler as a normal navigation, and shows
            // error_content_is_unavailable if it cannot be started.
            navigateOrShowError(handler, activity, R.string.error_content_is_unavailable, 0);
        }
    }

    public static ActionHandler getSapHandlerFromIntent(Intent i) {
        // Without an "actions" extra the Intent carries no deep link and null is returned.
        if (!i.hasExtra("actions")) {
            return null;
        }

        String actionsJson = i.getStringExtra("actions");

        ActionHandler actionHandler = null;
        try {
            // Any exception from parsing the JSON leaves the result null.
            actionHandler = ActionHandler.CreateHandler(actionsJson);

            Log.d(TAG, "ActionHandler is " + ((actionHandler == null) ? "NULL" : "NOT NULL"));
        } catch (Exception t) {
            // squash unexpected errors
        }

        // only handle navigation handlers for the SapHandler deep-linking usecase
        if (actionHandler != null && !(actionHandler instanceof NavigationHandler)) {
            // Handlers that are not navigation handlers are discarded, so only screens can be
            // opened this way.
            actionHandler = null;
        }

        // The handler is tagged with the root app key before it is returned.
        if (actionHandler != null) {
            ((NavigationHandler) actionHandler).setExtraWithRootAppAssociation();
        }

        return actionHandler;
    }

    public static List<ActionHandler> getSapHandlersFromUri(Uri link) {
        if (link == null) {
            return null;
        }

        // Only URIs with one of the two accepted schemes and the host "sap" are treated as deep
        // links; anything else gives null.
        if (!("sapk6m7qs".equals(link.getScheme()) || "lanmetra".equals(link.getScheme())) || !"sap".equals(link.getHost())) {
            return null;
        }

        List<String> segments = link.getPathSegments();
        if (segments == null || segments.size() <= 0) {
            return null;
        }

        // The first path segment holds the payload; any later segments are ignored.
        String base64Json = segments.get(0);
        return getSapHandlersFromBase64String(base64Json);
    }

    public static List<ActionHandler> getSapHandlersFromBase64String(String base64Json) {
        if (!StringUtil.isNonEmpty(base64Json)) {
            return null;
        }

        String sapJson = null;
        try {
            // The payload uses the URL-safe Base64 alphabet; a decode failure is caught and the
            // method returns null.
            byte[] dataBytes = Base64.decode(base64Json, Base64.URL_SAFE);
            sapJson = new String(dataBytes);
        } catch (Exception e) {
            // squash unexpected errors
        }
        if (!StringUtil.isNonEmpty(sapJson)) {
            return null;
        }

        // return the list of all handlers found in the blob
        ArrayList<ActionHandler> actionHandlers = new ArrayList<>();

        // but, first extract auth data to push it into the NetworkUtil
        {
            // Headers in the payload are applied to NetworkUtil before any handler is created, and
            // they stay applied even if no handler can be built from the payload.
            final AppHandler headerHandler = new AppHandler(ApplicationInstance.getCurrentInstance().appKey);
            headerHandler.safeParseJson(sapJson);

            if (headerHandler.headers != null) {
                for (Map.Entry<String, String> entry : headerHandler.headers.entrySet()) {
                    NameValuePair newHeader = new NameValuePair(entry.getKey(), entry.getValue());
                    // replaceHeader is called once for each entry in the parsed headers map.
                    NetworkUtil.replaceHeader(newHeader);
                }
            }
        }
        // and custom token data
        final AuthDebugHandler authDebugHandler = new AuthDebugHandler();
        // The same JSON is parsed again for custom tokens; the resulting handler is returned only
        // when tokens were found.
        authDebugHandler.safeParseJson(sapJson);

        // Wrapping the object in brackets gives the list form that ActionHandler.CreateHandler
        // takes; for example {"handler":"rss"} becomes [{"handler":"rss"}].
        final String listJson = String.format("[%s]", sapJson);
        ActionHandler actionHandler = null;
        try {
            actionHandler = ActionHandler.CreateHandler(listJson);

            Log.d(TAG, "ActionHandler is " + ((actionHandler == null) ? "NULL" : "NOT NULL"));
        } catch (Exception t) {
            // squash unexpected errors
        }

        // only allow navigation handlers from deep links
        if (actionHandler instanceof NavigationHandler) {
            // The list holds at most two entries: the navigation handler first, then the auth
            // handler. It is empty, not null, when neither is present.
            actionHandlers.add(actionHandler);
        }
        // add custom auth data, if can be processed
        if (authDebugHandler.getCustomTokens() != null) {
            actionHandlers.add(authDebugHandler);
        }

        return actionHandlers;
    }

    public static void queueSapHandler(final ActionHandler actionHandler) {
        // Only navigation handlers are queued; any other ActionHandler, such as the auth handler,
        // is dropped here.
        if (!(actionHandler instanceof NavigationHandler)) {
            return;
        }

        final NavigationHandler handler = (NavigationHandler) actionHandler;
        // Posting to the main looper keeps Activity work on the UI thread; handlers queued from
        // one list are posted in list order.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = TheChurchApp.getCurrentActivity();
                // If a usable Activity is already current, the handler is dispatched right away.
                if (activity != null && !(activity instanceof SplashActivity)) {
                    NavigationHandler.dispatchHandler(activity, handler);
                } else {
                    // Otherwise a one-shot lifecycle listener waits for the next resumed Activity;
                    // each queued handler registers its own listener.
                    TheChurchApp.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                        }

                        @Override
                        public void onActivityStarted(Activity activity) {

                        }

                        @Override
                        public void onActivityResumed(Activity activity) {
                            // Splash resumes are skipped, and the listener stays registered until
                            // a later Activity resumes.
                            if (activity instanceof SplashActivity) {
                                // skip intent, wait until activity is used, and not the splash screen
                            } else {
                                // The listener removes itself first so it fires once, then records
                                // the Activity as current before dispatching to it.
                                TheChurchApp.getApplication().unregisterActivityLifecycleCallbacks(this);
                                TheChurchApp.setCurrentActivity(activity);
                                NavigationHandler.dispatchHandler(activity, handler);
                            }
                        }

                        @Override
                        public void onActivityPaused(Activity activity) {

                        }

                        @Override
                        public void onActivityStopped(Activity activity) {

                        }

                        @Override
                        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                        }

                        @Override
                        public void onActivityDestroyed(Activity activity) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Package-level entry point that the queued runnables and lifecycle callbacks use to reach the
     * private dispatch logic.
     */
    static void dispatchHandler(final Activity activity, NavigationHandler handler) {
        dispatchSapNavHandler(activity, handler);
    }

    public static void queueSapHandlers(List<ActionHandler> handlers) {
        // A null list, such as the result of a rejected deep-link URI, is ignored.
        if (handlers == null) {
            return;
        }
        for (ActionHandler handler : handlers) {
            queueSapHandler(handler);
        }
    }

    @Override
    protected void onParseCompleted() {
        // The fragment is initialized only when its view exists, since initializeContent works
        // with that view.
        super.onParseCompleted();
        HandlerFragment fragment = getFragment();
        if (fragment != null && fragment.getView() != null) {
            fragment.initializeContent();
        }
    }

    @Override
    public void loadDataFailed(LoadError loadError) {
        // The error is shown whenever a fragment exists, even when it has no view.
        super.loadDataFailed(loadError);
        HandlerFragment fragment = getFragment();
        if (fragment != null) {
            fragment.showError(loadError);
        }
    }

    @Override
    public void FeedNotModified(String responseBody, Map<String, String> headers) {
        // A 304-style response still needs the existing content shown, which replaces any loading
        // spinner shown earlier.
        super.FeedNotModified(responseBody, headers);
        HandlerFragment fragment = getFragment();
        if (fragment != null && fragment.getView() != null) {
            fragment.showContent();
        }
    }

    @Override
    protected AuthSession.AuthEvent onReceiveAuthEvent(Intent intent) {
        AuthSession.AuthEvent authEvent = super.onReceiveAuthEvent(intent);
        // Only LOADING changes the screen, by showing the spinner; every event is returned
        // unchanged to the caller.
        switch (authEvent) {
            case LOADING:
                HandlerFragment fragment = getFragment();
                if (fragment != null) {
                    fragment.showLoading();
                }
                break;
        }

        return authEvent;
    }

    @Override
    public String toString() {
        // Returns the name recorded by setHandlerName, which may be null.
        return originalHandler;
    }

    public static NavigationHandler createParceledHandler(Parcel source) {
        // The first two strings are read as the handler name and feed URI, and they decide which
        // subclass is built.
        String handlerName = source.readString();
        String feedUriString = source.readString();
        Uri feedUri = feedUriString == null ? null : Uri.parse(feedUriString);
        // An unknown name falls back to a plain handler that keeps the name and URI, so
        // unparceling never returns null.
        NavigationHandler handler = CreateHandler(handlerName, feedUri);
        if (handler == null) {
            handler = new NavigationHandler();
            handler.handlerName = handlerName;
            handler.feedUri = feedUri;
        }
        // The same parcel is passed on, and reading continues from where the two strings left off.
        handler.readFromParcel(source);
        return handler;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields written here must be read back by readFromParcel in the same order: media
        // flag, presentation style, custom top bar style, top bar style, theme.
        super.writeToParcel(dest, flags);
        dest.writeInt(hasMedia ? 1 : 0);
        // Null enums are written with their default names, because readFromParcel calls valueOf,
        // which needs a non-null name.
        dest.writeString((presentationStyle == null ? PresentationStyle.DEFAULT : presentationStyle).name());
        dest.writeString((customTopBarStyle == null ? TopBarStyle.NONE : customTopBarStyle).name());
        dest.writeString((topBarStyle == null ? getDefaultTopBarStyle() : topBarStyle).name());
        dest.writeString(theme);
    }

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        hasMedia = source.readInt() == 1;
        // Each enum is rebuilt from the name written by writeToParcel.
        presentationStyle = PresentationStyle.valueOf(source.readString());
        customTopBarStyle = TopBarStyle.valueOf(source.readString());
        topBarStyle = TopBarStyle.valueOf(source.readString());
        theme = source.readString();
    }

    public Header.HeaderStyle getHeaderStyle() {
        // With no header, NONE is returned rather than null.
        return header != null ? header.getStyle() : Header.HeaderStyle.NONE;
    }

    public static NavigationHandler CreateHandler(JsonObject json) {
        String handlerName = StringUtil.getJsonString(json, "handler");
        // An exact "list" name is handed to TableHandler's JSON factory, so its other JSON fields
        // are used there.
        if ("list".equals(handlerName)) return TableHandler.CreateHandler(json);
        String url = StringUtil.getJsonString(json, "url");

        // a browser link whose content url is a PDF is opened with the PDF handler
        String contentUrl = StringUtil.getJsonString(json, "contentUrl");
        // A browser link whose contentUrl is a PDF is turned into a PDF handler. For example,
        // handler "internalBrowser" with a contentUrl whose decoded path is "pdf" becomes name
        // "pdf" with the URL set to that contentUrl.
        if (contentUrl != null) {
            Uri uri = Uri.parse(contentUrl);
            if (isPDF(uri)) {
                // Names that do not contain "browser", ignoring case, keep their handler and URL
                // even when the content URL is a PDF.
                if (handlerName != null && handlerName.toLowerCase().contains("browser")) {
                    handlerName = "pdf";
                    url = contentUrl;
                }
            }
        }
        // Uses the string overload, so a missing url gives a null feed URI and a name that matches
        // nothing gives null.
        return CreateHandler(handlerName, url);
    }

    public void forceExternal() {
        // Only the InternalBrowser type is changed; every other type stays as it is.
        if (type == HandlerType.InternalBrowser) {
            type = HandlerType.ExternalBrowser;
        }
    }
}
