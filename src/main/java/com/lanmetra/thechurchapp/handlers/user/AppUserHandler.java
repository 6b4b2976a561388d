package com.lanmetra.thechurchapp.handlers.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The app user ("appUser"), from the setup feed's "app_user" object, with the user's SAP token
 * ("sap_token").
 */
public class AppUserHandler extends NavigationHandler {
    /**
     * Read from and written as the JSON key "sap_token".
     */
    @Expose
    @SerializedName("sap_token")
    private String sapToken;

    public AppUserHandler() {
        super();
    }

    /** A user read from JSON; fields the JSON lacks stay unset. */
    public static AppUserHandler createWithJson(String json) {
        AppUserHandler user = new AppUserHandler();
        // Fields the JSON lacks keep their defaults, so the token stays null without "sap_token".
        user.safeParseJson(json);
        return user;
    }

    public String getSapToken() {
        return sapToken;
    }

    /** Replaces the user's SAP token; null signs the token out. */
    public void setSapToken(String sapToken) {
        this.sapToken = sapToken;
    }
}
