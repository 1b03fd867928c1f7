/*
 * Records that a channel was watched in the content provider and then asks for a home-screen
 * resync. run copies the channel into a new record stamped with the current time and sets
 * watchedCategory from lastWatchedTime. It then updates the row at ChannelContract.CONTENT_URI
 * plus the channel id, and broadcasts a TaskReceiver intent that carries the controller's
 * syncMode.
 */
package app.playback;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.catalog.provider.Channel;
import app.epg.db.ChannelDao;
import app.db.ChannelContract;
import app.settings.UriHelper;

import se.elvinix.tvlibrary.core.data.TaskReceiver;

public final class LastWatchedUpdater implements Runnable {
    public final PlaybackController syncSettings;
    public final Context context;
    public final Channel watchedItem;
    public final Long lastWatchedTime;

    public LastWatchedUpdater(PlaybackController syncSettings, Context context, Channel watchedItem, Long lastWatchedTime) {
        this.syncSettings = syncSettings;
        this.context = context;
        this.watchedItem = watchedItem;
        this.lastWatchedTime = lastWatchedTime;
    }

    @Override
    public void run() {
        PlaybackController syncSettings = this.syncSettings;
        Channel watchedItem = this.watchedItem;
        Long lastWatchedTime = this.lastWatchedTime;
        Context context = this.context;

        // Without a context there is no resolver to write through and nothing to broadcast from,
        // so run returns.
        if (context == null) {
            return;
        }

        // A failure while building, updating or broadcasting is logged and swallowed. If the
        // update throws, the sync broadcast is skipped.
        try {
            Channel.Builder builder = new ChannelDao.ChannelRecordBuilder()
                    .from(watchedItem)
                    .modifiedAt(System.currentTimeMillis());
            // lastWatchedTime is stored as given, including null.
            // The live screen hands in the category the channel was watched in.
            builder.watchedCategory = lastWatchedTime;
            Channel update = builder.build();
            ContentResolver contentResolver = context.getContentResolver();
            long id = update.id;
            Uri baseUri = UriHelper.BASE_URI;
            contentResolver.update(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, id), ChannelDao.toContentValuesWithWatch(update), null, null);


            // After updating last watched time we have to synchronize it with home screen
            Intent syncIntent = new Intent(context, TaskReceiver.class);
            // The broadcast is sent even if the update matched no rows, because the returned row
            // count is not checked.
            syncIntent.putExtra("sync_internal", syncSettings.syncMode);
            syncIntent.setAction("se.elvinix.intent.TASK_START_HOMESCREEN_SYNC");
            context.sendBroadcast(syncIntent);
        } catch (Exception e) {
            Log.e("th.w", "Error while setting last watched time", e);
        }
    }
}
