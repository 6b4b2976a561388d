package com.lanmetra.thechurchapp.handlers.chat;

import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;

/**
 * Opens the chat, a React Native module screen ("chat").
 */
public class ChatHandler extends ReactNativeHandler {

    /** Named "chat" when made in code, so it is created again from its parcel. */
    public ChatHandler() {
        super();
        // Set after super(), so toJson and writeToParcel write "chat" as the handler name.
        setHandlerName("chat");
    }
}
