package app.epg;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.contenturi.ImageUris;
import ui.cards.VideoCardView;
import categories.CategoryList;
import app.db.ChannelContract;
import app.db.ProgramContract;
import app.epg.db.ChannelDao;
import app.epg.db.ChannelLoader;
import app.epg.db.LongKeyGrouper;
import app.epg.db.ProgramMapper;
import app.dvr.CallbackDispatcher;
import dvr.ChangeListener;
import dvr.DelayedAction;
import app.dvr.RecordingCardPresenter;
import app.epg.ui.ProgramEntry;
import images.ImageSource;
import listeners.ResultCallback;
import app.catalog.provider.Channel;
import app.catalog.provider.ChannelEntry;
import app.catalog.provider.ChannelItem;
import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.Reminder;
import app.catalog.provider.TvRepository;
import app.playback.LivePlayer;
import app.playback.PlaybackTicker;
import app.ui.ContentInfo;
import playback.GenresObserver;
import app.ui.PlaybackFragment;
import playback.SourcesObserver;
import app.tvrating.TvRatingManager;
import recording.RecordingManager;
import app.settings.BaseActivity;
import app.settings.TvSettings;
import app.settings.UriHelper;
import app.sourcefactory.ChannelKind;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;

import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.tvlibrary.core.data.EpgSyncService;
import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.elvinix.tvlibrary.core.ui.ReminderDialog;
import se.elvinix.tvlibrary.core.ui.dvr.DvrActivity;
import se.elvinix.tvlibrary.core.ui.dvr.RecordingActivity;
import se.elvinix.tvlibrary.core.ui.dvr.ScheduleRecordingActivity;
import se.elvinix.tvlibrary.core.ui.editor.ChannelEditActivity;
import se.elvinix.tvlibrary.core.ui.multiview.MultiviewActivity;
import se.elvinix.tvlibrary.core.ui.view.PlaybackControlsPresenter;
import se.elvinix.tvlibrary.core.ui.view.PlaybackTimeline;
import se.elvinix.tvlibrary.core.ui.vod.MoviesActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesActivity;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.MainActivity;
import se.quanotec.sparkle.R;
import se.quanotec.sparkle.SearchActivity;
import se.quanotec.sparkle.SettingsActivity;
import se.quanotec.sparkle.epg.CategorySelectorActivity;
import se.quanotec.sparkle.epg.ChannelsManageActivity;
import se.quanotec.sparkle.epg.ChannelsToCategoryActivity;
import se.quanotec.sparkle.epg.EpgController;
import se.quanotec.sparkle.epg.SourceEditActivity;

/**
 * Playback fragment for live channels. It also owns the overlay rows (channels and recent, DVR,
 * menu), opens the guide fragments under the tag "epg_tag", and listens to the data loader, EPG
 * rows and rating changes.
 */
public class EpgPlaybackFragment extends PlaybackFragment implements androidx.leanback.widget.i_2,
        EpgDataLoader.DataChangeListener, EpgController.EpgRowListener, TvRatingManager.RatingsListener {

    public static final int DEFAULT_FLAGS = 0;
    /**
     * Length of a padding-program slot. createPaddingProgram aligns to it, and isPaddingProgram
     * requires a program to be exactly this long.
     */
    public static final long HALF_HOUR_MILLIS = TimeUnit.MINUTES.toMillis(30L);
    /**
     * onCustomAction records a program of at least this length, or a padding program, only after
     * asking for a duration instead of recording it whole.
     */
    public static final long FIVE_HOURS_MILLIS = TimeUnit.HOURS.toMillis(5L);
    /**
     * Preset recording lengths offered by the duration dialog. Any unrecognised answer records
     * DURATION_LOW_MILLIS.
     */
    public static final long DURATION_LOW_MILLIS = TimeUnit.MINUTES.toMillis(30L);
    public static final long DURATION_MEDIUM_MILLIS = TimeUnit.MINUTES.toMillis(60L);
    public static final long DURATION_HIGH_MILLIS = TimeUnit.MINUTES.toMillis(180L);
    public TvSettings settings2;
    public EpgDataLoader dataManager;
    public int displayMode;
    public androidx.leanback.widget.b_2 channelRows;
    public EpgSearchController keyInput;
    /**
     * Number of fixed menu entries at the front of guideRow. Recent channels come after them. It
     * must be zero before setupRowsDisplay runs, because that method counts up from it.
     */
    public int recentRowOffset;
    /**
     * Number of fixed entries at the front of dvrRow. updateDvrRow never touches positions below
     * it. Like recentRowOffset, it must be reset before setupRowsDisplay runs.
     */
    public int dvrRowOffset;
    public androidx.leanback.widget.b_2 guideRow;
    public androidx.leanback.widget.b_2 dvrRow;
    public androidx.leanback.widget.b_2 menuRow;
    /**
     * Program waiting for the answer of the record-options or duration dialog.
     */
    public ContentItem pendingProgram;
    public Channel currentChannel;
    public ContentItem currentProgram;
    public ContentInfo currentDetails;
    public ChannelState lastPlaybackState;
    public Uri pendingUri;
    /**
     * Channel picked by switchChannel. It is kept so that repeated presses step on from it rather
     * than from the channel still playing.
     */
    public Long selectedChannelId;
    public TimeshiftClock playbackAdapter;
    /**
     * Recent channels that do not fit in guideRow. updateRecentChannels moves channels between
     * this list and guideRow.
     */
    public final androidx.leanback.widget.b_2 recentChannels = new androidx.leanback.widget.b_2();
    /**
     * Current program per recent channel id. A null value means unknown, and PrefetchTask reloads
     * null and ended entries. Keys are pruned by updateRecentChannels.
     */
    public final HashMap programCache = new HashMap<>();
    public final androidx.leanback.widget.b_2 recordingItems = new androidx.leanback.widget.b_2();
    public final Handler detailsHandler = new Handler();
    public final Handler indicatorHandler = new Handler();
    public final Handler channelSwitchHandler = new Handler();
    public final Handler previewHandler = new Handler();
    public final Handler autoHideHandler = new Handler();
    public final androidx.fragment.app.r_2 optionsLauncher;
    public final androidx.fragment.app.r_2 confirmLauncher;
    public final androidx.fragment.app.r_2 recordOptionsLauncher;
    public final androidx.fragment.app.r_2 durationLauncher;
    public final androidx.fragment.app.r_2 channelOptionsLauncher;
    public final androidx.fragment.app.r_2 manageLauncher;

    /**
     * Registers one result callback per dialog. Every callback ignores a result that has no Intent
     * or action, or whose s is not -1.
     */
    public EpgPlaybackFragment() {
        d.c_2 contractRecent = new d.c_2();
        optionsLauncher = (androidx.fragment.app.r_2) t1(new androidx.activity.result.b_2() {
            @Override
            public final void a(Object value) {
                androidx.activity.result.a_2 result = (androidx.activity.result.a_2) value;
                if (result != null) {
                    Intent selected = result.t;
                    if (selected != null && result.s == -1 && selected.getAction() != null) {
                        String action = selected.getAction();
                        boolean equals = action.equals("recent_channels_remove_single");
                        EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
                        if (!equals) {
                            if (action.equals("recent_channels_remove_all")) {
                                fragment.dataManager.clearRecentChannels(fragment.M0());
                                return;
                            }
                        } else {
                            // A missing extra reads as 0, so only positive ids are acted on.
                            long channelId = selected.getLongExtra("dialog_content", 0L);
                            if (channelId > 0L) {
                                EpgDataLoader dataLoader = fragment.dataManager;
                                Channel channel = dataLoader.getChannel(channelId);
                                if (channel != null) {
                                    // Clears lastWatched and watchCount so the channel stops
                                    // counting as recent. The change is written back to the
                                    // provider and then reported to every loader listener.
                                    Channel.ChannelBuilder builder = new ChannelDao.ChannelRecordBuilder().from(channel).setLastWatched(null);
                                    builder.watchCount = null;
                                    Channel updated = builder.build();
                                    ContentResolver resolver = dataLoader.contentResolver;
                                    long updatedId = updated.id;
                                    resolver.update(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, updatedId), ChannelDao.toContentValues(updated), null, null);
                                    for (EpgDataLoader.DataChangeListener listener : (ArrayList<EpgDataLoader.DataChangeListener>) dataLoader.listeners) {
                                        listener.onRecentChannelRemoved(updated);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }, contractRecent);
        d.c_2 contractDialog = new d.c_2();
        confirmLauncher = (androidx.fragment.app.r_2) t1(new androidx.activity.result.b_2() {
            @Override
            public final void a(Object value) {
                androidx.activity.result.a_2 result = (androidx.activity.result.a_2) value;
                if (result != null) {
                    Intent selected = result.t;
                    // Only an explicit "dialog_result_yes" answer goes on.
                    if (selected != null && result.s == -1 && selected.getAction() != null && selected.getAction().equals("dialog_result_yes")) {
                        androidx.fragment.app.s_2 host = EpgPlaybackFragment.this;
                        DeviceUtils.requirePlusFeature(host.M0(), host.Q0(), 2, new e9.b_2(this));
                    }
                }
            }
        }, contractDialog);
        d.c_2 contractReminder = new d.c_2();
        recordOptionsLauncher = (androidx.fragment.app.r_2) t1(new androidx.activity.result.b_2() {
            @Override
            public final void a(Object value) {
                androidx.activity.result.a_2 result = (androidx.activity.result.a_2) value;
                EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
                if (result != null) {
                    Intent selected = result.t;
                    if (selected != null && result.s == -1 && selected.getAction() != null) {
                        if ("reminder_add".equals(selected.getAction())) {
                            fragment.addReminder(fragment.pendingProgram);
                        } else {
                            fragment.scheduleRecording(fragment.pendingProgram, "record_series".equals(selected.getAction()));
                        }
                    }
                }
                // Cleared whatever the answer was, including a cancelled dialog, so a later dialog
                // cannot act on an old program.
                fragment.pendingProgram = null;
            }
        }, contractReminder);
        d.c_2 contractDuration = new d.c_2();
        durationLauncher = (androidx.fragment.app.r_2) t1(new androidx.activity.result.b_2() {
            @Override
            public final void a(Object value) {
                androidx.activity.result.a_2 result = (androidx.activity.result.a_2) value;
                EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
                if (result != null) {
                    Intent selected = result.t;
                    if (selected != null && result.s == -1 && selected.getAction() != null) {
                        try {
                            if (fragment.currentProgram == null) {
                                return;
                            }
                            if ("record_duration_custom".equals(selected.getAction())) {
                                Intent intent = new Intent(fragment.M0(), ScheduleRecordingActivity.class);
                                intent.putExtra("sync_internal", fragment.syncInterval);
                                intent.putExtra("channel_id", fragment.currentProgram.channelId);
                                fragment.A1(intent);
                            } else {
                                String action = selected.getAction();
                                // Dispatches on the hash and then confirms with equals. Any action
                                // that does not match, hash collisions included, falls through to
                                // DURATION_LOW_MILLIS.
                                int hashCode = action.hashCode();
                                long duration;
                                if (hashCode != -1364164097) {
                                    if (hashCode != -857304942) {
                                        if (hashCode == 1895661399) {
                                            action.equals("record_duration_low");
                                        }
                                        duration = EpgPlaybackFragment.DURATION_LOW_MILLIS;
                                    } else if (action.equals("record_duration_medium")) {
                                        duration = EpgPlaybackFragment.DURATION_MEDIUM_MILLIS;
                                    } else {
                                        duration = EpgPlaybackFragment.DURATION_LOW_MILLIS;
                                    }
                                } else if (action.equals("record_duration_high")) {
                                    duration = EpgPlaybackFragment.DURATION_HIGH_MILLIS;
                                } else {
                                    duration = EpgPlaybackFragment.DURATION_LOW_MILLIS;
                                }
                                // A program that is already running is recorded from now. For
                                // example, a program that started at 20:00, with the medium answer
                                // given at 20:40, records 20:40–21:40.
                                long currentTimeMillis = System.currentTimeMillis();
                                long maxStart = Math.max(fragment.currentProgram.startTime.longValue(), currentTimeMillis);
                                ContentItem.ContentItemBuilder builder = new ProgramMapper.ProgramBuilder().from(fragment.currentProgram);
                                builder.startTime = maxStart;
                                builder.endTime = duration + maxStart;
                                fragment.scheduleRecording(builder.build(), false);
                            }
                        } catch (Exception e) {
                            Log.e("eh.z1", "Error while trying to record with duration", e);
                        }
                    }
                }
                fragment.pendingProgram = null;
            }
        }, contractDuration);
        d.c_2 contractChannelOptions = new d.c_2();
        channelOptionsLauncher = (androidx.fragment.app.r_2) t1(new androidx.activity.result.b_2() {
            @Override
            public final void a(Object value) {
                androidx.activity.result.a_2 result = (androidx.activity.result.a_2) value;
                if (result != null) {
                    Intent selected = result.t;
                    if (selected != null && result.s == -1 && selected.getAction() != null) {
                        boolean equals = selected.getAction().equals("add_favorite");
                        EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
                        // Both favourite actions go to toggleFavorite. It decides between add and
                        // remove from the channel's current keys, not from the action that was
                        // chosen.
                        if (!equals && !selected.getAction().equals("remove_favorite")) {
                            if (selected.getAction().equals("add_category")) {
                                long longExtra = selected.getLongExtra("dialog_content", 0L);
                                if (longExtra > 0L) {
                                    DeviceUtils.requirePlusFeature(fragment.M0(), fragment.Q0(), 32, new AddToCategoryAction(this, longExtra));
                                    return;
                                }
                            } else if (selected.getAction().equals("remove_category")) {
                                long longExtra = selected.getLongExtra("dialog_content", 0L);
                                Long categoryId = fragment.dataManager.getCategoryId();
                                if (longExtra > 0L && categoryId != null) {
                                    DeviceUtils.requirePlusFeature(fragment.M0(), fragment.Q0(), 32, new RemoveFromCategoryAction(this, longExtra, categoryId));
                                    return;
                                }
                            } else {
                                boolean equals1 = selected.getAction().equals("manage_favorite_channels");
                                ChannelEntry entry = null;
                                if (equals1) {
                                    long longExtra = selected.getLongExtra("dialog_content", 0L);
                                    // The category is looked up by the same fixed key that
                                    // toggleFavorite and onChannelLongPressed check. If it is
                                    // absent, nothing happens.
                                    ChannelEntry favorite = fragment.dataManager.repository.getCategoryByKey(null, "668336a5-40c0-4a1d-a7d7-2d2b937baade");
                                    if (longExtra > 0L && favorite != null) {
                                        DeviceUtils.requirePlusFeature(fragment.M0(), fragment.Q0(), 32, new ManageFavoriteChannelsAction(this, longExtra, favorite));
                                        return;
                                    }
                                } else if (selected.getAction().equals("manage_category_channels")) {
                                    long longExtra = selected.getLongExtra("dialog_content", 0L);
                                    if (longExtra > 0L) {
                                        DeviceUtils.requirePlusFeature(fragment.M0(), fragment.Q0(), 32, new ManageCategoryChannelsAction(this, longExtra));
                                        return;
                                    }
                                } else if (selected.getAction().equals("category_select_default")) {
                                    long longExtra = selected.getLongExtra("channel_id", 0L);
                                    Uri data = selected.getData();
                                    if (longExtra > 0L && data != null) {
                                        androidx.fragment.app.y_2 activity = fragment.M0();
                                        int syncId = fragment.syncInterval;
                                        LibUtils.getInstance();
                                        // Adding to the chosen category is done only after
                                        // checkPurchase passes, and a message is shown only when
                                        // addChannelToCategory reports success.
                                        if (DeviceUtils.checkPurchase(activity, syncId, LibUtils.getNativeValueB(),
                                                fragment.S0(R.string.notification_purchase_editing))) {
                                            EpgDataLoader dataLoader = fragment.dataManager;
                                            Long categoryId = EpgDataLoader.parseIdFromUri(data);
                                            ChannelEntry category;
                                            if (categoryId != null) {
                                                category = dataLoader.getCategory(categoryId);
                                            } else {
                                                category = null;
                                            }
                                            boolean added = false;
                                            if (category != null) {
                                                TvRepository repository = dataLoader.repository;
                                                Channel channel = repository.getChannel(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, longExtra));
                                                if (channel != null) {
                                                    added = dataLoader.addChannelToCategory(channel, category, true);
                                                }
                                            }
                                            if (added) {
                                                DeviceUtils.showMessage(fragment.M0(),
                                                        fragment.S0(R.string.notification_channel_added),
                                                        null);
                                                return;
                                            }
                                        }
                                    }
                                } else if (selected.getAction().equals("category_select_manage_category")) {
                                    long longExtra = selected.getLongExtra("channel_id", 0L);
                                    if (longExtra > 0L) {
                                        EpgDataLoader dataLoader = fragment.dataManager;
                                        Uri data = selected.getData();
                                        // The category id is parsed from the data Uri. An
                                        // unparsable Uri or an unknown category leaves the action
                                        // without effect.
                                        Long categoryId = EpgDataLoader.parseIdFromUri(data);
                                        if (categoryId != null) {
                                            entry = dataLoader.getCategory(categoryId);
                                        }
                                        if (entry != null) {
                                            EpgPlaybackFragment.openChannelsToCategory(fragment, longExtra, entry.id);
                                            return;
                                        }
                                    }
                                } else if (selected.getAction().equals("move")) {
                                    long longExtra = selected.getLongExtra("dialog_content", 0L);
                                    if (longExtra > 0L) {
                                        Channel channel = fragment.dataManager.getChannel(longExtra);
                                        if (channel != null) {
                                            androidx.fragment.app.y_2 activity = fragment.M0();
                                            int syncId = fragment.syncInterval;
                                            LibUtils.getInstance();
                                            if (DeviceUtils.checkPurchase(activity, syncId, LibUtils.getNativeValueB(), null)) {
                                                // The deferred action gets its own copy of the
                                                // channel, built before requirePlusFeature runs.
                                                Channel channelCopy = new ChannelDao.ChannelRecordBuilder().from(channel).build();
                                                DeviceUtils.requirePlusFeature(fragment.M0(), fragment.Q0(), 32, new MoveChannelAction(this, channelCopy));
                                                return;
                                            }
                                        }
                                    }
                                } else if (selected.getAction().equals("edit")) {
                                    long longExtra = selected.getLongExtra("dialog_content", 0L);
                                    if (longExtra > 0L) {
                                        DeviceUtils.requirePlusFeature(fragment.M0(), fragment.Q0(), 32, new EditChannelAction(this, longExtra));
                                        return;
                                    }
                                } else if (selected.getAction().equals("manage")) {
                                    long longExtra = selected.getLongExtra("dialog_content", 0L);
                                    if (longExtra > 0L) {
                                        DeviceUtils.requirePlusFeature(fragment.M0(), fragment.Q0(), 64, new ManageChannelAction(this, longExtra));
                                        return;
                                    }
                                }
                            }
                        } else {
                            long longExtra = selected.getLongExtra("dialog_content", 0L);
                            if (longExtra > 0L) {
                                Long channelId = longExtra;
                                fragment.toggleFavorite(channelId);
                            }
                        }
                    }
                }
            }
        }, contractChannelOptions);
        d.c_2 contractManage = new d.c_2();
        manageLauncher = (androidx.fragment.app.r_2) t1(new androidx.activity.result.b_2() {
            @Override
            public final void a(Object value) {
                androidx.activity.result.a_2 result = (androidx.activity.result.a_2) value;
                if (result != null) {
                    Intent selected = result.t;
                    if (selected != null && result.s == -1 && selected.getAction() != null && selected.getAction().equals("manage")) {
                        androidx.fragment.app.s_2 host = EpgPlaybackFragment.this;
                        DeviceUtils.requirePlusFeature(host.M0(), host.Q0(), 64, new androidx.fragment.app.c1_2(2, this));
                    }
                }
            }
        }, contractManage);
    }

    /**
     * Opens the channels-to-category screen with the loader's current source, category and filter.
     * Its result comes back through channelOptionsLauncher.
     */
    public static void openChannelsToCategory(EpgPlaybackFragment fragment, long channelId, long categoryId) {
        Intent intent = new Intent(fragment.M0(), ChannelsToCategoryActivity.class);
        intent.putExtra("sync_internal", fragment.syncInterval);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("selection_source_id", fragment.dataManager.getSourceId());
        intent.putExtra("selection_category_id", fragment.dataManager.getCategoryId());
        intent.putExtra("selection_filter_category_id", fragment.dataManager.getFilterCategoryId());
        fragment.channelOptionsLauncher.a(intent);
    }

    /**
     * Opens channel management for the loader's current selection. channel_id is added only when a
     * channel is given.
     */
    public static void openChannelsManage(EpgPlaybackFragment fragment, Long channelId) {
        Intent intent = new Intent(fragment.M0(), ChannelsManageActivity.class);
        intent.putExtra("sync_internal", fragment.syncInterval);
        intent.putExtra("source_id", fragment.dataManager.getSourceId());
        intent.putExtra("category_id", fragment.dataManager.getCategoryId());
        intent.putExtra("filter_category_id", fragment.dataManager.getFilterCategoryId());
        if (channelId != null) {
            intent.putExtra("channel_id", channelId);
        }
        fragment.A1(intent);
    }

    /**
     * resultAction is what the selector reports back, for example "category_select_default" or
     * "category_select_manage_category", handled in channelOptionsLauncher.
     */
    public static void openCategorySelector(EpgPlaybackFragment fragment, long channelId, String resultAction) {
        Intent intent = new Intent(fragment.M0(), CategorySelectorActivity.class);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("result_action", resultAction);
        fragment.channelOptionsLauncher.a(intent);
    }

    // Returns the position of the item with the same id as value and of the given type, or -1.
    public static int indexOfItem(androidx.leanback.widget.b_2 adapter, Object value, Class type) {
        // The key is the id of value. Integer and Long values count as raw ids. Any other value
        // gives a null key, which can only match a Channel or ChannelItem whose id is null.
        Long key;
        if (value instanceof Channel) {
            key = ((Channel) value).id;
        } else if (value instanceof ChannelItem) {
            key = ((ChannelItem) value).id;
        } else if (value instanceof EmptyResultEvent) {
            key = (long) ((EmptyResultEvent) value).id;
        } else if (value instanceof androidx.leanback.widget.i0_2) {
            key = ((androidx.leanback.widget.i0_2) value).a();
        } else if (value instanceof Integer) {
            key = ((Integer) value).longValue();
        } else if (value instanceof Long) {
            key = (Long) value;
        } else {
            key = null;
        }
        for (int index = 0; index < adapter.e(); index++) {
            // type is compared by identity. It must be exactly Channel, ChannelItem,
            // EmptyResultEvent or i0_2. Any other class, a subclass included, never matches.
            if (adapter.a(index) instanceof Channel && type == Channel.class ? Objects.equals(((Channel) adapter.a(index)).id, key)
                    : adapter.a(index) instanceof ChannelItem && type == ChannelItem.class ? Objects.equals(((ChannelItem) adapter.a(index)).id, key)
                    : adapter.a(index) instanceof EmptyResultEvent && type == EmptyResultEvent.class ? Long.valueOf(((EmptyResultEvent) adapter.a(index)).id).equals(key)
                    : adapter.a(index) instanceof androidx.leanback.widget.i0_2 && type == androidx.leanback.widget.i0_2.class
                    && Long.valueOf(((androidx.leanback.widget.i0_2) adapter.a(index)).a()).equals(key)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Arguments for a live playback fragment. uri may be null, and then no "playback_uri" is
     * stored.
     */
    public static EpgPlaybackFragment newInstance(int syncId, Uri uri) {
        Bundle bundle = new Bundle();
        bundle.putInt("sync_internal", syncId);
        bundle.putInt("playback_type", 0);
        if (uri != null) {
            bundle.putString("playback_uri", uri.toString());
        }
        EpgPlaybackFragment fragment = new EpgPlaybackFragment();
        fragment.y1(bundle);
        return fragment;
    }

    /**
     * Shows or hides the inner grid of a RowLayout. It does nothing for other views or when
     * DeviceUtils.allowIncompatible is set.
     */
    public static void setRowVisibility(VerticalGridView grid, View view, boolean visible, boolean hasFocus, boolean suppress) {
        if (view instanceof RowLayout && !DeviceUtils.allowIncompatible) {
            HorizontalGridView rowGrid = ((RowLayout) view).grid;
            if (visible) {
                if (rowGrid.getVisibility() != 0) {
                    // Fades in over 250 ms, and only when the grid was not already VISIBLE.
                    TransitionManager.beginDelayedTransition((ViewGroup) rowGrid.getParent(), new Fade().setDuration(250L));
                    rowGrid.setVisibility(0);
                    return;
                }
            } else if (rowGrid.getVisibility() != 8) {
                // While hiding, layout of the outer grid can be suppressed. RowHideRunnable
                // receives suppress and grid.
                if (suppress && grid != null) {
                    grid.suppressLayout(true);
                }
                // A row that has focus is not set GONE here. That change is left to the posted
                // RowHideRunnable.
                if (!hasFocus) {
                    rowGrid.setVisibility(8);
                }
                rowGrid.post(new RowHideRunnable(hasFocus, rowGrid, suppress, grid));
            }
        }
    }

    @Override
    public final void onCustomAction() {
        ContentItem program = this.currentProgram;
        if (program == null) {
            return;
        }
        RecordingTimer timer = dataManager.getRecordingTimer(program);
        if (timer != null) {
            stopRecording(timer);
            return;
        }
        if (!isPaddingProgram(this.currentProgram)) {
            ContentItem current = this.currentProgram;
            // With M0() null, the program is recorded directly, because the dialog below needs
            // M0().
            if (M0() == null || current.endTime - current.startTime < FIVE_HOURS_MILLIS) {
                scheduleRecording(this.currentProgram, false);
                return;
            }
        }
        Intent intent = new Intent(M0(), DialogActivity.class);
        intent.putExtra("dialog_description", M0().getString(R.string.dialog_record_duration));
        intent.putExtra("dialog_button_1_text", M0().getString(R.string.dialog_record_duration_low));
        intent.putExtra("dialog_button_1_value", "record_duration_low");
        intent.putExtra("dialog_button_2_text", M0().getString(R.string.dialog_record_duration_medium));
        intent.putExtra("dialog_button_2_value", "record_duration_medium");
        intent.putExtra("dialog_button_3_text", M0().getString(R.string.dialog_record_duration_high));
        intent.putExtra("dialog_button_3_value", "record_duration_high");
        intent.putExtra("dialog_button_4_text", M0().getString(R.string.dialog_record_duration_customize));
        intent.putExtra("dialog_button_4_value", "record_duration_custom");
        durationLauncher.a(intent);
    }

    @Override
    public final void playUri(Uri uri) {
        int fragmentId = PlaybackFragment.PLAYBACK_FRAGMENT_ID;
        androidx.fragment.app.y_2 activity = M0();
        TvRepository repository = new ChannelLoader(activity);
        boolean isProgramUri = UriHelper.isProgramUri(uri);
        boolean samePlayback = true;
        boolean sameContent;
        check: {
            if (!isProgramUri) {
                Uri current = this.currentUri;
                // For a channel Uri, the content counts as the same when the channel already plays
                // (query ignored) and either there is no real program or the program on that
                // channel now starts when the current one does.
                if (current != null && Objects.equals(current.buildUpon().clearQuery().build(), uri)) {
                    ContentItem program = this.currentProgram;
                    if (program == null || isPaddingProgram(program)) {
                        sameContent = true;
                        break check;
                    }
                    // Both bounds are the current time, so the query asks for the program running
                    // now.
                    long now = System.currentTimeMillis();
                    long now2 = System.currentTimeMillis();
                    ContentItem playing = repository.getProgram(ProgramContract.buildChannelTimeUri(ContentUris.parseId(uri), now, now2));
                    if (playing != null && Objects.equals(this.currentProgram.startTime, playing.startTime)) {
                        sameContent = true;
                        break check;
                    }
                }
            }
            // For a program Uri, the content counts as the same only when it is the current
            // program's id.
            if (UriHelper.isProgramUri(uri)) {
                ContentItem program = this.currentProgram;
                if (program != null) {
                    long programId = program.id;
                    sameContent = Objects.equals(ContentUris.withAppendedId(ProgramContract.CONTENT_URI, programId), uri);
                } else {
                    sameContent = false;
                }
            } else {
                sameContent = false;
            }
        }
        // While the guide is shown with channel preview on, and one-click close off, a new Uri is
        // only previewed. Playing it for real needs a second select of the same Uri.
        if (isGuideVisible() && uri != null && !sameContent && settings2.isEpgPreviewChannel() && !settings2.isEpgPreviewOneClickClose()) {
            showPreviewChannel(uri);
            return;
        }
        boolean programUri = UriHelper.isProgramUri(uri);
        ProgramGuideFragment guide = null;
        Uri channelUri;
        resolve: {
            if (!programUri) {
                Uri current = this.currentUri;
                // samePlayback stays true only when the current Uri is a preview ("preview" query)
                // of this same channel and the new Uri carries no "preview" parameter, that is,
                // when a preview is being confirmed.
                if (current == null || !current.buildUpon().clearQuery().build().equals(uri)
                        || this.currentUri.getQueryParameter("preview") == null || uri.getQueryParameter("preview") != null) {
                    samePlayback = false;
                }
                channelUri = uri;
            } else {
                ContentItem program = repository.getProgram(uri);
                if (program == null) {
                    return;
                }
                long channelId = program.channelId;
                channelUri = ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId);
                ContentItem playing = this.currentProgram;
                if (playing != null) {
                    long playingId = playing.id;
                    // Selecting the program that is already previewed, without a preview
                    // parameter, confirms it and keeps samePlayback true.
                    if (Objects.equals(ContentUris.withAppendedId(ProgramContract.CONTENT_URI, playingId), uri)) {
                        Uri previewUri = this.currentUri;
                        if (previewUri != null && previewUri.getQueryParameter("preview") != null
                                && uri.getQueryParameter("preview") == null) {
                            break resolve;
                        }
                    }
                }
                Uri current = this.currentUri;
                seek: {
                    // A program on the channel that is already playing is reached by seeking to
                    // its start, without restarting playback. The guide is then closed.
                    if (current != null && current.buildUpon().clearQuery().build().equals(channelUri)) {
                        ContentItem playing2 = this.currentProgram;
                        if (playing2 != null) {
                            long playingId2 = playing2.id;
                            if (Objects.equals(ContentUris.withAppendedId(ProgramContract.CONTENT_URI, playingId2), uri)) {
                                break seek;
                            }
                        }
                        // Same channel already playing: seek to the selected program instead of restarting
                        long startTime = program.startTime;
                        PlaybackFragment.PlaybackControls controls = this.playbackControls;
                        if (controls != null) {
                            controls.seekTo(startTime);
                        }
                        androidx.fragment.app.s_2 epgFragment = Q0().D("epg_tag");
                        if (epgFragment == null) {
                            epgFragment = M;
                        }
                        if (epgFragment instanceof ProgramGuideFragment) {
                            guide = (ProgramGuideFragment) epgFragment;
                        }
                        if (guide != null) {
                            try {
                                guide.stopGuide();
                            } catch (IllegalStateException ignored) {
                            }
                            return;
                        }
                        return;
                    }
                }
                samePlayback = false;
            }
        }
        // When Q0().C(fragmentId) is null (or throws) and the content is unchanged, only the
        // indicator is hidden and the guide closed, unless a preview is being confirmed.
        notPlaying: {
            try {
                if (Q0().C(fragmentId) != null) {
                    break notPlaying;
                }
            } catch (IllegalStateException ignored) {
            }
            if (!samePlayback && sameContent) {
                hideChannelIndicator(0L);
                androidx.fragment.app.s_2 epgFragment = Q0().D("epg_tag");
                if (epgFragment == null) {
                    epgFragment = M;
                }
                if (epgFragment instanceof ProgramGuideFragment) {
                    guide = (ProgramGuideFragment) epgFragment;
                }
                if (guide != null) {
                    try {
                        guide.stopGuide();
                        return;
                    } catch (IllegalStateException ignored) {
                        return;
                    }
                }
                return;
            }
        }
        Channel previousChannel;
        // When a preview is confirmed, the channel before it is the last channel saved in
        // settings. Otherwise it is the channel of the current Uri.
        if (samePlayback) {
            if (dataManager.settings.getLastChannelId() != null) {
                EpgDataLoader loader = dataManager;
                previousChannel = loader.getChannel(loader.settings.getLastChannelId());
            } else {
                previousChannel = null;
            }
        } else {
            Uri current = this.currentUri;
            if (current != null) {
                EpgDataLoader loader = dataManager;
                Long currentId = EpgDataLoader.parseIdFromUri(current);
                if (currentId != null) {
                    previousChannel = loader.getChannel(currentId);
                } else {
                    previousChannel = null;
                }
            } else {
                previousChannel = null;
            }
        }
        // A null Uri resumes the default channel, else the first channel id. With resume off, or
        // with no channels, it stays null.
        if (channelUri == null) {
            if (settings2.isResumeLastChannel()) {
                Long defaultId = dataManager.getDefaultChannelId();
                if (defaultId != null) {
                    long defaultChannelId = defaultId;
                    uri = ContentUris.withAppendedId(ChannelContract.CONTENT_URI, defaultChannelId);
                } else {
                    ArrayList<Long> ids = (ArrayList) dataManager.getChannelIds();
                    if (!ids.isEmpty()) {
                        long firstId = ids.get(0).longValue();
                        uri = ContentUris.withAppendedId(ChannelContract.CONTENT_URI, firstId);
                    } else {
                        uri = null;
                    }
                }
            } else {
                uri = null;
            }
            channelUri = uri;
        }
        EpgDataLoader localEpgDataManager = dataManager;
        Long channelId = EpgDataLoader.parseIdFromUri(channelUri);
        if (channelId != null) {
            localEpgDataManager.setSelectedChannel(channelId);
        }
        // The category rides along as a query parameter, and the samePlayback path below reads it
        // back from currentUri.
        if (!samePlayback && uri != null && dataManager.getCategoryId() != null) {
            uri = uri.buildUpon().appendQueryParameter("category", dataManager.getCategoryId().toString()).build();
        }
        startPlayback: {
            // super.playUri is skipped only when confirming the same content while
            // Q0().C(fragmentId) is null or throws.
            if (samePlayback && this.currentUri != null && sameContent) {
                try {
                    if (Q0().C(fragmentId) == null) {
                        break startPlayback;
                    }
                } catch (IllegalStateException e) {
                    break startPlayback;
                }
            }
            super.playUri(uri);
        }
        Long categoryId;
        if (this.currentChannel != null && samePlayback) {
            // A missing or non-numeric "category" parameter makes Long.parseLong throw, and the
            // loader's current category is kept.
            String categoryIdString = this.currentUri.getQueryParameter("category");
            categoryId = dataManager.getCategoryId();
            try {
                categoryId = Long.parseLong(categoryIdString);
            } catch (NumberFormatException ignored) {
            }
        } else {
            categoryId = dataManager.getCategoryId();
        }
        Channel channel = this.currentChannel;
        ChannelState state = this.lastPlaybackState;
        // The fallback channel of an existing state is carried over, so it keeps the channel from
        // before the first of several switches.
        Channel fallbackChannel = state != null ? state.fallbackChannel : previousChannel;
        this.lastPlaybackState = new ChannelState(channel, fallbackChannel, samePlayback, categoryId);
        Handler autoHide = this.autoHideHandler;
        autoHide.removeCallbacksAndMessages(null);
        // Any running auto-hide countdown is restarted with the configured delay.
        autoHide.postDelayed(new DelayedAction(2, this), settings2.getAutoHideDelay());
        if (this.currentChannel != null) {
            if (samePlayback) {
                if (!Objects.equals(categoryId, dataManager.getCategoryId())) {
                    dataManager.setCategoryId(categoryId);
                    dataManager.setSelectedChannel(this.currentChannel.id);
                }
            } else {
                ContentInfo details = this.currentDetails;
                if (details != null) {
                    showChannelInfo(details);
                }
            }
            // Keeps the loader's selection able to show the channel now playing. A different
            // source is switched first. Then a filter that excludes the channel is cleared, and
            // then a category that still excludes it. Each step re-selects the channel.
            if (dataManager.getSourceId() != null && !Integer.valueOf(this.currentChannel.sourceId.intValue()).equals(dataManager.getSourceId())) {
                dataManager.setSourceId(this.currentChannel.sourceId.intValue());
                dataManager.setSelectedChannel(this.currentChannel.id);
            }
            if (dataManager.getFilterCategoryId() != null) {
                List<Long> ids = dataManager.getChannelIds();
                Long currentId = this.currentChannel.id;
                if (!((ArrayList) ids).contains(currentId)) {
                    dataManager.setFilterCategoryId(null);
                    dataManager.setSelectedChannel(this.currentChannel.id);
                }
            }
            List<Long> ids = dataManager.getChannelIds();
            Long currentId = this.currentChannel.id;
            if (!((ArrayList) ids).contains(currentId)) {
                dataManager.setCategoryId(null);
                dataManager.setSelectedChannel(this.currentChannel.id);
            }
        }
        // The guide stays open only while a preview waits for confirmation.
        if (uri != null && (!settings2.isEpgPreviewChannel() || settings2.isEpgPreviewOneClickClose() || samePlayback)) {
            androidx.fragment.app.s_2 epgFragment = Q0().D("epg_tag");
            if (epgFragment == null) {
                epgFragment = M;
            }
            if (epgFragment instanceof ProgramGuideFragment) {
                guide = (ProgramGuideFragment) epgFragment;
            }
            if (guide != null) {
                try {
                    guide.stopGuide();
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    @Override
    public final void onSegmentUpdated(ProgramEntry entry) {
    }

    @Override
    public final void E1(boolean z) {
        if (N0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
                    if (!fragment.N0) {
                        fragment.L1(0, true);
                    }
                }
            }, 500L);
            int menuRowIndex = settings2.getMenuRowIndex();
            androidx.leanback.widget.b_2 rows = channelRows;
            // The size check keeps get() within range for the configured menu row index.
            if (rows != null && rows.u.size() > menuRowIndex) {
                androidx.leanback.widget.b_2 rows1 = channelRows;
                Object row = rows1.u.get(menuRowIndex);
                androidx.leanback.widget.a1_2 selector = rows1.t;
                if (selector == null) {
                    throw new IllegalStateException("Presenter selector must not be null");
                }
                if (selector.a(row) instanceof EpgRowPresenter) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            androidx.leanback.widget.b_2 rows2 = EpgPlaybackFragment.this.channelRows;
                            if (rows2 != null) {
                                Object row2 = rows2.u.get(menuRowIndex);
                                androidx.leanback.widget.a1_2 selector2 = rows2.t;
                                if (selector2 == null) {
                                    throw new IllegalStateException("Presenter selector must not be null");
                                }
                                for (HorizontalGridView view : (Collection<HorizontalGridView>) ((EpgRowPresenter) selector2.a(row2)).viewsByItem
                                        .values()) {
                                    view.setSelectedPosition(0);
                                }
                            }
                        }
                    }, 500L);
                }
            }
        }
        super.E1(z);
    }

    @Override
    public final boolean onManageRequested() {
        Intent intent = new Intent(M0(), DialogActivity.class);
        intent.putExtra("dialog_button_1_text", M0().getString(R.string.dialog_channel_options_manage));
        intent.putExtra("dialog_button_1_value", "manage");
        manageLauncher.a(intent);
        return true;
    }

    @Override
    public final boolean onChannelLongPressed(long channelId) {
        Channel channel = dataManager.getChannel(channelId);
        ArrayList rows = new ArrayList<>();
        ChannelEntry category;
        if (dataManager.getCategoryId() != null) {
            EpgDataLoader loader = dataManager;
            category = loader.getCategory(loader.getCategoryId());
        } else {
            category = null;
        }
        CategoryList globalCategories = settings2.getCategories(null);
        TvSettings settings = settings2;
        Long sourceId;
        // Category lists come from the current category's source, or from the channel's own source
        // when the category has none.
        if (category == null || (sourceId = category.sourceId) == null) {
            sourceId = channel.sourceId;
        }
        CategoryList sourceCategories = settings.getCategories(sourceId.intValue());
        DialogActivity.ButtonRow categoryRow = new DialogActivity.ButtonRow();
        categoryButton: {
            if (category != null) {
                String key = category.key;
                String[] keys;
                // "Remove from category" is offered only when the current category is a known
                // global or source category and the channel carries its key. Otherwise favourite
                // add or remove is offered, by the fixed key.
                if ((globalCategories != null && globalCategories.findCategory(key) != null || sourceCategories != null && sourceCategories.findCategory(key) != null) && (keys = channel.categoryKeys) != null
                        && Arrays.asList(keys).contains(key)) {
                    categoryRow.addButton(M0().getString(R.string.dialog_channel_options_remove_category, category.title),
                            "remove_category");
                    break categoryButton;
                }
            }
            String[] keys = channel.categoryKeys;
            if (keys != null && Arrays.asList(keys).contains("668336a5-40c0-4a1d-a7d7-2d2b937baade")) {
                categoryRow.addButton(M0().getString(R.string.dialog_channel_options_remove_favorite),
                        "remove_favorite");
            } else {
                categoryRow.addButton(M0().getString(R.string.dialog_channel_options_add_favorite), "add_favorite");
            }
        }
        // Category editing is offered with more than two global categories or any source category.
        // Otherwise only favourite management is offered.
        if (globalCategories != null && globalCategories.getCategories().size() > 2 || sourceCategories != null && sourceCategories.getCategories().size() != 0) {
            categoryRow.addButton(M0().getString(R.string.dialog_channel_options_add_category), "add_category");
            categoryRow.addButton(M0().getString(R.string.dialog_channel_options_manage_category_channels),
                    "manage_category_channels");
        } else {
            categoryRow.addButton(M0().getString(R.string.dialog_channel_options_manage_favorite_channels),
                    "manage_favorite_channels");
        }
        rows.add(categoryRow);
        // Moving is offered only for channel sort mode 0.
        if (settings2.getChannelSortMode() == 0) {
            DialogActivity.ButtonRow moveRow = new DialogActivity.ButtonRow();
            moveRow.addButton(M0().getString(R.string.dialog_channel_options_move), "move");
            rows.add(moveRow);
        }
        DialogActivity.ButtonRow editRow = new DialogActivity.ButtonRow();
        editRow.addButton(M0().getString(R.string.dialog_channel_options_edit), "edit");
        rows.add(editRow);
        DialogActivity.ButtonRow manageRow = new DialogActivity.ButtonRow();
        manageRow.addButton(M0().getString(R.string.dialog_channel_options_manage), "manage");
        rows.add(manageRow);
        Intent intent = new Intent(M0(), DialogActivity.class);
        intent.putExtra("dialog_description", M0().getString(R.string.dialog_channel_options));
        intent.putExtra("dialog_button_rows", rows);
        intent.putExtra("dialog_content", channelId);
        channelOptionsLauncher.a(intent);
        return true;
    }

    @Override
    public final void onPreviewBoundsChanged(int width, int height, int left, int top) {
        // The container background becomes transparent so the video shows through at the new
        // bounds. onPreviewClosed sets it back to black.
        if (M0() != null && M0().findViewById(R.id.player_layout_container) != null) {
            M0().findViewById(R.id.player_layout_container)
                    .setBackgroundColor(R0().getColor(android.R.color.transparent));
        }
        setVideoBounds(width, height, left, top);
    }

    @Override
    public final void onRecordingsAdded(ChannelItem... recordings) {
        long currentTimeMillis = System.currentTimeMillis();
        for (ChannelItem recording : recordings) {
            Long expiryTime = recording.expiryTime;
            if (expiryTime != null && currentTimeMillis <= expiryTime) {
                recordingItems.h(recording);
            }
        }
        refreshDvrRow();
    }

    @Override
    public final void onChannelsReloaded() {
    }

    /**
     * Registers the channel in programCache with a null program so PrefetchTask loads one for it.
     * A null position appends.
     */
    public final void addRecentChannel(Channel channel, Integer position) {
        if (channel == null) {
            return;
        }
        Long id = channel.id;
        HashMap cache = programCache;
        if (!cache.containsKey(id)) {
            cache.put(id, null);
        }
        if (position != null) {
            guideRow.f(position, channel);
            return;
        }
        guideRow.h(channel);
    }

    @Override
    public final void onRecordingsUpdated(ChannelItem... recordings) {
        long currentTimeMillis = System.currentTimeMillis();
        for (ChannelItem recording : recordings) {
            Long expiryTime = recording.expiryTime;
            androidx.leanback.widget.b_2 items = recordingItems;
            if (expiryTime != null && currentTimeMillis <= expiryTime) {
                int index = indexOfItem(items, recording, ChannelItem.class);
                if (index == -1) {
                    items.h(recording);
                } else {
                    items.m(index, recording);
                }
            } else {
                int index = indexOfItem(items, recording, ChannelItem.class);
                if (index != -1) {
                    items.k(items.u.get(index));
                }
            }
        }
        refreshDvrRow();
    }

    /**
     * Stores, schedules and broadcasts a reminder for program. It does nothing when checkPurchase
     * fails or when a BaseActivity context disallows feature 1. It shows an error when the channel
     * is unknown.
     */
    public final void addReminder(ContentItem program) {
        if (program != null) {
            androidx.fragment.app.y_2 activity = M0();
            int syncId = this.syncInterval;
            LibUtils.getInstance();
            if (DeviceUtils.checkPurchase(activity, syncId, LibUtils.getNativeValueA(), null)) {
                Channel channel = dataManager.getChannel(program.channelId);
                if (channel == null) {
                    DeviceUtils.showMessage(M0(), S0(R.string.notification_reminder_error),
                            S0(R.string.notification_reminder_error_add));
                    return;
                }
                Long sourceId = channel.sourceId;
                EpgDataLoader loader = dataManager;
                // The channel name is stored with the source's configured prefix and suffix
                // stripped by extractByPattern.
                Reminder reminder = new Reminder(program.id, program.title, program.description, program.channelId,
                        DeviceUtils.extractByPattern(channel.name, settings2.getNamePrefix(sourceId.intValue()), settings2.getNameSuffix(sourceId.intValue()), null), program.startTime, program.endTime);
                Context context = loader.context;
                if (!(context instanceof BaseActivity) || ((BaseActivity) context).isFeatureAllowed(1)) {
                    SettingsStore store = loader.settings;
                    ArrayList reminders = store.getReminders();
                    reminders.add(reminder);
                    store.setReminders(reminders);
                    loader.reminderMap.put(reminder.getKey(), reminder);
                    loader.scheduleReminder(reminder, false);
                    Intent intent = new Intent(context, TaskReceiver.class);
                    intent.putExtra("sync_reminder_id", reminder.getReminderId());
                    intent.setAction("se.elvinix.intent.TASK_SCHEDULE_REMINDER");
                    context.sendBroadcast(intent);
                    DeviceUtils.showMessage(M0(), S0(R.string.notification_reminder_added), program.title);
                    return;
                }
            }
        }
    }

    /**
     * Asks the source's RecordingManager to record program, either as a series or singly. It does
     * nothing for a null program, a failed purchase check, a disallowed feature 0 or a source
     * without a manager. Success and failure reach the callbacks.
     */
    public final void scheduleRecording(ContentItem program, boolean series) {
        if (program != null) {
            androidx.fragment.app.y_2 activity = M0();
            int syncId = this.syncInterval;
            LibUtils.getInstance();
            if (DeviceUtils.checkPurchase(activity, syncId, LibUtils.getNativeValueA(), null) && (!(M0() instanceof BaseActivity) || ((BaseActivity) M0()).isFeatureAllowed(0))) {
                RecordingManager manager = ChannelKind.createRecord(M0(), new TvSettings(M0()), null, program.sourceId.intValue());
                if (manager != null) {
                    androidx.fragment.app.y_2 host = M0();
                    if (series) {
                        manager.scheduleSeriesRecording(program.externalChannelId, program.externalProgramId, program.title, program.description, program.startTime, program.endTime, null, null, null, program.genres, program.imageUrl,
                                ContentHelper.getRecordingFolder(M0(), program), program.season, program.episode,
                                new e5.n_2(this, host, program));
                        return;
                    }
                    manager.scheduleRecording(program.externalChannelId, program.externalProgramId, program.title, program.description, program.startTime, program.endTime, program.genres, program.imageUrl,
                            ContentHelper.getRecordingFolder(M0(), program), program.episodeTitle, program.season, program.episode,
                            new RecordingScheduleCallback(this, host, program));
                    return;
                }
            }
        }
    }

    /**
     * Follows the channel into its own category, only when auto-switch is enabled and the category
     * differs.
     */
    public final void switchToChannelCategory(Channel channel) {
        if (channel != null) {
            Long categoryId = channel.categoryId;
            if (settings2.isAutoSwitchCategory() && !Objects.equals(dataManager.getCategoryId(), categoryId)) {
                dataManager.setCategoryId(categoryId);
                dataManager.setSelectedChannel(channel.id);
            }
        }
    }

    /**
     * Any earlier indicator is removed first, so re-inflating after a theme change leaves only
     * one. The new one starts GONE and is styled by applyViewStyle.
     */
    public final void inflateChannelIndicator(ViewGroup group) {
        View view = group.findViewById(R.id.channel_indicator);
        if (view != null) {
            group.removeView(view);
        }
        LayoutInflater.from(O0()).inflate(R.layout.player_channel_indicator, group);
        View indicator = group.findViewById(R.id.channel_indicator);
        if (indicator != null) {
            indicator.setVisibility(8);
            DeviceUtils.applyViewStyle(O0(),
                    Arrays.asList(new View[]{indicator, indicator.findViewById(R.id.display_number),
                    indicator.findViewById(R.id.display_name),
                    indicator.findViewById(R.id.program_title),
                    indicator.findViewById(R.id.program_time),
                    indicator.findViewById(R.id.program_progress),
                    indicator.findViewById(R.id.logotype)}));
        }
    }

    @Override
    public final void onRecordingsRemoved(ChannelItem... recordings) {
        for (ChannelItem recording : recordings) {
            Class type = recording.getClass();
            androidx.leanback.widget.b_2 items = recordingItems;
            int index = indexOfItem(items, recording, type);
            if (index >= 0) {
                items.k(items.u.get(index));
            }
        }
        refreshDvrRow();
    }

    // Builds a placeholder program for the half hour slot around time, trimmed to the neighbouring programs.
    public final ContentItem createPaddingProgram(Uri channelUri, long time) {
        // Slots align to the epoch, that is, UTC half hours. For example, 20:47 gives 20:30–21:00.
        // With a zone offset that is not a multiple of 30 minutes, slots do not fall on local :00
        // and :30.
        long slot = EpgPlaybackFragment.HALF_HOUR_MILLIS;
        long start = time - time % slot;
        long end = slot + start;
        if (M0() != null) {
            TvRepository repository = new ChannelLoader(M0());
            Channel channel = repository.getChannel(channelUri);
            if (channel != null) {
                // Lookups one second inside each bound find the program covering that instant. The
                // slot is then trimmed so it does not overlap it. For example, a program ending at
                // 20:35 and one starting at 20:50 turn 20:30–21:00 into 20:35–20:50.
                long afterStart = start + 1000L;
                ContentItem previous = repository.getProgram(ProgramContract.buildChannelTimeUri(ContentUris.parseId(channelUri), afterStart, afterStart));
                if (previous != null) {
                    start = Math.max(start, previous.endTime.longValue());
                }
                long afterEnd = end + 1000L;
                ContentItem next = repository.getProgram(ProgramContract.buildChannelTimeUri(ContentUris.parseId(channelUri), afterEnd, afterEnd));
                long paddedEnd = next != null ? Math.min(end, next.startTime.longValue()) : end;
                ContentItem.ContentItemBuilder builder = new ProgramMapper.ProgramBuilder();
                // The id equals startTime. showChannelIndicator and loadContentInfo test id ==
                // startTime to recognise padding, while isPaddingProgram does not match a trimmed
                // slot because its length is no longer 30 minutes.
                builder.id = start;
                builder.channelId = channel.id;
                builder.inputId = channel.inputId;
                builder.sourceId = channel.sourceId;
                builder.title = M0() != null ? M0().getString(R.string.epg_padding_program) : "";
                builder.startTime = start;
                builder.endTime = paddedEnd;
                return builder.build();
            }
        }
        return null;
    }

    /**
     * Cancels the timer through its source's RecordingManager. It does nothing for a null timer, a
     * failed purchase check or a source without a manager.
     */
    public final void stopRecording(RecordingTimer timer) {
        if (timer != null) {
            androidx.fragment.app.y_2 activity = M0();
            int syncId = this.syncInterval;
            LibUtils.getInstance();
            if (DeviceUtils.checkPurchase(activity, syncId, LibUtils.getNativeValueA(), null)) {
                RecordingManager manager = ChannelKind.createRecord(M0(), new TvSettings(M0()), null, timer.sourceId.intValue());
                if (manager != null) {
                    androidx.fragment.app.y_2 host = M0();
                    manager.cancelRecording(timer.timerId, timer.programId, false, new com.google.android.gms.internal.measurement.c_2(this, host, timer));
                    return;
                }
            }
        }
    }

    @Override
    public final void O1() {
        // Does nothing while the guide is shown. The recent programs are refreshed only when N0 is
        // false.
        if (isGuideVisible()) {
            return;
        }
        if (!N0) {
            new PrefetchTask(M0()).execute(new Void[0]);
        }
        super.O1();
    }

    @Override
    public final void onSourceChanged(Integer sourceId) {
    }

    /**
     * Handles a program chosen in the guide. Without either option it shows "unsupported". An
     * existing recording is stopped and an existing reminder removed. When more than one choice
     * exists a dialog asks. Otherwise the single action runs directly.
     */
    public final void handleProgramRecord(ProgramEntry entry, boolean record, boolean remind, boolean seriesOption) {
        if (!record && !remind) {
            DeviceUtils.showMessage(M0(), S0(R.string.notification_dvr_error),
                    S0(R.string.notification_dvr_error_unsupported));
            return;
        }
        SettingsStore settings = new TvSettings(M0());
        RecordingTimer timer = entry.timer;
        ContentItem program = entry.program;
        boolean seriesAvailable;
        series: {
            notSeries: {
                // A series is offered only when the program has no timer yet and its source
                // supports series recording. When seriesOption is on, that is enough.
                if (timer == null && program != null && settings.isSeriesRecordingSupported(program.sourceId.intValue())) {
                    if (!seriesOption) {
                        // Offer a series recording only when another program on the channel has the same title
                        EpgDataLoader loader = dataManager;
                        Long channelId = entry.channelId;
                        loader.getChannelPrograms(channelId);
                        if (loader.getChannelPrograms(channelId).programs == null) {
                            break notSeries;
                        }
                        Iterator<ContentItem> iterator = loader.getChannelPrograms(channelId).programs.iterator();
                        ContentItem other;
                        do {
                            if (!iterator.hasNext()) {
                                break notSeries;
                            }
                            other = iterator.next();
                        } while (other.id.equals(program.id) || !other.title.equals(program.title));
                    }
                    seriesAvailable = true;
                    break series;
                }
            }
            seriesAvailable = false;
        }
        // An existing timer whose recordingType is not 0 is stopped rather than recorded again.
        if (record && timer != null && timer.recordingType.intValue() != 0) {
            stopRecording(timer);
            return;
        }
        if (remind) {
            Reminder reminder = entry.reminder;
            if (reminder != null) {
                dataManager.removeReminder(reminder);
                DeviceUtils.showMessage(M0(), S0(R.string.notification_reminder_removed), reminder.getTitle());
                return;
            }
        }
        // pendingProgram is read back by recordOptionsLauncher when the dialog answers.
        if (record && (seriesAvailable || remind)) {
            pendingProgram = program;
            Intent intent = new Intent(M0(), DialogActivity.class);
            intent.putExtra("dialog_description", M0().getString(R.string.dialog_record));
            intent.putExtra("dialog_button_1_text",
                    M0().getString(R.string.dialog_record_single_program));
            intent.putExtra("dialog_button_1_value", "record_single_program");
            if (seriesAvailable) {
                intent.putExtra("dialog_button_2_text", M0().getString(R.string.dialog_record_series));
                intent.putExtra("dialog_button_2_value", "record_series");
            }
            if (remind) {
                intent.putExtra("dialog_button_3_text", M0().getString(R.string.dialog_reminder));
                intent.putExtra("dialog_button_3_value", "reminder_add");
            }
            recordOptionsLauncher.a(intent);
            return;
        }
        if (record) {
            scheduleRecording(program, false);
            return;
        }
        if (remind) {
            addReminder(program);
        }
    }

    /**
     * Cancels any earlier hide and schedules a new one. A delay of 0 still runs on a later
     * message. indicatorHandler is shared with showDetails, so each call cancels the other's
     * pending hide.
     */
    public final void hideChannelIndicator(long delay) {
        if (M0() == null) {
            return;
        }
        ViewGroup group = (ViewGroup) M0().findViewById(R.id.channel_indicator);
        Handler handler = this.indicatorHandler;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new IndicatorHideRunnable(group), delay);
    }

    /**
     * Recognises padding by the padding title and an exact 30-minute length. With M0() null it is
     * always false.
     */
    public final boolean isPaddingProgram(ContentItem program) {
        return M0() != null && program.title.equals(M0().getString(R.string.epg_padding_program))
                && program.endTime.longValue() - program.startTime.longValue() == HALF_HOUR_MILLIS;
    }

    @Override
    public final void onPreviewClosed() {
        if (settings2.isEpgPreviewChannel()) {
            if (!settings2.isEpgPreviewOneClickClose()) {
                Uri current;
                if (this.currentUri != null && dataManager.settings.getLastChannelId() != null) {
                    long lastChannelId = dataManager.settings.getLastChannelId();
                    if (!Objects.equals(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, lastChannelId),
                            this.currentUri.buildUpon().clearQuery().build())) {
                        previewHandler.removeCallbacksAndMessages(null);
                        current = this.currentUri;
                        playUri(current != null ? current.buildUpon().clearQuery().build() : null);
                    }
                } else {
                    previewHandler.removeCallbacksAndMessages(null);
                    current = this.currentUri;
                    playUri(current != null ? current.buildUpon().clearQuery().build() : null);
                }
            }
            if (M0() != null && M0().findViewById(R.id.player_layout_container) != null) {
                M0().findViewById(R.id.player_layout_container)
                        .setBackgroundColor(R0().getColor(android.R.color.black));
            }
            setVideoBounds(-1, -1, 0, 0);
        }
    }

    public final boolean isGuideVisible() {
        // The guide is looked up by tag, or else in M. It counts as visible only when its
        // guide_container is shown.
        androidx.fragment.app.s_2 epgFragment = Q0().D("epg_tag");
        if (epgFragment == null) {
            epgFragment = M;
        }
        androidx.fragment.app.s_2 guide;
        if (epgFragment instanceof ProgramGuideFragment) {
            guide = (ProgramGuideFragment) epgFragment;
        } else {
            guide = null;
        }
        if (guide != null) {
            View view = guide.W;
            if (view != null && view.findViewById(R.id.guide_container) != null
                    && guide.W.findViewById(R.id.guide_container).isShown()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onChannelMoved(int position, Channel channel) {
    }

    /**
     * Drops programCache entries for channels in neither list, keeping the last channel. Then
     * guideRow.u is brought to recentRowOffset + recentCount entries, moving channels to or from
     * recent.
     */
    public final void updateRecentChannels() {
        if (M0() == null) {
            return;
        }
        Iterator iterator = programCache.entrySet().iterator();
        androidx.leanback.widget.b_2 recent;
        while (true) {
            boolean hasNext = iterator.hasNext();
            recent = recentChannels;
            if (!hasNext) {
                break;
            }
            Map.Entry entry = (Map.Entry) iterator.next();
            if (!((Long) entry.getKey()).equals(dataManager.settings.getLastChannelId()) && indexOfItem(guideRow, entry.getKey(), Channel.class) == -1
                    && indexOfItem(recent, entry.getKey(), Channel.class) == -1) {
                iterator.remove();
            }
        }
        TvSettings settings = new TvSettings(M0());
        int recentCount;
        // With menu flag 0x80 off the recent count is 0, so only the fixed entries are kept.
        if ((settings.getMenuFlags() & 0x80) != 0) {
            recentCount = settings.getRecentChannelsCount();
        } else {
            recentCount = 0;
        }
        if (guideRow.u.size() < recentRowOffset + recentCount) {
            int index;
            // The last channel is skipped, not added. Every visited entry, skipped ones included,
            // then goes through l(0, index) on recent.
            for (index = 0; index < recent.u.size() && guideRow.u.size() < recentRowOffset + recentCount; index++) {
                Channel channel = (Channel) recent.u.get(index);
                if (!channel.id.equals(dataManager.settings.getLastChannelId())) {
                    addRecentChannel(channel, null);
                }
            }
            recent.l(0, index);
            return;
        }
        // Entries past the limit are walked from the end and each is passed to recent.f(0, …),
        // which keeps their order. For example, with offset 2, count 5 and 9 entries, the entries
        // at 8 and 7 go, and then l(7, 9 − 5 − 2 = 2) is applied.
        int index = guideRow.u.size() - 1;
        int limit;
        while (true) {
            limit = recentRowOffset + recentCount;
            if (index < limit) {
                break;
            }
            recent.f(0, guideRow.u.get(index));
            index--;
        }
        androidx.leanback.widget.b_2 row = guideRow;
        row.l(limit, row.u.size() - recentCount - recentRowOffset);
    }

    @Override
    public final void onRecentChannelsChanged() {
        androidx.leanback.widget.b_2 row = guideRow;
        row.l(recentRowOffset, row.u.size() - recentRowOffset);
        TvSettings settings = new TvSettings(M0());
        TvRepository repository = new ChannelLoader(M0());
        androidx.leanback.widget.b_2 recent = recentChannels;
        recent.i();
        if (((settings.getMenuFlags() & 0x80) != 0 ? settings.getRecentChannelsCount() : 0) > 0) {
            Iterator iterator = repository.getChannels(ChannelContract.buildRecentChannelsUri(Integer.MAX_VALUE), null).iterator();
            while (iterator.hasNext()) {
                recent.h((Channel) iterator.next());
            }
            updateRecentChannels();
        }
    }

    /**
     * Lights the record state of the controls only when program has a recording timer. A null
     * program clears it.
     */
    public final void updateRecordingState(ContentItem program) {
        if (program != null && dataManager.getRecordingTimer(program) != null) {
            PlaybackFragment.PlaybackControls controls = this.playbackControls;
            if (controls != null) {
                controls.setRecording(true);
                return;
            }
        } else {
            PlaybackFragment.PlaybackControls controls = this.playbackControls;
            if (controls != null) {
                controls.setRecording(false);
            }
        }
    }

    public final void refreshDvrRow() {
        // Posted to the main looper, so it runs there whichever thread the recording callbacks
        // arrive on.
        new Handler(Looper.getMainLooper()).post(new DvrRowRefresh(0, this));
    }

    /**
     * Removes the channel from whichever list holds it, then refills guideRow from recent.
     */
    public final void removeRecentChannel(Channel channel) {
        if (channel == null) {
            return;
        }
        int index = indexOfItem(guideRow, channel, Channel.class);
        if (index >= 0) {
            androidx.leanback.widget.b_2 row = guideRow;
            row.k(row.u.get(index));
        }
        androidx.leanback.widget.b_2 recent = recentChannels;
        int recentIndex = indexOfItem(recent, channel, Channel.class);
        if (recentIndex >= 0) {
            recent.k(recent.u.get(recentIndex));
        }
        updateRecentChannels();
    }

    @Override
    public final void Y1() {
        androidx.leanback.app.a_2 rowsFragment = (androidx.leanback.app.o_2) N0()
                .C(R.id.playback_controls_dock);
        if (rowsFragment != null) {
            // Targets the row at position 1, or 0 when channelRows is empty, and makes it visible.
            int firstRow = Math.min(1, channelRows.u.size());
            RecyclerView grid = rowsFragment.o0;
            androidx.leanback.widget.z0_2.a_2 holder;
            if (grid == null) {
                holder = null;
            } else {
                holder = androidx.leanback.app.o_2.F1((androidx.leanback.widget.g0_2.d_2) grid.G(firstRow));
            }
            if (holder instanceof androidx.leanback.widget.j0_2.e_2) {
                setRowVisibility(rowsFragment.o0, holder.s, true, false, true);
            }
        }
    }

    /**
     * The channel guide shares this fragment's loader and reports back to it as a listener.
     */
    public final void showChannelGuide() {
        int syncId = this.syncInterval;
        Bundle bundle = new Bundle();
        bundle.putInt("sync_internal", syncId);
        bundle.putBoolean("foreground", true);
        EpgBrowseFragment guide = new EpgBrowseFragment();
        guide.y1(bundle);
        guide.dataLoader = dataManager;
        guide.listeners.add(this);
        showGuideFragment(guide);
    }

    public final void showChannelIndicator(Channel channel, ContentItem program) {
        if (channel != null) {
            String logoUrl = channel.logoUrl;
            Long channelId = channel.id;
            Long sourceId = channel.sourceId;
            String displayNumber = channel.displayNumber;
            // Nothing is shown in picture-in-picture mode.
            if (!DeviceUtils.supportsPictureInPicture(M0()) || !M0().isInPictureInPictureMode()) {
                // Without a program, the number is always shown, so the indicator is never left
                // with only a name.
                boolean showNumber = settings2.isShowChannelNumber() || program == null;
                View indicator = (ViewGroup) M0().findViewById(R.id.channel_indicator);
                if (indicator != null) {
                    androidx.fragment.app.y_2 activity = M0();
                    boolean blocked = TvRatingManager.isEnabled(activity) && TvRatingManager.getInstance().isRatingListBlocked(M0(), dataManager.getRatings(this.currentChannel, this.currentProgram));
                    TextView numberView = (TextView) indicator.findViewById(R.id.display_number);
                    if (numberView != null) {
                        if (showNumber) {
                            if (displayNumber != null) {
                                // A display number that htmlEncode leaves unchanged is formatted
                                // by getDisplayNumber. One containing markup characters is
                                // rendered as HTML as given.
                                if (Objects.equals(TextUtils.htmlEncode(displayNumber), displayNumber)) {
                                    numberView.setText(ContentHelper.getDisplayNumber(settings2, channel, dataManager.getChannelIds()));
                                } else {
                                    numberView.setText(Html.fromHtml(displayNumber));
                                }
                            }
                            numberView.setVisibility(0);
                        } else {
                            numberView.setVisibility(8);
                        }
                    }
                    ImageView logoView = (ImageView) indicator.findViewById(R.id.logotype);
                    if (logoView != null) {
                        // Any grayscale filter left from an earlier channel is cleared before the
                        // logo is set again.
                        if (logoView.getColorFilter() != null) {
                            logoView.setColorFilter(null);
                        }
                        if (blocked) {
                            logoView.setImageResource(R.drawable.locked);
                            logoView.setVisibility(0);
                        } else if (logoUrl != null) {
                            Integer logoStyle = channel.logoStyle;
                            if (logoStyle != null && logoStyle.intValue() == 1) {
                                logoView.setColorFilter(new ColorMatrixColorFilter(SettingsStore.GRAYSCALE_MATRIX));
                            }
                            androidx.fragment.app.y_2 host = M0();
                            com.bumptech.glide.p_2 requests = com.bumptech.glide.c_2.b(host).c(host);
                            long id = channelId;
                            Uri logoUri = ImageUris.channelLogoUri(syncInterval, id);
                            com.bumptech.glide.o_2<Drawable> request = requests.r(new ImageSource(logoUri, logoUrl));
                            k6.a_2<k6.g_2> options = new k6.g_2();
                            // The signature comes from getEpgSyncKeyOr with the logo timestamp, so
                            // a new timestamp loads the logo again instead of reusing a cached
                            // one.
                            String signature = DeviceUtils.getEpgSyncKeyOr(M0(), channel.logoTimestamp);
                            request.G_2(options.x(new n6.d_2(signature))
                                    .q(M0().getResources()
                                    .getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width),
                                    M0().getResources()
                                    .getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height))
                                    .i()).L(new ChannelLogoListener(logoView)).J(logoView);
                            logoView.setVisibility(0);
                        } else {
                            logoView.setVisibility(4);
                        }
                    }
                    TextView nameView = (TextView) indicator.findViewById(R.id.display_name);
                    if (nameView != null) {
                        Integer accentColor;
                        if (sourceId != null) {
                            accentColor = settings2.getAccentColor(sourceId.intValue());
                        } else {
                            accentColor = null;
                        }
                        // Falls back to the theme's onSurfaceVariant colour, and to -1 when the
                        // attribute is missing.
                        if (accentColor == null) {
                            try (TypedArray array = M0()
                                    .obtainStyledAttributes(new int[]{R.attr.onSurfaceVariant})) {
                                accentColor = array.getColor(0, -1);
                            }
                        }
                        nameView.setTextColor(accentColor.intValue());
                        nameView.setText(Html.fromHtml(blocked ? S0(R.string.epg_blocked_channel)
                                : TextUtils.htmlEncode(DeviceUtils.extractByPattern(channel.name, settings2.getNamePrefix(sourceId != null ? sourceId.intValue() : 0),
                                settings2.getNameSuffix(sourceId != null ? sourceId.intValue() : 0), ""))));
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
                        if (showNumber) {
                            layoutParams.addRule(17, R.id.display_number);
                        } else {
                            layoutParams.removeRule(17);
                        }
                        nameView.setLayoutParams(layoutParams);
                    }
                    TextView titleView = (TextView) indicator.findViewById(R.id.program_title);
                    if (titleView != null) {
                        // Padding programs (id equal to startTime) and blocked channels show no
                        // title.
                        titleView.setText(!blocked && program != null && !Objects.equals(program.id, program.startTime) ? program.title : null);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
                        if (showNumber) {
                            layoutParams.addRule(17, R.id.display_number);
                        } else {
                            layoutParams.removeRule(17);
                        }
                        titleView.setLayoutParams(layoutParams);
                        View timeContainer = indicator.findViewById(R.id.time_container);
                        if (timeContainer != null) {
                            RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams) timeContainer.getLayoutParams();
                            // The time line sits under the title when there is one, or else under
                            // the name.
                            if (!TextUtils.isEmpty(titleView.getText())) {
                                timeParams.addRule(3, R.id.program_title);
                            } else {
                                timeParams.addRule(3, R.id.display_name);
                            }
                            if (showNumber) {
                                timeParams.addRule(17, R.id.display_number);
                            } else {
                                timeParams.removeRule(17);
                            }
                            timeContainer.setLayoutParams(timeParams);
                        }
                    }
                    TextView timeView = (TextView) indicator.findViewById(R.id.program_time);
                    if (timeView != null) {
                        String timeText;
                        if (program != null) {
                            timeText = h3.g_2.d(DeviceUtils.formatTime(M0(), program.startTime), " - ", DeviceUtils.formatTime(M0(), program.endTime));
                        } else {
                            timeText = null;
                        }
                        timeView.setText(timeText);
                    }
                    ProgressBar bar = (ProgressBar) indicator.findViewById(R.id.program_progress);
                    if (bar != null) {
                        if (program != null) {
                            Long start = program.startTime;
                            // Progress is in milliseconds since the program start, out of its
                            // length. The values are cast to int.
                            bar.setMax((int) (program.endTime - start));
                            bar.setProgress((int) (System.currentTimeMillis() - start.longValue()));
                            bar.setVisibility(0);
                        } else {
                            bar.setVisibility(4);
                        }
                    }
                    Transition transition = new Fade();
                    transition.setDuration(500L);
                    transition.addTarget(indicator);
                    TransitionManager.beginDelayedTransition((ViewGroup) indicator.getParent(), transition);
                    // The indicator is tagged with the channel id, faded in over 500 ms, and
                    // hidden again after 5 s.
                    indicator.setTag(channelId);
                    indicator.setVisibility(0);
                    hideChannelIndicator(5000L);
                }
            }
        }
    }

    @Override
    public final PlaybackTicker createPlayerAdapter(LivePlayer player) {
        // Keeps the adapter, since onPlaybackPaused and other code use it.
        return playbackAdapter = new TimeshiftClock(this, player, player);
    }

    public final void showGuideFragment(ProgramGuideFragment guide) {
        androidx.fragment.app.k0_2 manager = Q0();
        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(manager);
        // The container depends on whether channel preview is enabled. The tag "epg_tag" is what
        // isGuideVisible and playUri look the guide up by.
        transaction.e(settings2.isEpgPreviewChannel() ? R.id.epg_container_preview : R.id.epg_container, guide,
                "epg_tag");
        transaction.c(null);
        transaction.g(false);
    }

    @Override
    public final void onTimersAdded(RecordingTimer... timers) {
        updateRecordingState(currentProgram);
    }

    @Override
    public final void onCategoriesChanged() {
    }

    @Override
    public final Long getProgramEnd() {
        ContentItem program = this.currentProgram;
        if (program != null) {
            return program.endTime;
        }
        return null;
    }

    public final void showChannelInfo(ContentInfo details) {
        // Info display mode -1 shows the channel indicator and mode 1 the details. Any other mode,
        // or M0() null, shows nothing.
        if (M0() != null) {
            int mode = new TvSettings(M0()).getInfoDisplayMode();
            if (mode == -1) {
                showChannelIndicator(currentChannel, currentProgram);
                return;
            }
            if (mode == 1) {
                showDetails(details);
                return;
            }
        }
    }

    @Override
    public final void onTimersUpdated(RecordingTimer... timers) {
        updateRecordingState(currentProgram);
    }

    @Override
    public final Long getPreviousProgramStart(long time) {
        if (currentChannel != null) {
            ContentItem program = this.currentProgram;
            if (program != null) {
                if (Math.abs(time - program.startTime.longValue()) >= 2000L) {
                    return this.currentProgram.startTime;
                }
                long previousTime = this.currentProgram.startTime - TimeUnit.MINUTES.toMillis(1L);
                TvRepository repository = new ChannelLoader(M0());
                long channelId = currentChannel.id;
                ContentItem previous = repository.getProgram(ProgramContract.buildChannelTimeUri(channelId, previousTime, previousTime));
                if (previous == null) {
                    long currentChannelId = currentChannel.id;
                    previous = createPaddingProgram(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, currentChannelId), previousTime);
                }
                if (previous != null) {
                    return previous.startTime;
                }
            }
        }
        return null;
    }

    public final void showProgramGuide() {
        int syncId = this.syncInterval;
        Bundle bundle = new Bundle();
        bundle.putInt("sync_internal", syncId);
        bundle.putBoolean("foreground", true);
        ProgramGridFragment guide = new ProgramGridFragment();
        guide.y1(bundle);
        guide.dataLoader = dataManager;
        guide.listeners.add(this);
        showGuideFragment(guide);
    }

    @Override
    public final void onTimersRemoved(RecordingTimer... timers) {
        updateRecordingState(currentProgram);
    }

    @Override
    public final void d1(Bundle bundle) {
        super.d1(bundle);
        settings2 = new TvSettings(u1());
        dataManager = new EpgDataLoader(u1());
        displayMode = settings2.getTheme();
        TvSettings.SettingsLiveData.getInstance(u1()).menuChanges.f(this, new e7.r_2(1, this));
        TvSettings.SettingsLiveData.getInstance(u1()).displayChanges.f(this, new androidx.fragment.app.c1_2(1, this));
        LiveData categoryLive = TvSettings.SettingsLiveData.getInstance(u1()).categoryChanges;
        if (!categoryLive.e() && categoryLive.d() != null) {
            categoryLive.l(null);
        }
        categoryLive.f(this, new ResultCallback(2, dataManager));
        LiveData epgLayoutLive = TvSettings.SettingsLiveData.getInstance(u1()).layoutChanges;
        if (!epgLayoutLive.e() && epgLayoutLive.d() != null) {
            epgLayoutLive.l(null);
        }
        epgLayoutLive.f(this, new EpgLayoutObserver(0, dataManager));
        LiveData sourcesLive = TvSettings.SettingsLiveData.getInstance(u1()).sourceChanges;
        if (!sourcesLive.e() && sourcesLive.d() != null) {
            sourcesLive.l(null);
        }
        sourcesLive.f(this, new ViewListener(1, dataManager));
        LiveData visibleMenusLive = TvSettings.SettingsLiveData.getInstance(u1()).visibilityChanges;
        visibleMenusLive.f(this, new CallbackDispatcher(2, dataManager));
        LiveData themeLive = TvSettings.SettingsLiveData.getInstance(u1()).themeChanges;
        themeLive.f(this, new MultiTaskHandler(2, dataManager));
        LiveData genresLive = TvSettings.SettingsLiveData.getInstance(u1()).genreChanges;
        if (!genresLive.e() && genresLive.d() != null) {
            genresLive.l(null);
        }
        genresLive.f(this, new ChangeListener(1, dataManager));
        LiveData epgLive = TvSettings.SettingsLiveData.getInstance(u1()).epgChanges;
        if (!epgLive.e() && epgLive.d() != null) {
            epgLive.l(null);
        }
        epgLive.f(this, new b4.b0_2(3, dataManager));
        LiveData channelNameLive = TvSettings.SettingsLiveData.getInstance(u1()).channelNameChanges;
        channelNameLive.f(this, new e7.g_2(2, dataManager));
        LiveData sourcesShowLive = TvSettings.SettingsLiveData.getInstance(u1()).sourceListChanges;
        sourcesShowLive.f(this, new SourcesObserver(1, dataManager));
        LiveData genresShowLive = TvSettings.SettingsLiveData.getInstance(u1()).genreListChanges;
        genresShowLive.f(this, new GenresObserver(2, dataManager));
        LiveData editorLive = ChannelEditActivity.Events.getInstance().data;
        if (!editorLive.e() && editorLive.d() != null) {
            editorLive.l(null);
        }
        editorLive.f(this, new ChannelEditObserver(dataManager));
        LiveData channelUpdatesLive = ChannelsToCategoryActivity.Events.getInstance().data;
        if (!channelUpdatesLive.e() && channelUpdatesLive.d() != null) {
            channelUpdatesLive.l(null);
        }
        channelUpdatesLive.f(this, new aa.h_2(2, dataManager));
        LiveData sourceSelectLive = SourceEditActivity.Events.getInstance().data;
        if (!sourceSelectLive.e() && sourceSelectLive.d() != null) {
            sourceSelectLive.l(null);
        }
        sourceSelectLive.f(this, new SourceEditObserver(0, dataManager));
        LiveData syncLive = EpgSyncService.Events.getInstance().data;
        if (!syncLive.e() && syncLive.d() != null) {
            syncLive.l(null);
        }
        syncLive.f(this, new a2.a_2(1, this));
        LiveData reminderLive = ReminderDialog.Events.getInstance().data;
        if (!reminderLive.e() && reminderLive.d() != null) {
            reminderLive.l(null);
        }
        reminderLive.f(this, new c9.a_2(1, dataManager));
        // With a startup channel set, the loader's source, filter, category, search and selection
        // are all reset.
        if (settings2.getStartupChannel() != null) {
            dataManager.setSourceId(null);
            dataManager.setFilterCategoryId(null);
            dataManager.setCategoryId(null);
            dataManager.setSearchFilter(null);
            dataManager.setSelectedChannel(null);
        }
        // With resume off, no channel is preselected.
        if (!settings2.isResumeLastChannel()) {
            dataManager.setSelectedChannel(null);
        }
    }

    /**
     * Steps through the loader's channel ids and wraps at both ends. For example, with 10
     * channels, index 9 moving up gives 0 and index 0 moving down gives 9. An id not in the list
     * counts as index 0. Only the info is shown now. The switch itself runs 1 s after the last
     * press.
     */
    public final void switchChannel(int offset) {
        int direction = offset > 0 ? 1 : -1;
        if (((ArrayList) dataManager.getChannelIds()).size() == 0) {
            return;
        }
        Long selectedId = this.selectedChannelId;
        int next = 0;
        int index;
        if (selectedId != null) {
            List<Long> ids = dataManager.getChannelIds();
            Long selected = this.selectedChannelId;
            index = Math.max(0, ((ArrayList) ids).indexOf(selected));
        } else if (dataManager.settings.getLastChannelId() != null) {
            List<Long> ids = dataManager.getChannelIds();
            Long lastChannelId = dataManager.settings.getLastChannelId();
            index = Math.max(0, ((ArrayList) ids).indexOf(lastChannelId));
        } else {
            index = 0;
        }
        int candidate = index + direction;
        // Past the end, next stays 0. At −1 it becomes the last index.
        if (candidate <= ((ArrayList) dataManager.getChannelIds()).size() - 1) {
            next = candidate;
        }
        int position = next < 0 ? ((ArrayList) dataManager.getChannelIds()).size() - 1 : next;
        long channelId = this.selectedChannelId = (Long) ((ArrayList) dataManager.getChannelIds()).get(position);
        showChannelInfo(loadContentInfo(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId), System.currentTimeMillis()));
        Handler handler = this.channelSwitchHandler;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new ChannelSwitchRunnable(this), 1000L);
        // The overlay must not auto-hide while channels are being stepped through.
        autoHideHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void onRecentChannelRemoved(Channel channel) {
        removeRecentChannel(channel);
    }

    @Override
    public final void onDataReloaded() {
        // The loader is reset, and then b is called over every entry of dvrRow.
        dataManager.reset();
        androidx.leanback.widget.b_2 row = this.dvrRow;
        row.b(0, row.u.size());
    }

    @Override
    public final View e1(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        ViewGroup view = (ViewGroup) super.e1(inflater, group, bundle);
        // The indicator is inflated into group rather than into the returned view.
        inflateChannelIndicator(group);
        return view;
    }

    @Override
    public final ContentInfo loadContentInfo(Uri uri, long time) {
        Handler handler = this.detailsHandler;
        // Cancels the end-of-program refresh of the previous call.
        handler.removeCallbacksAndMessages(null);
        if (uri == null) {
            String title = S0(R.string.epg_padding_program);
            return currentDetails = new ContentInfo(null, null, null, title, null, null, null, null, null, null, null, null, null, null,
                    null, null);
        }
        androidx.fragment.app.y_2 activity = M0();
        TvRepository repository = new ChannelLoader(activity);
        if ((this.currentChannel = repository.getChannel(uri)) == null) {
            String title = S0(R.string.epg_padding_program);
            return currentDetails = new ContentInfo(null, null, null, title, null, null, null, null, null, null, null, null, null, null,
                    null, null);
        }
        // One second past time, so at a boundary the next program is found rather than the one
        // just ended.
        long lookupTime = time + 1000L;
        if ((this.currentProgram = repository.getProgram(ProgramContract.buildChannelTimeUri(ContentUris.parseId(uri), lookupTime, lookupTime))) == null) {
            this.currentProgram = createPaddingProgram(uri, time);
        }
        ContentItem program = this.currentProgram;
        if (program == null) {
            String title = S0(R.string.epg_padding_program);
            return currentDetails = new ContentInfo(null, null, null, title, null, null, null, null, null, null, null, null, null, null,
                    null, null);
        }
        // Refresh the details when the current program ends
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
                Activity host = fragment.M0();
                if (host != null && !host.isDestroyed()) {
                    ContentInfo details = fragment.refreshContentInfo(uri);
                    fragment.showContentInfo(details);
                    ContentItem current = fragment.currentProgram;
                    if (current == null || !Objects.equals(current.id, current.startTime)) {
                        fragment.showChannelInfo(details);
                    }
                }
            }
        }, Math.max(0L, program.endTime.longValue() - time));
        ArrayList ratings = dataManager.getRatings(this.currentChannel, this.currentProgram);
        Channel channel = this.currentChannel;
        Long channelId = channel.id;
        int sourceId = channel.sourceId.intValue();
        String displayNumber = ContentHelper.getDisplayNumber(settings2, this.currentChannel, dataManager.getChannelIds());
        ContentItem current = this.currentProgram;
        String title = current.title;
        String fullTitle;
        // Season and episode are appended after their labels. For example, "News", season 2,
        // episode 5 and episode title "Pilot" give "News <season>2 <episode>5 - Pilot".
        if (current.season != null) {
            fullTitle = String.format(Locale.getDefault(), "%s %s%d", title, S0(R.string.epg_details_season),
                    this.currentProgram.season);
        } else {
            fullTitle = title;
        }
        if (this.currentProgram.episode != null) {
            fullTitle = String.format(Locale.getDefault(), "%s %s%d", fullTitle, S0(R.string.epg_details_episode),
                    this.currentProgram.episode);
        }
        if (!TextUtils.isEmpty(this.currentProgram.episodeTitle)) {
            fullTitle = h3.g_2.d(fullTitle, " - ", this.currentProgram.episodeTitle);
        }
        Channel channel2 = this.currentChannel;
        Spanned channelName = Html.fromHtml(TextUtils.htmlEncode(DeviceUtils.extractByPattern(channel2.name, settings2.getNamePrefix(channel2.sourceId.intValue()),
                settings2.getNameSuffix(this.currentChannel.sourceId.intValue()), "")));
        String timeText = h3.g_2.d(DeviceUtils.formatTime(M0(), this.currentProgram.startTime), " - ", DeviceUtils.formatTime(M0(), this.currentProgram.endTime));
        ContentItem current2 = this.currentProgram;
        String description = current2.description;
        Long season = current2.season;
        Integer seasonNumber = season != null ? Integer.valueOf(season.intValue()) : null;
        Long episode = this.currentProgram.episode;
        Integer episodeNumber = episode != null ? Integer.valueOf(episode.intValue()) : null;
        ContentInfo.ImageInfo image;
        // Uses the program image when preferred and present. Otherwise it uses the channel logo,
        // with its style. Otherwise there is no image.
        if (settings2.preferences.getBoolean("on_screen_display_prefer_program_image", true) && !TextUtils.isEmpty(this.currentProgram.imageUrl)) {
            long programId = this.currentProgram.id;
            Uri imageUri = ImageUris.programImageUri(syncInterval, programId);
            String imageUrl = this.currentProgram.imageUrl;
            ImageSource source = new ImageSource(imageUri, imageUrl);
            String syncKey = DeviceUtils.getEpgSyncKey(M0());
            n6.d_2 signature = new n6.d_2(syncKey);
            Integer width = R0().getDimensionPixelSize(R.dimen.program_thumbnail_max_width);
            Integer height = R0().getDimensionPixelSize(R.dimen.program_thumbnail_max_height);
            image = new ContentInfo.ImageInfo(source, signature, null, width, height);
        } else {
            String logoUrl = this.currentChannel.logoUrl;
            if (!TextUtils.isEmpty(logoUrl)) {
                long id = this.currentChannel.id;
                Uri logoUri = ImageUris.channelLogoUri(syncInterval, id);
                ImageSource source = new ImageSource(logoUri, this.currentChannel.logoUrl);
                String syncKey = DeviceUtils.getEpgSyncKeyOr(M0(), this.currentChannel.logoTimestamp);
                n6.d_2 signature = new n6.d_2(syncKey);
                Integer logoStyle = this.currentChannel.logoStyle;
                Integer width = R0().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width);
                Integer height = R0().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height);
                image = new ContentInfo.ImageInfo(source, signature, logoStyle, width, height);
            } else {
                image = null;
            }
        }
        updateRecordingState(this.currentProgram);
        Channel checkChannel = this.currentChannel;
        ContentItem checkProgram = this.currentProgram;
        // Asks the source's RecordingManager on a separate thread whether this program is being
        // recorded. The result reaches RecordingStateCallback.
        if (checkChannel != null && checkProgram != null) {
            androidx.fragment.app.y_2 host = M0();
            TvSettings settings = new TvSettings(M0());
            RecordingManager manager = ChannelKind.createRecord(M0(), settings, null, checkChannel.sourceId.intValue());
            RecordingStateCallback callback = new RecordingStateCallback(this, checkChannel, checkProgram);
            new DeviceUtils.RecordingCheckThread(host, manager, callback).start();
        }
        Integer source = sourceId;
        Boolean recording = dataManager.getRecordingTimer(this.currentProgram) != null;
        // The catchup icon is set only when catchup is exactly TRUE. A null catchup gives no icon.
        Integer catchupIcon = Boolean.TRUE.equals(this.currentProgram.catchup) ? Integer.valueOf(R.drawable.catchup_icon)
                : null;
        // An empty ratings list is passed on as null.
        ArrayList ratingList = ratings.size() > 0 ? ratings : null;
        return currentDetails = new ContentInfo(channelId, source, displayNumber, title, fullTitle, channelName, timeText, description, seasonNumber, episodeNumber, image, recording, catchupIcon, ratingList,
                null, null);
    }

    /**
     * Removes the favourite key when the channel has it, and otherwise adds it. Either way,
     * requirePlusFeature runs first with a copy of the channel. An unknown id does nothing.
     */
    public final void toggleFavorite(Long channelId) {
        if (channelId != null) {
            Channel channel = dataManager.getChannel(channelId);
            if (channel != null) {
                Channel channelCopy = new ChannelDao.ChannelRecordBuilder().from(channel).build();
                String[] keys = channel.categoryKeys;
                if (keys != null && Arrays.asList(keys).contains("668336a5-40c0-4a1d-a7d7-2d2b937baade")) {
                    DeviceUtils.requirePlusFeature(M0(), Q0(), 16, new RemoveFavoriteAction(this, channelCopy));
                    return;
                }
                DeviceUtils.requirePlusFeature(M0(), Q0(), 16, new e7.l_2(this, channelCopy));
            }
        }
    }

    @Override
    public final void onPlayerViewReady() {
        initControlsView((ViewGroup) W);
        initOverlayView((ViewGroup) W);
        PlaybackFragment.PlaybackControls controls = this.playbackControls;
        if (controls != null) {
            PlaybackControlsPresenter presenter = new PlaybackControlsPresenter();
            presenter.controls = controls;
            r0 = presenter;
            M1();
            K1();
        }
    }

    /**
     * Plays uri marked with preview=1 and the loader's category. It calls super.playUri directly,
     * so none of this class's playUri bookkeeping runs. playUri later recognises the preview by
     * that parameter.
     */
    public final void showPreviewChannel(Uri uri) {
        Uri noUri = null;
        Uri.Builder builder;
        if (uri != null) {
            builder = uri.buildUpon();
        } else {
            builder = null;
        }
        if (builder != null) {
            builder.appendQueryParameter("preview", String.valueOf(1));
            Long categoryId = dataManager.getCategoryId();
            if (categoryId != null) {
                builder.appendQueryParameter("category", categoryId.toString());
            }
        }
        super.playUri(builder != null ? builder.build() : noUri);
    }

    @Override
    public final void onPlaybackPaused() {
        ContentItem program = this.currentProgram;
        if (program != null && program.endTime > System.currentTimeMillis()) {
            playbackAdapter.setPosition(System.currentTimeMillis());
            return;
        }
        if (playbackAdapter.getPausedPosition() != -1L) {
            long currentTime = System.currentTimeMillis();
            playbackAdapter.setPosition(currentTime);
            showContentInfo(loadContentInfo(currentUri, currentTime));
            return;
        }
        Channel channel = this.currentChannel;
        if (channel != null) {
            long channelId = channel.id;
            playUri(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId));
        }
    }

    /**
     * Inserts or removes the fixed menu entries according to the menu flags. Entry ids are 0
     * program guide, 1 channel guide, 2 DVR, 3 settings, 4 movies, 5 series, 6 multiview and 7
     * search.
     */
    public final void setupRowsDisplay() {
        int itemIndex = 0;
        int flags = settings2.getMenuFlags();
        if ((flags & 0x40) != 0) {
            // The guide entries are inserted at recentRowOffset and each one raises it, so they
            // end up in order before the recent channels.
            if (indexOfItem(guideRow, 0, EmptyResultEvent.class) == -1) {
                androidx.leanback.widget.b_2 row = guideRow;
                int position = recentRowOffset;
                String title = S0(R.string.main_menu_channels_item_program_guide);
                Integer icon = R.drawable.icon_guide;
                row.f(position, new EmptyResultEvent(0, icon, title));
            }
            recentRowOffset++;
        } else {
            int index = indexOfItem(guideRow, 0, EmptyResultEvent.class);
            if (index >= 0) {
                androidx.leanback.widget.b_2 row = guideRow;
                row.k(row.u.get(index));
            }
        }
        if ((flags & 0x20) != 0) {
            if (indexOfItem(guideRow, 1, EmptyResultEvent.class) == -1) {
                androidx.leanback.widget.b_2 row = guideRow;
                int position = recentRowOffset;
                String title = S0(R.string.main_menu_channels_item_channel_guide);
                Integer icon = R.drawable.icon_channels;
                row.f(position, new EmptyResultEvent(1, icon, title));
            }
            recentRowOffset++;
        } else {
            int index = indexOfItem(guideRow, 1, EmptyResultEvent.class);
            if (index >= 0) {
                androidx.leanback.widget.b_2 row = guideRow;
                row.k(row.u.get(index));
            }
        }
        // Runs only after recentRowOffset is final, since the recent channels are placed after it.
        onRecentChannelsChanged();
        if ((flags & 1) != 0) {
            if (indexOfItem(this.dvrRow, 2, EmptyResultEvent.class) == -1) {
                androidx.leanback.widget.b_2 row = this.dvrRow;
                int position = dvrRowOffset;
                String title = S0(R.string.main_menu_dvr_item_dvr);
                Integer icon = R.drawable.icon_dvr;
                row.f(position, new EmptyResultEvent(2, icon, title));
            }
            dvrRowOffset++;
        } else {
            int index = indexOfItem(this.dvrRow, 2, EmptyResultEvent.class);
            if (index >= 0) {
                androidx.leanback.widget.b_2 row = this.dvrRow;
                row.k(row.u.get(index));
            }
        }
        // Likewise runs only after dvrRowOffset is final.
        updateDvrRow();
        if ((flags & 2) != 0) {
            if (indexOfItem(menuRow, 7, EmptyResultEvent.class) == -1) {
                androidx.leanback.widget.b_2 row = menuRow;
                // Menu positions are clamped to the current size, so an entry lands at the end
                // when earlier ones are absent.
                int position = Math.min(row.u.size(), 0);
                String title = S0(R.string.main_menu_options_item_search);
                Integer icon = R.drawable.icon_search;
                row.f(position, new EmptyResultEvent(7, icon, title));
            }
            itemIndex = 1;
        } else {
            int index = indexOfItem(menuRow, 7, EmptyResultEvent.class);
            if (index >= 0) {
                androidx.leanback.widget.b_2 row = menuRow;
                row.k(row.u.get(index));
            }
        }
        // Movies and series are offered only where isVodSupported holds.
        if (DeviceUtils.isVodSupported(M0())) {
            if ((flags & 8) != 0) {
                if (indexOfItem(menuRow, 4, EmptyResultEvent.class) == -1) {
                    androidx.leanback.widget.b_2 row = menuRow;
                    int position = Math.min(row.u.size(), itemIndex);
                    String title = S0(R.string.main_menu_options_item_movies);
                    Integer icon = R.drawable.icon_movies;
                    row.f(position, new EmptyResultEvent(4, icon, title));
                }
                itemIndex++;
            } else {
                int index = indexOfItem(menuRow, 4, EmptyResultEvent.class);
                if (index >= 0) {
                    androidx.leanback.widget.b_2 row = menuRow;
                    row.k(row.u.get(index));
                }
            }
            if ((flags & 0x10) != 0) {
                if (indexOfItem(menuRow, 5, EmptyResultEvent.class) == -1) {
                    androidx.leanback.widget.b_2 row = menuRow;
                    int position = Math.min(row.u.size(), itemIndex);
                    String title = S0(R.string.main_menu_options_item_series);
                    Integer icon = R.drawable.icon_series;
                    row.f(position, new EmptyResultEvent(5, icon, title));
                }
                itemIndex++;
            } else {
                int index = indexOfItem(menuRow, 5, EmptyResultEvent.class);
                if (index >= 0) {
                    androidx.leanback.widget.b_2 row = menuRow;
                    row.k(row.u.get(index));
                }
            }
        }
        if ((flags & 4) != 0) {
            if (indexOfItem(menuRow, 6, EmptyResultEvent.class) == -1) {
                androidx.leanback.widget.b_2 row = menuRow;
                int position = Math.min(row.u.size(), itemIndex);
                String title = S0(R.string.main_menu_options_item_multiview);
                Integer icon = R.drawable.icon_multiview;
                row.f(position, new EmptyResultEvent(6, icon, title));
            }
            itemIndex++;
        } else {
            int index = indexOfItem(menuRow, 6, EmptyResultEvent.class);
            if (index >= 0) {
                androidx.leanback.widget.b_2 row = menuRow;
                row.k(row.u.get(index));
            }
        }
        // Settings is always added, as the last fixed entry.
        if (indexOfItem(menuRow, Integer.valueOf(3), EmptyResultEvent.class) == -1) {
            androidx.leanback.widget.b_2 row = menuRow;
            int position = Math.min(row.u.size(), itemIndex);
            String title = S0(R.string.main_menu_options_item_settings);
            Integer icon = R.drawable.icon_settings;
            row.f(position, new EmptyResultEvent(3, icon, title));
        }
    }

    @Override
    public final void onChannelSelected(long channelId) {
    }

    /**
     * Inserts or removes the header rows from position 1 (0 when empty): channels (id 0) when any
     * of flags 0x40, 0x20 or 0x80 is set, DVR (id 1) in layout 0 with flag 1 or 0x100, and options
     * (id 2) in layout 0.
     */
    public final void setupChannelRows() {
        int flags = settings2.getMenuFlags();
        int position = Math.min(1, channelRows.u.size());
        if ((flags & 0x40) == 0 && (flags & 0x20) == 0 && (flags & 0x80) == 0) {
            int index = indexOfItem(channelRows, 0, androidx.leanback.widget.i0_2.class);
            if (index >= 0) {
                androidx.leanback.widget.b_2 rows = channelRows;
                rows.k(rows.u.get(index));
            }
        } else {
            if (indexOfItem(channelRows, 0, androidx.leanback.widget.i0_2.class) == -1) {
                channelRows.f(position,
                        new androidx.leanback.widget.i0_2(0L,
                        new androidx.leanback.widget.b0_2(S0(R.string.main_menu_channels)), guideRow));
            }
            position++;
        }
        if (settings2.getLayoutMode() == 0 && ((flags & 1) != 0 || (flags & 0x100) != 0)) {
            if (indexOfItem(channelRows, 1, androidx.leanback.widget.i0_2.class) == -1) {
                channelRows.f(position,
                        new androidx.leanback.widget.i0_2(1L,
                        new androidx.leanback.widget.b0_2(S0(R.string.main_menu_dvr)), dvrRow));
            }
            position++;
        } else {
            int index = indexOfItem(channelRows, 1, androidx.leanback.widget.i0_2.class);
            if (index >= 0) {
                androidx.leanback.widget.b_2 rows = channelRows;
                rows.k(rows.u.get(index));
            }
        }
        if (settings2.getLayoutMode() == 0) {
            if (indexOfItem(channelRows, 2, androidx.leanback.widget.i0_2.class) == -1) {
                channelRows.f(position,
                        new androidx.leanback.widget.i0_2(2L,
                        new androidx.leanback.widget.b0_2(S0(R.string.main_menu_options)), menuRow));
                return;
            }
        } else {
            int index = indexOfItem(channelRows, 2, androidx.leanback.widget.i0_2.class);
            if (index >= 0) {
                androidx.leanback.widget.b_2 rows = channelRows;
                rows.k(rows.u.get(index));
            }
        }
    }

    @Override
    public final void onFiltersChanged() {
    }

    // Keeps the recordings in the DVR row in sync with recordingItems, ordered by start time.
    public final void updateDvrRow() {
        if ((settings2.getMenuFlags() & 0x100) != 0) {
            int index = dvrRowOffset;
            androidx.leanback.widget.b_2 recordings;
            while (true) {
                int size = this.dvrRow.u.size();
                recordings = recordingItems;
                if (index >= size) {
                    break;
                }
                // Recordings no longer in recordingItems are taken out first, leaving index in
                // place after each one.
                if (this.dvrRow.u.get(index) instanceof ChannelItem) {
                    Object item = this.dvrRow.u.get(index);
                    if (indexOfItem(recordings, item, item.getClass()) == -1) {
                        this.dvrRow.l(index, 1);
                        continue;
                    }
                }
                index++;
            }
            for (int i = 0; i < recordings.u.size(); i++) {
                ChannelItem recording = (ChannelItem) recordings.u.get(i);
                int current = indexOfItem(this.dvrRow, recording, recording.getClass());
                int target;
                // target is the first recording that starts earlier than this one, or the end of
                // the row.
                for (target = dvrRowOffset; target < this.dvrRow.u.size()
                        && (!(this.dvrRow.u.get(target) instanceof ChannelItem) || ((ChannelItem) this.dvrRow.u.get(target)).startTime >= recording.startTime); target++) {
                }
                if (current != -1) {
                    int before = target - 1;
                    if (current != before) {
                        // Moving down, the target shifts one back to allow for the removal of the
                        // item from current.
                        if (target > current) {
                            target = before;
                        }
                        int destination = Math.min(target, this.dvrRow.u.size() - 1);
                        if (current != destination) {
                            androidx.leanback.widget.b_2 row = this.dvrRow;
                            ArrayList items = row.u;
                            if (current != destination) {
                                items.add(destination, items.remove(current));
                                row.s.b(current, destination);
                            }
                        }
                    } else {
                        this.dvrRow.m(current, recording);
                    }
                } else if (target >= this.dvrRow.u.size()) {
                    this.dvrRow.h(recording);
                } else {
                    this.dvrRow.f(target, recording);
                }
            }
            return;
        }
        androidx.leanback.widget.b_2 row = this.dvrRow;
        row.l(dvrRowOffset, row.u.size() - dvrRowOffset);
    }

    @Override
    public final void onMenuSettingsChanged() {
        // The offsets go back to zero because setupRowsDisplay counts them up again.
        recentRowOffset = 0;
        dvrRowOffset = 0;
        setupRowsDisplay();
        setupChannelRows();
    }

    @Override
    public final void onFavoriteToggle(long channelId) {
        toggleFavorite(channelId);
    }

    @Override
    public final void onChannelFocused(long channelId) {
        // Previews a focused channel after 1 s, when both preview settings are on. Each new focus
        // restarts the wait.
        if (settings2.isEpgPreviewChannel() && settings2.preferences.getBoolean("epg_preview_channel_auto", false)) {
            Handler handler = this.previewHandler;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new PreviewChannelRunnable(this, channelId), 1000L);
        }
    }

    @Override
    public final void o1() {
        EpgDataLoader loader = dataManager;
        LiveData syncLive = EpgSyncService.Events.getInstance().data;
        if (!syncLive.e() && syncLive.d() != null) {
            syncLive.l(null);
        }
        Long syncValue = (Long) syncLive.d();
        // A new sync time drops the loader's caches and reloads the programs. A null value is only
        // recorded.
        if (!Objects.equals(loader.lastSyncTime, syncValue)) {
            loader.lastSyncTime = syncValue;
            if (syncValue != null) {
                loader.reset();
                loader.cachedPrograms = null;
                loader.cachedCategories = null;
                loader.loadPrograms(null);
            }
        }
        // A guide left open by an earlier instance is closed on start.
        androidx.fragment.app.s_2 epgFragment = Q0().D("epg_tag");
        if (epgFragment instanceof ProgramGuideFragment) {
            ((ProgramGuideFragment) epgFragment).stopGuide();
        }
        if (!settings2.isResumeLastChannel()) {
            dataManager.loadDefaults();
            dataManager.setSelectedChannel(null);
            // In layout 0 the program guide opens on start, unless x contains "playback_uri".
            if (settings2.getLayoutMode() == 0 && !x.containsKey("playback_uri")) {
                showProgramGuide();
            }
        }
        androidx.leanback.widget.k_2 presenters = new androidx.leanback.widget.k_2();
        presenters.c(EmptyResultEvent.class, new MenuItemPresenter());
        Class<Channel> channelClass = Channel.class;
        int syncId = this.syncInterval;
        presenters.c(channelClass, new RecentCardPresenter(syncId) {
            @Override
            public final void c(androidx.leanback.widget.z0_2.a_2 holder, Object item) {
                if (item instanceof Channel) {
                    Context context = holder.s.getContext();
                    TvSettings settings = new TvSettings(context);
                    Channel channel = (Channel) item;
                    String logoUrl = channel.logoUrl;
                    Long logoTimestamp = channel.logoTimestamp;
                    Integer logoStyle = channel.logoStyle;
                    Long sourceId = channel.sourceId;
                    Long channelId = channel.id;
                    EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
                    ContentItem program = (ContentItem) fragment.programCache.get(channelId);
                    androidx.fragment.app.y_2 activity = fragment.M0();
                    boolean blocked = TvRatingManager.isEnabled(activity) && TvRatingManager.getInstance().isRatingListBlocked(fragment.M0(), fragment.dataManager.getRatings(channel, program));
                    String displayNumber = ContentHelper.getDisplayNumber(fragment.settings2, channel, fragment.dataManager.getChannelIds());
                    VideoCardView card = (VideoCardView) holder.s;
                    card.setTag(item);
                    card.setAccentColor(settings.getAccentColor(sourceId.intValue()));
                    if (program != null) {
                        Long start = program.startTime;
                        card.setTitleText(blocked ? context.getString(R.string.epg_blocked_program)
                                : program.title);
                        // Percentage of the program elapsed, capped at 100. For example,
                        // 20:00–21:00 at 20:15 gives 25.
                        card.setProgressBar(Math.min(100,
                                (int) ((System.currentTimeMillis() - start.longValue()) * 100.0F
                                / (program.endTime.longValue() - start.longValue()))));
                    } else {
                        card.setTitleText(context.getString(!blocked ? R.string.epg_padding_program : R.string.epg_blocked_program));
                        card.setProgressBar(null);
                    }
                    card.setContentText(Html.fromHtml((settings.isShowChannelNumber() && displayNumber != null ? TextUtils.htmlEncode(displayNumber) + " - " : "")
                            + (blocked ? context.getString(R.string.epg_blocked_channel)
                            : TextUtils.htmlEncode(DeviceUtils.extractByPattern(channel.name, settings.getNamePrefix(sourceId.intValue()), settings.getNameSuffix(sourceId.intValue()), "")))));
                    card.getMainImageView().clearColorFilter();
                    card.getLogoImageView().clearColorFilter();
                    card.setLogoVisible(false);
                    if (blocked) {
                        card.setMainImage(context.getDrawable(R.drawable.locked));
                    } else {
                        boolean preferProgramImage = settings.preferences.getBoolean("on_screen_display_prefer_program_image", true);
                        int presenterSyncId = syncId;
                        String imageUrl;
                        if (preferProgramImage && program != null && !TextUtils.isEmpty(imageUrl = program.imageUrl)) {
                            // Program images are signed with their URL and logos with the sync key
                            // and timestamp, so a changed source loads again.
                            com.bumptech.glide.c_2.e(context).r(new ImageSource(ImageUris.programImageUri(presenterSyncId, program.id), imageUrl))
                                    .G_2(((k6.g_2) new k6.g_2().x(new n6.d_2(imageUrl))
                                    .q(context.getResources()
                                    .getDimensionPixelSize(R.dimen.program_thumbnail_max_width),
                                    context.getResources()
                                    .getDimensionPixelSize(R.dimen.program_thumbnail_max_height)).c()
                                    .r(R.drawable.channel)).h(R.drawable.channel))
                                    .J(card.getMainImageView());
                            if (!TextUtils.isEmpty(logoUrl)) {
                                card.setLogoVisible(true);
                                if (logoStyle != null && logoStyle.intValue() == 1) {
                                    card.getLogoImageView().setColorFilter(new ColorMatrixColorFilter(SettingsStore.GRAYSCALE_MATRIX));
                                }
                                com.bumptech.glide.c_2.b(context).b(context)
                                        .r(new ImageSource(ImageUris.channelLogoUri(presenterSyncId, channelId), logoUrl))
                                        .G_2(((k6.g_2) new k6.g_2().x(new n6.d_2(DeviceUtils.getEpgSyncKeyOr(context, logoTimestamp)))
                                        .q(context.getResources()
                                        .getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width),
                                        context.getResources()
                                        .getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height)))
                                        .i()).J(card.getLogoImageView());
                            }
                        } else if (!TextUtils.isEmpty(logoUrl)) {
                            if (logoStyle != null && logoStyle.intValue() == 1) {
                                card.getMainImageView().setColorFilter(new ColorMatrixColorFilter(SettingsStore.GRAYSCALE_MATRIX));
                            }
                            com.bumptech.glide.c_2.e(context).r(new ImageSource(ImageUris.channelLogoUri(presenterSyncId, channelId), logoUrl))
                                    .G_2(((k6.g_2) new k6.g_2().x(new n6.d_2(DeviceUtils.getEpgSyncKeyOr(context, logoTimestamp)))
                                    .q(context.getResources()
                                    .getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width),
                                    context.getResources()
                                    .getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height)).i()
                                    .r(R.drawable.channel)).h(R.drawable.channel))
                                    .J(card.getMainImageView());
                        } else {
                            card.setMainImage(context.getDrawable(R.drawable.channel));
                        }
                    }
                }
                holder.s.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View view) {
                        EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
                        // The long press is handled only while N0 is set.
                        if (fragment.N0) {
                            if (item instanceof Channel) {
                                Channel channel = (Channel) item;
                                Intent intent = new Intent(fragment.M0(), DialogActivity.class);
                                intent.putExtra("dialog_description",
                                        fragment.M0()
                                        .getString(R.string.settings_osd_recent_channels_clear));
                                intent.putExtra("dialog_button_1_text",
                                        fragment.M0()
                                        .getString(R.string.dialog_recent_channels_remove_single_channel));
                                intent.putExtra("dialog_button_1_value", "recent_channels_remove_single");
                                intent.putExtra("dialog_button_2_text",
                                        fragment.M0().getString(R.string.dialog_recent_channels_remove_all));
                                intent.putExtra("dialog_button_2_value", "recent_channels_remove_all");
                                intent.putExtra("dialog_content", channel.id);
                                fragment.optionsLauncher.a(intent);
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
        });
        // The row adapters must exist before setupRowsDisplay fills them and before super.o1().
        // channelRows is set up after it.
        guideRow = new androidx.leanback.widget.b_2(presenters);
        androidx.leanback.widget.k_2 dvrPresenters = new androidx.leanback.widget.k_2();
        dvrPresenters.c(EmptyResultEvent.class, new MenuItemPresenter());
        Class<ChannelItem> recordingClass = ChannelItem.class;
        int dvrSyncId = this.syncInterval;
        dvrPresenters.c(recordingClass, new RecordingCardPresenter(dvrSyncId, R.style.Theme_TvLibrary_Card_DvrItem_Overlay, false));
        dvrRow = new androidx.leanback.widget.b_2(dvrPresenters);
        MenuItemPresenter menuPresenter = new MenuItemPresenter();
        menuRow = new androidx.leanback.widget.b_2(menuPresenter);
        setupRowsDisplay();
        super.o1();
        androidx.leanback.widget.k_2 rowPresenters = new androidx.leanback.widget.k_2();
        EpgRowPresenter rowPresenter = new EpgRowPresenter();
        rowPresenter.owner = new ActionHandler(1, this);
        rowPresenter.expandedOwner = new ActionHandler(1, this);
        rowPresenters.c(androidx.leanback.widget.i0_2.class, rowPresenter);
        I1(channelRows = new androidx.leanback.widget.b_2(rowPresenters));
        setupChannelRows();
        t0 = this;
        dataManager.addListener(this);
        EpgDataLoader loader1 = dataManager;
        TvRepository repository = loader1.repository;
        repository.addChannelListener(loader1);
        repository.addProgramListener(loader1);
        // The loader is started on a later message, after the listeners above are registered.
        new Handler().post(new LoaderStartTask(0, loader1));
        TvRatingManager.getInstance().addListener(this);
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        if (isGuideVisible()) {
            return false;
        }
        boolean controlsShown = N0;
        Channel channel = null;
        View detailsView = null;
        if (!controlsShown) {
            // Key codes 7–16 are the digits 0–9, and 144–153 are the numeric keypad digits.
            boolean isDigit = event.getKeyCode() >= 7 && event.getKeyCode() <= 16;
            boolean isNumpadDigit = event.getKeyCode() >= 144 && event.getKeyCode() <= 153;
            // While a number is being entered, every other key is consumed. On ACTION_UP, center,
            // enter or numpad enter commit the number and any other key cancels it. Either way the
            // entry then ends.
            if (!isDigit && !isNumpadDigit) {
                if (keyInput != null) {
                    if (event.getAction() == 1) {
                        if (event.getKeyCode() != 23 && event.getKeyCode() != 66 && event.getKeyCode() != 160) {
                            EpgSearchController controller = keyInput;
                            if (controller.pendingChannel != null) {
                                controller.pendingChannel = null;
                            }
                            controller.digits = null;
                            controller.matchedChannel = null;
                            controller.inputHandler.removeCallbacksAndMessages(null);
                            controller.commitHandler.removeCallbacksAndMessages(null);
                            ResetHolder listener = controller.listener;
                            if (listener != null) {
                                listener.reset();
                            }
                        } else {
                            EpgSearchController controller = keyInput;
                            Handler commitHandler = controller.commitHandler;
                            commitHandler.removeCallbacksAndMessages(null);
                            commitHandler.post(controller.commitRunnable);
                        }
                        keyInput = null;
                        return true;
                    }
                    return true;
                }
            } else if (event.getAction() == 0) {
                // Collect typed digits for channel number entry
                if (keyInput == null) {
                    keyInput = new EpgSearchController(M0(), new ResetHolder(this));
                }
                EpgSearchController controller = keyInput;
                // A digit is appended on ACTION_DOWN. A seventh digit starts a new number. For
                // example, "123456" followed by 7 becomes "7".
                int digit = event.getKeyCode() - (!isDigit ? 144 : 7);
                Handler inputHandler = controller.inputHandler;
                if (controller.pendingChannel != null) {
                    controller.pendingChannel = null;
                }
                String digits = controller.digits;
                if (digits != null && digits.length() >= 6) {
                    controller.digits = null;
                }
                Locale locale = Locale.getDefault();
                String previous = controller.digits;
                controller.digits = String.format(locale, "%s%d", previous == null ? "" : previous, Integer.valueOf(digit));
                inputHandler.removeCallbacksAndMessages(null);
                inputHandler.postDelayed(controller.searchRunnable, 0L);
                return true;
            }
        }
        // The back key is mapped to a key action only in layout 0.
        if (!N0 && (settings2.getLayoutMode() == 0 || event.getKeyCode() != 4)) {
            Integer keyAction = settings2.getKeyAction(event);
            if (keyAction != null) {
                int action = keyAction;
                // Action -1 swallows the key.
                if (action == -1) {
                    return true;
                }
                if (action == 13) {
                    E1(true);
                    showProgramGuide();
                    return true;
                }
                if (action == 24) {
                    E1(true);
                    showChannelGuide();
                    return true;
                }
                if (action != 50) {
                    if (action == 16) {
                        if (dataManager.settings.getLastChannelId() != null) {
                            toggleFavorite(dataManager.settings.getLastChannelId());
                            return true;
                        }
                        return true;
                    }
                    if (action == 17) {
                        // Confirms the channel held in pendingUri, first following it into its own
                        // category.
                        Uri pending = this.pendingUri;
                        if (pending != null) {
                            EpgDataLoader loader = dataManager;
                            Long channelId = EpgDataLoader.parseIdFromUri(pending);
                            switchToChannelCategory(channelId != null ? loader.getChannel(channelId.longValue()) : channel);
                            playUri(this.pendingUri);
                            return true;
                        }
                        return true;
                    }
                    switch (action) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            {
                                boolean handled = super.onKey(view, keyCode, event);
                                L1(0, false);
                                PlaybackFragment.PlaybackControls controls = this.playbackControls;
                                if (controls != null) {
                                    View root = W;
                                    if (root != null) {
                                        View progress = (PlaybackTimeline) root.findViewById(R.id.playback_progress);
                                        if (progress != null) {
                                            progress.requestFocus();
                                        }
                                    }
                                }
                                PlaybackFragment.PlaybackControls controls2 = this.playbackControls;
                                if (controls2 == null) {
                                    O1();
                                    return handled;
                                }
                                // For this one O1 call the hide delay is 3 s. The configured value
                                // is restored right after.
                                long hideDelay = controls2.hideDelay;
                                controls2.hideDelay = 3000L;
                                O1();
                                this.playbackControls.hideDelay = hideDelay;
                                return handled;
                            }
                        case 9:
                            switchChannel(1);
                            return true;
                        case 10:
                            switchChannel(-1);
                            return true;
                        case 11:
                            L1(settings2.getMenuRowIndex(), false);
                            O1();
                            return true;
                        default:
                            break;
                    }
                } else {
                    // Back with the details visible is passed to super. Otherwise, in
                    // MainActivity, closing mode 1 asks, mode 2 finishes only when confirmBackExit
                    // allows, and any other mode finishes at once.
                    if (keyCode == 4) {
                        View root = W;
                        if (root != null) {
                            detailsView = root.findViewById(R.id.playback_details);
                        }
                        if (detailsView != null && detailsView.getVisibility() == 0) {
                            return super.onKey(view, keyCode, event);
                        }
                    }
                    if (M0() instanceof MainActivity) {
                        int closingMode = settings2.getValidateClosing();
                        if (closingMode == 1) {
                            ((MainActivity) M0()).showExitDialog();
                            return true;
                        }
                        if (closingMode == 2 && !((MainActivity) M0()).confirmBackExit()) {
                            return true;
                        }
                        M0().finish();
                    }
                }
            }
        }
        return super.onKey(view, keyCode, event);
    }

    @Override
    public final void onChannelInserted(int position, Channel channel) {
    }

    @Override
    public final void p1() {
        super.p1();
        indicatorHandler.removeCallbacksAndMessages(null);
        channelSwitchHandler.removeCallbacksAndMessages(null);
        previewHandler.removeCallbacksAndMessages(null);
        autoHideHandler.removeCallbacksAndMessages(null);
        TvRatingManager.getInstance().removeListener(this);
        EpgDataLoader loader = dataManager;
        if (loader.activeTimers.size() > 0) {
            synchronized (loader.activeTimers) {
                loader.notifyTimersRemoved((RecordingTimer[]) loader.activeTimers.values().toArray(new RecordingTimer[0]));
            }
        }
        loader.repository.removeChannelListener(loader);
        loader.repository.removeProgramListener(loader);
        loader.repository.close();
        dataManager.removeListener(this);
        detailsHandler.removeCallbacksAndMessages(null);
        t0 = null;
        currentChannel = null;
        currentProgram = null;
        I1(null);
        channelRows = null;
        recentRowOffset = 0;
        dvrRowOffset = 0;
        recordingItems.i();
    }

    @Override
    public final void q0(androidx.leanback.widget.z0_2.a_2 holder, Object item, androidx.leanback.widget.g1_2.b_2 rowHolder,
            Object row) {
        if (item instanceof EmptyResultEvent) {
            E1(true);
            switch (((EmptyResultEvent) item).id) {
                case 0:
                    showProgramGuide();
                    return;
                case 1:
                    showChannelGuide();
                    return;
                case 2:
                    {
                        Intent intent = new Intent(M0(), DvrActivity.class);
                        intent.putExtra("sync_internal", syncInterval);
                        A1(intent);
                        return;
                    }
                case 3:
                    {
                        Intent intent = new Intent(M0(), SettingsActivity.class);
                        intent.putExtra("sync_internal", syncInterval);
                        A1(intent);
                        return;
                    }
                case 4:
                    {
                        Intent intent = new Intent(M0(), MoviesActivity.class);
                        intent.putExtra("sync_internal", syncInterval);
                        A1(intent);
                        return;
                    }
                case 5:
                    {
                        Intent intent = new Intent(M0(), SeriesActivity.class);
                        intent.putExtra("sync_internal", syncInterval);
                        A1(intent);
                        return;
                    }
                case 6:
                    {
                        Intent intent = new Intent(M0(), MultiviewActivity.class);
                        intent.putExtra("sync_internal", syncInterval);
                        Uri current = this.currentUri;
                        intent.putExtra("sync_channel_uri", current != null ? current.toString() : null);
                        A1(intent);
                        return;
                    }
                case 7:
                    {
                        Intent intent = new Intent(M0(), SearchActivity.class);
                        intent.putExtra("sync_internal", syncInterval);
                        intent.putExtra("type", 31);
                        A1(intent);
                        return;
                    }
                default:
                    break;
            }
        } else {
            if (item instanceof Channel) {
                E1(true);
                Channel channel = (Channel) item;
                switchToChannelCategory(channel);
                long channelId = channel.id;
                playUri(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId));
                return;
            }
            if (item instanceof ChannelItem) {
                E1(true);
                Intent intent = new Intent(M0(), RecordingActivity.class);
                intent.putExtra("sync_internal", syncInterval);
                intent.putExtra("RECORDING_ID", ((ChannelItem) item).id);
                M0().startActivity(intent);
            }
        }
    }

    @Override
    public final void onProgramsInvalidated(EpgDataLoader loader, Channel channel) {
        for (Map.Entry entry : (Set<Map.Entry>) programCache.entrySet()) {
            entry.setValue(null);
        }
    }

    @Override
    public final void onThemeChanged() {
        androidx.leanback.widget.k_2 rowPresenters = new androidx.leanback.widget.k_2();
        EpgRowPresenter rowPresenter = new EpgRowPresenter();
        rowPresenter.owner = new ActionHandler(1, this);
        rowPresenter.expandedOwner = new ActionHandler(1, this);
        rowPresenters.c(androidx.leanback.widget.i0_2.class, rowPresenter);
        for (androidx.leanback.widget.z0_2 presenter : channelRows.t.b()) {
        }
        channelRows.d(rowPresenters);
        View view = W;
        if (view != null) {
            inflateChannelIndicator((ViewGroup) view.getParent());
        }
        initControlsView((ViewGroup) W);
        initOverlayView((ViewGroup) W);
        PlaybackFragment.PlaybackControls controls = this.playbackControls;
        if (controls != null) {
            PlaybackControlsPresenter presenter = new PlaybackControlsPresenter();
            presenter.controls = controls;
            r0 = presenter;
            M1();
            K1();
        }
    }

    @Override
    public final void onProgramClicked(long channelId, ProgramEntry entry) {
        androidx.fragment.app.y_2 activity = M0();
        if (activity != null) {
            TvSettings settings = new TvSettings(activity);
            long currentTimeMillis = System.currentTimeMillis();
            boolean notEnded = entry.endTime.longValue() > currentTimeMillis;
            ContentItem program = entry.program;
            if (notEnded) {
                Channel channel = dataManager.getChannel(channelId);
                if (program != null) {
                    Long sourceId = program.sourceId;
                    if (settings.isTimerCheckRequired(sourceId.intValue()) && channel != null && !channel.isRestricted()) {
                        RecordingManager manager = ChannelKind.createRecord(activity, settings, null, sourceId.intValue());
                        new DeviceUtils.RecordingCheckThread(activity, manager, new RecordingCheckCallback(this, activity, settings, entry)).start();
                        return;
                    }
                }
                handleProgramRecord(entry, false, settings.isReminderEnabled(), settings.preferences.getBoolean("series_recording_option", false));
                return;
            }
            if (!entry.hasCatchup() || entry.startTime >= System.currentTimeMillis()) {
                playUri(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId));
                return;
            }
            int syncId = this.syncInterval;
            LibUtils.getInstance();
            if (DeviceUtils.checkPurchase(activity, syncId, LibUtils.getNativeValueU(), null)) {
                long programId = program.id;
                playUri(ContentUris.withAppendedId(ProgramContract.CONTENT_URI, programId));
                return;
            }
        }
    }

    @Override
    public final void onPreviewStarted() {
        if (isPreviewMode()) {
            onPreviewBoundsChanged(1, 1, 0, 0);
        }
    }

    @Override
    public final void onGuideOffsetChanged(int offset) {
        View view = W;
        if (view == null) {
            return;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        int width = layoutParams.width;
        if (width != -1) {
            int height = layoutParams.height;
            if (height != -1) {
                lastResizeTime = null;
                setVideoBounds(width, height, layoutParams.getMarginStart() + offset, layoutParams.topMargin);
                lastResizeTime = System.currentTimeMillis();
                return;
            }
        }
        Point point = new Point(offset, 0);
        pendingOffsets.add(point);
    }

    @Override
    public final void setCurrentUri(Uri uri) {
        this.currentUri = uri;
        EpgDataLoader loader = dataManager;
        Long channelId = EpgDataLoader.parseIdFromUri(uri);
        if (channelId != null) {
            long id = channelId;
            for (EpgDataLoader.DataChangeListener listener : (ArrayList<EpgDataLoader.DataChangeListener>) loader.listeners) {
                listener.onChannelSelected(id);
            }
        }
    }

    @Override
    public final void onChannelPositionChanged(Channel channel, int from, int to) {
    }

    @Override
    public final void onLoaderReady(EpgDataLoader loader) {
    }

    @Override
    public final void showDetails(ContentInfo details) {
        if (updateDetailsView(details) != null) {
            Handler handler = this.indicatorHandler;
            handler.removeCallbacksAndMessages(null);
            // Hides the details after 5 s. This shares indicatorHandler with hideChannelIndicator.
            handler.postDelayed(new DetailsHideRunnable(0, this), 5000L);
        }
    }

    /**
     * Row presenter for the overlay rows. It reveals a row's grid as focus or selection reaches it
     * and keeps each item's grid for E1.
     */
    public static final class EpgRowPresenter extends androidx.leanback.widget.j0_2 {
        public static int SELECTED_ROW_TOP_PADDING;
        public static int EXPANDED_ROW_TOP_PADDING;
        public static int EXPANDED_ROW_BOTTOM_PADDING;
        public ActionHandler owner;
        public ActionHandler expandedOwner;
        public int paddingTop;
        public int paddingBottom;
        public int paddingLeft;
        public int paddingRight;
        public final HashMap viewsByItem = new HashMap<>();

        public EpgRowPresenter() {
            super(1, 0);
            u = !DeviceUtils.allowIncompatible;
            y = false;
        }

        @Override
        public final androidx.leanback.widget.g1_2.b_2 i(ViewGroup parent) {
            RowLayout rowLayout = new RowLayout(parent.getContext()) {
                @Override
                public final View focusSearch(View focused, int direction) {
                    ActionHandler handler = EpgRowPresenter.this.owner;
                    if (handler != null) {
                        EpgPlaybackFragment fragment = (EpgPlaybackFragment) handler.target;
                        androidx.leanback.app.a_2 rowsFragment = (androidx.leanback.app.o_2) fragment.N0()
                                .C(R.id.playback_controls_dock);
                        if (rowsFragment != null) {
                            // Direction 33 is View.FOCUS_UP, and every other direction counts as
                            // downward. The target row is revealed before focus moves, never the
                            // one at position 0.
                            int selected = rowsFragment.q0 + (direction == 33 ? -1 : 1);
                            if (selected >= Math.min(1, fragment.channelRows.u.size()) && selected < fragment.channelRows.u.size()) {
                                RecyclerView grid = rowsFragment.o0;
                                androidx.leanback.widget.z0_2.a_2 holder;
                                if (grid == null) {
                                    holder = null;
                                } else {
                                    holder = androidx.leanback.app.o_2.F1((androidx.leanback.widget.g0_2.d_2) grid.G(selected));
                                }
                                if (holder instanceof androidx.leanback.widget.j0_2.e_2) {
                                    EpgPlaybackFragment.setRowVisibility(rowsFragment.o0, holder.s, true, direction == 33, true);
                                }
                            }
                        }
                    }
                    return super.focusSearch(focused, direction);
                }
            };
            // These static paddings are read from resources for every new row and shared by all
            // presenters.
            SELECTED_ROW_TOP_PADDING = rowLayout.getResources().getDimensionPixelSize(R.dimen.lb_browse_selected_row_top_padding);
            EXPANDED_ROW_TOP_PADDING = rowLayout.getResources()
                    .getDimensionPixelSize(R.dimen.lb_browse_expanded_selected_row_top_padding);
            EXPANDED_ROW_BOTTOM_PADDING = rowLayout.getResources()
                    .getDimensionPixelSize(R.dimen.lb_browse_expanded_row_no_hovercard_bottom_padding);
            HorizontalGridView gridRow = rowLayout.grid;
            paddingTop = gridRow.getPaddingTop();
            paddingBottom = gridRow.getPaddingBottom();
            paddingLeft = gridRow.getPaddingLeft();
            paddingRight = gridRow.getPaddingRight();
            return new androidx.leanback.widget.j0_2.e_2(rowLayout, gridRow);
        }

        @Override
        public final void o(androidx.leanback.widget.g1_2.b_2 holder, Object item) {
            super.o(holder, item);
            HorizontalGridView grid = ((androidx.leanback.widget.j0_2.e_2) holder).F;
            viewsByItem.put(item, grid);
        }

        @Override
        public final void q(androidx.leanback.widget.g1_2.b_2 holder, boolean selected) {
            androidx.leanback.widget.j0_2.e_2 rowHolder = (androidx.leanback.widget.j0_2.e_2) holder;
            ActionHandler handler = expandedOwner;
            int top = 0;
            if (handler != null) {
                View row = rowHolder.s;
                EpgPlaybackFragment fragment = (EpgPlaybackFragment) handler.target;
                androidx.leanback.app.a_2 rowsFragment = (androidx.leanback.app.o_2) fragment.N0()
                        .C(R.id.playback_controls_dock);
                if (rowsFragment != null) {
                    int selectedPosition = rowsFragment.q0;
                    // -1 when the row's parent is not attached to the window.
                    int position = rowsFragment.o0 != null && row.getParent() instanceof View
                            && ((View) row.getParent()).isAttachedToWindow() ? RecyclerView.K((View) row.getParent()) : -1;
                    // Unselected rows are hidden. A row counts as focused when the selection is at
                    // position 0, and layout is suppressed for rows at or below the selection.
                    EpgPlaybackFragment.setRowVisibility(rowsFragment.o0, row, selected, !selected && selectedPosition == 0, position >= selectedPosition && selectedPosition != 0);
                }
            }
            super.q(holder, selected);
            int bottom;
            if (rowHolder.z) {
                androidx.leanback.widget.f1_2.a_2 headerHolder = rowHolder.u;
                if (headerHolder != null) {
                    androidx.leanback.widget.f1_2 headerPresenter = this.t;
                    if (headerPresenter != null) {
                        top = headerPresenter.i(headerHolder);
                    } else {
                        top = headerHolder.s.getPaddingBottom();
                    }
                }
                // An expanded row offsets its header's bottom padding from the expanded or base
                // top padding. A selected row takes the selected padding at the bottom and that
                // padding less paddingBottom at the top.
                top = (rowHolder.y ? EXPANDED_ROW_TOP_PADDING : paddingTop) - top;
                bottom = EXPANDED_ROW_BOTTOM_PADDING;
            } else if (rowHolder.y) {
                bottom = SELECTED_ROW_TOP_PADDING;
                top = bottom - paddingBottom;
            } else {
                bottom = paddingBottom;
            }
            rowHolder.F.setPadding(paddingLeft, top, paddingRight, bottom);
        }
    }

    /**
     * State after a playUri: the channel playing, the channel before it, whether a preview was
     * being confirmed, and the category it was played in.
     */
    public static final class ChannelState {
        public final Channel channel;
        public final Channel fallbackChannel;
        public final boolean categoryMode;
        public final Long categoryId;

        public ChannelState(Channel channel, Channel fallbackChannel, boolean categoryMode, Long categoryId) {
            this.channel = channel;
            this.fallbackChannel = fallbackChannel;
            this.categoryMode = categoryMode;
            this.categoryId = categoryId;
        }
    }

    /**
     * Vertical row whose children get focus only after its descendants (FOCUS_AFTER_DESCENDANTS).
     */
    public static class RowLayout extends LinearLayout {
        public final HorizontalGridView grid;

        public RowLayout(Context context) {
            super(context, null, 0);
            LayoutInflater.from(context).inflate(R.layout.lb_list_row, this);
            grid = (HorizontalGridView) findViewById(R.id.row_content);
            grid.setHasFixedSize(false);
            setOrientation(1);
            setDescendantFocusability(262144);
        }
    }

    // Loads the current program of every cached recent channel whose entry is missing or has ended.
    public final class PrefetchTask extends AsyncTask {
        public final Context context;

        public PrefetchTask(androidx.fragment.app.y_2 context) {
            this.context = context;
        }

        @Override
        public final Object doInBackground(Object[] params) {
            ArrayList<Long> channelIds = new ArrayList<>();
            EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
            HashMap cache = fragment.programCache;
            for (Map.Entry entry : (Set<Map.Entry>) cache.entrySet()) {
                // Entries with a program that has not ended are kept. Null or ended entries are
                // loaded again.
                if (entry.getValue() != null && ((ContentItem) entry.getValue()).endTime > System.currentTimeMillis()) {
                    continue;
                }
                channelIds.add((Long) entry.getKey());
            }
            if (!channelIds.isEmpty()) {
                TvRepository repository = new ChannelLoader(context);
                long now = System.currentTimeMillis();
                Uri uri = ProgramContract.buildFilterUri(null, channelIds, now, now, null, Boolean.FALSE);
                LongSparseArray programMap = new LongSparseArray<>();
                LongKeyGrouper grouper = new LongKeyGrouper(programMap);
                ProgramMapper.queryPrograms(uri, repository.contentResolver, grouper);
                for (Long channelId : channelIds) {
                    List programs = (List) programMap.get(channelId.longValue());
                    // The first program returned for a channel is used. A channel with none gets a
                    // padding slot around now.
                    if (programs != null && !programs.isEmpty()) {
                        cache.put(channelId, (ContentItem) programs.get(0));
                        continue;
                    }
                    long id = channelId;
                    cache.put(channelId, fragment.createPaddingProgram(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, id), System.currentTimeMillis()));
                }
            }
            return null;
        }

        @Override
        public final void onPostExecute(Object result) {
            EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
            androidx.leanback.widget.b_2 row = fragment.guideRow;
            // Calls b on the entries after the fixed ones so that the recent cards are bound again
            // with the loaded programs.
            row.b(fragment.recentRowOffset, row.u.size() - fragment.recentRowOffset);
        }
    }
}
