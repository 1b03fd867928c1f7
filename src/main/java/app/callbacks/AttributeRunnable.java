/*
 * Runnable that holds three untyped operands and a task type, and in run casts the operands to
 * whatever that type expects. Type 0 passes an entry's index and period id, plus a session, to the
 * key object's c0. Every other type stores a string key and value as a custom crash-report
 * attribute.
 */
package app.callbacks;

import android.content.Context;
import android.util.Log;

import crashlytics.CrashReportClient;
import crashlytics.MetadataStore;

// Runnable that runs one of several deferred tasks, chosen by taskType.
public final class AttributeRunnable implements Runnable {

    /**
     * Any value other than 0 selects the custom-attribute task.
     */
    public final int taskType;
    public final Object target;
    public final Object key;
    public final Object value;

    public AttributeRunnable(Object target, Object key, Object value, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0: {
                androidx.media3.exoplayer.drm.a_2.a_3 entry = (androidx.media3.exoplayer.drm.a_2.a_3) this.target;
                androidx.media3.exoplayer.drm.i_2 session = (androidx.media3.exoplayer.drm.i_2) this.value;
                int index = entry.a;
                androidx.media3.exoplayer.source.i_2.b_2 mediaPeriodId = entry.b;
                ((androidx.media3.exoplayer.drm.a_2) this.key).c0(index, mediaPeriodId, session);
                break;
            }
            default: {
                CrashReportClient client = (CrashReportClient) this.target;
                String key = (String) this.key;
                String value = (String) this.value;
                MetadataStore metadata = client.metadataStore;
                metadata.getClass();
                try {
                    metadata.userMetadata.customKeys.setKey(key, value);
                } catch (IllegalArgumentException e) {
                    Context context = metadata.context;
                    // A rejected key is rethrown only when bit 2 of the application's flags is
                    // set; otherwise the error is logged, the attribute is dropped and run returns
                    // normally.
                    if (context != null && (context.getApplicationInfo().flags & 2) != 0) {
                        throw e;
                    }
                    Log.e("FirebaseCrashlytics", "Attempting to set custom attribute with null key, ignoring.", null);
                }
                break;
            }
        }
    }
}
