/*
 * A HomeScreenUpdater subclass that adds nothing and forwards the context and sync type to its
 * constructor.
 */
package tasks;

import android.content.Context;

import se.elvinix.tvlibrary.core.data.HomeScreenUpdater;

public final class ChannelSyncTask extends HomeScreenUpdater {

    public ChannelSyncTask(Context context, int syncType) {
        super(context, syncType);
    }
    
};
