package com.lanmetra.util.trigger;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Server-defined UI triggers of an app instance (the setup feed's "triggers" array): messages shown
 * once, each pointing at a place in the UI.
 *
 * Each entry is {"key": "chat"|"kebabmenu", "message": "..."}; an entry without a known key is not
 * tied to a view. A keyed trigger is armed by fire(key, anchorViewId) when its place is on screen;
 * fireAll(activity) then shows every armed trigger (and every trigger without a key) that has not
 * been shown: next to its anchor view when the activity has it, otherwise as a toast.
 */
public class TriggerManager {

    private static final String TAG = "TriggerManager";
    private static final String KEY_KEY = "key";
    private static final String KEY_MESSAGE = "message";

    /**
     * One parsed entry. Only parseJson creates triggers, and each starts unshown. fireAll sets
     * shown once, so a trigger is displayed at most once until the next parse.
     */
    private static class Trigger {
        final TriggerKey key;
        final String message;
        boolean armed;
        int anchorViewId;
        boolean shown;

        Trigger(TriggerKey key, String message) {
            this.key = key;
            this.message = message;
            // A trigger without a key has no place to wait for.
            this.armed = (key == null);
        }
    }

    private final List<Trigger> triggers = new ArrayList<>();

    public TriggerManager() {
    }

    /**
     * Replaces the triggers with those of a "triggers" array. Entries without a message are skipped.
     *
     * @throws JSONException when the data is not a JSON array
     */
    public synchronized void parseJson(String data) throws JSONException {
        JSONArray array = new JSONArray(data);
        // Cleared only after the array has parsed, so a malformed feed throws first and leaves the
        // previous triggers in place.
        triggers.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            // A missing message, a JSON null message or one of only whitespace skips the entry.
            if (entry == null || entry.isNull(KEY_MESSAGE)) {
                continue;
            }
            String message = entry.optString(KEY_MESSAGE, "");
            if (message.trim().isEmpty()) {
                continue;
            }
            // A missing, null or unknown key gives an unkeyed trigger, which is armed from the
            // start.
            String keyName = entry.isNull(KEY_KEY) ? null : entry.optString(KEY_KEY, null);
            triggers.add(new Trigger(TriggerKey.fromName(keyName), message));
        }
    }

    /** Arms the unshown triggers of that key, to be shown next to the view with that id. */
    public synchronized void fire(TriggerKey key, int anchorViewId) {
        for (Trigger trigger : triggers) {
            if (trigger.key == key && !trigger.shown) {
                trigger.armed = true;
                trigger.anchorViewId = anchorViewId;
            }
        }
    }

    /** Shows every armed trigger not yet shown over the activity (nothing without an activity). */
    public void fireAll(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final List<Trigger> due = new ArrayList<>();
        // Shown is marked under the lock before posting, so two concurrent fireAll calls never
        // show the same trigger twice.
        synchronized (this) {
            for (Trigger trigger : triggers) {
                if (trigger.armed && !trigger.shown) {
                    trigger.shown = true;
                    due.add(trigger);
                }
            }
        }
        if (due.isEmpty()) {
            return;
        }
        // runOnUiThread runs the block at once when already on the UI thread, and posts it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Trigger trigger : due) {
                    show(activity, trigger);
                }
            }
        });
    }

    private static void show(Activity activity, Trigger trigger) {
        Log.d(TAG, "Showing trigger " + trigger.key + ": " + trigger.message);
        // Id 0 means no anchor was given, which is the case for unkeyed triggers. A view that is
        // missing or not attached to a window falls back to a toast.
        View anchor = trigger.anchorViewId != 0 ? activity.findViewById(trigger.anchorViewId) : null;
        if (anchor != null && anchor.getWindowToken() != null) {
            TextView text = new TextView(activity);
            text.setText(trigger.message);
            // 12dp in pixels, e.g. 36 px at density 3.0.
            int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
            text.setPadding(padding, padding, padding, padding);
            text.setBackgroundColor(0xEE222222);
            text.setTextColor(0xFFFFFFFF);
            // Focusable, so a tap outside or the back key dismisses the popup.
            PopupWindow popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popup.setOutsideTouchable(true);
            popup.showAsDropDown(anchor, 0, 0, Gravity.END);
        } else {
            Toast.makeText(activity, trigger.message, Toast.LENGTH_LONG).show();
        }
    }
}
