package com.lanmetra.thechurchapp.handlers.internal.auth;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

import java.util.Map;

/**
 * Custom auth tokens a deep link may carry for debugging: {"customTokens": {"name": "token"}}.
 */
public class AuthDebugHandler extends ActionHandler {
    /**
     * Filled by Gson from the deep link's JSON; it stays null when the link has no customTokens.
     */
    @Expose
    private Map<String, String> customTokens;

    public AuthDebugHandler() {
        super();
    }

    /** The tokens the deep link carried, or null when it carried none. */
    public Map<String, String> getCustomTokens() {
        return customTokens;
    }
}
