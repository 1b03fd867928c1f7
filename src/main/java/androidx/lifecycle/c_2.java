/*
 * Every callback overridden here only hands its arguments, with their parameter names, to ce.j_2.e
 * and does nothing more. Subclasses such as h_2.a_2 override just the callbacks they need.
 */
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class c_2 implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        ce.j_2.e(activity, "activity");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ce.j_2.e(activity, "activity");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ce.j_2.e(activity, "activity");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ce.j_2.e(activity, "activity");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        ce.j_2.e(activity, "activity");
        ce.j_2.e(bundle, "outState");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ce.j_2.e(activity, "activity");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ce.j_2.e(activity, "activity");
    }
}
