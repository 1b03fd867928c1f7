package app.epg;

import androidx.work.impl.WorkDatabase;

import java.util.Iterator;

/**
 * WorkManager's own cancel-by-name step, split from DeferredAction (the merged class): it uses
 * WorkManager internals, so this file stays out of the build; the real WorkManager does this.
 */
public final class WorkCancelRunnable implements Runnable {
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    public WorkCancelRunnable(Object first, Object second, Object third) {
        this.firstArg = first;
        this.secondArg = second;
        this.thirdArg = third;
    }

    @Override
    public final void run() {
        switch (0) {
        default: {
            WorkDatabase workDatabase = (WorkDatabase) this.firstArg;
            String name = (String) this.secondArg;
            f5.z0_2 workManager = (f5.z0_2) this.thirdArg;
            // Each string returned for name is passed to n5.e_2.a. An empty result does nothing.
            Iterator it = workDatabase.x().y(name).iterator();
            while (it.hasNext()) {
                n5.e_2.a(workManager, (String) it.next());
            }
            return;
        }
        }
    }
}
