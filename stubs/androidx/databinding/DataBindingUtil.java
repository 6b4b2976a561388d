// Stand-in for androidx data binding's DataBindingUtil (the data binding runtime is not served
// here). setContentView sets the layout as the activity's content, as the real one does; no
// generated binding exists for the app's plain layouts, so, like the real one for a layout it has
// no binding for, it returns null.
package androidx.databinding;

import android.app.Activity;

public class DataBindingUtil {

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        return null;
    }
}
