/*
 * Remote media entry whose getDuration invokes its loader's c() and then reports -1 as the
 * duration whatever that call does.
 */
package app.media2;

import be.a_2;
import nd.w_2;

public final class RemoteItem extends Item {
    public final a_2<w_2> loader;

    public RemoteItem(String name, a_2<w_2> loader) {
        super(name);
        this.loader = loader;
    }

    @Override
    public final long getDuration() {
        loader.c();
        return -1;
    }
}
