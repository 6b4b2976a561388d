package com.lanmetra.util.trigger;

/**
 * The UI place a server-defined trigger belongs to; its feed name is the lower-case constant name
 * ("chat", "kebabmenu").
 */
public enum TriggerKey {
    /** The chat menu item. */
    CHAT,
    /** The overflow (kebab) menu button. */
    KEBABMENU;

    /** The key for a feed name (any case), or null when there is none of that name. */
    static TriggerKey fromName(String name) {
        if (name == null) {
            return null;
        }
        // Matches "chat", "CHAT" or "Chat" alike. Any other name gives null, which leaves the
        // trigger without a key.
        for (TriggerKey key : values()) {
            if (key.name().equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }
}
