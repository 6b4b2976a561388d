package com.lanmetra.thechurchapp.auth;

/**
 * The login session of one auth provider of an app instance: the provider's id and, once the user
 * has signed in with it, the access token. A remembered session is kept when the app data is not
 * being cleared.
 */
public class AuthSession {

    /** What an auth broadcast tells a handler about the session. */
    public enum AuthEvent {
        NONE,
        LOADING,
        LOGGED_IN,
        LOGGED_OUT,
        FAILED
    }

    private final String providerId;
    private String accessToken;
    /** Where the provider's tokens are fetched ("token_url"), when it has one. */
    String tokenUrl;
    private boolean remembered;

    /**
     * A new session is signed out and has no token url.
     */
    public AuthSession(String providerId) {
        this.providerId = providerId;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    /** The access token while signed in, else null. */
    public String accessToken() {
        return accessToken;
    }

    /** Signs the session out: the access token is dropped. */
    public void clear() {
        // The provider id and the token url stay; only the sign-in is dropped.
        accessToken = null;
    }

    public void setRemembered(boolean remembered) {
        this.remembered = remembered;
    }
}
