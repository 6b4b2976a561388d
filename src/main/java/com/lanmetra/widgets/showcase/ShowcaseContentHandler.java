package com.lanmetra.widgets.showcase;

/**
 * The onboarding showcase of an app: its content feed and the mode saying when it is shown
 * (2: launched automatically once the app is set up). It is presented as a prompt, so its handler
 * name is "prompt" and a parcelled copy comes back from NavigationHandler.CreateHandler as a
 * PromptHandler on the same feed.
 */
public class ShowcaseContentHandler extends PromptHandler {

    public static final String HANDLER_NAME = "prompt";

    /**
     * Held only on this object. Per the class comment, a parcelled copy comes back as a
     * PromptHandler without it.
     */
    private final int mode;

    public ShowcaseContentHandler(String feedUrl, int mode) {
        super();
        this.mode = mode;
        setHandlerName(HANDLER_NAME);
        setFeedUri(feedUrl);
    }

    public int getMode() {
        return mode;
    }
}
