/*
 * a() shuts down a LinkedHashMap of d0_2 objects. For each one it closes the values that model
 * holds, calls the model's own a(), and it empties the map once all models are done.
 */
package androidx.lifecycle;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class h0_2 {

    public final LinkedHashMap a = new LinkedHashMap();

    public final void a() {
        Iterator it = this.a.values().iterator();
        while (it.hasNext()) {
            d0_2 model = (d0_2) it.next();
            HashMap tags = model.a;
            if (tags != null) {
                // Iteration holds the same HashMap as the lock, and only values that are Closeable
                // are closed; all other values are left alone.
                synchronized (tags) {
                    for (Object obj : model.a.values()) {
                        if (obj instanceof Closeable) {
                            try {
                                ((Closeable) obj).close();
                            } catch (IOException e) {
                                // A wrapped IOException ends a() at once, so later models are not
                                // closed and the map is not cleared.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
            LinkedHashSet closeables = model.b;
            if (closeables != null) {
                synchronized (closeables) {
                    Iterator closeableIterator = model.b.iterator();
                    while (closeableIterator.hasNext()) {
                        Closeable closeable = (Closeable) closeableIterator.next();
                        // A member of the set is closed only when android.support.v4.media.a_2.d
                        // returns true for it.
                        if (android.support.v4.media.a_2.d(closeable)) {
                            try {
                                closeable.close();
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
            model.a();
        }
        // The map is cleared only after the loop, so every model stays reachable in it while it is
        // being closed.
        this.a.clear();
    }
}
