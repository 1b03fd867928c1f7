// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics is not served):
// only the members the app calls. Nothing is sent anywhere; messages and exceptions go to the
// device log while collection is enabled.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private static final String TAG = "FirebaseCrashlytics";

    private volatile boolean collectionEnabled = true;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        if (collectionEnabled) Log.i(TAG, String.valueOf(message));
    }

    public void recordException(Throwable throwable) {
        if (collectionEnabled && throwable != null) Log.w(TAG, "Recorded exception", throwable);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
