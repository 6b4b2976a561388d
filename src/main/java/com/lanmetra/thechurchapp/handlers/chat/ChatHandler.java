package com.lanmetra.thechurchapp.handlers.chat;

import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;

/**
 * Opens the chat, a React Native module screen ("chat").
 */
public class ChatHandler extends ReactNativeHandler {

    public ChatHandler() {
        super();
    }
}
