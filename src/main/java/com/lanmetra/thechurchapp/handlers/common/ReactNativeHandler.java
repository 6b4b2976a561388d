package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.ReactPlatformBridge;

import java.util.Map;

/**
 * Opens a React Native module screen; the module is named by the handler name. Its content is a
 * ReactNativeHandlerFragment. A module command (a JSON object with a "name", such as
 * "handle_notification") goes to JS when that content is shown.
 */
public class ReactNativeHandler extends NavigationHandler {
    /**
     * Built on the first getFragment and kept until resetFragment drops it.
     */
    private ReactNativeHandlerFragment fragment;

    @Expose
    protected JsonObject moduleCommand;

    public ReactNativeHandler() {
        super();
    }

    public void setModuleCommand(JsonObject moduleCommand) {
        this.moduleCommand = moduleCommand;
    }

    /** Hands the module command to JS as a common module command; booleans stay booleans. */
    void dispatchModuleCommand() {
        // Without a command nothing is sent to JS.
        if (moduleCommand == null) {
            return;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, JsonElement> entry : moduleCommand.entrySet()) {
            JsonElement value = entry.getValue();
            // Booleans are checked first, because getAsString would turn them into the text "true"
            // or "false".
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                bundle.putBoolean(entry.getKey(), value.getAsBoolean());
            } else if (value.isJsonPrimitive()) {
                bundle.putString(entry.getKey(), value.getAsString());
            } else {
                // Objects, arrays and JSON null go in as their JSON text.
                bundle.putString(entry.getKey(), value.toString());
            }
        }
        ReactPlatformBridge.dispatchCommonModuleCommand(bundle);
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new ReactNativeHandlerFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }
}
