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
import app.iptv.model.TagRegistryImpl;
import app.db.ChannelContract;
import app.db.ProgramContract;
import app.epg.db.ChannelDao;
import app.epg.db.ChannelLoader;
import app.epg.db.LongKeyGrouper;
import app.epg.db.ProgramMapper;
import app.dvr.CallbackDispatcher;
import app.dvr.ChangeListener;
import app.dvr.RecordingCardPresenter;
import app.epg.ui.ProgramEntry;
import images.ImageSource;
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
import app.ui.PlaybackFragment;
import app.tvrating.TvRatingManager;
import app.epg2.EpgSource;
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

public class EpgPlaybackFragment extends PlaybackFragment implements androidx.leanback.widget.OnItemViewClickedListener,
        ProgramGuideManager.GuideListener, EpgController.EpgRowListener, TvRatingManager.RatingsListener {

    public static final int DEFAULT_FLAGS = 0;
    /**
     * Length of the placeholder slot built by createPaddingProgram. isPaddingProgram also requires
     * a padding programme to span exactly this long, so a placeholder trimmed to its neighbours
     * (say 20:40 to 21:00) no longer counts as padding there.
     */
    public static final long HALF_HOUR_MILLIS = TimeUnit.MINUTES.toMillis(30L);
    /**
     * Threshold used by onCustomAction: a real programme whose end minus start is below five hours
     * is recorded as it is, while a longer one, and any padding placeholder, first gets the
     * record-duration dialog.
     */
    public static final long FIVE_HOURS_MILLIS = TimeUnit.HOURS.toMillis(5L);
    /**
     * Fixed recording lengths offered by the record-duration dialog. durationLauncher adds the
     * chosen one to the later of programme start and now, and every action other than medium or
     * high ends up with the low value.
     */
    public static final long DURATION_LOW_MILLIS = TimeUnit.MINUTES.toMillis(30L);
    public static final long DURATION_MEDIUM_MILLIS = TimeUnit.MINUTES.toMillis(60L);
    public static final long DURATION_HIGH_MILLIS = TimeUnit.MINUTES.toMillis(180L);
    /**
     * Settings object created in onCreate. Most overlay, preview, key-mapping and menu decisions
     * read it, so any method running before onCreate would meet null here.
     */
    public TvSettings settings2;
    /**
     * Shared guide state: selection, channel list, caches, reminders and listeners. The guide
     * fragments opened by showProgramGuide and showChannelGuide get this same instance, so a
     * selection made there is seen here.
     */
    public ProgramGuideManager dataManager;
    /**
     * Theme value read from settings in onCreate.
     */
    public int displayMode;
    /**
     * Adapter behind the overlay, holding ListRows with ids 0 (guideRow), 1 (dvrRow) and 2
     * (menuRow) as placed by setupChannelRows. It is created in onStart and set to null in onStop,
     * so code reaching it between onStop and the next onStart would fail.
     */
    public androidx.leanback.widget.ArrayObjectAdapter channelRows;
    /**
     * Digit-entry controller for typing a channel number. onKey creates it on the first digit and
     * sets it back to null once a non-digit key is released.
     */
    public EpgSearchController keyInput;
    /**
     * Count of fixed menu items (program guide, channel guide) at the head of guideRow; recent
     * channel cards start at this index. setupRowsDisplay counts it up from zero, so it has to be
     * reset before each call, as onMenuSettingsChanged and onStop do.
     */
    public int recentRowOffset;
    /**
     * Same role as recentRowOffset for dvrRow: the DVR menu item, when present, sits before the
     * recording cards and updateDvrRow starts after it.
     */
    public int dvrRowOffset;
    public androidx.leanback.widget.ArrayObjectAdapter guideRow;
    public androidx.leanback.widget.ArrayObjectAdapter dvrRow;
    public androidx.leanback.widget.ArrayObjectAdapter menuRow;
    /**
     * Programme waiting for the answer of the record-options dialog. handleProgramRecord sets it
     * and the recordOptionsLauncher and durationLauncher callbacks clear it.
     */
    public ContentItem pendingProgram;
    /**
     * Channel and programme on screen, filled by loadContentInfo. The programme can be a padding
     * placeholder from createPaddingProgram when the guide has no entry for the current time.
     */
    public Channel currentChannel;
    public ContentItem currentProgram;
    /**
     * Last ContentInfo built by loadContentInfo; playUri shows it through showChannelInfo once a
     * new channel starts.
     */
    public ContentInfo currentDetails;
    /**
     * Snapshot written at the end of every playUri. Its fallbackChannel is carried from one
     * snapshot to the next, so it keeps the value from the first call.
     */
    public ChannelState lastPlaybackState;
    /**
     * Uri played by key action 17, after switching the selection to its channel's watched
     * category.
     */
    public Uri pendingUri;
    /**
     * Channel last stepped to by switchChannel. The next step starts from here, so quick presses
     * move on from the pending channel rather than from the one still playing.
     */
    public Long selectedChannelId;
    /**
     * Clock created in createPlayerAdapter; onPlaybackPaused seeks through it and reads the
     * player's saved position from it.
     */
    public TimeshiftClock playbackAdapter;
    /**
     * Queue of recent channels that do not fit in guideRow. updateRecentChannels moves items
     * between this queue and guideRow to keep the configured number of recent cards.
     */
    public final androidx.leanback.widget.ArrayObjectAdapter recentChannels = new androidx.leanback.widget.ArrayObjectAdapter();
    /**
     * Maps a channel id (Long) to its current ContentItem, or to null while it still has to be
     * loaded. Keys are the channels shown as recent cards; PrefetchTask fills null or ended values
     * and the recent card presenter reads them.
     */
    public final HashMap programCache = new HashMap<>();
    /**
     * Recordings whose end has not passed, kept up to date by onProgramsAdded, onProgramsUpdated
     * and onProgramsRemoved; updateDvrRow mirrors them into dvrRow.
     */
    public final androidx.leanback.widget.ArrayObjectAdapter recordingItems = new androidx.leanback.widget.ArrayObjectAdapter();
    /**
     * One Handler per kind of delayed work. Each is cleared before it posts, so only the latest
     * delayed job of that kind runs, and onStop clears them all.
     */
    public final Handler detailsHandler = new Handler();
    public final Handler indicatorHandler = new Handler();
    public final Handler channelSwitchHandler = new Handler();
    public final Handler previewHandler = new Handler();
    public final Handler autoHideHandler = new Handler();
    public final androidx.activity.result.ActivityResultLauncher optionsLauncher;
    public final androidx.activity.result.ActivityResultLauncher confirmLauncher;
    public final androidx.activity.result.ActivityResultLauncher recordOptionsLauncher;
    public final androidx.activity.result.ActivityResultLauncher durationLauncher;
    public final androidx.activity.result.ActivityResultLauncher channelOptionsLauncher;
    public final androidx.activity.result.ActivityResultLauncher manageLauncher;

    /**
     * Registers one result callback per dialog. Every callback ignores a result that has no Intent
     * or action, or whose result code is not -1.
     */
    public EpgPlaybackFragment() {
        // Result of the long-press dialog on a recent channel card, launched from the card
        // presenter built in onStart.
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult contractRecent = new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult();
        optionsLauncher = registerForActivityResult(contractRecent, new androidx.activity.result.ActivityResultCallback() {
            @Override
            public final void onActivityResult(Object value) {
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) value;
                if (result != null) {
                    Intent selected = result.getData();
                    if (selected != null && result.getResultCode() == -1 && selected.getAction() != null) {
                        String action = selected.getAction();
                        // remove_all clears the whole recent list through dataManager;
                        // remove_single needs a positive channel id in dialog_content and a
                        // channel that dataManager still knows.
                        boolean equals = action.equals("recent_channels_remove_single");
                        EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
                        if (!equals) {
                            if (action.equals("recent_channels_remove_all")) {
                                fragment.dataManager.clearRecentChannels(fragment.getActivity());
                                return;
                            }
                        } else {
                            long channelId = selected.getLongExtra("dialog_content", 0L);
                            if (channelId > 0L) {
                                ProgramGuideManager dataLoader = fragment.dataManager;
                                Channel channel = dataLoader.getChannel(channelId);
                                if (channel != null) {
                                    // A copy of the channel with watched time and watched category
                                    // cleared is written back through the content resolver, and
                                    // every guide listener is told. This fragment answers
                                    // onChannelSelected with removeRecentChannel, so the card
                                    // leaves the row.
                                    Channel.Builder builder = new ChannelDao.ChannelRecordBuilder().from(channel).watchedTime(null);
                                    builder.watchedCategory = null;
                                    Channel updated = builder.build();
                                    ContentResolver resolver = dataLoader.resolver;
                                    long updatedId = updated.id;
                                    resolver.update(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, updatedId), ChannelDao.toContentValues(updated), null, null);
                                    for (ProgramGuideManager.GuideListener listener : (ArrayList<ProgramGuideManager.GuideListener>) dataLoader.listeners) {
                                        listener.onChannelSelected(updated);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult contractDialog = new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult();
        // Yes-answer of a confirm dialog. Nothing happens unless the action is dialog_result_yes;
        // then a CallbackDispatcher for this fragment runs behind requirePlusFeature with feature
        // code 2.
        confirmLauncher = registerForActivityResult(contractDialog, new androidx.activity.result.ActivityResultCallback() {
            @Override
            public final void onActivityResult(Object value) {
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) value;
                if (result != null) {
                    Intent selected = result.getData();
                    if (selected != null && result.getResultCode() == -1 && selected.getAction() != null && selected.getAction().equals("dialog_result_yes")) {
                        androidx.fragment.app.Fragment host = EpgPlaybackFragment.this;
                        DeviceUtils.requirePlusFeature(host.getActivity(), host.getParentFragmentManager(), 2, new CallbackDispatcher(0, host));
                    }
                }
            }
        });
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult contractReminder = new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult();
        // Result of the dialog built by handleProgramRecord. reminder_add sets a reminder for
        // pendingProgram; every other action records it, as a series only when the action is
        // record_series.
        recordOptionsLauncher = registerForActivityResult(contractReminder, new androidx.activity.result.ActivityResultCallback() {
            @Override
            public final void onActivityResult(Object value) {
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) value;
                EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
                if (result != null) {
                    Intent selected = result.getData();
                    if (selected != null && result.getResultCode() == -1 && selected.getAction() != null) {
                        if ("reminder_add".equals(selected.getAction())) {
                            fragment.addReminder(fragment.pendingProgram);
                        } else {
                            fragment.scheduleRecording(fragment.pendingProgram, "record_series".equals(selected.getAction()));
                        }
                    }
                }
                // pendingProgram is dropped whatever the answer, including a cancelled dialog or a
                // null result, so no stale programme is kept for the next dialog.
                fragment.pendingProgram = null;
            }
        });
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult contractDuration = new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult();
        // Result of the record-duration dialog opened by onCustomAction. The chosen length is
        // applied to currentProgram, not to pendingProgram, and nothing happens when no programme
        // is on screen.
        durationLauncher = registerForActivityResult(contractDuration, new androidx.activity.result.ActivityResultCallback() {
            @Override
            public final void onActivityResult(Object value) {
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) value;
                EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
                if (result != null) {
                    Intent selected = result.getData();
                    if (selected != null && result.getResultCode() == -1 && selected.getAction() != null) {
                        try {
                            if (fragment.currentProgram == null) {
                                return;
                            }
                            // The custom choice opens ScheduleRecordingActivity for the
                            // programme's channel instead of recording now.
                            if ("record_duration_custom".equals(selected.getAction())) {
                                Intent intent = new Intent(fragment.getActivity(), ScheduleRecordingActivity.class);
                                intent.putExtra("sync_internal", fragment.syncInterval);
                                intent.putExtra("channel_id", fragment.currentProgram.channelId);
                                fragment.startActivity(intent);
                            } else {
                                String action = selected.getAction();
                                // The switch on the action's hash code picks the length. Each
                                // matched branch is confirmed with equals, and every action that
                                // is not medium or high ends with DURATION_LOW_MILLIS.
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
                                // The recording starts at the later of programme start and now,
                                // and its end is stored in durationMillis, which holds an end
                                // time. Example: programme 20:00 to 02:00, medium chosen at 21:15,
                                // gives start 21:15 and end 22:15.
                                long currentTimeMillis = System.currentTimeMillis();
                                long maxStart = Math.max(fragment.currentProgram.sortKey.longValue(), currentTimeMillis);
                                ContentItem.ContentItemBuilder builder = new ProgramMapper.ProgramBuilder().copyFrom(fragment.currentProgram);
                                builder.sortKey = maxStart;
                                builder.durationMillis = duration + maxStart;
                                fragment.scheduleRecording(builder.build(), false);
                            }
                        } catch (Exception e) {
                            // An exception while building or scheduling the recording is logged
                            // and the callback goes on to clear pendingProgram.
                            Log.e("eh.z1", "Error while trying to record with duration", e);
                        }
                    }
                }
                fragment.pendingProgram = null;
            }
        });
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult contractChannelOptions = new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult();
        // Result of the channel options dialog from canScrollTo and of the category screens
        // launched through this same launcher. As a ChannelGroupsHandler it passes itself as owner
        // to the action objects it hands to requirePlusFeature.
        channelOptionsLauncher = registerForActivityResult(contractChannelOptions, new ChannelGroupsHandler() {
            @Override
            public final void onActivityResult(Object value) {
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) value;
                if (result != null) {
                    Intent selected = result.getData();
                    if (selected != null && result.getResultCode() == -1 && selected.getAction() != null) {
                        boolean equals = selected.getAction().equals("add_favorite");
                        EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
                        // add_favorite and remove_favorite both go to toggleFavorite, which
                        // decides from the channel's current categories which one applies.
                        if (!equals && !selected.getAction().equals("remove_favorite")) {
                            if (selected.getAction().equals("add_category")) {
                                long longExtra = selected.getLongExtra("dialog_content", 0L);
                                if (longExtra > 0L) {
                                    // Most actions here need a positive channel id in
                                    // dialog_content and then run behind requirePlusFeature with
                                    // feature code 32; a missing or zero id does nothing.
                                    DeviceUtils.requirePlusFeature(fragment.getActivity(), fragment.getParentFragmentManager(), 32, new SetDefaultCategoryAction(this, longExtra));
                                    return;
                                }
                            } else if (selected.getAction().equals("remove_category")) {
                                long longExtra = selected.getLongExtra("dialog_content", 0L);
                                // remove_category also needs a category to be selected in
                                // dataManager; the channel is removed from that selected category.
                                Long categoryId = fragment.dataManager.getCategoryId();
                                if (longExtra > 0L && categoryId != null) {
                                    DeviceUtils.requirePlusFeature(fragment.getActivity(), fragment.getParentFragmentManager(), 32, new RemoveChannelAction(this, longExtra, categoryId));
                                    return;
                                }
                            } else {
                                boolean equals1 = selected.getAction().equals("manage_favorite_channels");
                                ChannelEntry entry = null;
                                if (equals1) {
                                    long longExtra = selected.getLongExtra("dialog_content", 0L);
                                    // The favourites entry is looked up by its fixed category key;
                                    // without it the action does nothing.
                                    ChannelEntry favorite = fragment.dataManager.repository.findChannel(null, "668336a5-40c0-4a1d-a7d7-2d2b937baade");
                                    if (longExtra > 0L && favorite != null) {
                                        DeviceUtils.requirePlusFeature(fragment.getActivity(), fragment.getParentFragmentManager(), 32, new ApplyCategoryAction(this, longExtra, favorite));
                                        return;
                                    }
                                } else if (selected.getAction().equals("manage_category_channels")) {
                                    long longExtra = selected.getLongExtra("dialog_content", 0L);
                                    if (longExtra > 0L) {
                                        DeviceUtils.requirePlusFeature(fragment.getActivity(), fragment.getParentFragmentManager(), 32, new CategorySelectCallback(this, longExtra));
                                        return;
                                    }
                                } else if (selected.getAction().equals("category_select_default")) {
                                    // Result from the category selector: channel_id arrives as an
                                    // extra and the category as the Intent's data Uri. After the
                                    // purchase check, dataManager.removeChannel(channel, category,
                                    // true) is called, and the channel-added notification appears
                                    // only when it returns true.
                                    long longExtra = selected.getLongExtra("channel_id", 0L);
                                    Uri data = selected.getData();
                                    if (longExtra > 0L && data != null) {
                                        androidx.fragment.app.FragmentActivity activity = fragment.getActivity();
                                        int syncId = fragment.syncInterval;
                                        LibUtils.getInstance();
                                        if (DeviceUtils.checkPurchase(activity, syncId, LibUtils.getNativeValueB(),
                                                fragment.getString(R.string.notification_purchase_editing))) {
                                            ProgramGuideManager dataLoader = fragment.dataManager;
                                            Long categoryId = ProgramGuideManager.parseIdFromUri(data);
                                            ChannelEntry category;
                                            if (categoryId != null) {
                                                category = dataLoader.getSource(categoryId);
                                            } else {
                                                category = null;
                                            }
                                            boolean added = false;
                                            if (category != null) {
                                                TvRepository repository = dataLoader.repository;
                                                Channel channel = repository.getChannelInfo(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, longExtra));
                                                if (channel != null) {
                                                    added = dataLoader.removeChannel(channel, category, true);
                                                }
                                            }
                                            if (added) {
                                                DeviceUtils.showMessage(fragment.getActivity(),
                                                        fragment.getString(R.string.notification_channel_added),
                                                        null);
                                                return;
                                            }
                                        }
                                    }
                                } else if (selected.getAction().equals("category_select_manage_category")) {
                                    // Opens ChannelsToCategoryActivity for the picked category;
                                    // its result comes back to this same handler through
                                    // channelOptionsLauncher.
                                    long longExtra = selected.getLongExtra("channel_id", 0L);
                                    if (longExtra > 0L) {
                                        ProgramGuideManager dataLoader = fragment.dataManager;
                                        Uri data = selected.getData();
                                        Long categoryId = ProgramGuideManager.parseIdFromUri(data);
                                        if (categoryId != null) {
                                            entry = dataLoader.getSource(categoryId);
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
                                            androidx.fragment.app.FragmentActivity activity = fragment.getActivity();
                                            int syncId = fragment.syncInterval;
                                            LibUtils.getInstance();
                                            if (DeviceUtils.checkPurchase(activity, syncId, LibUtils.getNativeValueB(), null)) {
                                                // ChannelSortCallback receives a copy of the channel
                                                // as it was when the choice was made, after a
                                                // purchase check without a message.
                                                Channel channelCopy = new ChannelDao.ChannelRecordBuilder().from(channel).build();
                                                DeviceUtils.requirePlusFeature(fragment.getActivity(), fragment.getParentFragmentManager(), 32, new ChannelSortCallback(this, channelCopy));
                                                return;
                                            }
                                        }
                                    }
                                } else if (selected.getAction().equals("edit")) {
                                    long longExtra = selected.getLongExtra("dialog_content", 0L);
                                    if (longExtra > 0L) {
                                        DeviceUtils.requirePlusFeature(fragment.getActivity(), fragment.getParentFragmentManager(), 32, new OpenChannelEditCallback(this, longExtra));
                                        return;
                                    }
                                } else if (selected.getAction().equals("manage")) {
                                    long longExtra = selected.getLongExtra("dialog_content", 0L);
                                    if (longExtra > 0L) {
                                        // manage uses feature code 64, the same code as
                                        // manageLauncher, and hands the channel id to
                                        // SeekCallback.
                                        DeviceUtils.requirePlusFeature(fragment.getActivity(), fragment.getParentFragmentManager(), 64, new SeekCallback(this, longExtra));
                                        return;
                                    }
                                }
                            }
                        } else {
                            // Favourite branch: the id from dialog_content is passed to
                            // toggleFavorite when positive.
                            long longExtra = selected.getLongExtra("dialog_content", 0L);
                            if (longExtra > 0L) {
                                Long channelId = longExtra;
                                fragment.toggleFavorite(channelId);
                            }
                        }
                    }
                }
            }
        });
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult contractManage = new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult();
        // Result of the one-button dialog from isAttached; manage opens ChannelsManageActivity
        // with no preselected channel, behind feature code 64.
        manageLauncher = registerForActivityResult(contractManage, new androidx.activity.result.ActivityResultCallback() {
            @Override
            public final void onActivityResult(Object value) {
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) value;
                if (result != null) {
                    Intent selected = result.getData();
                    if (selected != null && result.getResultCode() == -1 && selected.getAction() != null && selected.getAction().equals("manage")) {
                        androidx.fragment.app.Fragment host = EpgPlaybackFragment.this;
                        DeviceUtils.requirePlusFeature(host.getActivity(), host.getParentFragmentManager(), 64, () -> openChannelsManage(EpgPlaybackFragment.this, null));
                    }
                }
            }
        });
    }

    /**
     * The channel-options result handler. The PIN-gated actions it starts hold it as their owner.
     */
    public abstract class ChannelGroupsHandler implements androidx.activity.result.ActivityResultCallback {
        public final EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
    }

    /**
     * Starts ChannelsToCategoryActivity with the channel, the target category and the current
     * source, category and provider selection, and routes its result through
     * channelOptionsLauncher.
     */
    public static void openChannelsToCategory(EpgPlaybackFragment fragment, long channelId, long categoryId) {
        Intent intent = new Intent(fragment.getActivity(), ChannelsToCategoryActivity.class);
        intent.putExtra("sync_internal", fragment.syncInterval);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("selection_source_id", fragment.dataManager.getSourceId());
        intent.putExtra("selection_category_id", fragment.dataManager.getCategoryId());
        intent.putExtra("selection_filter_category_id", fragment.dataManager.getSelectedProviderId());
        fragment.channelOptionsLauncher.launch(intent);
    }

    /**
     * Starts ChannelsManageActivity with the current selection and, when given, the channel to
     * start from; it is started without a result callback.
     */
    public static void openChannelsManage(EpgPlaybackFragment fragment, Long channelId) {
        Intent intent = new Intent(fragment.getActivity(), ChannelsManageActivity.class);
        intent.putExtra("sync_internal", fragment.syncInterval);
        intent.putExtra("source_id", fragment.dataManager.getSourceId());
        intent.putExtra("category_id", fragment.dataManager.getCategoryId());
        intent.putExtra("filter_category_id", fragment.dataManager.getSelectedProviderId());
        if (channelId != null) {
            intent.putExtra("channel_id", channelId);
        }
        fragment.startActivity(intent);
    }

    /**
     * Starts CategorySelectorActivity for a channel, passing resultAction along; its result is
     * handled by channelOptionsLauncher.
     */
    public static void openCategorySelector(EpgPlaybackFragment fragment, long channelId, String resultAction) {
        Intent intent = new Intent(fragment.getActivity(), CategorySelectorActivity.class);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("result_action", resultAction);
        fragment.channelOptionsLauncher.launch(intent);
    }

    // Returns the position of the item with the same id as value and of the given type, or -1.
    public static int indexOfItem(androidx.leanback.widget.ArrayObjectAdapter adapter, Object value, Class type) {
        // The key comes from value by its runtime type: a Channel's id, a ChannelItem's rowId, an
        // EmptyResultEvent's id, a ListRow's id, or a plain Integer or Long. Callers pass bare
        // numbers, e.g. indexOfItem(guideRow, 0, EmptyResultEvent.class) finds the program guide
        // menu item.
        Long key;
        if (value instanceof Channel) {
            key = ((Channel) value).id;
        } else if (value instanceof ChannelItem) {
            key = ((ChannelItem) value).rowId;
        } else if (value instanceof EmptyResultEvent) {
            key = (long) ((EmptyResultEvent) value).id;
        } else if (value instanceof androidx.leanback.widget.ListRow) {
            key = ((androidx.leanback.widget.ListRow) value).getId();
        } else if (value instanceof Integer) {
            key = ((Integer) value).longValue();
        } else if (value instanceof Long) {
            key = (Long) value;
        } else {
            key = null;
        }
        // Only items whose class is the requested type are compared, and type has to be exactly
        // one of the four classes, so any other class, a subclass included, never matches. A value
        // of an unsupported type gives a null key, which no EmptyResultEvent or ListRow entry
        // equals.
        for (int index = 0; index < adapter.size(); index++) {
            if (adapter.get(index) instanceof Channel && type == Channel.class ? Objects.equals(((Channel) adapter.get(index)).id, key)
                    : adapter.get(index) instanceof ChannelItem && type == ChannelItem.class ? Objects.equals(((ChannelItem) adapter.get(index)).rowId, key)
                    : adapter.get(index) instanceof EmptyResultEvent && type == EmptyResultEvent.class ? Long.valueOf(((EmptyResultEvent) adapter.get(index)).id).equals(key)
                    : adapter.get(index) instanceof androidx.leanback.widget.ListRow && type == androidx.leanback.widget.ListRow.class
                    && Long.valueOf(((androidx.leanback.widget.ListRow) adapter.get(index)).getId()).equals(key)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Arguments carry sync_internal, playback_type 0 and, when given, playback_uri; onStart opens
     * the program guide on launch only if playback_uri is absent.
     */
    public static EpgPlaybackFragment newInstance(int syncId, Uri uri) {
        Bundle bundle = new Bundle();
        bundle.putInt("sync_internal", syncId);
        bundle.putInt("playback_type", 0);
        if (uri != null) {
            bundle.putString("playback_uri", uri.toString());
        }
        EpgPlaybackFragment fragment = new EpgPlaybackFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shows or hides the item grid of one overlay row. Only RowLayout rows are handled, and
     * nothing happens when DeviceUtils.allowIncompatible is set. Showing (visibility 0) fades in
     * over 250 ms; hiding to 8 (GONE) may be deferred as the inner comments say.
     */
    public static void setRowVisibility(VerticalGridView grid, View view, boolean visible, boolean hasFocus, boolean suppress) {
        if (view instanceof RowLayout && !DeviceUtils.allowIncompatible) {
            HorizontalGridView rowGrid = ((RowLayout) view).grid;
            if (visible) {
                if (rowGrid.getVisibility() != 0) {
                    TransitionManager.beginDelayedTransition((ViewGroup) rowGrid.getParent(), new Fade().setDuration(250L));
                    rowGrid.setVisibility(0);
                    return;
                }
            } else if (rowGrid.getVisibility() != 8) {
                // While hiding, layout of the outer grid can be suppressed. LayoutRestoreTask
                // receives suppress and grid.
                if (suppress && grid != null) {
                    grid.suppressLayout(true);
                }
                // A row that has focus is not set GONE here. That change is left to the posted
                // LayoutRestoreTask.
                if (!hasFocus) {
                    rowGrid.setVisibility(8);
                }
                rowGrid.post(new LayoutRestoreTask(hasFocus, rowGrid, suppress, grid));
            }
        }
    }

    /**
     * Record button of the playback controls: stops a matching timer, otherwise records
     * currentProgram directly or asks for a duration first. Nothing happens without a current
     * programme.
     */
    @Override
    public final void onCustomAction() {
        ContentItem program = this.currentProgram;
        if (program == null) {
            return;
        }
        // findMatchingReminder returns the timer that covers this programme; if there is one, the
        // button acts as stop.
        RecordingTimer timer = dataManager.findMatchingReminder(program);
        if (timer != null) {
            stopRecording(timer);
            return;
        }
        // A padding placeholder has no real length, so it always reaches the duration dialog.
        // Example: a 20:00 to 21:00 programme is recorded at once, while a 20:00 to 02:00 one (six
        // hours) gets the dialog.
        if (!isPaddingProgram(this.currentProgram)) {
            ContentItem current = this.currentProgram;
            // With getActivity() null, the program is recorded directly, because the dialog below needs
            // getActivity().
            if (getActivity() == null || current.durationMillis - current.sortKey < FIVE_HOURS_MILLIS) {
                scheduleRecording(this.currentProgram, false);
                return;
            }
        }
        Intent intent = new Intent(getActivity(), DialogActivity.class);
        intent.putExtra("dialog_description", getActivity().getString(R.string.dialog_record_duration));
        intent.putExtra("dialog_button_1_text", getActivity().getString(R.string.dialog_record_duration_low));
        intent.putExtra("dialog_button_1_value", "record_duration_low");
        intent.putExtra("dialog_button_2_text", getActivity().getString(R.string.dialog_record_duration_medium));
        intent.putExtra("dialog_button_2_value", "record_duration_medium");
        intent.putExtra("dialog_button_3_text", getActivity().getString(R.string.dialog_record_duration_high));
        intent.putExtra("dialog_button_3_value", "record_duration_high");
        intent.putExtra("dialog_button_4_text", getActivity().getString(R.string.dialog_record_duration_customize));
        intent.putExtra("dialog_button_4_value", "record_duration_custom");
        durationLauncher.launch(intent);
    }

    /**
     * Decides whether uri starts new playback, confirms a channel that is only previewed behind
     * the guide, seeks within the channel already playing, or just closes the guide. Afterwards it
     * records a ChannelState and brings the guide selection in line with the channel that plays.
     */
    @Override
    public final void playUri(Uri uri) {
        int fragmentId = PlaybackFragment.PLAYBACK_FRAGMENT_ID;
        androidx.fragment.app.FragmentActivity activity = getActivity();
        // Repository used below to look up channels and programmes by Uri.
        TvRepository repository = new ChannelLoader(activity);
        boolean isProgramUri = UriHelper.isProgramUri(uri);
        boolean samePlayback = true;
        boolean sameContent;
        // sameContent means the requested content is already on screen. For a channel Uri, the
        // current Uri without its query must equal it, and there must be no known programme, a
        // padding one, or a programme on air now with the same start as currentProgram. For a
        // programme Uri, it must equal currentProgram's Uri.
        check: {
            if (!isProgramUri) {
                Uri current = this.currentUri;
                if (current != null && Objects.equals(current.buildUpon().clearQuery().build(), uri)) {
                    ContentItem program = this.currentProgram;
                    if (program == null || isPaddingProgram(program)) {
                        sameContent = true;
                        break check;
                    }
                    long now = System.currentTimeMillis();
                    long now2 = System.currentTimeMillis();
                    ContentItem playing = repository.getRecording(ProgramContract.buildChannelTimeUri(ContentUris.parseId(uri), now, now2));
                    if (playing != null && Objects.equals(this.currentProgram.sortKey, playing.sortKey)) {
                        sameContent = true;
                        break check;
                    }
                }
            }
            if (UriHelper.isProgramUri(uri)) {
                ContentItem program = this.currentProgram;
                if (program != null) {
                    long programId = program.rowId;
                    sameContent = Objects.equals(ContentUris.withAppendedId(ProgramContract.CONTENT_URI, programId), uri);
                } else {
                    sameContent = false;
                }
            } else {
                sameContent = false;
            }
        }
        // In preview mode without one-click close, picking other content while the guide is up
        // only previews it through showPreviewChannel; the guide stays and no selection changes.
        if (isGuideVisible() && uri != null && !sameContent && settings2.isEpgPreviewChannel() && !settings2.isEpgPreviewOneClickClose()) {
            showPreviewChannel(uri);
            return;
        }
        boolean programUri = UriHelper.isProgramUri(uri);
        ProgramGuideFragment guide = null;
        Uri channelUri;
        // samePlayback stays true only when uri confirms what is being previewed: same channel, or
        // same programme, as currentUri, with a preview parameter on currentUri and none on uri.
        // channelUri ends as the channel to play.
        resolve: {
            if (!programUri) {
                Uri current = this.currentUri;
                if (current == null || !current.buildUpon().clearQuery().build().equals(uri)
                        || this.currentUri.getQueryParameter("preview") == null || uri.getQueryParameter("preview") != null) {
                    samePlayback = false;
                }
                channelUri = uri;
            } else {
                // A programme Uri is resolved to its channel's Uri; an unknown programme ends the
                // call.
                ContentItem program = repository.getRecording(uri);
                if (program == null) {
                    return;
                }
                long channelId = program.channelId;
                channelUri = ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId);
                ContentItem playing = this.currentProgram;
                if (playing != null) {
                    long playingId = playing.rowId;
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
                    // When the selected programme is the one already playing, this block is left
                    // and playback is treated as new. Otherwise, after the seek, the guide is
                    // closed and the method returns, whether or not a guide fragment is found.
                    if (current != null && current.buildUpon().clearQuery().build().equals(channelUri)) {
                        ContentItem playing2 = this.currentProgram;
                        if (playing2 != null) {
                            long playingId2 = playing2.rowId;
                            if (Objects.equals(ContentUris.withAppendedId(ProgramContract.CONTENT_URI, playingId2), uri)) {
                                break seek;
                            }
                        }
                        // Same channel already playing: seek to the selected program instead of restarting
                        long startTime = program.sortKey;
                        PlaybackFragment.PlaybackControls controls = this.playbackControls;
                        if (controls != null) {
                            controls.seekTo(startTime);
                        }
                        androidx.fragment.app.Fragment epgFragment = getParentFragmentManager().findFragmentByTag("epg_tag");
                        if (epgFragment == null) {
                            epgFragment = getParentFragment();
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
        // When getParentFragmentManager().findFragmentById(fragmentId) is null (or throws) and the content is unchanged, only the
        // indicator is hidden and the guide closed, unless a preview is being confirmed.
        notPlaying: {
            try {
                if (getParentFragmentManager().findFragmentById(fragmentId) != null) {
                    break notPlaying;
                }
            } catch (IllegalStateException ignored) {
            }
            if (!samePlayback && sameContent) {
                hideChannelIndicator(0L);
                androidx.fragment.app.Fragment epgFragment = getParentFragmentManager().findFragmentByTag("epg_tag");
                if (epgFragment == null) {
                    epgFragment = getParentFragment();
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
        // previousChannel is, when confirming a preview, the channel last saved in settings;
        // otherwise the channel of the Uri that played before this call, or null.
        Channel previousChannel;
        if (samePlayback) {
            if (dataManager.settings.getLastChannelId() != null) {
                ProgramGuideManager loader = dataManager;
                previousChannel = loader.getChannel(loader.settings.getLastChannelId());
            } else {
                previousChannel = null;
            }
        } else {
            Uri current = this.currentUri;
            if (current != null) {
                ProgramGuideManager loader = dataManager;
                Long currentId = ProgramGuideManager.parseIdFromUri(current);
                if (currentId != null) {
                    previousChannel = loader.getChannel(currentId);
                } else {
                    previousChannel = null;
                }
            } else {
                previousChannel = null;
            }
        }
        // Only a null channel Uri gets here. With resume enabled it becomes the default channel,
        // else the first channel in the list; with no channels, or with resume off, the base class
        // gets a null Uri.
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
        ProgramGuideManager localEpgDataManager = dataManager;
        // The channel id is saved as the selection before playback starts, so it is kept even if
        // playback fails.
        Long channelId = ProgramGuideManager.parseIdFromUri(channelUri);
        if (channelId != null) {
            localEpgDataManager.saveSelection(channelId);
        }
        // New playback carries the selected category as a query parameter, so a channel Uri gains
        // category=3 when category 3 is selected; the Uri handed to super.playUri includes it.
        if (!samePlayback && uri != null && dataManager.getCategoryId() != null) {
            uri = uri.buildUpon().appendQueryParameter("category", dataManager.getCategoryId().toString()).build();
        }
        startPlayback: {
            // super.playUri is skipped only when confirming the same content while
            // getParentFragmentManager().findFragmentById(fragmentId) is null or throws.
            if (samePlayback && this.currentUri != null && sameContent) {
                try {
                    if (getParentFragmentManager().findFragmentById(fragmentId) == null) {
                        break startPlayback;
                    }
                } catch (IllegalStateException e) {
                    break startPlayback;
                }
            }
            super.playUri(uri);
        }
        // When confirming a preview, the category comes from the category parameter that
        // showPreviewChannel put on currentUri; a missing or unparsable value keeps the selected
        // category.
        Long categoryId;
        if (this.currentChannel != null && samePlayback) {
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
        // The fallback channel is carried over from the previous snapshot when one exists, so it
        // keeps the previousChannel of this fragment's first playUri; only the first snapshot
        // takes the current previousChannel.
        Channel fallbackChannel = state != null ? state.fallbackChannel : previousChannel;
        this.lastPlaybackState = new ChannelState(channel, fallbackChannel, samePlayback, categoryId);
        Handler autoHide = this.autoHideHandler;
        autoHide.removeCallbacksAndMessages(null);
        // Each playback restarts the overlay auto-hide timer with the delay from settings.
        autoHide.postDelayed(() -> hideControlsOverlay(true), settings2.getAutoHideDelay());
        // The guide selection is brought in line with the playing channel: a confirmed preview
        // restores its category, new playback shows the channel info. Then the source is switched
        // if it differs, and the provider filter or the category is cleared when the channel is
        // missing from the channel list, each change followed by saveSelection.
        if (this.currentChannel != null) {
            if (samePlayback) {
                if (!Objects.equals(categoryId, dataManager.getCategoryId())) {
                    dataManager.setSelectedChannel(categoryId);
                    dataManager.saveSelection(this.currentChannel.id);
                }
            } else {
                ContentInfo details = this.currentDetails;
                if (details != null) {
                    showChannelInfo(details);
                }
            }
            if (dataManager.getSourceId() != null && !Integer.valueOf(this.currentChannel.sourceId.intValue()).equals(dataManager.getSourceId())) {
                dataManager.setSelectedSourceId(this.currentChannel.sourceId.intValue());
                dataManager.saveSelection(this.currentChannel.id);
            }
            if (dataManager.getSelectedProviderId() != null) {
                List<Long> ids = dataManager.getChannelIds();
                Long currentId = this.currentChannel.id;
                if (!((ArrayList) ids).contains(currentId)) {
                    dataManager.setSelectedProviderId(null);
                    dataManager.saveSelection(this.currentChannel.id);
                }
            }
            List<Long> ids = dataManager.getChannelIds();
            Long currentId = this.currentChannel.id;
            if (!((ArrayList) ids).contains(currentId)) {
                dataManager.setSelectedChannel(null);
                dataManager.saveSelection(this.currentChannel.id);
            }
        }
        // The guide is closed unless the content is only being previewed, that is preview mode
        // without one-click close and a call that did not confirm a preview.
        if (uri != null && (!settings2.isEpgPreviewChannel() || settings2.isEpgPreviewOneClickClose() || samePlayback)) {
            androidx.fragment.app.Fragment epgFragment = getParentFragmentManager().findFragmentByTag("epg_tag");
            if (epgFragment == null) {
                epgFragment = getParentFragment();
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
    public final void hideControlsOverlay(boolean z) {
        // Half a second after hiding, if the overlay is still hidden, selection goes back to row
        // 0, and when the menu row uses EpgRowPresenter every grid that presenter bound is
        // scrolled back to its first item.
        if (isControlsOverlayVisible()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
                    if (!fragment.isControlsOverlayVisible()) {
                        fragment.setSelectedPosition(0, true);
                    }
                }
            }, 500L);
            int menuRowIndex = settings2.getMenuRowIndex();
            androidx.leanback.widget.ArrayObjectAdapter rows = channelRows;
            // menuRowIndex comes from settings and is checked against the row count; a missing
            // presenter selector throws IllegalStateException.
            if (rows != null && rows.size() > menuRowIndex) {
                androidx.leanback.widget.ArrayObjectAdapter rows1 = channelRows;
                Object row = rows1.get(menuRowIndex);
                androidx.leanback.widget.PresenterSelector selector = rows1.getPresenterSelector();
                if (selector == null) {
                    throw new IllegalStateException("Presenter selector must not be null");
                }
                if (selector.getPresenter(row) instanceof EpgRowPresenter) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            androidx.leanback.widget.ArrayObjectAdapter rows2 = EpgPlaybackFragment.this.channelRows;
                            if (rows2 != null) {
                                Object row2 = rows2.get(menuRowIndex);
                                androidx.leanback.widget.PresenterSelector selector2 = rows2.getPresenterSelector();
                                if (selector2 == null) {
                                    throw new IllegalStateException("Presenter selector must not be null");
                                }
                                for (HorizontalGridView view : (Collection<HorizontalGridView>) ((EpgRowPresenter) selector2.getPresenter(row2)).viewsByItem
                                        .values()) {
                                    view.setSelectedPosition(0);
                                }
                            }
                        }
                    }, 500L);
                }
            }
        }
        super.hideControlsOverlay(z);
    }

    /**
     * Opens a one-button dialog whose manage answer reaches manageLauncher; the method reports
     * true.
     */
    @Override
    public final boolean isAttached() {
        Intent intent = new Intent(getActivity(), DialogActivity.class);
        intent.putExtra("dialog_button_1_text", getActivity().getString(R.string.dialog_channel_options_manage));
        intent.putExtra("dialog_button_1_value", "manage");
        manageLauncher.launch(intent);
        return true;
    }

    /**
     * Builds the channel options dialog for channelId: a category or favourite row, an optional
     * move row, an edit row and a manage row. The chosen action arrives at channelOptionsLauncher
     * with the channel id in dialog_content.
     */
    @Override
    public final boolean canScrollTo(long channelId) {
        Channel channel = dataManager.getChannel(channelId);
        ArrayList rows = new ArrayList<>();
        ChannelEntry category;
        if (dataManager.getCategoryId() != null) {
            ProgramGuideManager loader = dataManager;
            category = loader.getSource(loader.getCategoryId());
        } else {
            category = null;
        }
        TagRegistryImpl globalCategories = settings2.getCategories(null);
        TvSettings settings = settings2;
        Long sourceId;
        // Categories are looked up for the selected category's source, or for the channel's own
        // source when no category is selected or the category has no source.
        if (category == null || (sourceId = category.sourceId) == null) {
            sourceId = channel.sourceId;
        }
        TagRegistryImpl sourceCategories = settings.getCategories(sourceId.intValue());
        DialogActivity.ButtonRow categoryRow = new DialogActivity.ButtonRow();
        categoryButton: {
            // remove_category is offered when a category is selected, its key exists in the global
            // or the source tag registry, and the channel carries that key; otherwise the button
            // adds or removes the fixed favourites key.
            if (category != null) {
                String key = category.categoryId;
                String[] keys;
                if ((globalCategories != null && globalCategories.getTag(key) != null || sourceCategories != null && sourceCategories.getTag(key) != null) && (keys = channel.categories) != null
                        && Arrays.asList(keys).contains(key)) {
                    categoryRow.addButton(getActivity().getString(R.string.dialog_channel_options_remove_category, category.name),
                            "remove_category");
                    break categoryButton;
                }
            }
            String[] keys = channel.categories;
            if (keys != null && Arrays.asList(keys).contains("668336a5-40c0-4a1d-a7d7-2d2b937baade")) {
                categoryRow.addButton(getActivity().getString(R.string.dialog_channel_options_remove_favorite),
                        "remove_favorite");
            } else {
                categoryRow.addButton(getActivity().getString(R.string.dialog_channel_options_add_favorite), "add_favorite");
            }
        }
        // The category buttons appear when the global registry has more than two tags or the
        // source registry has any; otherwise only favourites management is offered.
        if (globalCategories != null && globalCategories.getTags().size() > 2 || sourceCategories != null && sourceCategories.getTags().size() != 0) {
            categoryRow.addButton(getActivity().getString(R.string.dialog_channel_options_add_category), "add_category");
            categoryRow.addButton(getActivity().getString(R.string.dialog_channel_options_manage_category_channels),
                    "manage_category_channels");
        } else {
            categoryRow.addButton(getActivity().getString(R.string.dialog_channel_options_manage_favorite_channels),
                    "manage_favorite_channels");
        }
        rows.add(categoryRow);
        // Moving a channel is offered only with channel sort mode 0.
        if (settings2.getChannelSortMode() == 0) {
            DialogActivity.ButtonRow moveRow = new DialogActivity.ButtonRow();
            moveRow.addButton(getActivity().getString(R.string.dialog_channel_options_move), "move");
            rows.add(moveRow);
        }
        DialogActivity.ButtonRow editRow = new DialogActivity.ButtonRow();
        editRow.addButton(getActivity().getString(R.string.dialog_channel_options_edit), "edit");
        rows.add(editRow);
        DialogActivity.ButtonRow manageRow = new DialogActivity.ButtonRow();
        manageRow.addButton(getActivity().getString(R.string.dialog_channel_options_manage), "manage");
        rows.add(manageRow);
        Intent intent = new Intent(getActivity(), DialogActivity.class);
        intent.putExtra("dialog_description", getActivity().getString(R.string.dialog_channel_options));
        intent.putExtra("dialog_button_rows", rows);
        intent.putExtra("dialog_content", channelId);
        channelOptionsLauncher.launch(intent);
        return true;
    }

    @Override
    public final void setFocusBounds(int width, int height, int left, int top) {
        // The player container's background becomes transparent so the resized video shows
        // through; release restores black and full-screen bounds.
        if (getActivity() != null && getActivity().findViewById(R.id.player_layout_container) != null) {
            getActivity().findViewById(R.id.player_layout_container)
                    .setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        setVideoBounds(width, height, left, top);
    }

    @Override
    public final void onProgramsAdded(ChannelItem... recordings) {
        // Adds recordings that have an end time not yet passed; a recording without end time or
        // already over is ignored. The DVR row itself is updated later on the main looper.
        long currentTimeMillis = System.currentTimeMillis();
        for (ChannelItem recording : recordings) {
            Long expiryTime = recording.durationMillis;
            if (expiryTime != null && currentTimeMillis <= expiryTime) {
                recordingItems.add(recording);
            }
        }
        refreshDvrRow();
    }

    @Override
    public final void onLoadStarted() {
    }

    /**
     * Registers the channel in programCache with a null programme so the next PrefetchTask loads
     * it, without dropping a programme already cached. The card is then inserted at position, or
     * appended when position is null.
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
            guideRow.add(position, channel);
            return;
        }
        guideRow.add(channel);
    }

    @Override
    public final void onProgramsUpdated(ChannelItem... recordings) {
        // Recordings still running are added to recordingItems or replace the entry with the same
        // rowId; a recording whose end is null or past is removed if present.
        long currentTimeMillis = System.currentTimeMillis();
        for (ChannelItem recording : recordings) {
            Long expiryTime = recording.durationMillis;
            androidx.leanback.widget.ArrayObjectAdapter items = recordingItems;
            if (expiryTime != null && currentTimeMillis <= expiryTime) {
                int index = indexOfItem(items, recording, ChannelItem.class);
                if (index == -1) {
                    items.add(recording);
                } else {
                    items.replace(index, recording);
                }
            } else {
                int index = indexOfItem(items, recording, ChannelItem.class);
                if (index != -1) {
                    items.remove(items.get(index));
                }
            }
        }
        refreshDvrRow();
    }

    /**
     * After the purchase check, builds a Reminder whose channel name has the source's prefix and
     * suffix stripped, stores it in the settings list and in dataManager.channels keyed by
     * programme id, and broadcasts TASK_SCHEDULE_REMINDER to TaskReceiver with its id. A missing
     * channel shows an error message; a failed check or refused permission does nothing.
     */
    public final void addReminder(ContentItem program) {
        if (program != null) {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            int syncId = this.syncInterval;
            LibUtils.getInstance();
            if (DeviceUtils.checkPurchase(activity, syncId, LibUtils.getNativeValueA(), null)) {
                Channel channel = dataManager.getChannel(program.channelId);
                if (channel == null) {
                    DeviceUtils.showMessage(getActivity(), getString(R.string.notification_reminder_error),
                            getString(R.string.notification_reminder_error_add));
                    return;
                }
                Long sourceId = channel.sourceId;
                ProgramGuideManager loader = dataManager;
                Reminder reminder = new Reminder(program.rowId, program.title, program.posterArtUri, program.channelId,
                        DeviceUtils.extractByPattern(channel.displayName, settings2.getNamePrefix(sourceId.intValue()), settings2.getNameSuffix(sourceId.intValue()), null), program.sortKey, program.durationMillis);
                Context context = loader.activity;
                // requestPermissions is asked only when dataManager's activity is a BaseActivity;
                // any other context goes ahead.
                if (!(context instanceof BaseActivity) || ((BaseActivity) context).requestPermissions(1)) {
                    SettingsStore store = loader.settings;
                    ArrayList reminders = store.getReminders();
                    reminders.add(reminder);
                    store.setReminders(reminders);
                    loader.channels.put(reminder.getProgramId(), reminder);
                    loader.updateReminder(reminder, false);
                    Intent intent = new Intent(context, TaskReceiver.class);
                    intent.putExtra("sync_reminder_id", reminder.getReminderId());
                    intent.setAction("se.elvinix.intent.TASK_SCHEDULE_REMINDER");
                    context.sendBroadcast(intent);
                    DeviceUtils.showMessage(getActivity(), getString(R.string.notification_reminder_added), program.title);
                    return;
                }
            }
        }
    }

    /**
     * Records a programme after the purchase check and, when hosted by a BaseActivity, its
     * permission request. The programme's categoryId is used as the source id to get that source's
     * EpgSource, and a null manager does nothing. A series goes through scheduleRecording with a
     * lambda that shows the created message on a non-null result; a single programme goes through
     * searchPrograms with TimerCreateCallback.
     */
    public final void scheduleRecording(ContentItem program, boolean series) {
        if (program != null) {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            int syncId = this.syncInterval;
            LibUtils.getInstance();
            if (DeviceUtils.checkPurchase(activity, syncId, LibUtils.getNativeValueA(), null) && (!(getActivity() instanceof BaseActivity) || ((BaseActivity) getActivity()).requestPermissions(0))) {
                EpgSource manager = ChannelKind.createRecord(getActivity(), new TvSettings(getActivity()), null, program.categoryId.intValue());
                if (manager != null) {
                    androidx.fragment.app.FragmentActivity host = getActivity();
                    if (series) {
                        manager.scheduleRecording(program.movieId, program.contentId, program.title, program.posterArtUri, program.sortKey, program.durationMillis, null, null, null, program.genres, program.previewVideoUri,
                                ContentHelper.getChannelDisplayName(getActivity(), program), program.startTime, program.endTime,
                                result -> { if (result != null) DeviceUtils.showMessage(host, getString(R.string.notification_timer_created), program.title); });
                        return;
                    }
                    manager.searchPrograms(program.movieId, program.contentId, program.title, program.posterArtUri, program.sortKey, program.durationMillis, program.genres, program.previewVideoUri,
                            ContentHelper.getChannelDisplayName(getActivity(), program), program.description, program.startTime, program.endTime,
                            new TimerCreateCallback(this, host, program));
                    return;
                }
            }
        }
    }

    /**
     * With auto-switch enabled, selects the channel's watched category when it differs from the
     * selected one and saves the channel; a null watched category selects no category.
     */
    public final void switchToChannelCategory(Channel channel) {
        if (channel != null) {
            Long categoryId = channel.watchedCategory;
            if (settings2.isAutoSwitchCategory() && !Objects.equals(dataManager.getCategoryId(), categoryId)) {
                dataManager.setSelectedChannel(categoryId);
                dataManager.saveSelection(channel.id);
            }
        }
    }

    /**
     * Removes an existing indicator first so repeated calls, as from onThemeChanged, leave only
     * one. The new indicator starts hidden (8 is GONE) and its parts get the device view style.
     */
    public final void inflateChannelIndicator(ViewGroup group) {
        View view = group.findViewById(R.id.channel_indicator);
        if (view != null) {
            group.removeView(view);
        }
        LayoutInflater.from(getContext()).inflate(R.layout.player_channel_indicator, group);
        View indicator = group.findViewById(R.id.channel_indicator);
        if (indicator != null) {
            indicator.setVisibility(8);
            DeviceUtils.applyViewStyle(getContext(),
                    Arrays.asList(new View[]{indicator, indicator.findViewById(R.id.display_number),
                    indicator.findViewById(R.id.display_name),
                    indicator.findViewById(R.id.program_title),
                    indicator.findViewById(R.id.program_time),
                    indicator.findViewById(R.id.program_progress),
                    indicator.findViewById(R.id.logotype)}));
        }
    }

    @Override
    public final void onProgramsRemoved(ChannelItem... recordings) {
        // Each recording is looked up by its own runtime class; since indexOfItem only matches
        // exact types, the removal works for ChannelItem entries.
        for (ChannelItem recording : recordings) {
            Class type = recording.getClass();
            androidx.leanback.widget.ArrayObjectAdapter items = recordingItems;
            int index = indexOfItem(items, recording, type);
            if (index >= 0) {
                items.remove(items.get(index));
            }
        }
        refreshDvrRow();
    }

    // Builds a placeholder program for the half hour slot around time, trimmed to the neighbouring programs.
    public final ContentItem createPaddingProgram(Uri channelUri, long time) {
        // Example: time 20:47 gives the slot 20:30 to 21:00. If the programme on air at 20:30:01
        // ends at 20:40, start becomes 20:40; if one starts at 21:00, found at 21:00:01, the end
        // stays 21:00. The one-second offsets keep a programme ending exactly at a bound out of
        // the lookup.
        long slot = EpgPlaybackFragment.HALF_HOUR_MILLIS;
        long start = time - time % slot;
        long end = slot + start;
        if (getActivity() != null) {
            TvRepository repository = new ChannelLoader(getActivity());
            Channel channel = repository.getChannelInfo(channelUri);
            if (channel != null) {
                long afterStart = start + 1000L;
                ContentItem previous = repository.getRecording(ProgramContract.buildChannelTimeUri(ContentUris.parseId(channelUri), afterStart, afterStart));
                if (previous != null) {
                    start = Math.max(start, previous.durationMillis.longValue());
                }
                long afterEnd = end + 1000L;
                ContentItem next = repository.getRecording(ProgramContract.buildChannelTimeUri(ContentUris.parseId(channelUri), afterEnd, afterEnd));
                long paddedEnd = next != null ? Math.min(end, next.sortKey.longValue()) : end;
                ContentItem.ContentItemBuilder builder = new ProgramMapper.ProgramBuilder();
                // rowId is set to the start time, the same value as sortKey; showChannelIndicator
                // and the details refresh treat rowId equal to sortKey as a placeholder and hide
                // its title. movieId takes the channel's channelId and categoryId the channel's
                // source id, which scheduleRecording and showTime use as the source.
                builder.rowId = start;
                builder.channelId = channel.id;
                builder.movieId = channel.channelId;
                builder.categoryId = channel.sourceId;
                builder.title = getActivity() != null ? getActivity().getString(R.string.epg_padding_program) : "";
                builder.sortKey = start;
                builder.durationMillis = paddedEnd;
                return builder.build();
            }
        }
        return null;
    }

    /**
     * Deletes the timer through its source's EpgSource after the purchase check. When the callback
     * reports TRUE, TimerRemoveTask is posted to the main looper with the host activity, the timer
     * and this fragment.
     */
    public final void stopRecording(RecordingTimer timer) {
        if (timer != null) {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            int syncId = this.syncInterval;
            LibUtils.getInstance();
            if (DeviceUtils.checkPurchase(activity, syncId, LibUtils.getNativeValueA(), null)) {
                EpgSource manager = ChannelKind.createRecord(getActivity(), new TvSettings(getActivity()), null, timer.sourceId.intValue());
                if (manager != null) {
                    androidx.fragment.app.FragmentActivity host = getActivity();
                    manager.deleteRecording(timer.timerId, timer.scheduleId, false, result -> { if (Boolean.TRUE.equals(result)) new Handler(Looper.getMainLooper()).post(new TimerRemoveTask(host, timer, this)); });
                    return;
                }
            }
        }
    }

    @Override
    public final void tickle() {
        // Does nothing while the guide is shown. The recent programs are refreshed only when isControlsOverlayVisible() is
        // false.
        if (isGuideVisible()) {
            return;
        }
        if (!isControlsOverlayVisible()) {
            new PrefetchTask(getActivity()).execute(new Void[0]);
        }
        super.tickle();
    }

    @Override
    public final void onSourceSelected(Integer sourceId) {
    }

    /**
     * Handles a record or remind request from the guide. With neither allowed it shows an
     * unsupported message. Otherwise it stops an active timer, cancels an existing reminder, asks
     * through a dialog when a series or a reminder is also possible, or records or reminds
     * directly.
     */
    public final void handleProgramRecord(ProgramEntry entry, boolean record, boolean remind, boolean seriesOption) {
        if (!record && !remind) {
            DeviceUtils.showMessage(getActivity(), getString(R.string.notification_dvr_error),
                    getString(R.string.notification_dvr_error_unsupported));
            return;
        }
        SettingsStore settings = new TvSettings(getActivity());
        RecordingTimer timer = entry.recording;
        ContentItem program = entry.program;
        boolean seriesAvailable;
        series: {
            notSeries: {
                // A series is offered only when no timer exists, there is a programme, and its
                // source allows repeated recordings; then either the series option is on or the
                // channel cache holds another programme, with a different rowId, of the same
                // title. Example: two News entries on the channel make seriesAvailable true, a
                // single one does not.
                if (timer == null && program != null && settings.isRepeatedRecording(program.categoryId.intValue())) {
                    if (!seriesOption) {
                        // Offer a series recording only when another program on the channel has the same title
                        ProgramGuideManager loader = dataManager;
                        Long channelId = entry.channelId;
                        loader.getChannelCache(channelId);
                        if (loader.getChannelCache(channelId).programs == null) {
                            break notSeries;
                        }
                        Iterator<ContentItem> iterator = loader.getChannelCache(channelId).programs.iterator();
                        ContentItem other;
                        do {
                            if (!iterator.hasNext()) {
                                break notSeries;
                            }
                            other = iterator.next();
                        } while (other.rowId.equals(program.rowId) || !other.title.equals(program.title));
                    }
                    seriesAvailable = true;
                    break series;
                }
            }
            seriesAvailable = false;
        }
        // With recording allowed, an active timer (isActive non-zero) is stopped, so the same
        // request toggles a recording off.
        if (record && timer != null && timer.isActive.intValue() != 0) {
            stopRecording(timer);
            return;
        }
        // With reminders allowed, an existing reminder for the entry is cancelled and reported by
        // its name.
        if (remind) {
            Reminder reminder = entry.schedule;
            if (reminder != null) {
                dataManager.cancelReminder(reminder);
                DeviceUtils.showMessage(getActivity(), getString(R.string.notification_reminder_removed), reminder.getName());
                return;
            }
        }
        // Dialog buttons: single programme always, series when available, reminder when reminders
        // are on. pendingProgram is set first because the answer arrives later at
        // recordOptionsLauncher.
        if (record && (seriesAvailable || remind)) {
            pendingProgram = program;
            Intent intent = new Intent(getActivity(), DialogActivity.class);
            intent.putExtra("dialog_description", getActivity().getString(R.string.dialog_record));
            intent.putExtra("dialog_button_1_text",
                    getActivity().getString(R.string.dialog_record_single_program));
            intent.putExtra("dialog_button_1_value", "record_single_program");
            if (seriesAvailable) {
                intent.putExtra("dialog_button_2_text", getActivity().getString(R.string.dialog_record_series));
                intent.putExtra("dialog_button_2_value", "record_series");
            }
            if (remind) {
                intent.putExtra("dialog_button_3_text", getActivity().getString(R.string.dialog_reminder));
                intent.putExtra("dialog_button_3_value", "reminder_add");
            }
            recordOptionsLauncher.launch(intent);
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

    public final void hideChannelIndicator(long delay) {
        if (getActivity() == null) {
            return;
        }
        // The view is looked up now and hidden after delay. Clearing indicatorHandler first drops
        // earlier hides and the showDetails task sharing that handler, so only the latest request
        // runs.
        ViewGroup group = (ViewGroup) getActivity().findViewById(R.id.channel_indicator);
        Handler handler = this.indicatorHandler;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> { if (group != null) group.setVisibility(8); }, delay);
    }

    /**
     * Recognises padding by the padding title and an exact 30-minute length. With getActivity() null it is
     * always false.
     */
    public final boolean isPaddingProgram(ContentItem program) {
        return getActivity() != null && program.title.equals(getActivity().getString(R.string.epg_padding_program))
                && program.durationMillis.longValue() - program.sortKey.longValue() == HALF_HOUR_MILLIS;
    }

    @Override
    public final void release() {
        // Runs when the guide goes away in preview mode. Without one-click close, a previewed
        // channel other than the last saved one, or no saved state, is replayed without its query,
        // so the preview parameter is gone, and pending previews are cancelled. Then the container
        // turns black and the video goes full screen (-1, -1).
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
            if (getActivity() != null && getActivity().findViewById(R.id.player_layout_container) != null) {
                getActivity().findViewById(R.id.player_layout_container)
                        .setBackgroundColor(getResources().getColor(android.R.color.black));
            }
            setVideoBounds(-1, -1, 0, 0);
        }
    }

    public final boolean isGuideVisible() {
        // The guide is looked up by tag, or else in the parent fragment. It counts as visible only when its
        // guide_container is shown.
        androidx.fragment.app.Fragment epgFragment = getParentFragmentManager().findFragmentByTag("epg_tag");
        if (epgFragment == null) {
            epgFragment = getParentFragment();
        }
        androidx.fragment.app.Fragment guide;
        if (epgFragment instanceof ProgramGuideFragment) {
            guide = (ProgramGuideFragment) epgFragment;
        } else {
            guide = null;
        }
        if (guide != null) {
            View view = guide.getView();
            if (view != null && view.findViewById(R.id.guide_container) != null
                    && guide.getView().findViewById(R.id.guide_container).isShown()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onChannelMoved(int position, Channel channel) {
    }

    /**
     * First drops programCache entries for channels that are neither the last played one nor in
     * guideRow or the queue. Then it either fills guideRow from the head of the queue or moves
     * overflow back to the queue, aiming at recentRowOffset plus count items. The count is 0
     * unless menu flag 0x80 is set.
     */
    public final void updateRecentChannels() {
        if (getActivity() == null) {
            return;
        }
        Iterator iterator = programCache.entrySet().iterator();
        androidx.leanback.widget.ArrayObjectAdapter recent;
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
        TvSettings settings = new TvSettings(getActivity());
        int recentCount;
        if ((settings.getMenuFlags() & 0x80) != 0) {
            recentCount = settings.getRecentChannelsCount();
        } else {
            recentCount = 0;
        }
        if (guideRow.size() < recentRowOffset + recentCount) {
            int index;
            // Filling: queue items are appended in order, skipping the last played channel, until
            // the limit is reached; every item looked at, skipped ones included, is then removed
            // from the queue. Example: offset 2, count 5 and guideRow size 4 append up to three
            // channels.
            for (index = 0; index < recent.size() && guideRow.size() < recentRowOffset + recentCount; index++) {
                Channel channel = (Channel) recent.get(index);
                if (!Long.valueOf(channel.id).equals(dataManager.settings.getLastChannelId())) {
                    addRecentChannel(channel, null);
                }
            }
            recent.removeItems(0, index);
            return;
        }
        // Entries past the limit are walked from the end and each is passed to recent.add(0, …),
        // which keeps their order. For example, with offset 2, count 5 and 9 entries, the entries
        // at 8 and 7 go, and then l(7, 9 − 5 − 2 = 2) is applied.
        int index = guideRow.size() - 1;
        int limit;
        while (true) {
            limit = recentRowOffset + recentCount;
            if (index < limit) {
                break;
            }
            recent.add(0, guideRow.get(index));
            index--;
        }
        androidx.leanback.widget.ArrayObjectAdapter row = guideRow;
        // removeItems(limit, size − count − offset) removes every item from limit to the end,
        // since both amounts equal size − limit.
        row.removeItems(limit, row.size() - recentCount - recentRowOffset);
    }

    @Override
    public final void onDataRefreshed() {
        // Drops every recent card after the fixed items, reloads the recent channels from the
        // provider without a limit into the queue, and lets updateRecentChannels refill guideRow;
        // with a count of 0 the queue stays empty.
        androidx.leanback.widget.ArrayObjectAdapter row = guideRow;
        row.removeItems(recentRowOffset, row.size() - recentRowOffset);
        TvSettings settings = new TvSettings(getActivity());
        TvRepository repository = new ChannelLoader(getActivity());
        androidx.leanback.widget.ArrayObjectAdapter recent = recentChannels;
        recent.clear();
        if (((settings.getMenuFlags() & 0x80) != 0 ? settings.getRecentChannelsCount() : 0) > 0) {
            Iterator iterator = repository.queryChannelInfo(ChannelContract.buildRecentIdUri(Integer.MAX_VALUE), null).iterator();
            while (iterator.hasNext()) {
                recent.add((Channel) iterator.next());
            }
            updateRecentChannels();
        }
    }

    public final void updateRecordingState(ContentItem program) {
        // Sets the recording mark on the playback controls from findMatchingReminder; without
        // controls nothing changes.
        if (program != null && dataManager.findMatchingReminder(program) != null) {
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
        // Defers the DVR row update to a DvrRowUpdateTask posted on the main looper.
        new Handler(Looper.getMainLooper()).post(new DvrRowUpdateTask(this));
    }

    public final void removeRecentChannel(Channel channel) {
        if (channel == null) {
            return;
        }
        // The channel's card leaves guideRow and the queue, and updateRecentChannels then pulls
        // the next queued channel in to keep the count.
        int index = indexOfItem(guideRow, channel, Channel.class);
        if (index >= 0) {
            androidx.leanback.widget.ArrayObjectAdapter row = guideRow;
            row.remove(row.get(index));
        }
        androidx.leanback.widget.ArrayObjectAdapter recent = recentChannels;
        int recentIndex = indexOfItem(recent, channel, Channel.class);
        if (recentIndex >= 0) {
            recent.remove(recent.get(recentIndex));
        }
        updateRecentChannels();
    }

    @Override
    public final void resetFocus() {
        // Reveals the item grid of the first overlay row at position min(1, size), passing
        // suppress true, so it is shown again after rows were hidden.
        androidx.leanback.app.RowsSupportFragment rowsFragment = (androidx.leanback.app.RowsSupportFragment) getChildFragmentManager()
                .findFragmentById(R.id.playback_controls_dock);
        if (rowsFragment != null) {
            int firstRow = Math.min(1, channelRows.size());
            RecyclerView grid = rowsFragment.getVerticalGridView();
            androidx.leanback.widget.Presenter.ViewHolder holder;
            if (grid == null) {
                holder = null;
            } else {
                holder = rowsFragment.getRowViewHolder(firstRow);
            }
            if (holder instanceof androidx.leanback.widget.ListRowPresenter.ViewHolder) {
                setRowVisibility(rowsFragment.getVerticalGridView(), holder.view, true, false, true);
            }
        }
    }

    public final void showChannelGuide() {
        // Opens the channel guide with this fragment's dataManager and this fragment as listener,
        // so the guide's callbacks reach this fragment.
        int syncId = this.syncInterval;
        Bundle bundle = new Bundle();
        bundle.putInt("sync_internal", syncId);
        bundle.putBoolean("foreground", true);
        ChannelGuideFragment guide = new ChannelGuideFragment();
        guide.setArguments(bundle);
        guide.guideController = dataManager;
        guide.listeners.add(this);
        showGuideFragment(guide);
    }

    /**
     * Fills and fades in the channel indicator for channel and program, then hides it after 5 s.
     * Nothing is shown for a null channel, in picture-in-picture mode, or when the indicator view
     * is missing.
     */
    public final void showChannelIndicator(Channel channel, ContentItem program) {
        if (channel != null) {
            String logoUrl = channel.logotype;
            Long channelId = channel.id;
            Long sourceId = channel.sourceId;
            String displayNumber = channel.displayNumber;
            if (!DeviceUtils.supportsPictureInPicture(getActivity()) || !getActivity().isInPictureInPictureMode()) {
                // The number column is shown when the setting asks for it or when there is no
                // programme to show.
                boolean showNumber = settings2.isShowChannelNumber() || program == null;
                View indicator = (ViewGroup) getActivity().findViewById(R.id.channel_indicator);
                if (indicator != null) {
                    androidx.fragment.app.FragmentActivity activity = getActivity();
                    // blocked means TV ratings are enabled and the rating list built for the
                    // current channel and programme is blocked; the logo becomes a lock, the name
                    // a blocked text, and the programme title is hidden.
                    boolean blocked = TvRatingManager.isEnabled(activity) && TvRatingManager.getInstance().isRatingListBlocked(getActivity(), dataManager.buildSearchTerms(this.currentChannel, this.currentProgram));
                    TextView numberView = (TextView) indicator.findViewById(R.id.display_number);
                    if (numberView != null) {
                        if (showNumber) {
                            if (displayNumber != null) {
                                // A number that HTML-encoding leaves unchanged is replaced by the
                                // formatted number from ContentHelper; one that encoding would
                                // change is rendered as HTML.
                                if (Objects.equals(TextUtils.htmlEncode(displayNumber), displayNumber)) {
                                    numberView.setText(ContentHelper.formatEpisodeTitle(settings2, channel, dataManager.getChannelIds()));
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
                        if (logoView.getColorFilter() != null) {
                            logoView.setColorFilter(null);
                        }
                        if (blocked) {
                            logoView.setImageResource(R.drawable.locked);
                            logoView.setVisibility(0);
                        } else if (logoUrl != null) {
                            Integer logoStyle = channel.logotypeStyle;
                            // logotypeStyle 1 shows the logo in greyscale; any earlier filter is
                            // cleared first because the view is reused.
                            if (logoStyle != null && logoStyle.intValue() == 1) {
                                logoView.setColorFilter(new ColorMatrixColorFilter(SettingsStore.GRAYSCALE_MATRIX));
                            }
                            androidx.fragment.app.FragmentActivity host = getActivity();
                            com.bumptech.glide.RequestManager requests = com.bumptech.glide.Glide.with(host);
                            long id = channelId;
                            Uri logoUri = ImageUris.buildChannelActionUri(syncInterval, id);
                            com.bumptech.glide.RequestBuilder<Drawable> request = requests.load(new ImageSource(logoUri, logoUrl));
                            com.bumptech.glide.request.BaseRequestOptions<com.bumptech.glide.request.RequestOptions> options = new com.bumptech.glide.request.RequestOptions();
                            // The Glide signature comes from the EPG sync key or the channel's
                            // lastUpdated, so a changed key gives a new cache entry rather than
                            // the old image.
                            String signature = DeviceUtils.getEpgSyncKeyOr(getActivity(), channel.lastUpdated);
                            request.apply(options.signature(new com.bumptech.glide.signature.ObjectKey(signature))
                                    .override(getActivity().getResources()
                                    .getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width),
                                    getActivity().getResources()
                                    .getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height))
                                    .fitCenter()).listener(new ImageLoadCallback(logoView)).into(logoView);
                            logoView.setVisibility(0);
                        } else {
                            logoView.setVisibility(4);
                        }
                    }
                    TextView nameView = (TextView) indicator.findViewById(R.id.display_name);
                    if (nameView != null) {
                        // Name colour is the source's accent colour, else the theme's
                        // onSurfaceVariant attribute, else -1.
                        Integer accentColor;
                        if (sourceId != null) {
                            accentColor = settings2.getAccentColor(sourceId.intValue());
                        } else {
                            accentColor = null;
                        }
                        if (accentColor == null) {
                            try (TypedArray array = getActivity()
                                    .obtainStyledAttributes(new int[]{R.attr.onSurfaceVariant})) {
                                accentColor = array.getColor(0, -1);
                            }
                        }
                        nameView.setTextColor(accentColor.intValue());
                        nameView.setText(Html.fromHtml(blocked ? getString(R.string.epg_blocked_channel)
                                : TextUtils.htmlEncode(DeviceUtils.extractByPattern(channel.displayName, settings2.getNamePrefix(sourceId != null ? sourceId.intValue() : 0),
                                settings2.getNameSuffix(sourceId != null ? sourceId.intValue() : 0), ""))));
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
                        if (showNumber) {
                            // Rule 17 (END_OF) places the text after the number only when the
                            // number is shown; otherwise the rule is removed so the text takes its
                            // place.
                            layoutParams.addRule(17, R.id.display_number);
                        } else {
                            layoutParams.removeRule(17);
                        }
                        nameView.setLayoutParams(layoutParams);
                    }
                    TextView titleView = (TextView) indicator.findViewById(R.id.program_title);
                    if (titleView != null) {
                        // A placeholder programme, with rowId equal to sortKey, shows no title,
                        // and the time block then sits below the name instead of the title.
                        titleView.setText(!blocked && program != null && !Objects.equals(program.rowId, program.sortKey) ? program.title : null);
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
                            timeText = DeviceUtils.formatTime(getActivity(), program.sortKey) + " - " + DeviceUtils.formatTime(getActivity(), program.durationMillis);
                        } else {
                            timeText = null;
                        }
                        timeView.setText(timeText);
                    }
                    ProgressBar bar = (ProgressBar) indicator.findViewById(R.id.program_progress);
                    if (bar != null) {
                        if (program != null) {
                            Long start = program.sortKey;
                            // Bar max is the programme length and progress the elapsed time, both
                            // in ms. Example: 20:00 to 21:00 at 20:15 gives max 3,600,000 and
                            // progress 900,000.
                            bar.setMax((int) (program.durationMillis - start));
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
                    // The tag records which channel the indicator shows.
                    indicator.setTag(channelId);
                    indicator.setVisibility(0);
                    hideChannelIndicator(5000L);
                }
            }
        }
    }

    @Override
    public final PlaybackTicker createPlayerAdapter(LivePlayer player) {
        // The adapter is kept so onPlaybackPaused can seek and read the saved position through it.
        return playbackAdapter = new TimeshiftClock(this, player, player);
    }

    /**
     * Refreshes the recent programs in the background.
     */
    public final void prefetchPrograms() {
        new PrefetchTask(getActivity()).execute(new Void[0]);
    }

    /**
     * Plays the uri again, so the program at the current time is loaded.
     */
    public final void loadProgramUri(Uri uri) {
        playUri(uri);
    }

    /**
     * Selects the overlay row at position.
     */
    public final void updateChannelPosition(int position, boolean smooth) {
        setSelectedPosition(position, smooth);
    }

    public final void showGuideFragment(ProgramGuideFragment guide) {
        // Puts the guide in the preview container or the full guide container by the preview
        // setting, under epg_tag, the tag isGuideVisible and playUri search for; the back stack
        // entry lets Back remove it.
        androidx.fragment.app.FragmentManager manager = getParentFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(settings2.isEpgPreviewChannel() ? R.id.epg_container_preview : R.id.epg_container, guide,
                "epg_tag");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public final void onRecordingsAdded(RecordingTimer... timers) {
        // Any timer change re-evaluates the recording mark of currentProgram.
        updateRecordingState(currentProgram);
    }

    @Override
    public final void onLoadFinished() {
    }

    @Override
    public final Long getProgramEnd() {
        // durationMillis holds the programme's end time, not a length.
        ContentItem program = this.currentProgram;
        if (program != null) {
            return program.durationMillis;
        }
        return null;
    }

    public final void showChannelInfo(ContentInfo details) {
        // Info display mode -1 shows the channel indicator and mode 1 the details. Any other mode,
        // or getActivity() null, shows nothing.
        if (getActivity() != null) {
            int mode = new TvSettings(getActivity()).getInfoDisplayMode();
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
    public final void onRecordingsChanged(RecordingTimer... timers) {
        updateRecordingState(currentProgram);
    }

    @Override
    public final Long getPreviousProgramStart(long time) {
        // Gives the seek target for previous. More than 2 s away from currentProgram's start, that
        // start; within 2 s, the start of the programme on air one minute earlier, or of a padding
        // slot built there. Example: start 20:00 and time 20:10 give 20:00; time 20:00:01 looks up
        // 19:59, say 19:30. Null without channel or programme.
        if (currentChannel != null) {
            ContentItem program = this.currentProgram;
            if (program != null) {
                if (Math.abs(time - program.sortKey.longValue()) >= 2000L) {
                    return this.currentProgram.sortKey;
                }
                long previousTime = this.currentProgram.sortKey - TimeUnit.MINUTES.toMillis(1L);
                TvRepository repository = new ChannelLoader(getActivity());
                long channelId = currentChannel.id;
                ContentItem previous = repository.getRecording(ProgramContract.buildChannelTimeUri(channelId, previousTime, previousTime));
                if (previous == null) {
                    long currentChannelId = currentChannel.id;
                    previous = createPaddingProgram(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, currentChannelId), previousTime);
                }
                if (previous != null) {
                    return previous.sortKey;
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
        ProgramGuideFragment2 guide = new ProgramGuideFragment2();
        guide.setArguments(bundle);
        guide.guideController = dataManager;
        guide.listeners.add(this);
        showGuideFragment(guide);
    }

    @Override
    public final void onRecordingsRemoved(RecordingTimer... timers) {
        updateRecordingState(currentProgram);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Creates settings and dataManager, then subscribes to settings and editor LiveData. Most
        // streams clear dataManager's caches and notify its listeners; menu and display changes
        // rebuild the overlay rows or the theme.
        super.onCreate(bundle);
        settings2 = new TvSettings(requireActivity());
        dataManager = new ProgramGuideManager(requireActivity());
        displayMode = settings2.getTheme();
        TvSettings.SettingsLiveData.getInstance(requireActivity()).menuChanges.observe(this, value -> onMenuSettingsChanged());
        TvSettings.SettingsLiveData.getInstance(requireActivity()).displayChanges.observe(this, value -> onThemeChanged());
        LiveData categoryLive = TvSettings.SettingsLiveData.getInstance(requireActivity()).categoryChanges;
        // A LiveData holding a value without active observers is reset to null before observing; a
        // new observer gets the current value when it becomes active, so this keeps an old event
        // from firing again on registration. The same step repeats for the other streams.
        if (!categoryLive.hasActiveObservers() && categoryLive.getValue() != null) {
            ((androidx.lifecycle.MutableLiveData) categoryLive).setValue(null);
        }
        categoryLive.observe(this, value -> { dataManager.clearAllCaches(); dataManager.refreshListeners(); });
        LiveData epgLayoutLive = TvSettings.SettingsLiveData.getInstance(requireActivity()).layoutChanges;
        if (!epgLayoutLive.hasActiveObservers() && epgLayoutLive.getValue() != null) {
            ((androidx.lifecycle.MutableLiveData) epgLayoutLive).setValue(null);
        }
        epgLayoutLive.observe(this, value -> { dataManager.clearAllCaches(); dataManager.refreshListeners(); });
        LiveData sourcesLive = TvSettings.SettingsLiveData.getInstance(requireActivity()).sourceChanges;
        if (!sourcesLive.hasActiveObservers() && sourcesLive.getValue() != null) {
            ((androidx.lifecycle.MutableLiveData) sourcesLive).setValue(null);
        }
        sourcesLive.observe(this, new ViewListener(1, dataManager));
        LiveData visibleMenusLive = TvSettings.SettingsLiveData.getInstance(requireActivity()).visibilityChanges;
        visibleMenusLive.observe(this, new CallbackDispatcher(2, dataManager));
        LiveData themeLive = TvSettings.SettingsLiveData.getInstance(requireActivity()).themeChanges;
        themeLive.observe(this, new MultiTaskHandler(2, dataManager));
        LiveData genresLive = TvSettings.SettingsLiveData.getInstance(requireActivity()).genreChanges;
        if (!genresLive.hasActiveObservers() && genresLive.getValue() != null) {
            ((androidx.lifecycle.MutableLiveData) genresLive).setValue(null);
        }
        genresLive.observe(this, new ChangeListener(1, dataManager));
        LiveData epgLive = TvSettings.SettingsLiveData.getInstance(requireActivity()).epgChanges;
        if (!epgLive.hasActiveObservers() && epgLive.getValue() != null) {
            ((androidx.lifecycle.MutableLiveData) epgLive).setValue(null);
        }
        epgLive.observe(this, value -> { dataManager.clearAllCaches(); dataManager.refreshListeners(); });
        LiveData channelNameLive = TvSettings.SettingsLiveData.getInstance(requireActivity()).channelNameChanges;
        channelNameLive.observe(this, value -> { dataManager.clearAllCaches(); dataManager.refreshListeners(); });
        LiveData sourcesShowLive = TvSettings.SettingsLiveData.getInstance(requireActivity()).sourceListChanges;
        sourcesShowLive.observe(this, value -> { dataManager.clearAllCaches(); dataManager.refreshListeners(); });
        LiveData genresShowLive = TvSettings.SettingsLiveData.getInstance(requireActivity()).genreListChanges;
        genresShowLive.observe(this, value -> { dataManager.clearAllCaches(); dataManager.refreshListeners(); });
        LiveData editorLive = ChannelEditActivity.ChannelEditRegistry.getInstance().entries;
        if (!editorLive.hasActiveObservers() && editorLive.getValue() != null) {
            ((androidx.lifecycle.MutableLiveData) editorLive).setValue(null);
        }
        editorLive.observe(this, new ResultHandler(dataManager));
        LiveData channelUpdatesLive = ChannelsToCategoryActivity.ChannelUpdates.getInstance().changes;
        if (!channelUpdatesLive.hasActiveObservers() && channelUpdatesLive.getValue() != null) {
            ((androidx.lifecycle.MutableLiveData) channelUpdatesLive).setValue(null);
        }
        channelUpdatesLive.observe(this, value -> { dataManager.clearAllCaches(); dataManager.refreshListeners(); });
        LiveData sourceSelectLive = SourceEditActivity.SourceSelectionHolder.getInstance().events;
        if (!sourceSelectLive.hasActiveObservers() && sourceSelectLive.getValue() != null) {
            ((androidx.lifecycle.MutableLiveData) sourceSelectLive).setValue(null);
        }
        sourceSelectLive.observe(this, new SourceSelectedObserver(dataManager));
        LiveData syncLive = EpgSyncService.EpgSyncMonitor.getInstance().syncTime;
        if (!syncLive.hasActiveObservers() && syncLive.getValue() != null) {
            ((androidx.lifecycle.MutableLiveData) syncLive).setValue(null);
        }
        // A sync time different from the one already seen clears caches once; the same value
        // delivered again is ignored.
        syncLive.observe(this, value -> { if (value != null && !Objects.equals(dataManager.lastSyncTime, value)) { dataManager.lastSyncTime = (Long) value; dataManager.clearAllCaches(); dataManager.refreshListeners(); } });
        LiveData reminderLive = ReminderDialog.ReminderDialogHolder.getInstance().pendingValue;
        if (!reminderLive.hasActiveObservers() && reminderLive.getValue() != null) {
            ((androidx.lifecycle.MutableLiveData) reminderLive).setValue(null);
        }
        // A value from the reminder dialog removes the reminders with that reminder id from
        // dataManager.channels and refreshes listeners.
        reminderLive.observe(this, value -> { dataManager.channels.values().removeIf(r -> Objects.equals(((Reminder) r).getReminderId(), value)); dataManager.refreshListeners(); });
        // A startup channel setting clears source, provider, category and genre selection; with
        // resume off, only the saved selection is cleared.
        if (settings2.getStartupChannel() != null) {
            dataManager.setSelectedSourceId(null);
            dataManager.setSelectedProviderId(null);
            dataManager.setSelectedChannel(null);
            dataManager.setGenreFilter(null);
            dataManager.saveSelection(null);
        }
        if (!settings2.isResumeLastChannel()) {
            dataManager.saveSelection(null);
        }
    }

    /**
     * Steps one channel in the sign of offset, starting from the channel already chosen by earlier
     * steps, else the last played one, else the first. The info is shown now but tuning waits 1 s
     * in OpenUriTask, restarted by each step, so fast presses tune only the last channel.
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
        // Wrapping example with 10 channels: index 9 and +1 give candidate 10, past the end, so
        // next stays 0; index 0 and −1 give −1, so the last position 9 is used. A channel not in
        // the list counts as index 0.
        int candidate = index + direction;
        if (candidate <= ((ArrayList) dataManager.getChannelIds()).size() - 1) {
            next = candidate;
        }
        int position = next < 0 ? ((ArrayList) dataManager.getChannelIds()).size() - 1 : next;
        long channelId = this.selectedChannelId = (Long) ((ArrayList) dataManager.getChannelIds()).get(position);
        showChannelInfo(loadContentInfo(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId), System.currentTimeMillis()));
        Handler handler = this.channelSwitchHandler;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new OpenUriTask(this), 1000L);
        // Auto-hide is cancelled while stepping, so the overlay state is left as it is.
        autoHideHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void onChannelSelected(Channel channel) {
        // A selected channel leaves the recent rows.
        removeRecentChannel(channel);
    }

    @Override
    public final void onReset() {
        // After clearing caches, every dvrRow item is rebound.
        dataManager.clearAllCaches();
        androidx.leanback.widget.ArrayObjectAdapter row = this.dvrRow;
        row.notifyArrayItemRangeChanged(0, row.size());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // The indicator is inflated into the container group, beside this fragment's view rather
        // than inside it.
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, group, bundle);
        inflateChannelIndicator(group);
        return view;
    }

    /**
     * Loads channel and programme for uri at time into currentChannel and currentProgram, and
     * builds the ContentInfo used by the details and the indicator, storing it in currentDetails.
     * It also schedules a refresh for the programme's end and starts a recording check.
     */
    @Override
    public final ContentInfo loadContentInfo(Uri uri, long time) {
        Handler handler = this.detailsHandler;
        handler.removeCallbacksAndMessages(null);
        // No uri, an unknown channel, or no programme and no placeholder all give a ContentInfo
        // holding only the padding title.
        if (uri == null) {
            String title = getString(R.string.epg_padding_program);
            return currentDetails = new ContentInfo(null, null, null, title, null, null, null, null, null, null, null, null, null, null,
                    null, null);
        }
        androidx.fragment.app.FragmentActivity activity = getActivity();
        TvRepository repository = new ChannelLoader(activity);
        if ((this.currentChannel = repository.getChannelInfo(uri)) == null) {
            String title = getString(R.string.epg_padding_program);
            return currentDetails = new ContentInfo(null, null, null, title, null, null, null, null, null, null, null, null, null, null,
                    null, null);
        }
        // The lookup is one second after time, so at a boundary the starting programme wins.
        // Example: at 21:00:00 the lookup at 21:00:01 finds the 21:00 programme, not the one
        // ending at 21:00. With none, a padding placeholder is built.
        long lookupTime = time + 1000L;
        if ((this.currentProgram = repository.getRecording(ProgramContract.buildChannelTimeUri(ContentUris.parseId(uri), lookupTime, lookupTime))) == null) {
            this.currentProgram = createPaddingProgram(uri, time);
        }
        ContentItem program = this.currentProgram;
        if (program == null) {
            String title = getString(R.string.epg_padding_program);
            return currentDetails = new ContentInfo(null, null, null, title, null, null, null, null, null, null, null, null, null, null,
                    null, null);
        }
        // Refresh the details when the current program ends
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // The delay is end minus time, never below 0; a programme ending 21:00 looked up
                // at 20:45 refreshes after 900,000 ms. The task reloads through getCurrentProgram
                // and shows the details, and also the indicator unless the new programme is a
                // placeholder; it does nothing once the activity is gone.
                EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
                Activity host = fragment.getActivity();
                if (host != null && !host.isDestroyed()) {
                    ContentInfo details = fragment.getCurrentProgram(uri);
                    fragment.showDetails(details);
                    ContentItem current = fragment.currentProgram;
                    if (current == null || !Objects.equals(current.rowId, current.sortKey)) {
                        fragment.showChannelInfo(details);
                    }
                }
            }
        }, Math.max(0L, program.durationMillis.longValue() - time));
        // Rating search terms for the blocked check; they go into the ContentInfo only when
        // non-empty.
        ArrayList ratings = dataManager.buildSearchTerms(this.currentChannel, this.currentProgram);
        Channel channel = this.currentChannel;
        Long channelId = channel.id;
        int sourceId = channel.sourceId.intValue();
        String displayNumber = ContentHelper.formatEpisodeTitle(settings2, this.currentChannel, dataManager.getChannelIds());
        ContentItem current = this.currentProgram;
        String title = current.title;
        String fullTitle;
        // startTime and endTime are used here as season and episode numbers. Example: title News,
        // startTime 2, endTime 5 and description Weather give News followed by the season label
        // and 2, the episode label and 5, then " - Weather".
        if (current.startTime != null) {
            fullTitle = String.format(Locale.getDefault(), "%s %s%d", title, getString(R.string.epg_details_season),
                    this.currentProgram.startTime);
        } else {
            fullTitle = title;
        }
        if (this.currentProgram.endTime != null) {
            fullTitle = String.format(Locale.getDefault(), "%s %s%d", fullTitle, getString(R.string.epg_details_episode),
                    this.currentProgram.endTime);
        }
        if (!TextUtils.isEmpty(this.currentProgram.description)) {
            fullTitle = fullTitle + " - " + this.currentProgram.description;
        }
        Channel channel2 = this.currentChannel;
        Spanned channelName = Html.fromHtml(TextUtils.htmlEncode(DeviceUtils.extractByPattern(channel2.displayName, settings2.getNamePrefix(channel2.sourceId.intValue()),
                settings2.getNameSuffix(this.currentChannel.sourceId.intValue()), "")));
        String timeText = DeviceUtils.formatTime(getActivity(), this.currentProgram.sortKey) + " - " + DeviceUtils.formatTime(getActivity(), this.currentProgram.durationMillis);
        ContentItem current2 = this.currentProgram;
        // The description slot of ContentInfo gets the programme's posterArtUri.
        String description = current2.posterArtUri;
        Long season = current2.startTime;
        Integer seasonNumber = season != null ? Integer.valueOf(season.intValue()) : null;
        Long episode = this.currentProgram.endTime;
        Integer episodeNumber = episode != null ? Integer.valueOf(episode.intValue()) : null;
        ContentInfo.Restriction image;
        // Image: the programme image (previewVideoUri) when the setting prefers it and one exists,
        // keyed by the EPG sync key; else the channel logo with its style and a key from
        // lastUpdated; else none.
        if (settings2.preferences.getBoolean("on_screen_display_prefer_program_image", true) && !TextUtils.isEmpty(this.currentProgram.previewVideoUri)) {
            long programId = this.currentProgram.rowId;
            Uri imageUri = ImageUris.buildProgramActionUri(syncInterval, programId);
            String imageUrl = this.currentProgram.previewVideoUri;
            ImageSource source = new ImageSource(imageUri, imageUrl);
            String syncKey = DeviceUtils.getEpgSyncKey(getActivity());
            com.bumptech.glide.signature.ObjectKey signature = new com.bumptech.glide.signature.ObjectKey(syncKey);
            Integer width = getResources().getDimensionPixelSize(R.dimen.program_thumbnail_max_width);
            Integer height = getResources().getDimensionPixelSize(R.dimen.program_thumbnail_max_height);
            image = new ContentInfo.Restriction(source, signature, null, width, height);
        } else {
            String logoUrl = this.currentChannel.logotype;
            if (!TextUtils.isEmpty(logoUrl)) {
                long id = this.currentChannel.id;
                Uri logoUri = ImageUris.buildChannelActionUri(syncInterval, id);
                ImageSource source = new ImageSource(logoUri, this.currentChannel.logotype);
                String syncKey = DeviceUtils.getEpgSyncKeyOr(getActivity(), this.currentChannel.lastUpdated);
                com.bumptech.glide.signature.ObjectKey signature = new com.bumptech.glide.signature.ObjectKey(syncKey);
                Integer logoStyle = this.currentChannel.logotypeStyle;
                Integer width = getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width);
                Integer height = getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height);
                image = new ContentInfo.Restriction(source, signature, logoStyle, width, height);
            } else {
                image = null;
            }
        }
        updateRecordingState(this.currentProgram);
        Channel checkChannel = this.currentChannel;
        ContentItem checkProgram = this.currentProgram;
        // Asks the source's RecordingManager on a separate thread whether this program is being
        // recorded. The result reaches ChannelPlayCallback.
        if (checkChannel != null && checkProgram != null) {
            androidx.fragment.app.FragmentActivity host = getActivity();
            TvSettings settings = new TvSettings(getActivity());
            EpgSource manager = ChannelKind.createRecord(getActivity(), settings, null, checkChannel.sourceId.intValue());
            ChannelPlayCallback callback = new ChannelPlayCallback(this, checkChannel, checkProgram);
            new DeviceUtils.RecordingCheckThread(host, manager, callback).start();
        }
        Integer source = sourceId;
        // The recording mark comes from findMatchingReminder, and the catch-up icon appears only
        // when watchNext is TRUE.
        Boolean recording = dataManager.findMatchingReminder(this.currentProgram) != null;
        Integer catchupIcon = Boolean.TRUE.equals(this.currentProgram.watchNext) ? Integer.valueOf(R.drawable.catchup_icon)
                : null;
        ArrayList ratingList = ratings.size() > 0 ? ratings : null;
        return currentDetails = new ContentInfo(channelId, source, displayNumber, title, fullTitle, channelName, timeText, description, seasonNumber, episodeNumber, image, recording, catchupIcon, ratingList,
                null, null);
    }

    /**
     * Toggles the fixed favourites key on the channel behind requirePlusFeature with code 16,
     * working on a copy. Removal goes to FavoriteRemoveCallback; adding needs the purchase check
     * and the favourites entry, and shows the added message only when
     * dataManager.removeChannel(copy, favourite, true) returns true.
     */
    public final void toggleFavorite(Long channelId) {
        if (channelId != null) {
            Channel channel = dataManager.getChannel(channelId);
            if (channel != null) {
                Channel channelCopy = new ChannelDao.ChannelRecordBuilder().from(channel).build();
                String[] keys = channel.categories;
                if (keys != null && Arrays.asList(keys).contains("668336a5-40c0-4a1d-a7d7-2d2b937baade")) {
                    DeviceUtils.requirePlusFeature(getActivity(), getParentFragmentManager(), 16, new FavoriteRemoveCallback(this, channelCopy));
                    return;
                }
                DeviceUtils.requirePlusFeature(getActivity(), getParentFragmentManager(), 16, () -> { ChannelEntry favorite = dataManager.repository.findChannel(null, "668336a5-40c0-4a1d-a7d7-2d2b937baade"); if (DeviceUtils.checkPurchase(getActivity(), syncInterval, LibUtils.getNativeValueB(), getString(R.string.notification_purchase_favorites)) && favorite != null && dataManager.removeChannel(channelCopy, favorite, true)) DeviceUtils.showMessage(getActivity(), getString(R.string.notification_favorite_added), channelCopy.displayName); });
            }
        }
    }

    @Override
    public final void onPlayerViewReady() {
        // Builds controls and overlay views, then a PlaybackControlsPresenter bound to the
        // controls when they exist; onThemeChanged repeats these steps.
        initControlsView((ViewGroup) getView());
        initOverlayView((ViewGroup) getView());
        PlaybackFragment.PlaybackControls controls = this.playbackControls;
        if (controls != null) {
            PlaybackControlsPresenter presenter = new PlaybackControlsPresenter();
            presenter.glue = controls;
            setPlaybackRowPresenter(presenter);
        }
    }

    public final void showPreviewChannel(Uri uri) {
        // Plays uri as a preview: adds preview=1 and, when a category is selected, its id, so a
        // channel uri gains preview=1 and category=3. It calls the base playUri, skipping this
        // class's selection logic; playUri later spots the confirmation by the preview parameter.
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
        // Resume after pause. While the programme has not ended, it jumps to now. After its end,
        // with a saved position other than −1, it jumps to now and reloads the details for the
        // programme then on air; otherwise it restarts the current channel.
        ContentItem program = this.currentProgram;
        if (program != null && program.durationMillis > System.currentTimeMillis()) {
            playbackAdapter.seekTo(System.currentTimeMillis());
            return;
        }
        if (playbackAdapter.player.getSavedPosition() != -1L) {
            long currentTime = System.currentTimeMillis();
            playbackAdapter.seekTo(currentTime);
            showDetails(loadContentInfo(currentUri, currentTime));
            return;
        }
        Channel channel = this.currentChannel;
        if (channel != null) {
            long channelId = channel.id;
            playUri(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId));
        }
    }

    /**
     * Adds or removes fixed menu items by menu flags and counts the offsets: flag 0x40 the program
     * guide item (id 0) and 0x20 the channel guide item (id 1) in guideRow, flag 1 the DVR item
     * (id 2) in dvrRow. Each present item increments its offset, so both offsets must be 0 on
     * entry.
     */
    public final void setupRowsDisplay() {
        int itemIndex = 0;
        int flags = settings2.getMenuFlags();
        if ((flags & 0x40) != 0) {
            if (indexOfItem(guideRow, 0, EmptyResultEvent.class) == -1) {
                androidx.leanback.widget.ArrayObjectAdapter row = guideRow;
                int position = recentRowOffset;
                String title = getString(R.string.main_menu_channels_item_program_guide);
                Integer icon = R.drawable.icon_guide;
                row.add(position, new EmptyResultEvent(0, icon, title));
            }
            // Inserting at recentRowOffset before incrementing puts the channel guide item after
            // the program guide item.
            recentRowOffset++;
        } else {
            int index = indexOfItem(guideRow, 0, EmptyResultEvent.class);
            if (index >= 0) {
                androidx.leanback.widget.ArrayObjectAdapter row = guideRow;
                row.remove(row.get(index));
            }
        }
        if ((flags & 0x20) != 0) {
            if (indexOfItem(guideRow, 1, EmptyResultEvent.class) == -1) {
                androidx.leanback.widget.ArrayObjectAdapter row = guideRow;
                int position = recentRowOffset;
                String title = getString(R.string.main_menu_channels_item_channel_guide);
                Integer icon = R.drawable.icon_channels;
                row.add(position, new EmptyResultEvent(1, icon, title));
            }
            recentRowOffset++;
        } else {
            int index = indexOfItem(guideRow, 1, EmptyResultEvent.class);
            if (index >= 0) {
                androidx.leanback.widget.ArrayObjectAdapter row = guideRow;
                row.remove(row.get(index));
            }
        }
        // Recent cards are rebuilt only now, once guideRow's offset is known.
        onDataRefreshed();
        if ((flags & 1) != 0) {
            if (indexOfItem(this.dvrRow, 2, EmptyResultEvent.class) == -1) {
                androidx.leanback.widget.ArrayObjectAdapter row = this.dvrRow;
                int position = dvrRowOffset;
                String title = getString(R.string.main_menu_dvr_item_dvr);
                Integer icon = R.drawable.icon_dvr;
                row.add(position, new EmptyResultEvent(2, icon, title));
            }
            dvrRowOffset++;
        } else {
            int index = indexOfItem(this.dvrRow, 2, EmptyResultEvent.class);
            if (index >= 0) {
                androidx.leanback.widget.ArrayObjectAdapter row = this.dvrRow;
                row.remove(row.get(index));
            }
        }
        // updateDvrRow places recordings after the new dvrRowOffset.
        updateDvrRow();
        // menuRow order: search (id 7, flag 2), movies (id 4, flag 8) and series (id 5, flag 0x10)
        // only when VOD is supported, multiview (id 6, flag 4), then settings (id 3) always.
        // itemIndex is where the next item goes. Example: flags 2 and 4 give search, multiview,
        // settings.
        if ((flags & 2) != 0) {
            if (indexOfItem(menuRow, 7, EmptyResultEvent.class) == -1) {
                androidx.leanback.widget.ArrayObjectAdapter row = menuRow;
                int position = Math.min(row.size(), 0);
                String title = getString(R.string.main_menu_options_item_search);
                Integer icon = R.drawable.icon_search;
                row.add(position, new EmptyResultEvent(7, icon, title));
            }
            itemIndex = 1;
        } else {
            int index = indexOfItem(menuRow, 7, EmptyResultEvent.class);
            if (index >= 0) {
                androidx.leanback.widget.ArrayObjectAdapter row = menuRow;
                row.remove(row.get(index));
            }
        }
        if (DeviceUtils.isVodSupported(getActivity())) {
            if ((flags & 8) != 0) {
                if (indexOfItem(menuRow, 4, EmptyResultEvent.class) == -1) {
                    androidx.leanback.widget.ArrayObjectAdapter row = menuRow;
                    int position = Math.min(row.size(), itemIndex);
                    String title = getString(R.string.main_menu_options_item_movies);
                    Integer icon = R.drawable.icon_movies;
                    row.add(position, new EmptyResultEvent(4, icon, title));
                }
                itemIndex++;
            } else {
                int index = indexOfItem(menuRow, 4, EmptyResultEvent.class);
                if (index >= 0) {
                    androidx.leanback.widget.ArrayObjectAdapter row = menuRow;
                    row.remove(row.get(index));
                }
            }
            if ((flags & 0x10) != 0) {
                if (indexOfItem(menuRow, 5, EmptyResultEvent.class) == -1) {
                    androidx.leanback.widget.ArrayObjectAdapter row = menuRow;
                    int position = Math.min(row.size(), itemIndex);
                    String title = getString(R.string.main_menu_options_item_series);
                    Integer icon = R.drawable.icon_series;
                    row.add(position, new EmptyResultEvent(5, icon, title));
                }
                itemIndex++;
            } else {
                int index = indexOfItem(menuRow, 5, EmptyResultEvent.class);
                if (index >= 0) {
                    androidx.leanback.widget.ArrayObjectAdapter row = menuRow;
                    row.remove(row.get(index));
                }
            }
        }
        if ((flags & 4) != 0) {
            if (indexOfItem(menuRow, 6, EmptyResultEvent.class) == -1) {
                androidx.leanback.widget.ArrayObjectAdapter row = menuRow;
                int position = Math.min(row.size(), itemIndex);
                String title = getString(R.string.main_menu_options_item_multiview);
                Integer icon = R.drawable.icon_multiview;
                row.add(position, new EmptyResultEvent(6, icon, title));
            }
            itemIndex++;
        } else {
            int index = indexOfItem(menuRow, 6, EmptyResultEvent.class);
            if (index >= 0) {
                androidx.leanback.widget.ArrayObjectAdapter row = menuRow;
                row.remove(row.get(index));
            }
        }
        if (indexOfItem(menuRow, Integer.valueOf(3), EmptyResultEvent.class) == -1) {
            androidx.leanback.widget.ArrayObjectAdapter row = menuRow;
            int position = Math.min(row.size(), itemIndex);
            String title = getString(R.string.main_menu_options_item_settings);
            Integer icon = R.drawable.icon_settings;
            row.add(position, new EmptyResultEvent(3, icon, title));
        }
    }

    @Override
    public final void onChannelInserted(long channelId) {
    }

    /**
     * Places the overlay ListRows from position min(1, size): row 0 (guideRow) when any of flags
     * 0x40, 0x20 or 0x80 is set, row 1 (dvrRow) in layout mode 0 with flag 1 or 0x100, row 2
     * (menuRow) in layout mode 0. position grows only for a row kept, so the rows stay in that
     * order.
     */
    public final void setupChannelRows() {
        int flags = settings2.getMenuFlags();
        int position = Math.min(1, channelRows.size());
        if ((flags & 0x40) == 0 && (flags & 0x20) == 0 && (flags & 0x80) == 0) {
            int index = indexOfItem(channelRows, 0, androidx.leanback.widget.ListRow.class);
            if (index >= 0) {
                androidx.leanback.widget.ArrayObjectAdapter rows = channelRows;
                rows.remove(rows.get(index));
            }
        } else {
            if (indexOfItem(channelRows, 0, androidx.leanback.widget.ListRow.class) == -1) {
                channelRows.add(position,
                        new androidx.leanback.widget.ListRow(0L,
                        new androidx.leanback.widget.HeaderItem(getString(R.string.main_menu_channels)), guideRow));
            }
            position++;
        }
        if (settings2.getLayoutMode() == 0 && ((flags & 1) != 0 || (flags & 0x100) != 0)) {
            if (indexOfItem(channelRows, 1, androidx.leanback.widget.ListRow.class) == -1) {
                channelRows.add(position,
                        new androidx.leanback.widget.ListRow(1L,
                        new androidx.leanback.widget.HeaderItem(getString(R.string.main_menu_dvr)), dvrRow));
            }
            position++;
        } else {
            int index = indexOfItem(channelRows, 1, androidx.leanback.widget.ListRow.class);
            if (index >= 0) {
                androidx.leanback.widget.ArrayObjectAdapter rows = channelRows;
                rows.remove(rows.get(index));
            }
        }
        if (settings2.getLayoutMode() == 0) {
            if (indexOfItem(channelRows, 2, androidx.leanback.widget.ListRow.class) == -1) {
                channelRows.add(position,
                        new androidx.leanback.widget.ListRow(2L,
                        new androidx.leanback.widget.HeaderItem(getString(R.string.main_menu_options)), menuRow));
                return;
            }
        } else {
            int index = indexOfItem(channelRows, 2, androidx.leanback.widget.ListRow.class);
            if (index >= 0) {
                androidx.leanback.widget.ArrayObjectAdapter rows = channelRows;
                rows.remove(rows.get(index));
            }
        }
    }

    @Override
    public final void onRatingsChanged() {
    }

    // Keeps the recordings in the DVR row in sync with recordingItems, ordered by start time.
    public final void updateDvrRow() {
        // With flag 0x100 off, every card after dvrRowOffset is removed and only the DVR item can
        // remain.
        if ((settings2.getMenuFlags() & 0x100) != 0) {
            int index = dvrRowOffset;
            androidx.leanback.widget.ArrayObjectAdapter recordings;
            // First pass removes cards whose recording is no longer in recordingItems; the index
            // does not advance after a removal, so the next card is checked at the same position.
            while (true) {
                int size = this.dvrRow.size();
                recordings = recordingItems;
                if (index >= size) {
                    break;
                }
                if (this.dvrRow.get(index) instanceof ChannelItem) {
                    Object item = this.dvrRow.get(index);
                    if (indexOfItem(recordings, item, item.getClass()) == -1) {
                        this.dvrRow.removeItems(index, 1);
                        continue;
                    }
                }
                index++;
            }
            // Second pass: target is the first card with an earlier startTime, so the row runs
            // latest first. When a card moves forward, its removal shifts the rest, hence target −
            // 1; a card already just before target is replaced to pick up new data. Example: [A
            // 22:00, B 20:00] and new C 21:00 give target 1, between them.
            for (int i = 0; i < recordings.size(); i++) {
                ChannelItem recording = (ChannelItem) recordings.get(i);
                int current = indexOfItem(this.dvrRow, recording, recording.getClass());
                int target;
                for (target = dvrRowOffset; target < this.dvrRow.size()
                        && (!(this.dvrRow.get(target) instanceof ChannelItem) || ((ChannelItem) this.dvrRow.get(target)).startTime >= recording.startTime); target++) {
                }
                if (current != -1) {
                    int before = target - 1;
                    if (current != before) {
                        if (target > current) {
                            target = before;
                        }
                        int destination = Math.min(target, this.dvrRow.size() - 1);
                        if (current != destination) {
                            androidx.leanback.widget.ArrayObjectAdapter row = this.dvrRow;
                            if (current != destination) {
                                row.move(current, destination);
                            }
                        }
                    } else {
                        this.dvrRow.replace(current, recording);
                    }
                } else if (target >= this.dvrRow.size()) {
                    this.dvrRow.add(recording);
                } else {
                    this.dvrRow.add(target, recording);
                }
            }
            return;
        }
        androidx.leanback.widget.ArrayObjectAdapter row = this.dvrRow;
        row.removeItems(dvrRowOffset, row.size() - dvrRowOffset);
    }

    @Override
    public final void onMenuSettingsChanged() {
        // Offsets are reset because setupRowsDisplay counts them up from zero.
        recentRowOffset = 0;
        dvrRowOffset = 0;
        setupRowsDisplay();
        setupChannelRows();
    }

    @Override
    public final void onTimeChanged(long channelId) {
        // Delegates to toggleFavorite with the given channel id.
        toggleFavorite(channelId);
    }

    @Override
    public final void scrollToTime(long channelId) {
        // With the preview setting and epg_preview_channel_auto on, UriUpdateTask for the channel
        // runs after 1 s; each call cancels the previous one, so only the last channel stays
        // scheduled.
        if (settings2.isEpgPreviewChannel() && settings2.preferences.getBoolean("epg_preview_channel_auto", false)) {
            Handler handler = this.previewHandler;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new UriUpdateTask(this, channelId), 1000L);
        }
    }

    @Override
    public final void onStart() {
        // Catches up with a sync that happened while stopped: a new non-null sync time clears
        // caches and refreshes listeners once.
        ProgramGuideManager loader = dataManager;
        LiveData syncLive = EpgSyncService.EpgSyncMonitor.getInstance().syncTime;
        if (!syncLive.hasActiveObservers() && syncLive.getValue() != null) {
            ((androidx.lifecycle.MutableLiveData) syncLive).setValue(null);
        }
        Long syncValue = (Long) syncLive.getValue();
        if (!Objects.equals(loader.lastSyncTime, syncValue)) {
            loader.lastSyncTime = syncValue;
            if (syncValue != null) {
                loader.clearAllCaches();
                loader.refreshListeners();
            }
        }
        // A guide left from before is closed.
        androidx.fragment.app.Fragment epgFragment = getParentFragmentManager().findFragmentByTag("epg_tag");
        if (epgFragment instanceof ProgramGuideFragment) {
            ((ProgramGuideFragment) epgFragment).stopGuide();
        }
        // Without resume, the selection goes back to defaults and, in layout mode 0 without a
        // launch uri, the program guide opens.
        if (!settings2.isResumeLastChannel()) {
            dataManager.loadDefaults();
            dataManager.saveSelection(null);
            if (settings2.getLayoutMode() == 0 && !getArguments().containsKey("playback_uri")) {
                showProgramGuide();
            }
        }
        // guideRow shows menu items and recent channel cards; the card presenter reads
        // programCache for each channel's programme.
        androidx.leanback.widget.ClassPresenterSelector presenters = new androidx.leanback.widget.ClassPresenterSelector();
        presenters.addClassPresenter(EmptyResultEvent.class, new MenuItemPresenter());
        Class<Channel> channelClass = Channel.class;
        int syncId = this.syncInterval;
        presenters.addClassPresenter(channelClass, new RecentCardPresenter(syncId) {
            @Override
            public final void onBindViewHolder(androidx.leanback.widget.Presenter.ViewHolder holder, Object item) {
                if (item instanceof Channel) {
                    Context context = holder.view.getContext();
                    TvSettings settings = new TvSettings(context);
                    Channel channel = (Channel) item;
                    String logoUrl = channel.logotype;
                    Long logoTimestamp = channel.lastUpdated;
                    Integer logoStyle = channel.logotypeStyle;
                    Long sourceId = channel.sourceId;
                    Long channelId = channel.id;
                    EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
                    ContentItem program = (ContentItem) fragment.programCache.get(channelId);
                    androidx.fragment.app.FragmentActivity activity = fragment.getActivity();
                    boolean blocked = TvRatingManager.isEnabled(activity) && TvRatingManager.getInstance().isRatingListBlocked(fragment.getActivity(), fragment.dataManager.buildSearchTerms(channel, program));
                    String displayNumber = ContentHelper.formatEpisodeTitle(fragment.settings2, channel, fragment.dataManager.getChannelIds());
                    VideoCardView card = (VideoCardView) holder.view;
                    card.setTag(item);
                    card.setAccentColor(settings.getAccentColor(sourceId.intValue()));
                    // Progress percent is elapsed over length times 100, capped at 100. Example:
                    // 20:00 to 21:00 at 20:15 gives 25. Without a cached programme the card shows
                    // the padding or blocked title and no bar.
                    if (program != null) {
                        Long start = program.sortKey;
                        card.setTitleText(blocked ? context.getString(R.string.epg_blocked_program)
                                : program.title);
                        card.setProgressBar(Math.min(100,
                                (int) ((System.currentTimeMillis() - start.longValue()) * 100.0F
                                / (program.durationMillis.longValue() - start.longValue()))));
                    } else {
                        card.setTitleText(context.getString(!blocked ? R.string.epg_padding_program : R.string.epg_blocked_program));
                        card.setProgressBar(null);
                    }
                    // Content line: the number and " - " when the setting shows numbers, then the
                    // stripped channel name or the blocked text, HTML-encoded and parsed back.
                    card.setContentText(Html.fromHtml((settings.isShowChannelNumber() && displayNumber != null ? TextUtils.htmlEncode(displayNumber) + " - " : "")
                            + (blocked ? context.getString(R.string.epg_blocked_channel)
                            : TextUtils.htmlEncode(DeviceUtils.extractByPattern(channel.displayName, settings.getNamePrefix(sourceId.intValue()), settings.getNameSuffix(sourceId.intValue()), "")))));
                    card.getMainImageView().clearColorFilter();
                    card.getLogoImageView().clearColorFilter();
                    // Filters and overlay are reset because cards are reused. The main image is
                    // the programme image with the logo as overlay when preferred and available,
                    // else the logo (greyscale for style 1), else the default channel drawable.
                    card.setOverlayVisible(false);
                    if (blocked) {
                        card.setMainImage(context.getDrawable(R.drawable.locked));
                    } else {
                        boolean preferProgramImage = settings.preferences.getBoolean("on_screen_display_prefer_program_image", true);
                        int presenterSyncId = syncId;
                        String imageUrl;
                        if (preferProgramImage && program != null && !TextUtils.isEmpty(imageUrl = program.previewVideoUri)) {
                            com.bumptech.glide.Glide.with(context).load(new ImageSource(ImageUris.buildProgramActionUri(presenterSyncId, program.rowId), imageUrl))
                                    .apply(new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(imageUrl))
                                    .override(context.getResources()
                                    .getDimensionPixelSize(R.dimen.program_thumbnail_max_width),
                                    context.getResources()
                                    .getDimensionPixelSize(R.dimen.program_thumbnail_max_height)).centerCrop()
                                    .placeholder(R.drawable.channel).error(R.drawable.channel))
                                    .into(card.getMainImageView());
                            if (!TextUtils.isEmpty(logoUrl)) {
                                card.setOverlayVisible(true);
                                if (logoStyle != null && logoStyle.intValue() == 1) {
                                    card.getLogoImageView().setColorFilter(new ColorMatrixColorFilter(SettingsStore.GRAYSCALE_MATRIX));
                                }
                                com.bumptech.glide.Glide.with(context)
                                        .load(new ImageSource(ImageUris.buildChannelActionUri(presenterSyncId, channelId), logoUrl))
                                        .apply(((com.bumptech.glide.request.RequestOptions) new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(DeviceUtils.getEpgSyncKeyOr(context, logoTimestamp)))
                                        .override(context.getResources()
                                        .getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width),
                                        context.getResources()
                                        .getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height)))
                                        .fitCenter()).into(card.getLogoImageView());
                            }
                        } else if (!TextUtils.isEmpty(logoUrl)) {
                            if (logoStyle != null && logoStyle.intValue() == 1) {
                                card.getMainImageView().setColorFilter(new ColorMatrixColorFilter(SettingsStore.GRAYSCALE_MATRIX));
                            }
                            com.bumptech.glide.Glide.with(context).load(new ImageSource(ImageUris.buildChannelActionUri(presenterSyncId, channelId), logoUrl))
                                    .apply(new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(DeviceUtils.getEpgSyncKeyOr(context, logoTimestamp)))
                                    .override(context.getResources()
                                    .getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width),
                                    context.getResources()
                                    .getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height)).fitCenter()
                                    .placeholder(R.drawable.channel).error(R.drawable.channel))
                                    .into(card.getMainImageView());
                        } else {
                            card.setMainImage(context.getDrawable(R.drawable.channel));
                        }
                    }
                }
                // Long press on a recent channel card opens the remove dialog whose answer reaches
                // optionsLauncher; with the overlay hidden the press is not consumed.
                holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View view) {
                        EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
                        // The long press is handled only while isControlsOverlayVisible() is set.
                        if (fragment.isControlsOverlayVisible()) {
                            if (item instanceof Channel) {
                                Channel channel = (Channel) item;
                                Intent intent = new Intent(fragment.getActivity(), DialogActivity.class);
                                intent.putExtra("dialog_description",
                                        fragment.getActivity()
                                        .getString(R.string.settings_osd_recent_channels_clear));
                                intent.putExtra("dialog_button_1_text",
                                        fragment.getActivity()
                                        .getString(R.string.dialog_recent_channels_remove_single_channel));
                                intent.putExtra("dialog_button_1_value", "recent_channels_remove_single");
                                intent.putExtra("dialog_button_2_text",
                                        fragment.getActivity().getString(R.string.dialog_recent_channels_remove_all));
                                intent.putExtra("dialog_button_2_value", "recent_channels_remove_all");
                                intent.putExtra("dialog_content", channel.id);
                                fragment.optionsLauncher.launch(intent);
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
        });
        // The row adapters must exist before setupRowsDisplay fills them and before super.onStart().
        // channelRows is set up after it.
        guideRow = new androidx.leanback.widget.ArrayObjectAdapter(presenters);
        androidx.leanback.widget.ClassPresenterSelector dvrPresenters = new androidx.leanback.widget.ClassPresenterSelector();
        dvrPresenters.addClassPresenter(EmptyResultEvent.class, new MenuItemPresenter());
        Class<ChannelItem> recordingClass = ChannelItem.class;
        int dvrSyncId = this.syncInterval;
        // Recording cards use RecordingCardPresenter with the DVR overlay card style.
        dvrPresenters.addClassPresenter(recordingClass, new RecordingCardPresenter(dvrSyncId, R.style.Theme_TvLibrary_Card_DvrItem_Overlay, false));
        dvrRow = new androidx.leanback.widget.ArrayObjectAdapter(dvrPresenters);
        MenuItemPresenter menuPresenter = new MenuItemPresenter();
        menuRow = new androidx.leanback.widget.ArrayObjectAdapter(menuPresenter);
        setupRowsDisplay();
        super.onStart();
        androidx.leanback.widget.ClassPresenterSelector rowPresenters = new androidx.leanback.widget.ClassPresenterSelector();
        // Both owners point at this fragment, so focus moves and row selection can reveal the
        // target row's grid.
        EpgRowPresenter rowPresenter = new EpgRowPresenter();
        rowPresenter.owner = new RowPresenterOwner(this);
        rowPresenter.expandedOwner = new RowPresenterOwner(this);
        rowPresenters.addClassPresenter(androidx.leanback.widget.ListRow.class, rowPresenter);
        setAdapter(channelRows = new androidx.leanback.widget.ArrayObjectAdapter(rowPresenters));
        setupChannelRows();
        setOnItemViewClickedListener(this);
        // Listeners registered here are removed in onStop; RegisterObserversTask runs later on
        // this thread's looper.
        dataManager.addListener(this);
        ProgramGuideManager loader1 = dataManager;
        TvRepository repository = loader1.repository;
        repository.channelListeners.add(loader1);
        repository.addProgramListener(loader1);
        new Handler().post(new RegisterObserversTask(loader1));
        TvRatingManager.getInstance().addListener(this);
    }

    /**
     * Subtitles are searched for the programme on air, or the channel when the guide has none.
     */
    @Override
    public final String getSearchTitle() {
        Channel channel = currentChannel != null || currentUri == null ? currentChannel : new ChannelLoader(getActivity()).getChannelInfo(currentUri);
        return currentProgram != null && currentProgram.title != null && !getString(R.string.epg_padding_program).equals(currentProgram.title)
                ? currentProgram.title : channel != null ? channel.displayName : null;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Keys go to the guide while it is visible.
        if (isGuideVisible()) {
            return false;
        }
        boolean controlsShown = isControlsOverlayVisible();
        Channel channel = null;
        View detailsView = null;
        if (!controlsShown) {
            // With the overlay hidden, digit keys 7 to 16 and numpad keys 144 to 153 build a
            // channel number; the digit is keyCode minus 7 or minus 144.
            boolean isDigit = event.getKeyCode() >= 7 && event.getKeyCode() <= 16;
            boolean isNumpadDigit = event.getKeyCode() >= 144 && event.getKeyCode() <= 153;
            if (!isDigit && !isNumpadDigit) {
                if (keyInput != null) {
                    // While digits are being entered, any other key is consumed. On its release
                    // (action 1), a confirm key (23, 66 or 160) posts refreshRunnable and any
                    // other key cancels the entry and resets the host; keyInput is then dropped.
                    if (event.getAction() == 1) {
                        if (event.getKeyCode() != 23 && event.getKeyCode() != 66 && event.getKeyCode() != 160) {
                            EpgSearchController controller = keyInput;
                            if (controller.worker != null) {
                                controller.worker = null;
                            }
                            controller.query = null;
                            controller.result = null;
                            controller.workerHandler.removeCallbacksAndMessages(null);
                            controller.delayHandler.removeCallbacksAndMessages(null);
                            ResetHolder listener = controller.host;
                            if (listener != null) {
                                listener.reset();
                            }
                        } else {
                            EpgSearchController controller = keyInput;
                            Handler commitHandler = controller.delayHandler;
                            commitHandler.removeCallbacksAndMessages(null);
                            commitHandler.post(controller.refreshRunnable);
                        }
                        keyInput = null;
                        return true;
                    }
                    return true;
                }
            } else if (event.getAction() == 0) {
                // Collect typed digits for channel number entry
                if (keyInput == null) {
                    keyInput = new EpgSearchController(getActivity(), new ResetHolder(this));
                }
                EpgSearchController controller = keyInput;
                int digit = event.getKeyCode() - (!isDigit ? 144 : 7);
                Handler inputHandler = controller.workerHandler;
                if (controller.worker != null) {
                    controller.worker = null;
                }
                String digits = controller.query;
                // The query holds at most six digits; a seventh starts a new number, so 123456
                // followed by 7 gives 7. Each digit restarts startRunnable at once.
                if (digits != null && digits.length() >= 6) {
                    controller.query = null;
                }
                Locale locale = Locale.getDefault();
                String previous = controller.query;
                controller.query = String.format(locale, "%s%d", previous == null ? "" : previous, Integer.valueOf(digit));
                inputHandler.removeCallbacksAndMessages(null);
                inputHandler.postDelayed(controller.startRunnable, 0L);
                return true;
            }
        }
        // Mapped key actions apply only with the overlay hidden; Back (keyCode 4) is mapped only
        // in layout mode 0.
        if (!isControlsOverlayVisible() && (settings2.getLayoutMode() == 0 || event.getKeyCode() != 4)) {
            Integer keyAction = settings2.getKeyAction(event);
            if (keyAction != null) {
                int action = keyAction;
                // Action −1 consumes the key; 13 opens the program guide and 24 the channel guide,
                // each after hiding the overlay.
                if (action == -1) {
                    return true;
                }
                if (action == 13) {
                    hideControlsOverlay(true);
                    showProgramGuide();
                    return true;
                }
                if (action == 24) {
                    hideControlsOverlay(true);
                    showChannelGuide();
                    return true;
                }
                if (action != 50) {
                    if (action == 16) {
                        // Action 16 toggles the favourite of the last played channel and 17 plays
                        // pendingUri after switching to its channel's category; both consume the
                        // key even when there is nothing to do.
                        if (dataManager.settings.getLastChannelId() != null) {
                            toggleFavorite(dataManager.settings.getLastChannelId());
                            return true;
                        }
                        return true;
                    }
                    if (action == 17) {
                        Uri pending = this.pendingUri;
                        if (pending != null) {
                            ProgramGuideManager loader = dataManager;
                            Long channelId = ProgramGuideManager.parseIdFromUri(pending);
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
                                // Actions 1 to 8 go to the base class; then row 0 is selected,
                                // focus moves to the timeline, and the overlay is shown with a 3 s
                                // hide delay, after which the previous delay is put back.
                                boolean handled = super.onKey(view, keyCode, event);
                                setSelectedPosition(0, false);
                                PlaybackFragment.PlaybackControls controls = this.playbackControls;
                                if (controls != null) {
                                    View root = getView();
                                    if (root != null) {
                                        View progress = (PlaybackTimeline) root.findViewById(R.id.playback_progress);
                                        if (progress != null) {
                                            progress.requestFocus();
                                        }
                                    }
                                }
                                PlaybackFragment.PlaybackControls controls2 = this.playbackControls;
                                if (controls2 == null) {
                                    tickle();
                                    return handled;
                                }
                                long hideDelay = controls2.hideDelay;
                                controls2.hideDelay = 3000L;
                                tickle();
                                this.playbackControls.hideDelay = hideDelay;
                                return handled;
                            }
                        // Actions 9 and 10 step the channel; 11 selects the menu row and shows the
                        // overlay.
                        case 9:
                            switchChannel(1);
                            return true;
                        case 10:
                            switchChannel(-1);
                            return true;
                        case 11:
                            setSelectedPosition(settings2.getMenuRowIndex(), false);
                            tickle();
                            return true;
                        default:
                            break;
                    }
                } else {
                    // Action 50: Back with the details panel visible goes to the base class.
                    // Otherwise, in MainActivity, closing mode 1 shows an exit dialog, mode 2
                    // finishes only when confirmBackExit returns true, and any other mode
                    // finishes.
                    if (keyCode == 4) {
                        View root = getView();
                        if (root != null) {
                            detailsView = root.findViewById(R.id.playback_details);
                        }
                        if (detailsView != null && detailsView.getVisibility() == 0) {
                            return super.onKey(view, keyCode, event);
                        }
                    }
                    if (getActivity() instanceof MainActivity) {
                        int closingMode = settings2.getValidateClosing();
                        if (closingMode == 1) {
                            ((MainActivity) getActivity()).showExitDialog();
                            return true;
                        }
                        if (closingMode == 2 && !((MainActivity) getActivity()).confirmBackExit()) {
                            return true;
                        }
                        getActivity().finish();
                    }
                }
            }
        }
        return super.onKey(view, keyCode, event);
    }

    @Override
    public final void onChannelReordered(int position, Channel channel) {
    }

    @Override
    public final void onStop() {
        // Undoes onStart: cancels delayed work, removes listeners and observers, reports pending
        // timers as removed, drops the adapters and resets offsets and recordings so the next
        // onStart rebuilds the overlay from scratch.
        super.onStop();
        indicatorHandler.removeCallbacksAndMessages(null);
        channelSwitchHandler.removeCallbacksAndMessages(null);
        previewHandler.removeCallbacksAndMessages(null);
        autoHideHandler.removeCallbacksAndMessages(null);
        TvRatingManager.getInstance().removeListener(this);
        ProgramGuideManager loader = dataManager;
        if (loader.reminders.size() > 0) {
            // The timers are copied to an array under the map's lock before onTimersRemoved
            // receives them.
            synchronized (loader.reminders) {
                loader.onTimersRemoved((RecordingTimer[]) loader.reminders.values().toArray(new RecordingTimer[0]));
            }
        }
        loader.unregisterObservers(loader);
        loader.repository.removeProgramListener(loader);
        dataManager.removeListener(this);
        detailsHandler.removeCallbacksAndMessages(null);
        setOnItemViewClickedListener(null);
        currentChannel = null;
        currentProgram = null;
        setAdapter(null);
        channelRows = null;
        recentRowOffset = 0;
        dvrRowOffset = 0;
        recordingItems.clear();
    }

    @Override
    public final void onItemClicked(androidx.leanback.widget.Presenter.ViewHolder holder, Object item, androidx.leanback.widget.RowPresenter.ViewHolder rowHolder,
            androidx.leanback.widget.Row row) {
        // Menu item ids: 0 program guide, 1 channel guide, 2 DVR, 3 settings, 4 movies, 5 series,
        // 6 multiview with the current uri, 7 search. A channel card switches category and plays
        // the channel; a recording card opens RecordingActivity with its rowId.
        if (item instanceof EmptyResultEvent) {
            hideControlsOverlay(true);
            switch (((EmptyResultEvent) item).id) {
                case 0:
                    showProgramGuide();
                    return;
                case 1:
                    showChannelGuide();
                    return;
                case 2:
                    {
                        Intent intent = new Intent(getActivity(), DvrActivity.class);
                        intent.putExtra("sync_internal", syncInterval);
                        startActivity(intent);
                        return;
                    }
                case 3:
                    {
                        Intent intent = new Intent(getActivity(), SettingsActivity.class);
                        intent.putExtra("sync_internal", syncInterval);
                        startActivity(intent);
                        return;
                    }
                case 4:
                    {
                        Intent intent = new Intent(getActivity(), MoviesActivity.class);
                        intent.putExtra("sync_internal", syncInterval);
                        startActivity(intent);
                        return;
                    }
                case 5:
                    {
                        Intent intent = new Intent(getActivity(), SeriesActivity.class);
                        intent.putExtra("sync_internal", syncInterval);
                        startActivity(intent);
                        return;
                    }
                case 6:
                    {
                        Intent intent = new Intent(getActivity(), MultiviewActivity.class);
                        intent.putExtra("sync_internal", syncInterval);
                        Uri current = this.currentUri;
                        intent.putExtra("sync_channel_uri", current != null ? current.toString() : null);
                        startActivity(intent);
                        return;
                    }
                case 7:
                    {
                        Intent intent = new Intent(getActivity(), SearchActivity.class);
                        intent.putExtra("sync_internal", syncInterval);
                        intent.putExtra("type", 31);
                        startActivity(intent);
                        return;
                    }
                default:
                    break;
            }
        } else {
            if (item instanceof Channel) {
                hideControlsOverlay(true);
                Channel channel = (Channel) item;
                switchToChannelCategory(channel);
                long channelId = channel.id;
                playUri(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId));
                return;
            }
            if (item instanceof ChannelItem) {
                hideControlsOverlay(true);
                Intent intent = new Intent(getActivity(), RecordingActivity.class);
                intent.putExtra("sync_internal", syncInterval);
                intent.putExtra("RECORDING_ID", ((ChannelItem) item).rowId);
                getActivity().startActivity(intent);
            }
        }
    }

    @Override
    public final void onChannelUpdated(ProgramGuideManager loader, Channel channel) {
        // Channel data changed: every cached programme is set to null, so the next PrefetchTask
        // reloads the programmes of all recent cards.
        for (Map.Entry entry : (Set<Map.Entry>) programCache.entrySet()) {
            entry.setValue(null);
        }
    }

    @Override
    public final void onThemeChanged() {
        // Rebuilds the row presenters, the indicator and the controls for the new theme;
        // channelRows has to exist, so this relies on onStart having run.
        androidx.leanback.widget.ClassPresenterSelector rowPresenters = new androidx.leanback.widget.ClassPresenterSelector();
        EpgRowPresenter rowPresenter = new EpgRowPresenter();
        rowPresenter.owner = new RowPresenterOwner(this);
        rowPresenter.expandedOwner = new RowPresenterOwner(this);
        rowPresenters.addClassPresenter(androidx.leanback.widget.ListRow.class, rowPresenter);
        for (androidx.leanback.widget.Presenter presenter : channelRows.getPresenterSelector().getPresenters()) {
        }
        channelRows.setPresenterSelector(rowPresenters);
        View view = getView();
        if (view != null) {
            inflateChannelIndicator((ViewGroup) view.getParent());
        }
        initControlsView((ViewGroup) getView());
        initOverlayView((ViewGroup) getView());
        PlaybackFragment.PlaybackControls controls = this.playbackControls;
        if (controls != null) {
            PlaybackControlsPresenter presenter = new PlaybackControlsPresenter();
            presenter.glue = controls;
            setPlaybackRowPresenter(presenter);
        }
    }

    @Override
    public final void showTime(long channelId, ProgramEntry entry) {
        // A future programme on a source needing a timer check, on a channel that allows
        // recording, goes through a background RecordingCheckThread with DvrStartCallback.
        // Otherwise only the reminder path is offered, with record set to false.
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            TvSettings settings = new TvSettings(activity);
            long currentTimeMillis = System.currentTimeMillis();
            // A program yet to start offers record or remind; one on air (or without catch-up) tunes its channel; a past one plays its catch-up
            boolean notEnded = entry.startTime.longValue() > currentTimeMillis;
            ContentItem program = entry.program;
            if (notEnded) {
                Channel channel = dataManager.getChannel(channelId);
                if (program != null) {
                    Long sourceId = program.categoryId;
                    if (settings.isTimerCheckRequired(sourceId.intValue()) && channel != null && !channel.isRecordingProhibited()) {
                        EpgSource manager = ChannelKind.createRecord(activity, settings, null, sourceId.intValue());
                        new DeviceUtils.RecordingCheckThread(activity, manager, new DvrStartCallback(this, activity, settings, entry)).start();
                        return;
                    }
                }
                handleProgramRecord(entry, false, settings.isReminderEnabled(), settings.preferences.getBoolean("series_recording_option", false));
                return;
            }
            // Playing a past programme as catch-up also needs the purchase check; without it
            // nothing plays.
            if (!entry.isCatchupAvailable() || entry.endTime >= System.currentTimeMillis()) {
                playUri(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId));
                return;
            }
            int syncId = this.syncInterval;
            LibUtils.getInstance();
            if (DeviceUtils.checkPurchase(activity, syncId, LibUtils.getNativeValueU(), null)) {
                long programId = program.rowId;
                playUri(ContentUris.withAppendedId(ProgramContract.CONTENT_URI, programId));
                return;
            }
        }
    }

    @Override
    public final void onScrollStopped() {
        // In preview mode the video is cut to 1×1 at the corner and the container made
        // transparent.
        if (isPreviewMode()) {
            setFocusBounds(1, 1, 0, 0);
        }
    }

    @Override
    public final void setScrollState(int offset) {
        // With an explicit layout size, the video moves sideways by offset; lastResizeTime is null
        // during the change and now after it. When width or height is -1 (MATCH_PARENT), the
        // offset is queued in pendingOffsets instead.
        View view = getView();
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
        // Tells every guide listener the channel id of the new uri; a uri without a parseable id
        // notifies no one.
        this.currentUri = uri;
        ProgramGuideManager loader = dataManager;
        Long channelId = ProgramGuideManager.parseIdFromUri(uri);
        if (channelId != null) {
            long id = channelId;
            for (ProgramGuideManager.GuideListener listener : (ArrayList<ProgramGuideManager.GuideListener>) loader.listeners) {
                listener.onChannelInserted(id);
            }
        }
    }

    @Override
    public final void onChannelPositionChanged(Channel channel, int from, int to) {
    }

    @Override
    public final void onCleared() {
    }

    @Override
    public final void hide() {
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final void onGuideInvalidated(ProgramGuideManager loader) {
    }

    @Override
    public final void showDetails(ContentInfo details) {
        // When updateDetailsView returns a view, DelayedTask runs after 5 s; it shares
        // indicatorHandler, so it replaces any pending indicator hide and a later hide replaces
        // it.
        if (updateDetailsView(details) != null) {
            Handler handler = this.indicatorHandler;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new DelayedTask(0, this), 5000L);
        }
    }

    /**
     * Row presenter for the overlay rows. It reveals a row's grid as focus or selection reaches it
     * and keeps each item's grid for hideControlsOverlay.
     */
    public static final class EpgRowPresenter extends androidx.leanback.widget.ListRowPresenter {
        /**
         * Leanback padding values read from resources in createRowViewHolder; they are static, so
         * every instance shares the last values read.
         */
        public static int SELECTED_ROW_TOP_PADDING;
        public static int EXPANDED_ROW_TOP_PADDING;
        public static int EXPANDED_ROW_BOTTOM_PADDING;
        public RowPresenterOwner owner;
        public RowPresenterOwner expandedOwner;
        /**
         * Original grid paddings, captured when a row view is created and used for rows that are
         * neither expanded nor selected.
         */
        public int paddingTop;
        public int paddingBottom;
        public int paddingLeft;
        public int paddingRight;
        /**
         * Row item to its HorizontalGridView, filled on bind; hideControlsOverlay scrolls these
         * grids back to the first item.
         */
        public final HashMap viewsByItem = new HashMap<>();

        public EpgRowPresenter() {
            // Focus zoom factor 1 and no focus dimmer; the select effect is off when
            // allowIncompatible is set, and shadows are off.
            super(1, false);
            setSelectEffectEnabled(!DeviceUtils.allowIncompatible);
            setShadowEnabled(false);
        }

        @Override
        public final androidx.leanback.widget.RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
            RowLayout rowLayout = new RowLayout(parent.getContext()) {
                @Override
                public final View focusSearch(View focused, int direction) {
                    RowPresenterOwner handler = EpgRowPresenter.this.owner;
                    if (handler != null) {
                        EpgPlaybackFragment fragment = (EpgPlaybackFragment) handler.target;
                        androidx.leanback.app.RowsSupportFragment rowsFragment = (androidx.leanback.app.RowsSupportFragment) fragment.getChildFragmentManager()
                                .findFragmentById(R.id.playback_controls_dock);
                        if (rowsFragment != null) {
                            // Before focus leaves, the row it will reach, one up for direction 33
                            // and one down otherwise, gets its grid shown, with hasFocus true when
                            // moving up. Rows before index min(1, size) are not touched.
                            int selected = rowsFragment.getSelectedPosition() + (direction == 33 ? -1 : 1);
                            if (selected >= Math.min(1, fragment.channelRows.size()) && selected < fragment.channelRows.size()) {
                                RecyclerView grid = rowsFragment.getVerticalGridView();
                                androidx.leanback.widget.Presenter.ViewHolder holder;
                                if (grid == null) {
                                    holder = null;
                                } else {
                                    holder = rowsFragment.getRowViewHolder(selected);
                                }
                                if (holder instanceof androidx.leanback.widget.ListRowPresenter.ViewHolder) {
                                    EpgPlaybackFragment.setRowVisibility(rowsFragment.getVerticalGridView(), holder.view, true, direction == 33, true);
                                }
                            }
                        }
                    }
                    return super.focusSearch(focused, direction);
                }
            };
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
            return new androidx.leanback.widget.ListRowPresenter.ViewHolder(rowLayout, gridRow, this);
        }

        @Override
        public final void onBindRowViewHolder(androidx.leanback.widget.RowPresenter.ViewHolder holder, Object item) {
            super.onBindRowViewHolder(holder, item);
            HorizontalGridView grid = ((androidx.leanback.widget.ListRowPresenter.ViewHolder) holder).getGridView();
            viewsByItem.put(item, grid);
        }

        @Override
        public final void onRowViewSelected(androidx.leanback.widget.RowPresenter.ViewHolder holder, boolean selected) {
            androidx.leanback.widget.ListRowPresenter.ViewHolder rowHolder = (androidx.leanback.widget.ListRowPresenter.ViewHolder) holder;
            RowPresenterOwner handler = expandedOwner;
            int top = 0;
            if (handler != null) {
                View row = rowHolder.view;
                EpgPlaybackFragment fragment = (EpgPlaybackFragment) handler.target;
                androidx.leanback.app.RowsSupportFragment rowsFragment = (androidx.leanback.app.RowsSupportFragment) fragment.getChildFragmentManager()
                        .findFragmentById(R.id.playback_controls_dock);
                if (rowsFragment != null) {
                    int selectedPosition = rowsFragment.getSelectedPosition();
                    // position is the adapter position of this row's parent when attached, else
                    // −1.
                    int position = rowsFragment.getVerticalGridView() != null && row.getParent() instanceof View
                            && ((View) row.getParent()).isAttachedToWindow() ? rowsFragment.getVerticalGridView().getChildAdapterPosition((View) row.getParent()) : -1;
                    // Visibility follows selection; hasFocus is passed for an unselected row while
                    // row 0 is selected, and layout suppression for a row at or after the selected
                    // one when the selection is past 0.
                    EpgPlaybackFragment.setRowVisibility(rowsFragment.getVerticalGridView(), row, selected, !selected && selectedPosition == 0, position >= selectedPosition && selectedPosition > 0);
                }
            }
            super.onRowViewSelected(holder, selected);
            int bottom;
            // Expanded rows get top = (selected ? expanded top : original top) minus the space
            // under the header baseline, and the expanded bottom. A selected row not expanded gets
            // top = selected padding minus original bottom, bottom = selected padding. Any other
            // row gets top 0 and its original bottom.
            if (rowHolder.isExpanded()) {
                androidx.leanback.widget.RowHeaderPresenter.ViewHolder headerHolder = rowHolder.getHeaderViewHolder();
                if (headerHolder != null) {
                    androidx.leanback.widget.RowHeaderPresenter headerPresenter = getHeaderPresenter();
                    if (headerPresenter != null) {
                        top = headerPresenter.getSpaceUnderBaseline(headerHolder);
                    } else {
                        top = headerHolder.view.getPaddingBottom();
                    }
                }
                top = (rowHolder.isSelected() ? EXPANDED_ROW_TOP_PADDING : paddingTop) - top;
                bottom = EXPANDED_ROW_BOTTOM_PADDING;
            } else if (rowHolder.isSelected()) {
                bottom = SELECTED_ROW_TOP_PADDING;
                top = bottom - paddingBottom;
            } else {
                bottom = paddingBottom;
            }
            rowHolder.getGridView().setPadding(paddingLeft, top, paddingRight, bottom);
        }
    }

    /**
     * Snapshot from playUri: the playing channel, a fallback channel carried from the first
     * playback, whether the call confirmed a preview, and the category then in use.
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

    public static class RowLayout extends LinearLayout {
        public final HorizontalGridView grid;

        public RowLayout(Context context) {
            // Inflates the leanback list row layout into itself and exposes its row_content grid;
            // the layout is vertical (1), and 262144 (FOCUS_AFTER_DESCENDANTS) lets children take
            // focus before the row.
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
        public final ArrayList<Long> channelIds = new ArrayList<>();

        public PrefetchTask(androidx.fragment.app.FragmentActivity context) {
            this.context = context;
        }

        @Override
        public final void onPreExecute() {
            // Runs on the UI thread: collects channels whose cached programme is missing or has
            // ended, so the background step reads only its own id list.
            HashMap programs = EpgPlaybackFragment.this.programCache;
            for (Map.Entry entry : (Set<Map.Entry>) programs.entrySet()) {
                if (entry.getValue() != null && ((ContentItem) entry.getValue()).durationMillis > System.currentTimeMillis()) {
                    continue;
                }
                channelIds.add((Long) entry.getKey());
            }
        }

        @Override
        public final Object doInBackground(Object[] params) {
            EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
            HashMap cache = new HashMap<>();
            // One filter query fetches the programmes on air now for all collected channels,
            // grouped by channel id; the first per channel is kept, and a channel with none gets a
            // padding placeholder for now.
            if (!channelIds.isEmpty()) {
                TvRepository repository = new ChannelLoader(context);
                long now = System.currentTimeMillis();
                Uri uri = ProgramContract.buildFilterUri(null, channelIds, now, now, null, Boolean.FALSE);
                LongSparseArray programMap = new LongSparseArray<>();
                LongKeyGrouper grouper = new LongKeyGrouper(programMap);
                ProgramMapper.queryPrograms(uri, repository.contentResolver, grouper);
                for (Long channelId : channelIds) {
                    List programs = (List) programMap.get(channelId.longValue());
                    if (programs != null && !programs.isEmpty()) {
                        cache.put(channelId, (ContentItem) programs.get(0));
                        continue;
                    }
                    long id = channelId;
                    cache.put(channelId, fragment.createPaddingProgram(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, id), System.currentTimeMillis()));
                }
            }
            return cache;
        }

        @Override
        public final void onPostExecute(Object result) {
            EpgPlaybackFragment fragment = EpgPlaybackFragment.this;
            // Merges the results into programCache and rebinds the recent cards after the fixed
            // items.
            fragment.programCache.putAll((HashMap) result);
            androidx.leanback.widget.ArrayObjectAdapter row = fragment.guideRow;
            row.notifyArrayItemRangeChanged(fragment.recentRowOffset, row.size() - fragment.recentRowOffset);
        }
    }
}
