package com.lanmetra.thechurchapp.handlers.sharing;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Shares content with other apps, as plain text ("defaultShare") or as HTML ("htmlShare").
 */
public class ShareHandler extends NavigationHandler {

    public enum ShareType {
        DEFAULT_SHARE,
        HTML_SHARE
    }

    /**
     * Fixed at construction: DEFAULT_SHARE shares plain text, HTML_SHARE shares HTML.
     */
    protected final ShareType shareType;

    public ShareHandler(ShareType shareType) {
        super();
        this.shareType = shareType;
    }
}
