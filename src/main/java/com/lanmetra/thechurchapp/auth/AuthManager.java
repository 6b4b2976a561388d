package com.lanmetra.thechurchapp.auth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The auth providers of one app instance (the setup feed's "auth_providers" array) and a login
 * session for each of them.
 */
public class AuthManager {

    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN_URL = "token_url";

    private final Map<String, AuthSession> sessions = new LinkedHashMap<>();

    public AuthManager() {
    }

    /**
     * Applies an "auth_providers" array such as [{"id": "church-login", ...}]. A provider that was
     * already known keeps its session; providers no longer listed lose theirs. Entries without an id
     * are skipped.
     *
     * @throws JSONException when the data is not a JSON array
     */
    public synchronized void parseJson(String data) throws JSONException {
        // Text that is not an array throws here, before any session is changed.
        JSONArray providers = new JSONArray(data);
        Map<String, AuthSession> parsed = new LinkedHashMap<>();
        for (int i = 0; i < providers.length(); i++) {
            JSONObject provider = providers.optJSONObject(i);
            // isNull is true both for a missing id and for a JSON null.
            if (provider == null || provider.isNull(KEY_ID)) {
                continue;
            }
            // optString turns a numeric id such as 7 into "7".
            String id = provider.optString(KEY_ID, null);
            if (id == null || id.isEmpty()) {
                continue;
            }
            // Reusing the known session keeps the user signed in across a refresh of the provider
            // list.
            AuthSession session = sessions.get(id);
            session = session != null ? session : new AuthSession(id);
            // Set on every parse, so it becomes null when the provider no longer gives a token
            // url.
            session.tokenUrl = provider.optString(KEY_TOKEN_URL, null);
            // A repeated id keeps the position of its first entry, and the later entry's token url
            // wins.
            parsed.put(id, session);
        }
        // The old sessions are replaced only after the whole array has been read.
        sessions.clear();
        sessions.putAll(parsed);
    }

    /** The session of the provider with this id, or null when the provider is not known. */
    public synchronized AuthSession getSession(String providerId) {
        return sessions.get(providerId);
    }

    /** The sessions of all providers, in feed order; empty before any provider was parsed. */
    public synchronized List<AuthSession> getSessions() {
        // This is a copy, so callers can iterate over it without holding the lock.
        return new ArrayList<>(sessions.values());
    }
}
