package app.crash;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The app's part of the merged app.diagnostics.CrashlyticsSupport (whose other members are
 * Crashlytics, measurement and HEIF-extractor internals and stay out of the build): crash logging.
 */
public final class CrashlyticsSupport {
    /** The message is always logged; an exception is recorded only when it is not null. */
    public static void logException(String message, Exception exception) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(message);
        if (exception != null) {
            crashlytics.recordException(exception);
        }
    }
}
