package com.lanmetra.util;

import com.google.gson.annotations.Expose;

/**
 * What is shared for a piece of content: the link to it.
 */
public class SharingData {
    @Expose
    public String url;

    /**
     * False for a null or empty url. Any non-empty text counts, even whitespace.
     */
    public boolean isShareable() {
        return StringUtil.isNotEmpty(url);
    }
}
