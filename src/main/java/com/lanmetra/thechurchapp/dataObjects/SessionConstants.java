package com.lanmetra.thechurchapp.dataObjects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the session feed hands back when a session starts (POST to the "session_url" constant).
 */
public class SessionConstants {

    private static final String KEY_SESSION_ID = "session_id";

    private final String sessionId;

    /**
     * Instances are made only by fromJson.
     */
    private SessionConstants(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Parses the session feed, a JSON object such as {"session_id": "abc"}.
     *
     * @throws JSONException when the data is not a JSON object
     */
    public static SessionConstants fromJson(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        // isNull keeps a JSON null from becoming the text "null". A numeric id is turned into
        // text.
        String sessionId = json.isNull(KEY_SESSION_ID) ? null : json.optString(KEY_SESSION_ID, null);
        return new SessionConstants(sessionId);
    }

    /** The session id, sent as the "sap-session-id" header; null when the feed had none. */
    public String getSessionId() {
        return sessionId;
    }
}
