// Stand-in for the renamed copy (s8.a_2) of React Native's HeadlessJsTaskConfig: the served class
// with its task key and data readable by the React Native host stand-in, which runs the task.
package s8;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class a_2 extends HeadlessJsTaskConfig {
    public final String taskKey;
    public final WritableMap data;

    public a_2(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        super(taskKey, data, timeout, allowedInForeground);
        this.taskKey = taskKey;
        this.data = data;
    }
}
