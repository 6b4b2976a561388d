package showcase;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtil;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

/**
 * The onboarding showcase, configured by the root app's setup constants: "showcase_url" (its
 * content feed; the showcase is enabled when it is set) and "showcase_mode" (2: launched
 * automatically after setup, see ApplicationInstance.dispatchTriggers).
 */
public class ShowcaseUtil {

    private static final String KEY_SHOWCASE_URL = "showcase_url";
    private static final String KEY_SHOWCASE_MODE = "showcase_mode";

    /**
     * The last built showcase, with the url and mode it was built from. Callers get the same
     * object while the constants stay the same.
     */
    private static ShowcaseContentHandler currentShowcase = null;
    private static String currentUrl = null;
    private static int currentMode = 0;

    public static boolean isEnabled() {
        return StringUtil.isNotEmpty(getConstant(KEY_SHOWCASE_URL));
    }

    /**
     * The showcase the root app's constants describe, or null when none is configured. The same
     * object is returned while its url and mode stay unchanged.
     */
    public static ShowcaseContentHandler getCurrentShowcase() {
        String url = getConstant(KEY_SHOWCASE_URL);
        // Having no url also clears the cache, so a url that comes back later builds a fresh
        // handler even when it equals the old one.
        if (!StringUtil.isNotEmpty(url)) {
            currentShowcase = null;
            currentUrl = null;
            return null;
        }

        int mode = parseMode(getConstant(KEY_SHOWCASE_MODE));
        // A changed url or mode gives a new object. For example, mode going from 0 to 2 replaces
        // the handler launch() may have stored on the root.
        if (currentShowcase == null || !url.equals(currentUrl) || mode != currentMode) {
            currentShowcase = new ShowcaseContentHandler(url, mode);
            currentUrl = url;
            currentMode = mode;
        }
        return currentShowcase;
    }

    /**
     * Marks the current showcase as the root instance's active one and opens it.
     */
    public static void launch() {
        ShowcaseContentHandler showcase = getCurrentShowcase();
        ApplicationInstance root = ApplicationInstance.getRootInstance();
        if (showcase == null || root == null) {
            return;
        }

        // Stored first, so it is already set by the time navigate runs.
        root.activeShowcaseHandler = showcase;
        NavigationHandler.navigate(showcase, TheChurchApp.getCurrentActivity());
    }

    private static String getConstant(String key) {
        ApplicationInstance root = ApplicationInstance.getRootInstance();
        return root != null ? root.getConstant(key) : null;
    }

    private static int parseMode(String value) {
        // A missing or non-numeric mode counts as 0. Surrounding spaces are allowed, so " 2 "
        // gives 2.
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
