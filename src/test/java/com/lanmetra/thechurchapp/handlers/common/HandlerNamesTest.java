/*
 * Checks how NavigationHandler.CreateHandler maps handler names to subclasses, and that a handler
 * keeps its class and settings through a Parcel. One case checks a handler with title, theme and
 * top bar style; the other checks a plain handler whose name matches no class.
 */
package com.lanmetra.thechurchapp.handlers.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandlerNamesTest {
    @Test
    public void firstMatchingNameDecidesTheClass() {
        // Pairs of a name and the expected simple class name; near names such as
        // "inbox"/"inboxDetail" and "note"/"notes", "detail" going to MediaDetailHandler, and the
        // upper-case "APP" check which name wins when several could match.
        String[][] cases = {
                {"eventDetail", "EventDetailHandler"}, {"mediaDetail", "MediaDetailHandler"}, {"detail", "MediaDetailHandler"},
                {"inboxDetail", "InboxDetailHandler"}, {"inbox", "InboxHandler"}, {"notes", "NoteListHandler"},
                {"note", "NoteHandler"}, {"playlist", "PlaylistHandler"}, {"APP", "AppHandler"},
                {"appUser", "AppUserHandler"}, {"chat", "ChatHandler"},
        };
        for (String[] c : cases) {
            // The name is the failure message; a listed name that returns null fails here with a
            // NullPointerException.
            assertEquals(c[0], c[1], NavigationHandler.CreateHandler(c[0], (String) null).getClass().getSimpleName());
        }
        // A name that matches nothing gives null rather than a plain handler.
        assertNull(NavigationHandler.CreateHandler("unknown", (String) null));
    }

    @Test
    public void handlerSurvivesTheParcel() {
        // A subclass is used, so the parcel has to bring back the same class and not just the base
        // type.
        NavigationHandler handler = NavigationHandler.CreateHandler("inboxDetail", "https://example.org/inbox/7");
        handler.setTitle("Welcome");
        handler.theme = "dark";
        handler.topBarStyle = TopBarStyle.HIDDEN;
        Parcel parcel = Parcel.obtain();
        // writeParcelable records the class before the contents, which lets readParcelable rebuild
        // the subclass through the given class loader.
        parcel.writeParcelable(handler, 0);
        parcel.setDataPosition(0);
        NavigationHandler read = parcel.readParcelable(getClass().getClassLoader(), NavigationHandler.class);
        assertEquals(handler.getClass(), read.getClass());
        // Besides equality, the title, theme and top bar style are each checked after the round
        // trip.
        assertEquals(handler, read);
        assertEquals("Welcome", read.getTitle());
        assertEquals("dark", read.theme);
        assertEquals(TopBarStyle.HIDDEN, read.topBarStyle);

        // one whose name matches no handler class (copy()'s fallback) comes back as a plain handler
        NavigationHandler plain = new NavigationHandler();
        plain.setHandlerName("unknown");
        // A fresh Parcel, so the second read does not start from the first handler's data.
        parcel = Parcel.obtain();
        parcel.writeParcelable(plain, 0);
        parcel.setDataPosition(0);
        assertEquals(plain, parcel.readParcelable(getClass().getClassLoader(), NavigationHandler.class));
    }
}
