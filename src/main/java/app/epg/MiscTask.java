/*
 * Runnable whose type picks a deferred action. Type 0 applies a chosen option index to the sources
 * screen and refreshes its summary, and 1 counts down a pending counter. Any other type opens the
 * setup screen from a weakly held context, doing nothing once that context has been collected.
 */
package app.epg;

import android.content.Context;
import android.content.Intent;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import se.elvinix.tvlibrary.core.ui.SetupActivity;

public final class MiscTask implements Runnable {
    public final int type;
    public final Object target;
    public final Object value;

    public MiscTask(Object target, int type, Object value) {
        this.type = type;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                OptionSelectedCallback callback = (OptionSelectedCallback) this.target;
                Integer index = (Integer) this.value;
                SourcesFragment fragment = callback.fragment;
                // A null index passes null to P; otherwise it must be a valid index into
                // OPTION_VALUES.
                fragment.optionPreference.P(index != null ? SourcesFragment.OPTION_VALUES[index.intValue()] : null);
                fragment.updateSummary();
                break;
            case 1:
                events.PendingCounter counter = (events.PendingCounter) this.target;
                // With remaining 3, the third run reaches 0 and completes with value; further runs
                // go negative and never complete again.
                if (--counter.remaining == 0) {
                    counter.complete(this.value);
                }
                break;
            default:
                Reference reference = (WeakReference) this.target;
                Context context = (Context) this.value;
                Context context2 = (Context) reference.get();
                if (context2 != null) {
                    context2.startActivity(new Intent(context, SetupActivity.class).setFlags(268468224).putExtra("FROM_HOME", true));
                }
                break;
        }
    }
}
