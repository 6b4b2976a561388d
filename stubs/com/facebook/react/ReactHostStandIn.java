// Stand-in for the React Native host (ReactInstanceManager starting the JS app module, and the
// RCTDeviceEventEmitter that delivers events to JS). React Native and its JS runtime cannot run
// here, so this host records what it is handed, in order, and logs it.
package com.facebook.react;

import android.os.Bundle;
import android.util.Log;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactHostStandIn {

    private static final String TAG = "ReactHostStandIn";

    public static final String KIND_START = "start";
    public static final String KIND_EVENT = "event";
    public static final String KIND_TASK = "task";

    /** One thing handed to the host: a module start or an event, with its payload. */
    public static class Record {
        public final String kind;
        public final String name;
        public final Object payload;

        Record(String kind, String name, Object payload) {
            this.kind = kind;
            this.name = name;
            this.payload = payload;
        }
    }

    private static final List<Record> records = new ArrayList<>();

    /** Starts the JS app module moduleName with its initial properties. */
    public static synchronized void startApplication(String moduleName, Bundle initialProperties) {
        records.add(new Record(KIND_START, moduleName, initialProperties));
        Log.i(TAG, "start " + moduleName + " " + initialProperties);
    }

    /** Emits eventName with data to JS listeners. */
    public static synchronized void emit(String eventName, Object data) {
        records.add(new Record(KIND_EVENT, eventName, data));
        Log.i(TAG, "event " + eventName + " " + data);
    }

    /** Starts the headless JS task taskKey with its data. */
    public static synchronized void startHeadlessTask(String taskKey, Object data) {
        records.add(new Record(KIND_TASK, taskKey, data));
        Log.i(TAG, "task " + taskKey + " " + data);
    }

    /** Starts the headless JS task that config describes (its getters are package-private). */
    public static void startHeadlessTask(HeadlessJsTaskConfig config) {
        try {
            Method getTaskKey = HeadlessJsTaskConfig.class.getDeclaredMethod("getTaskKey");
            Method getData = HeadlessJsTaskConfig.class.getDeclaredMethod("getData");
            getTaskKey.setAccessible(true);
            getData.setAccessible(true);
            startHeadlessTask((String) getTaskKey.invoke(config), getData.invoke(config));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Everything handed to the host so far, oldest first. */
    public static synchronized List<Record> getRecords() {
        return Collections.unmodifiableList(new ArrayList<>(records));
    }
}
