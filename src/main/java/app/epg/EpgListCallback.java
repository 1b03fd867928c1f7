/*
 * Handles selection, key, long-press and focus events from the guide's channel list. On selection
 * it fills itemList with the channel's programs, rebuilding the cached segments when they were
 * built for another start time. The update is posted through the fragment's shared main handler,
 * so a quick run of selections shows only the last one. Key events either steer the reordering of
 * a picked channel or broadcast a time change to the row listeners. Long-press and focus events
 * are passed to every listener in items.
 */
package app.epg;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.epg.ui.ProgramEntry;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.tvrating.TvRatingManager;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.quanotec.sparkle.epg.EpgController;

public final class EpgListCallback implements ItemList.ItemListener {
    public final ChannelGuideFragment parent;
    public final ViewGroup container;
    public final int selectedIndex;
    public final List<EpgController.EpgRowListener> items;
    /**
     * Start of the guide window. Each cache entry's loadedAt is compared with it to decide whether
     * that entry's segments are stale.
     */
    public final long startMillis;
    /**
     * Used here only as a source of a Context.
     */
    public final ItemList view;
    public final ItemList itemList;
    public final ProgramGuideManager loader;
    /**
     * Length of the window passed to buildProgramSegments.
     */
    public final long windowMillis;
    public final TvSettings keyMapper;

    public EpgListCallback(ChannelGuideFragment parent, ItemList itemList, ViewGroup container, int selectedIndex,
                           List<EpgController.EpgRowListener> items, long startMillis, ItemList view,
                           ProgramGuideManager loader, long windowMillis, TvSettings keyMapper) {
        this.parent = parent;
        this.itemList = itemList;
        this.container = container;
        this.selectedIndex = selectedIndex;
        this.items = items;
        this.startMillis = startMillis;
        this.view = view;
        this.loader = loader;
        this.windowMillis = windowMillis;
        this.keyMapper = keyMapper;
    }

    @Override
    public boolean onItemSelect(int position, Object item) {
        // Selection is handled only while itemList lacks focus; otherwise nothing changes and
        // false is returned.
        if(!itemList.hasFocus()) {
            // The placeholder for an empty channel list clears the program list and binds details
            // with no channel and no program.
            if (item instanceof ChannelGuideFragment.NoChannelsItem) {
                itemList.setItems(new ArrayList<>());
                ChannelGuideFragment.bindProgramDetails(
                    parent, container, null, null, selectedIndex, items
                );
                return false;
            } else if (item instanceof ChannelGuideFragment.ChannelItem row) {
                ProgramGuideManager.CacheEntry data = row.channelData;
                if(data != null && data.channel != null) {
                    // Segments are rebuilt only when they were last built for a different start.
                    // When loadedAt already equals startMillis, the cached segments are reused
                    // untouched.
                    if(data.loadedAt != startMillis) {
                        List<ProgramEntry> programSegments;
                        TvRatingManager i = TvRatingManager.getInstance();
                        // When rating filtering is on and this channel's search terms match a
                        // blocked rating, the existing segments are kept instead of being rebuilt
                        // from data.programs. loadedAt is still updated below, so no rebuild is
                        // tried again for this start.
                        if(TvRatingManager.isEnabled(view.getContext()) &&
                                TvRatingManager.getInstance()
                                        .isRatingListBlocked(
                                                view.getContext(),
                                                loader.buildSearchTerms(data.channel, null)
                                        )
                        ) {
                            programSegments = data.segments;
                        } else {
                            // startMillis fills two separate argument slots, and the final false
                            // is forwarded unchanged.
                            programSegments = loader.buildProgramSegments(
                                    view.getContext(),
                                    data.channel.id,
                                    data.channel.sourceId,
                                    data.programs,
                                    startMillis,
                                    startMillis,
                                    windowMillis,
                                    false);
                        }
                        data.loadedAt = startMillis;
                        data.segments = programSegments;
                    }
                    // The copy is taken now, so the posted task works on a snapshot even if
                    // data.segments is reassigned before the task runs.
                    ArrayList<ProgramEntry> programList =
                            new ArrayList<>(data.segments);
                    ProgramEntry selected = ChannelGuideFragment.findCurrentProgram(data.segments);
                    Runnable updateTask = () -> {
                            itemList.setPendingSelectedItem(selected); itemList.updateItems((List) programList, false); };
                    // The handler is created on first use, and that first update is posted at
                    // once. Later updates remove everything pending on the handler, not only
                    // earlier updates, and then wait 100 ms.
                    if (parent.mainHandler == null) {
                        parent.mainHandler = new Handler();
                        parent.mainHandler.post(updateTask);
                    } else {
                        parent.mainHandler.removeCallbacksAndMessages(null);
                        parent.mainHandler.postDelayed(updateTask, 100);
                    }
                }
            }
        }
        // Always false, so a selection is never reported as consumed.
        return false;
    }

    @Override
    public boolean onItemKeyEvent(int position, Object item, KeyEvent event) {
        // While a channel is picked for moving, every key event is consumed, including key-up
        // events and unhandled keys.
        if(parent.selectedChannel != null) {
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                boolean moreChannels = DeviceUtils.isAndroidTv;
                // Select or Back ends the move by running a SortOrderUpdater on a new thread. Its
                // boolean argument is true only for Back.
                if(DeviceUtils.isSelectKeyCode(event.getKeyCode()) || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    new Thread(new SortOrderUpdater(
                            loader,
                            event.getKeyCode() == KeyEvent.KEYCODE_BACK,
                            parent.selectedChannel,
                            new EmptyBooleanListener()
                    )).start();
                    return true;
                }
                else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    // Code 0 is passed for D-pad up and code 1 for D-pad down.
                    loader.moveChannel(0, parent.selectedChannel);
                    return true;
                }
                else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    loader.moveChannel(1, parent.selectedChannel);
                    return true;
                }
            }
            return true;
        }
        else {
            if(item instanceof ChannelGuideFragment.ChannelItem row) {
                Integer keyCodeTranslation = keyMapper.getKeyCodeMapping(event);
                // Mapped code 16 notifies every row listener with this row's item id. Other mapped
                // codes, and a null mapping, fall through to false.
                if(keyCodeTranslation != null && keyCodeTranslation == 16) {
                    for(EpgController.EpgRowListener item2: items) {
                        item2.onTimeChanged(row.itemId);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onItemLongClick(Object item) {
        // Every listener is called, because |= does not short-circuit. The result is true if any
        // listener returns true.
        boolean consumed = false;
        if(item instanceof ChannelGuideFragment.NoChannelsItem) {
            for(EpgController.EpgRowListener item2: items) {
                consumed |= item2.isAttached();
            }
        }
        else if(item instanceof ChannelGuideFragment.ChannelItem row) {
            ProgramGuideManager.CacheEntry data = row.channelData;
            // Channels with no current program are not passed to the listeners.
            if(data != null && ChannelGuideFragment.findCurrentProgram(data.segments) != null) {
                for(EpgController.EpgRowListener item2: items) {
                    consumed |= item2.canScrollTo(row.itemId);
                }
            }
        }
        return consumed;
    }

    @Override
    public void onItemFocus(View view, int position, Object item) {
        if(item instanceof ChannelGuideFragment.ChannelItem row) {
            ProgramGuideManager.CacheEntry data = row.channelData;
            if(data != null) {
                ProgramEntry selected = ChannelGuideFragment.findCurrentProgram(data.segments);
                // Focus is forwarded only when a current program exists.
                if(selected != null) {
                    for(EpgController.EpgRowListener item2: items) {
                        item2.showTime(row.itemId, selected);
                    }
                }
            }
        }
    }

    @Override
    public View findItemView(int itemId) {
        // Always null.
        return null;
    }
}
