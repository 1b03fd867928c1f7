/*
 * Turns digits typed on the remote into a channel and tunes to it after a pause. startRunnable
 * starts a SearchThread and stores it as the current worker. That thread looks up channels by
 * number, picks a match, posts a highlighted number indicator to the main thread, saves the match
 * in result and re-arms refreshRunnable for three seconds. If the delay runs out without a newer
 * search, refreshRunnable plays the saved channel or resets the input holder.
 */
package app.epg;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.quanotec.sparkle.R;

public final class EpgSearchController {
    public final app.settings.TvSettings client;
    public final ResetHolder host;
    public final app.epg.db.ChannelLoader repo;
    public String query;
    /**
     * Marks the latest search; older threads compare themselves against it and drop their results.
     * It is volatile because worker threads read it.
     */
    public volatile SearchThread worker;
    /**
     * Channel picked by the last accepted search, or null; refreshRunnable reads it once the delay
     * ends.
     */
    public app.catalog.provider.Channel result;
    public final Handler workerHandler = new Handler();
    /**
     * new Handler() binds to the constructing thread's looper, so refreshRunnable runs there even
     * though the search thread posts it.
     */
    public final Handler delayHandler = new Handler();
    public final Runnable startRunnable = new Runnable() {

        @Override //  java.lang.Runnable
        public final void run() {
            EpgSearchController epgSearchController = EpgSearchController.this;
            // Replacing worker before the thread starts makes any older thread that is still
            // running fail its newest-search check.
            SearchThread searchThread = new SearchThread(epgSearchController.repo, epgSearchController.client.getSourceIds(true), epgSearchController.query, new SearchThread.SearchListener(epgSearchController));
            epgSearchController.worker = searchThread;
            searchThread.start();
        }
    };
    public final Runnable refreshRunnable = new Runnable() {

        @Override //  java.lang.Runnable
        public final void run() {
            EpgSearchController epgSearchController = EpgSearchController.this;
            ResetHolder resetHolder = epgSearchController.host;
            if (resetHolder != null) {
                app.catalog.provider.Channel channel = epgSearchController.result;
                if (channel != null) {
                    EpgPlaybackFragment epgPlaybackFragment = resetHolder.owner;
                    // Plays the matched channel through its content URI, then clears both pending
                    // input fields so the next key press starts a new number.
                    epgPlaybackFragment.playUri(ContentUris.withAppendedId(app.db.ChannelContract.CONTENT_URI, channel.id));
                    epgPlaybackFragment.channelInput = null;
                    resetHolder.owner.keyInput = null;
                    return;
                }
                // With no match, the holder's reset() is called instead of playing anything.
                resetHolder.reset();
            }
        }
    };

    public static final class SearchThread extends Thread {
        public final SearchListener listener;
        public final String query;
        public final app.epg.db.ChannelLoader repo;
        public final ArrayList results;

        public SearchThread(app.epg.db.ChannelLoader channelLoader, ArrayList arrayList, String str, SearchListener resultListener) {
            this.repo = channelLoader;
            this.results = arrayList;
            this.query = str;
            this.listener = resultListener;
        }

        @Override
        public final void run() {
            Integer[] sourceIds = (Integer[]) this.results.toArray(new Integer[0]);
            Uri.Builder buildUpon = app.db.ChannelContract.numberUri.buildUpon();
            // The source_id parameter is added only when at least one source id exists, as a
            // comma-joined list such as 1,3.
            if (sourceIds != null && sourceIds.length > 0) {
                buildUpon.appendQueryParameter("source_id", TextUtils.join(",", sourceIds));
            }
            String str = this.query;
            // The raw typed text becomes the last path segment; for example, typing 12 queries
            // numberUri/12?source_id=1,3.
            buildUpon.appendPath(str);
            Uri build = buildUpon.build();
            List<app.catalog.provider.Channel> query = this.repo.queryChannelInfo(build, null);
            // Only the newest search may publish its result.
            if (this.listener != null && this.listener.controller.worker == this) {
                // The first row is the default pick. It is kept only when there is no host,
                // because the host branch chooses again.
                int i = -1;
                if (!query.isEmpty()) {
                    i = 0;
                }
                app.catalog.provider.Channel channel = i == -1 ? null : query.get(0);
                EpgSearchController epgSearchController = this.listener.controller;
                ResetHolder resetHolder = epgSearchController.host;
                if (resetHolder != null) {
                    EpgPlaybackFragment epgPlaybackFragment = resetHolder.owner;
                    androidx.fragment.app.FragmentActivity activity = epgPlaybackFragment.getActivity();
                    if (activity != null) {
                        Iterator<app.catalog.provider.Channel> it = query.iterator();
                        // Takes the first row whose source does not have a getChannelNumber value
                        // of 2. If every row belongs to such sources, or there are no rows,
                        // channel ends up null.
                        while (true) {
                            if (!it.hasNext()) {
                                channel = null;
                                break;
                            }
                            channel = it.next();
                            if (epgPlaybackFragment.settings2.getChannelNumber(channel.sourceId.intValue()) != 2) {
                                break;
                            }
                        }
                        int i2 = -1;
                        try {
                            // Converts the typed text to a zero-based position, so 3 becomes 2.
                            // Non-numeric text leaves -1, which skips the positional lookup.
                            i2 = Integer.parseInt(str) - 1;
                        } catch (NumberFormatException e) {
                        }
                        // A typed position may select a channel from a source that is numbered by list order.
                        if (i2 >= 0 && (channel == null || i2 < epgPlaybackFragment.dataManager.getRecordingIds().indexOf(channel.id))) {
                            Iterator<Integer> it2 = epgPlaybackFragment.settings2.getSourceIds(true).iterator();
                            while (true) {
                                if (!it2.hasNext()) {
                                    break;
                                }
                                int intValue = it2.next().intValue();
                                // Only sources with a getChannelNumber value of 2 are tried, and
                                // only when the id list is long enough to hold the position. The
                                // channel at that position is taken only if it belongs to the
                                // source being tried.
                                if (epgPlaybackFragment.settings2.getChannelNumber(intValue) == 2 && epgPlaybackFragment.dataManager.getRecordingIds().size() > i2) {
                                    app.catalog.provider.Channel channel2 = epgPlaybackFragment.dataManager.getChannel(epgPlaybackFragment.dataManager.getRecordingIds().get(i2));
                                    if (channel2 != null && channel2.sourceId.intValue() == intValue) {
                                        channel = channel2;
                                        break;
                                    }
                                }
                            }
                        }
                        app.catalog.provider.Channel formatted;
                        if (channel != null) {
                            app.catalog.provider.Channel.Builder channelRecordBuilder = new app.epg.db.ChannelDao.ChannelRecordBuilder().from(channel);
                            // Builds an HTML label: the typed digits in the primary colour, then
                            // the rest of the matched number. The & 16777215 mask drops the alpha
                            // byte so the colour prints as #rrggbb. For example, typing 12 for
                            // channel 125 shows a coloured 12 followed by 5. For sources with
                            // value 2, only the typed text is shown.
                            channelRecordBuilder.displayNumber = "<font color='" + String.format("#%06x", Integer.valueOf(androidx.core.content.ContextCompat.getColor(activity, R.color.primary) & 16777215)) + "'>" + str + "</font>" + (epgPlaybackFragment.settings2.getChannelNumber(channel.sourceId.intValue()) != 2 ? channel.displayNumber.substring(str.length()) : "");
                            formatted = channelRecordBuilder.build();
                        } else {
                            app.catalog.provider.Channel.Builder channelRecordBuilder = new app.epg.db.ChannelDao.ChannelRecordBuilder();
                            // When nothing matched, the indicator shows only the coloured typed
                            // digits on an otherwise empty record.
                            channelRecordBuilder.displayNumber = "<font color='" + String.format("#%06x", Integer.valueOf(androidx.core.content.ContextCompat.getColor(activity, R.color.primary) & 16777215)) + "'>" + str + "</font>";
                            formatted = channelRecordBuilder.build();
                        }
                        // The indicator is posted to the main looper because this code runs on the
                        // search thread.
                        new Handler(Looper.getMainLooper()).post(new ChannelIndicatorTask(resetHolder, formatted));
                    } else {
                        // Without an attached activity, no indicator is shown and the delayed step
                        // later resets instead of playing.
                        channel = null;
                    }
                }
                epgSearchController.result = channel;
                // Removing pending callbacks restarts the three-second wait, so each new result
                // postpones tuning until the input pauses.
                epgSearchController.delayHandler.removeCallbacksAndMessages(null);
                epgSearchController.delayHandler.postDelayed(epgSearchController.refreshRunnable, 3000);
            }
        }

        /* Carries the controller that receives the search result. */
        public static final class SearchListener {
            public final EpgSearchController controller;

            public SearchListener(EpgSearchController controller) {
                this.controller = controller;
            }
        }
    }

    public EpgSearchController(androidx.fragment.app.FragmentActivity activity, ResetHolder resetHolder) {
        this.host = resetHolder;
        this.repo = new app.epg.db.ChannelLoader(activity);
        this.client = new app.settings.TvSettings(activity);
    }
}
