/*
 * Drives the rows of a program guide grid, where each row is one channel: a channel number, a logo
 * and a name, a horizontal list of program entries, and a details panel for the focused program
 * that sits either inside the row or in a container shared by all rows. The guide manager calls
 * back through the listener methods, and several of them turn a change into row notifications with
 * Integer payloads; the payload bind method then maps each code to a narrow update. Per-channel
 * CacheEntry objects in channelEntries hold the channel and its segments, and each channel gets
 * one cached program adapter built around that entry. Logo results are preloaded through Glide
 * into a map shared by all rows, then applied later through runnables posted to a handler. Layout
 * settings are compared against cached values, so views are only laid out again when a setting has
 * changed.
 */
package se.quanotec.sparkle.epg;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import app.epg.MultiAdapter;
import app.epg.ProgramGuideManager;
import images.ImageSource;
import app.catalog.provider.Channel;
import app.catalog.provider.ChannelItem;
import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingTimer;
import app.tvrating.TvRatingManager;
import app.epg.ui.EpgLoadTask;
import app.epg.ui.EpgProgramAdapter;
import programs.LogoFailedRunnable;
import programs.LogoLoadedRunnable;
import programs.NoLogoRunnable;
import app.epg.ui.ProgramEntry;
import app.epg.ui.TimelineAdapter;
import app.dependency.ChannelUpdateRunnable;
import app.contenturi.ImageUris;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;

import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.quanotec.sparkle.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class EpgChannelAdapter extends RecyclerView.Adapter implements ProgramGuideManager.GuideListener {
   /**
    * Per-channel cache keyed by the boxed channel id. An entry may exist before its channel or its
    * segments are known, and getProgramAdapter creates one when it is missing.
    */
   public HashMap channelEntries;
   /**
    * Row order: position i shows the channel whose id is channelIds.get(i), which is also the
    * row's stable item id. This class only ever replaces the list with a fresh copy of the
    * manager's list, so a diff can compare the old list against the new one.
    */
   public ArrayList channelIds;
   /**
    * Background loader for rows. A load task is only submitted while this is set and not
    * terminated, so a null executor simply turns those loads off.
    */
   public ExecutorService executor;
   /**
    * Last scale applied to the details views when they belong to the shared details container. It
    * is kept on the adapter rather than the holder, so those shared views are rescaled once and
    * not once per row.
    */
   public Float cachedRowScale;
   public Float cachedThumbScale;
   /**
    * Program entry whose details are shown. Focus changes set it, and a segment update swaps in
    * the newer instance of the same entry.
    */
   public ProgramEntry selectedProgram;
   public final EpgController epg;
   /**
    * Bit flags passed into the image URIs and tested by isLogoEnabled.
    */
   public final int featureFlags;
   public final ProgramGuideManager channelData;
   public final RecyclerView.RecycledViewPool recycledViewPool;
   /**
    * Id of the row that shows the playing indicator. onChannelInserted moves it and refreshes both
    * the old row and the new one.
    */
   public Long playingChannelId;
   /**
    * Channel whose row shows the border. onChannelMoved sets it and onChannelReordered clears it.
    */
   public Channel selectedChannel = null;
   /**
    * Three handlers are kept apart because removeCallbacksAndMessages(null) clears everything on
    * one handler. Focus updates, logo state posts and guide refreshes can then be cancelled
    * without dropping each other's work. Each handler binds to the looper of the thread that
    * creates the adapter.
    */
   public final Handler focusHandler = new Handler();
   /**
    * One program adapter per channel id. getProgramAdapter creates it lazily, and every later bind
    * of that channel reuses it.
    */
   public final HashMap programAdapters = new HashMap<>();
   public final Handler imageHandler = new Handler();
   public final Handler refreshHandler = new Handler();


   public EpgChannelAdapter(EpgController ctrl, ProgramGuideManager data, int featureFlags) {
      this.epg = ctrl;
      this.channelData = data;
      this.featureFlags = featureFlags;
      // The empty lists are created under the manager's lock. updateChannelPosition and
      // onChannelUpdated later copy the manager's id list under the same lock.
      synchronized(data.lock) {
         this.channelIds = new ArrayList<>();
         this.channelEntries = new HashMap<>();
      }

      // The playing channel starts from the stored settings value, so the indicator is right
      // before any onChannelInserted call.
      this.playingChannelId = data.settings.getEpgSelectedChannelId();
      this.recycledViewPool = new RecyclerView.RecycledViewPool();
      // Every ProgramsRow shares this pool (see onCreateViewHolder). Up to 30 program item views
      // of this type are kept for reuse when rows scroll or swap adapters.
      this.recycledViewPool.setMaxRecycledViews(R.layout.epg_program_item_container, 30);
      data.addListener(this);
      // Stable ids hold because getItemId returns the channel id, which is unique per row as long
      // as channelIds has no duplicates.
      this.setHasStableIds(true);
   }

   @Override
   public final void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
      ChannelViewHolder holder = (ChannelViewHolder) viewHolder;
      EpgController controller = this.epg;
      holder.channelNameView.setSelected(false);
      // Pending poster and logo-preload requests are cancelled, so a load that finishes late
      // cannot write into a view that now belongs to another channel. Glide is only called while
      // the host is alive, but the fields are nulled either way, so the next bind starts without
      // stale targets.
      if (holder.posterTarget != null) {
         if (controller.isHostAlive())
            Glide.with(controller.context).clear(holder.posterTarget);

         holder.posterTarget = null;
      }

      if (holder.logoTarget != null) {
         if (controller.isHostAlive())
            Glide.with(controller.context).clear(holder.logoTarget);

         holder.logoTarget = null;
      }

      // This also cancels any request aimed straight at the logo view, and Glide clears the
      // drawable from that view.
      if (controller.isHostAlive()) {
         RequestManager requestManager = Glide.with(controller.context);
         ImageView logoView = holder.channelLogoView;
         requestManager.clear(logoView);
      }

      // In details mode 1 each row carries its own details panel. A recycled row is therefore
      // blanked and hidden (8 is GONE) before it can show another channel's program.
      if (controller.settings.getDetailsMode() == 1) {
         holder.titleView.setText(null);
         holder.programDetails.setVisibility(8);
      }

   }

   // The focused time when it differs from the timeline start, else the start of the current half hour.
   public final long getTimeSlot() {
      long now = System.currentTimeMillis();
      TimelineAdapter timeline = this.epg.timelineAdapter;
      long slotTime = timeline.startTime;
      long slotLength = timeline.visibleEnd;
      // Example: if startTime equals visibleEnd and the clock reads 10:47, the modulo drops the 17
      // minutes past the half hour and the result is 10:30.
      return slotTime != slotLength ? slotLength : now - now % TimeUnit.MINUTES.toMillis(30L);
   }

   @Override
   public final void onSegmentUpdated(ProgramEntry programEntry) {
      ContentItem program = programEntry.program;
      if (program != null) {
         // The program row is refreshed at the entry's index, with the entry itself passed as the
         // payload.
         EpgProgramAdapter programAdapter = (EpgProgramAdapter) this.programAdapters.get(program.channelId);
         if (programAdapter != null && programAdapter.getPrograms() != null) {
            programAdapter.notifyItemChanged(programAdapter.getPrograms().indexOf(programEntry), programEntry);
         }

         // The channel row gets payload 1, which rebinds the channel and its details panel. The
         // selection is swapped first, so that bind sees the new instance of an entry with the
         // same id.
         int channelPosition = this.channelIds.indexOf(program.channelId);
         if (channelPosition != -1) {
            ProgramEntry selected = this.selectedProgram;
            if (selected != null && selected.getId() == programEntry.getId())
               this.selectedProgram = programEntry;

            this.notifyItemChanged(channelPosition, 1);
         }

      }
   }

   public final EpgProgramAdapter getProgramAdapter(Long channelId) {
      HashMap adapters = this.programAdapters;
      EpgProgramAdapter programAdapter = (EpgProgramAdapter) adapters.get(channelId);
      // Created lazily. If the channel has no entry, or its entry has no segments, segments are
      // first built for the timeline's whole start-to-end window, with no source, no program list
      // and no current time.
      if (programAdapter == null) {
         EpgController controller = this.epg;
         if (!this.channelEntries.containsKey(channelId) || ((ProgramGuideManager.CacheEntry) this.channelEntries.get(channelId)).segments == null) {
            // A missing key and a null value are both replaced by a fresh entry, so the casts
            // below never see null.
            if (!this.channelEntries.containsKey(channelId) || this.channelEntries.get(channelId) == null)
               this.channelEntries.put(channelId, new ProgramGuideManager.CacheEntry());

            ProgramGuideManager.CacheEntry cacheEntry = (ProgramGuideManager.CacheEntry) this.channelEntries.get(channelId);
            TimelineAdapter timeline = controller.timelineAdapter;
            cacheEntry.segments = this.channelData.buildProgramSegments(controller.context, channelId, null, null, null, timeline.startTime, timeline.endTime, false);
         }

         // The new adapter is handed the same CacheEntry object that channelEntries holds for this
         // channel.
         EpgProgramAdapter newAdapter = new EpgProgramAdapter(channelId, controller, (ProgramGuideManager.CacheEntry) this.channelEntries.get(channelId));
         adapters.put(channelId, newAdapter);
         return newAdapter;
      }

      return programAdapter;
   }

   /**
    * This compares against selectedChannel, not playingChannelId. It drives the row border, while
    * the playing indicator follows playingChannelId.
    */
   public final boolean isChannelPlaying(long channelId) {
      Channel channel = this.selectedChannel;
      return channel != null && Objects.equals(channel.id, channelId);
   }

   @Override
   public final void onProgramsAdded(ChannelItem... channels) {
   }

   public final void updateChannelPrograms(long now, long channelId, boolean animate) {
      // This runs only when the entry exists and now is earlier than its loadedAt. Because
      // loadedAt is set to now below, a second call with the same now does nothing.
      if (this.channelEntries.containsKey(channelId) && now < ((ProgramGuideManager.CacheEntry) this.channelEntries.get(channelId)).loadedAt) {
         ProgramGuideManager.CacheEntry cacheEntry = (ProgramGuideManager.CacheEntry) this.channelEntries.get(channelId);
         EpgController controller = this.epg;
         TvRatingManager.getInstance();
         boolean ratingEnabled = TvRatingManager.isEnabled(controller.context);
         DiffUtil.DiffResult diffResult = null;
         List segments;
         // When the rating check blocks the channel, its current segments are kept as they are
         // instead of being rebuilt from its programs.
         if (ratingEnabled && TvRatingManager.getInstance().isRatingListBlocked(controller.context, this.channelData.buildSearchTerms(cacheEntry.channel, null))) {
            segments = cacheEntry.segments;
         } else {
            Channel channel = cacheEntry.channel;
            TimelineAdapter timeline = controller.timelineAdapter;
            // Otherwise the segments are rebuilt from the entry's programs for the timeline window
            // at the given time. The channel's sourceId is passed when the channel is known.
            segments = this.channelData.buildProgramSegments(controller.context, channelId, channel != null ? channel.sourceId : null, cacheEntry.programs, now, timeline.startTime, timeline.endTime, false);
         }

         cacheEntry.loadedAt = now;
         List<ProgramEntry> previousSegments = cacheEntry.segments;
         // A row that had at most one entry and now has several is redrawn instead of diffed.
         boolean rebuildRow = previousSegments != null && previousSegments.size() <= 1 && segments.size() > 1;

         // A diff is only computed for animated calls. It has to run before the entry's list is
         // replaced, because it reads the old list from cacheEntry.segments. Example: one
         // placeholder entry becoming 6 programs sets rebuildRow, skips the diff and redraws items
         // 0 to 5 instead.
         if (!rebuildRow && animate) {
            diffResult = DiffUtil.calculateDiff(new ProgramDiffCallback(cacheEntry.segments, segments));
         }

         cacheEntry.segments = segments;
         if (diffResult != null) {
            // Dispatching to this channel's adapter turns the diff into insert, remove, move and
            // change notifications on that one row.
            diffResult.dispatchUpdatesTo(this.getProgramAdapter(channelId));
         }

         if (rebuildRow) {
            List<ProgramEntry> currentSegments = cacheEntry.segments;
            int size = currentSegments != null ? currentSegments.size() : 0;
            if (size > 0) {
               this.getProgramAdapter(channelId).notifyItemRangeChanged(0, size);
            }
         }
      }
   }

   @Override
   public final void onProgramsUpdated(ChannelItem... channels) {
   }

   /**
    * The channel's old row is looked up in the current list and its new row in the manager's list,
    * inside one lock, and then a copy of that list is adopted. Both positions therefore describe
    * the same snapshot.
    */
   public final void updateChannelPosition(Channel channel) {
      int oldPosition;
      int newPosition;
      synchronized(this.channelData.lock) {
         oldPosition = this.channelIds.indexOf(channel.id);
         List<Long> ids = this.channelData.getRecordingIds();
         newPosition = ids.indexOf(channel.id);
         this.channelIds = new ArrayList<>(this.channelData.getRecordingIds());
      }

      // Equal positions notify nothing. Otherwise a single move is reported, which covers a change
      // in which only this channel moved.
      if (oldPosition != newPosition)
         this.notifyItemMoved(oldPosition, newPosition);
   }

   @Override
   public final void onProgramsRemoved(ChannelItem... channels) {
   }

   @Override
   public final void onSourceSelected(Integer recordingId) {
   }

   @Override
   public final void onChannelMoved(int position, Channel channel) {
      this.updateChannelPosition(channel);
      this.selectedChannel = channel;
      // After the move, every row gets payload 7. Each row then recomputes its border against the
      // new selectedChannel and reformats its number text, which is built from the whole
      // channelIds list.
      this.notifyItemRangeChanged(0, this.channelIds.size(), 7);
   }

   @Override
   public final void onLoadFinished() {
   }

   @Override
   public final void onRecordingsAdded(RecordingTimer... timers) {
   }

   @Override
   public final void onRecordingsChanged(RecordingTimer... timers) {
   }

   @Override
   public final void onRecordingsRemoved(RecordingTimer... timers) {
   }

   @Override
   public final void onChannelSelected(Channel channel) {
   }

   @Override
   public final void onDataRefreshed() {
   }

   @Override
   public final void onChannelInserted(long channelId) {
      Integer payload = 1;
      Long previousChannelId = this.playingChannelId;
      if (previousChannelId != null) {
         // Both the old row and the new row get payload 1, which rebinds the channel and so
         // redraws the playing indicator from playingChannelId. The old row is notified before the
         // id changes.
         this.notifyItemChanged(this.channelIds.indexOf(previousChannelId), payload);
      }

      Long newChannelId = this.playingChannelId = channelId;
      this.notifyItemChanged(this.channelIds.indexOf(newChannelId), payload);
   }

   @Override
   public final void onLoadStarted() {
      // Payload 9 applies layout, logo and program row again on every row.
      this.notifyItemRangeChanged(0, this.channelIds.size(), 9);
   }

   @Override
   public final void onCleared() {
   }

   @Override
   public final int getItemCount() {
      return this.channelIds.size();
   }

   @Override
   public final long getItemId(int position) {
      // The channel id doubles as the stable item id.
      return (Long) this.channelIds.get(position);
   }

   @Override
   public final int getItemViewType(int position) {
      // There is a single row type. Its value is the layout resource that onCreateViewHolder
      // inflates directly.
      return R.layout.epg_channel_row;
   }

   @Override
   public final void onChannelReordered(int position, Channel channel) {
      this.updateChannelPosition(channel);
      this.selectedChannel = null;
      // Payload 8 takes the same path as 7. With selectedChannel cleared, every row hides its
      // border and reformats its number.
      this.notifyItemRangeChanged(0, this.channelIds.size(), 8);
   }

   @Override
   public final void onChannelUpdated(ProgramGuideManager data, Channel channel) {
      synchronized(this.channelData.lock) {
         // Small changes are diffed and animated. When the row count changes by 500 or more, every
         // row is redrawn. Example: 120 rows becoming 130 are diffed, while an empty list becoming
         // 800 rows gets a full refresh.
         if (Math.abs(this.channelIds.size() - this.channelData.getRecordingIds().size()) < 500) {
            // The old side pairs the current ids with this adapter's entries; the new side pairs
            // the manager's ids with its channelCache. The diff is computed first and channelIds
            // is swapped before dispatch, because the notifications that follow make RecyclerView
            // read counts and ids from the new list.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ChannelDiffCallback(this.channelIds, this.channelEntries, this.channelData.getRecordingIds(), this.channelData.channelCache));
            this.channelIds = new ArrayList<>(this.channelData.getRecordingIds());
            // Each changed row gets the payload chosen by getChangePayload: 2 queues a background
            // load, and 1 rebinds the channel.
            diffResult.dispatchUpdatesTo(this);
         } else {
            this.channelIds = new ArrayList<>(this.channelData.getRecordingIds());
            this.notifyDataSetChanged();
         }

      }
   }

   @Override
   public final void onReset() {
      this.notifyItemRangeChanged(0, this.channelIds.size(), 9);
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      ChannelViewHolder holder = (ChannelViewHolder) viewHolder;
      View channelBorderView = holder.channelBorder;
      // The row is keyed by id, not by entry, so a row without an entry still binds, with empty
      // channel text.
      Long channelId = (Long) this.channelIds.get(position);
      long channelIdValue = channelId;
      EpgController controller = this.epg;
      if (this.channelEntries.containsKey(channelId)) {
         // Before binding, the row's segments are brought up to the current slot without
         // animation. Nothing is notified unless a row that had one entry grew.
         this.updateChannelPrograms(this.getTimeSlot(), channelIdValue, false);
         Channel channel = ((ProgramGuideManager.CacheEntry) this.channelEntries.get(channelId)).channel;
         // This is called before bindChannel. It only starts a logo preload or posts to the image
         // handler, so bindChannel's resetLogo runs first and the posted logo state is applied
         // after this bind returns.
         holder.checkChannelAccess(position, channel);
         EpgProgramAdapter programAdapter = this.getProgramAdapter(channelId);
         boolean isPlaying = this.isChannelPlaying(channelIdValue);
         holder.updateLayout();
         holder.bindChannel(channel);
         holder.bindProgramsRow(programAdapter, controller);
         // The border is shown (0 is VISIBLE) only for selectedChannel; otherwise it is GONE (8).
         channelBorderView.setVisibility(isPlaying ? 0 : 8);
      } else {
         // Without an entry, getProgramAdapter creates one and builds its segments, and the
         // channel views are blanked.
         EpgProgramAdapter programAdapter = this.getProgramAdapter(channelId);
         boolean isPlaying = this.isChannelPlaying(channelIdValue);
         holder.updateLayout();
         holder.bindChannel(null);
         holder.bindProgramsRow(programAdapter, controller);
         channelBorderView.setVisibility(isPlaying ? 0 : 8);
      }

      long timeSlot = this.getTimeSlot();
      ExecutorService executor = this.executor;
      // Every full bind also queues a background load for this position and slot, provided the
      // executor is available.
      if (executor != null && !executor.isTerminated())
         this.executor.submit(new EpgLoadTask(this, position, timeSlot));

   }

   // Integer payloads select a partial update; anything else falls back to a full bind.
   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List payloads) {
      ChannelViewHolder holder = (ChannelViewHolder) viewHolder;
      // Only the first Integer payload with a known code is acted on, since every handled code
      // returns. Unknown codes and non-Integer payloads are skipped, and if none is handled the
      // row gets a full bind at the end.
      if (!payloads.isEmpty()) {
         for (Object payload : payloads) {
            if (payload instanceof Integer) {
               int payloadType = (Integer) payload;
               EpgController controller = this.epg;
               updatePrograms: {
                  boolean redrawProgramFocus;
                  switch (payloadType) {
                     // Code 1 skips the program-row work and goes straight to rebinding the
                     // channel and the details panel below.
                     case 1:
                        break updatePrograms;
                     // Code 2 only queues a background load for this row.
                     case 2: {
                        long time = this.getTimeSlot();
                        ExecutorService executor = this.executor;
                        if (executor != null && !executor.isTerminated()) {
                           this.executor.submit(new EpgLoadTask(this, position, time));
                           return;
                        }

                        return;
                     }
                     // Code 3 shows the logo, but only when the row has an entry.
                     case 3:
                        if (!this.channelEntries.containsKey(this.channelIds.get(position))) {
                           return;
                        }

                        holder.loadChannelLogo(((ProgramGuideManager.CacheEntry) this.channelEntries.get(this.channelIds.get(position))).channel, controller);
                        return;
                     // Code 4 hides the logo and shows the name instead.
                     case 4:
                        holder.resetLogo();
                        return;
                     // Codes 5 and 6 update the program row and then continue to the channel
                     // rebind below. Code 5 redraws the existing items; code 6 rebinds the whole
                     // row together with its scroll position.
                     case 5:
                        redrawProgramFocus = false;
                        break;
                     case 6:
                        redrawProgramFocus = true;
                        break;
                     // Codes 7 and 8 refresh only the border and the number text.
                     case 7:
                     case 8: {
                        boolean isPlaying = this.isChannelPlaying((Long) this.channelIds.get(position));
                        holder.channelBorder.setVisibility(isPlaying ? 0 : 8);
                        if (this.channelEntries.get(this.channelIds.get(position)) != null) {
                           Channel channel = ((ProgramGuideManager.CacheEntry) this.channelEntries.get(this.channelIds.get(position))).channel;
                           holder.channelNumberView.setText(ContentHelper.formatEpisodeTitle(this.epg.settings, channel, this.channelIds));
                           return;
                        }

                        return;
                     }
                     // Code 9 applies the layout again, chooses between logo and name, and rebinds
                     // the program row. Boolean.TRUE.equals treats the null returned while a
                     // preload is pending as "no logo yet" instead of unboxing it. The access
                     // check itself may start the preload or post a logo runnable.
                     case 9: {
                        holder.updateLayout();
                        Long channelId = (Long) this.channelIds.get(position);
                        if (((ProgramGuideManager.CacheEntry) this.channelEntries.get(channelId)).channel != null
                              && holder.isLogoEnabled(((ProgramGuideManager.CacheEntry) this.channelEntries.get(channelId)).channel)
                              && Boolean.TRUE.equals(holder.checkChannelAccess(position, ((ProgramGuideManager.CacheEntry) this.channelEntries.get(channelId)).channel))) {
                           holder.loadChannelLogo(((ProgramGuideManager.CacheEntry) this.channelEntries.get(channelId)).channel, controller);
                        } else {
                           holder.resetLogo();
                        }

                        holder.bindProgramsRow(this.getProgramAdapter(channelId), controller);
                        return;
                     }
                     // Unknown Integer codes move on to the next payload.
                     default:
                        continue;
                  }

                  if (!this.channelEntries.containsKey(this.channelIds.get(position))) {
                     return;
                  }

                  Long channelId = (Long) this.channelIds.get(position);
                  int segmentCount;
                  // A missing entry or a null segment list counts as zero items, and then the
                  // program row is left alone.
                  if (this.channelEntries.containsKey(channelId) && ((ProgramGuideManager.CacheEntry) this.channelEntries.get(channelId)).segments != null) {
                     segmentCount = ((ProgramGuideManager.CacheEntry) this.channelEntries.get(channelId)).segments.size();
                  } else {
                     segmentCount = 0;
                  }

                  if (segmentCount > 0) {
                     if (redrawProgramFocus) {
                        holder.bindProgramsRow(this.getProgramAdapter(channelId), controller);
                     } else {
                        this.getProgramAdapter(channelId).notifyItemRangeChanged(0, segmentCount);
                     }
                  }
               }

               // Channel text and logo state are bound again. The details panel is hidden unless
               // selectedProgram.id equals this row's channel id.
               if (this.channelEntries.containsKey(this.channelIds.get(position))) {
                  Channel channel = ((ProgramGuideManager.CacheEntry) this.channelEntries.get(this.channelIds.get(position))).channel;
                  holder.checkChannelAccess(position, channel);
                  holder.bindChannel(channel);
                  ProgramEntry selected = this.selectedProgram;
                  if (selected == null || !Objects.equals(selected.id, this.channelIds.get(position))) {
                     holder.programDetails.setVisibility(8);
                     return;
                  }

                  Long selectedChannelId = this.selectedProgram.id;
                  ContentItem program = this.selectedProgram.program;
                  // The focus time is the selected program's start, or the current time for an
                  // entry without a program. The row's segment covering that instant (start
                  // inclusive, end exclusive) becomes the selection. Example: with segments
                  // 10:00–10:30 and 10:30–11:00 and focus at 10:30, the second segment is picked.
                  long focusTime;
                  if (program != null) {
                     focusTime = program.startTime;
                  } else {
                     focusTime = System.currentTimeMillis();
                  }

                  ProgramEntry currentEntry = null;
                  if (this.channelEntries.containsKey(selectedChannelId) && ((ProgramGuideManager.CacheEntry) this.channelEntries.get(selectedChannelId)).segments != null) {
                     for (ProgramEntry entry : ((ProgramGuideManager.CacheEntry) this.channelEntries.get(selectedChannelId)).segments) {
                        if (entry.startTime <= focusTime && entry.endTime > focusTime) {
                           currentEntry = entry;
                           break;
                        }
                     }
                  }

                  // The panel is refreshed only when a different instance is found, so binding the
                  // same selection again costs nothing.
                  if (currentEntry != null && currentEntry != this.selectedProgram) {
                     this.selectedProgram = currentEntry;
                     holder.updateProgramDetails();
                  }
               }

               return;
            }
         }
      }

      this.onBindViewHolder(holder, position);
   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
      ((ProgramsRow) view.findViewById(R.id.programs_row)).setRecycledViewPool(this.recycledViewPool);
      return new ChannelViewHolder(view);
   }

   @Override
   public final void onChannelPositionChanged(Channel channel, int fromPosition, int toPosition) {
      // Only the move is reported, without the all-row payload refresh that onChannelMoved adds.
      this.updateChannelPosition(channel);
   }

   @Override
   public final void onGuideInvalidated(ProgramGuideManager data) {
      Handler handler = this.refreshHandler;
      // This debounces refreshes. Pending refreshes are dropped and a new one is posted 100 ms
      // out, so a burst of invalidations less than 100 ms apart ends in a single
      // ChannelUpdateRunnable run.
      handler.removeCallbacksAndMessages(null);
      handler.postDelayed(new ChannelUpdateRunnable(this, 1, data), 100L);
   }

   /**
    * Hands a row a payload update (3 shows the logo, 4 shows the name) through the handler posts
    * of its logo state.
    */
   public final void setState(int position, int state) {
      this.notifyItemChanged(position, state);
   }

   /**
    * Holds one channel row's views, plus references into whichever details panel the current
    * details mode uses, and reacts to focus moving among its own children.
    */
   public final class ChannelViewHolder extends RecyclerView.ViewHolder implements ProgramsRow.ChildFocusListener {
      public final EpgChannelAdapter outer = EpgChannelAdapter.this;
      /**
       * These details references are not final because updateLayout looks them up again whenever
       * the details mode or the preview setting changes. In mode 1 they come from the row,
       * otherwise from the controller's shared container.
       */
      public ImageView backgroundImage;
      public ViewGroup previewContainer;
      public ImageView inlineImage;
      public TextView titleView;
      public TextView seasonView;
      public TextView episodeView;
      public TextView episodeTitleView;
      public TextView timeView;
      public ProgressBar progressBar;
      public View catchupIcon;
      public View recordingIcon;
      public TextView recordingStatusView;
      public View reminderIcon;
      public TextView descriptionView;
      /**
       * Outstanding Glide requests for the logo preload and the details image, kept so they can be
       * cancelled on recycle or before a new image load.
       */
      public com.bumptech.glide.request.target.PreloadTarget logoTarget;
      public com.bumptech.glide.request.target.CustomTarget posterTarget;
      /**
       * Last applied settings, which updateLayout compares against. The null scale and mode fields
       * differ from any setting, so the first call applies them. cachedShowChannelNumber starts
       * true and cachedChannelNameWide false, so the first call measures against a layout with the
       * number shown and the narrow name column.
       */
      public Integer cachedViewMode;
      public Float cachedRowScaleView;
      public Float cachedDetailScale;
      public Float cachedDetailThumbScale;
      public boolean cachedPreviewVisible = false;
      public boolean cachedShowChannelNumber = true;
      public boolean cachedChannelNameWide = false;
      public final ViewTreeObserver.OnGlobalFocusChangeListener onGlobalFocusChangeListener;
      public final ViewGroup rootView;
      public final ViewGroup channelContainer;
      public final TextView channelNumberView;
      public final ImageView channelLogoView;
      public final TextView channelNameView;
      /**
       * The name view's colors as inflated. bindChannel restores them for channels without group
       * colors.
       */
      public final ColorStateList channelNameColors;
      public final View playingIndicator;
      public final ViewGroup programContainer;
      public final ProgramsRow programsRow;
      public final ViewGroup programDetails;
      public final View channelBorder;


      public ChannelViewHolder(View view) {
         super(view);
         // Every focus change in the window is reported. A focus outside this row is mapped to
         // null before onFocusChanged sees it.
         this.onGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
               ChannelViewHolder holder = ChannelViewHolder.this;
               holder.onFocusChanged(!EpgController.isDescendantOf(holder.rootView, oldFocus) ? null : oldFocus, !EpgController.isDescendantOf(holder.rootView, newFocus) ? null : newFocus);
            }
         };
         this.rootView = (ViewGroup) view;
         // The focus listener is on the window's ViewTreeObserver only while the row is attached
         // and is removed on detach, so a detached row stops hearing window focus changes.
         this.rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public final void onViewAttachedToWindow(View attachedView) {
               attachedView.getViewTreeObserver().addOnGlobalFocusChangeListener(ChannelViewHolder.this.onGlobalFocusChangeListener);
            }

            @Override
            public final void onViewDetachedFromWindow(View detachedView) {
               detachedView.getViewTreeObserver().removeOnGlobalFocusChangeListener(ChannelViewHolder.this.onGlobalFocusChangeListener);
            }
         });
         this.channelContainer = (ViewGroup) this.rootView.findViewById(R.id.channel_container);
         this.channelNumberView = (TextView) this.rootView.findViewById(R.id.channel_number);
         this.channelLogoView = (ImageView) this.rootView.findViewById(R.id.channel_logotype);
         this.channelNameView = (TextView) this.rootView.findViewById(R.id.channel_name);
         this.channelNameColors = this.channelNameView.getTextColors();
         this.playingIndicator = this.rootView.findViewById(R.id.channel_playing);
         this.programContainer = (ViewGroup) this.rootView.findViewById(R.id.channel_program_container);
         this.programsRow = (ProgramsRow) this.rootView.findViewById(R.id.programs_row);
         this.programDetails = (ViewGroup) this.rootView.findViewById(R.id.program_details);
         this.programDetails.setVisibility(8);
         this.channelBorder = this.rootView.findViewById(R.id.channel_border);
         this.playingIndicator.setAlpha(EpgChannelAdapter.this.epg.getIndicatorAlpha());
         // Runs once at creation so the row matches the current settings before its first bind.
         // Later binds call it again to pick up changes.
         this.updateLayout();
      }

      public final void applyChannelLayout(boolean showLogo) {
         ImageView logoView = this.channelLogoView;
         // With showLogo, the logo gets a fixed width: the logo dimension times the display scale,
         // so 100 px at scale 1.5 gives 150 px. The name then sits at its end (rule 17 is
         // RelativeLayout END_OF) on one marquee line. Params are rewritten only when the rule or
         // the padding differ, which avoids a relayout on every bind.
         RelativeLayout.LayoutParams channelLogoViewLayoutParams = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
         float logoWidth = logoView.getResources().getDimensionPixelSize(R.dimen.epg_channel_logo_width);
         EpgChannelAdapter outerThis = EpgChannelAdapter.this;
         int scaledLogoWidth = (int) (outerThis.epg.settings.getScale() * logoWidth);
         // 8388627 is Gravity.START | CENTER_VERTICAL, and 17 further down is Gravity.CENTER.
         int channelNameGravity = 8388627;
         TextView nameView = this.channelNameView;
         if (showLogo) {
            if (channelLogoViewLayoutParams.width != scaledLogoWidth) {
               channelLogoViewLayoutParams.width = scaledLogoWidth;
               logoView.setLayoutParams(channelLogoViewLayoutParams);
            }

            RelativeLayout.LayoutParams channelNameViewLayoutParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
            if (channelNameViewLayoutParams.getRules()[17] == 0 || nameView.getPaddingStart() != 0) {
               channelNameViewLayoutParams.addRule(17, R.id.channel_logotype);
               nameView.setLayoutParams(channelNameViewLayoutParams);
               nameView.setPaddingRelative(0, nameView.getPaddingTop(), nameView.getPaddingEnd(), nameView.getPaddingBottom());
               nameView.setGravity(8388627);
               nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
               nameView.setSingleLine(true);
            }
         } else {
            // Without a logo, the logo view fills the width (-1 is MATCH_PARENT). The name is
            // placed after the number, padded at its start by the scaled logo width, on up to two
            // lines that end with an ellipsis.
            if (channelLogoViewLayoutParams.width != -1) {
               channelLogoViewLayoutParams.width = -1;
               logoView.setLayoutParams(channelLogoViewLayoutParams);
            }

            // If either the logo setting or the name setting is off, the padding drops to 0 and
            // the name is centered.
            if (!outerThis.epg.settings.isChannelLogoShown() || !outerThis.epg.settings.isChannelNameShown()) {
               scaledLogoWidth = 0;
               channelNameGravity = 17;
            }

            RelativeLayout.LayoutParams channelNameViewLayoutParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
            if (channelNameViewLayoutParams.getRules()[17] == 0 || nameView.getPaddingStart() != scaledLogoWidth) {
               channelNameViewLayoutParams.addRule(17, R.id.channel_number);
               nameView.setLayoutParams(channelNameViewLayoutParams);
               nameView.setPaddingRelative(scaledLogoWidth, nameView.getPaddingTop(), nameView.getPaddingEnd(), nameView.getPaddingBottom());
               nameView.setGravity(channelNameGravity);
               nameView.setSingleLine(false);
               nameView.setEllipsize(TextUtils.TruncateAt.END);
               nameView.setMaxLines(2);
            }
         }

      }

      public final void updateProgramDetails() {
         EpgChannelAdapter outerThis = EpgChannelAdapter.this;
         int featureFlags = outerThis.featureFlags;
         EpgController controller = outerThis.epg;
         // Returns early when nothing is selected or the host is gone, since every path below uses
         // the controller's context.
         if (outerThis.selectedProgram == null || !controller.isHostAlive()) {
            return;
         }

         // A pending details image from an earlier selection is cancelled, so it cannot arrive
         // after the new one.
         if (this.posterTarget != null) {
            Glide.with(controller.context).clear(this.posterTarget);
            this.posterTarget = null;
         }

         if (controller.settings.isPreviewEnabled()) {
            this.previewContainer.setVisibility(0);
            Long programChannelId = outerThis.selectedProgram.id;
            // While the controller is not loaded and the selected id differs from the last one
            // passed on, the id is recorded and every row listener scrolls to it. A preview is
            // then scheduled into the shared container unless details live in the rows (mode 1).
            // Focusing the same id again repeats none of this.
            if (!controller.loaded && !Objects.equals(controller.lastTime, programChannelId)) {
               controller.lastTime = programChannelId;
               for (EpgController.EpgRowListener listener : (ArrayList<EpgController.EpgRowListener>) controller.listeners) {
                  listener.scrollToTime(programChannelId);
               }

               if (controller.settings.getDetailsMode() != 1)
                  controller.schedulePreview(controller.detailsContainer, 0);
            }
         } else {
            this.previewContainer.setVisibility(8);
         }

         ProgramEntry selectedProgram = outerThis.selectedProgram;
         ContentItem program = selectedProgram.program;
         if (program != null) {
            // Each value read here is shown in its own view below, and that view is hidden when
            // the value is null or empty.
            String programDescription = program.posterArtUri;
            Long endTime = program.durationMillis;
            String episodeTitle = program.description;
            Long episodeNumber = program.endTime;
            Long seasonNumber = program.startTime;
            Long channelId = program.channelId;
            Long startTime = program.sortKey;
            // Placeholder entries and entries without a program skip this block and reach the
            // generic panel at the end.
            if (!selectedProgram.placeholder) {
               Channel channel;
               if (outerThis.channelEntries.containsKey(channelId)) {
                  channel = ((ProgramGuideManager.CacheEntry) outerThis.channelEntries.get(channelId)).channel;
               } else {
                  channel = null;
               }

               int displayMode = controller.settings.getImageMode();
               // An image is loaded only when the preview is off or the image mode is 2, which
               // draws into the background view.
               if (!controller.settings.isPreviewEnabled() || displayMode == 2) {
                  // The program image comes first, and its URI string is also the cache signature,
                  // so a changed URI gets its own cache entry. Sizes are the maximum dimensions
                  // times the image scale, and four times that in mode 2: a 200 px maximum width
                  // at image scale 1.25 gives 250 px, or 1000 px in mode 2. The height is also
                  // multiplied by the display scale.
                  if (program.posterArtUri != null) {
                     String posterArtUri = program.posterArtUri;
                     ImageSource imageSource = new ImageSource(ImageUris.buildProgramActionUri(featureFlags, program.rowId), posterArtUri);
                     float maxWidth = controller.context.getResources().getDimensionPixelSize(R.dimen.program_thumbnail_max_width);
                     int thumbnailWidth = (int) (controller.settings.getImageScale() * maxWidth * (displayMode == 2 ? 4 : 1));
                     float maxHeight = controller.context.getResources().getDimensionPixelSize(R.dimen.program_thumbnail_max_height);
                     float scaledHeight = controller.settings.getScale() * maxHeight;
                     this.loadImage(displayMode, imageSource, posterArtUri, thumbnailWidth, (int) (controller.settings.getImageScale() * scaledHeight * (displayMode == 2 ? 4 : 1)));
                  } else if (controller.settings.preferences.getBoolean("channel_logo_fallback", false) && channel != null) {
                     String logo = channel.logotype;
                     if (logo != null) {
                        ImageSource imageSource = new ImageSource(ImageUris.buildChannelActionUri(featureFlags, channel.id), logo);
                        String syncKey = DeviceUtils.getEpgSyncKeyOr(controller.context, channel.lastUpdated);
                        float maxWidth = controller.context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width);
                        int thumbnailWidth = (int) (controller.settings.getImageScale() * maxWidth * (displayMode == 2 ? 4 : 1));
                        float maxHeight = controller.context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height);
                        float scaledHeight = controller.settings.getScale() * maxHeight;
                        this.loadImage(displayMode, imageSource, syncKey, thumbnailWidth, (int) (controller.settings.getImageScale() * scaledHeight * (displayMode == 2 ? 4 : 1)));
                     } else {
                        // With no image source, both image views are hidden so the previous
                        // program's picture does not linger.
                        this.inlineImage.setVisibility(8);
                        this.backgroundImage.setVisibility(8);
                     }
                  } else {
                     this.inlineImage.setVisibility(8);
                     this.backgroundImage.setVisibility(8);
                  }
               }

               this.titleView.setText(program.title);
               // Each numbered line is the label string followed by the number, and it is shown
               // only when the value is non-null.
               if (seasonNumber != null) {
                  this.seasonView.setText(String.format(Locale.getDefault(), "%s%d", controller.context.getString(R.string.epg_details_season), seasonNumber));
                  this.seasonView.setVisibility(0);
               } else {
                  this.seasonView.setVisibility(8);
               }

               if (episodeNumber != null) {
                  this.episodeView.setText(String.format(Locale.getDefault(), "%s%d", controller.context.getString(R.string.epg_details_episode), episodeNumber));
                  this.episodeView.setVisibility(0);
               } else {
                  this.episodeView.setVisibility(8);
               }

               if (!TextUtils.isEmpty(episodeTitle)) {
                  this.episodeTitleView.setText(episodeTitle);
                  this.episodeTitleView.setVisibility(0);
               } else {
                  this.episodeTitleView.setVisibility(8);
               }

               TextView timeView = this.timeView;
               timeView.setText(DeviceUtils.formatRelativeDay(controller.context, startTime.longValue()) + ", " + DeviceUtils.formatTime(controller.context, startTime.longValue()) + " - " + DeviceUtils.formatTime(controller.context, endTime.longValue()));
               this.timeView.setVisibility(0);
               // Progress is measured in timeline pixels, not milliseconds. The maximum is the
               // pixel distance between the two times, and the progress is how far the current
               // time lies past the start.
               if (outerThis.selectedProgram.isOnAir()) {
                  long start = startTime;
                  this.progressBar.setMax(EpgController.millisToPixels(endTime) - EpgController.millisToPixels(start));
                  this.progressBar.setProgress(EpgController.millisToPixels(System.currentTimeMillis()) - EpgController.millisToPixels(start));
                  this.progressBar.setVisibility(0);
               } else {
                  this.progressBar.setVisibility(8);
               }

               if (outerThis.selectedProgram.isCatchupAvailable()) {
                  this.catchupIcon.setVisibility(0);
               } else {
                  this.catchupIcon.setVisibility(8);
               }

               RecordingTimer recording = outerThis.selectedProgram.recording;
               // A recording shows only when its isActive value is 1. The status text picks the
               // series or the single wording by whether isRepeat equals 1.
               if (recording != null && recording.isActive.intValue() == 1) {
                  this.recordingIcon.setVisibility(0);
                  this.recordingStatusView.setText(Objects.equals(recording.isRepeat, Integer.valueOf(1)) ? R.string.dialog_record_series : R.string.dialog_record_single_program);
                  this.recordingStatusView.setVisibility(0);
               } else {
                  this.recordingIcon.setVisibility(8);
                  this.recordingStatusView.setVisibility(8);
               }

               if (outerThis.selectedProgram.schedule != null) {
                  this.reminderIcon.setVisibility(0);
               } else {
                  this.reminderIcon.setVisibility(8);
               }

               // Empty text becomes null, but the view stays visible.
               this.descriptionView.setText(!TextUtils.isEmpty(programDescription) ? programDescription : null);
               this.descriptionView.setVisibility(0);
               return;
            }
         }

         // Generic panel for entries without program data. Only the title remains, with the
         // blocked text for placeholder entries and the padding text otherwise; every other view
         // is hidden.
         this.inlineImage.setVisibility(8);
         this.backgroundImage.setVisibility(8);
         this.titleView.setText(outerThis.selectedProgram.placeholder ? controller.context.getString(R.string.epg_blocked_program) : controller.context.getString(R.string.epg_padding_program));
         this.seasonView.setVisibility(8);
         this.episodeView.setVisibility(8);
         this.episodeTitleView.setVisibility(8);
         this.timeView.setVisibility(8);
         this.progressBar.setVisibility(8);
         this.catchupIcon.setVisibility(8);
         this.recordingIcon.setVisibility(8);
         this.recordingStatusView.setVisibility(8);
         this.reminderIcon.setVisibility(8);
         this.descriptionView.setVisibility(8);
      }

      public final void loadChannelLogo(Channel channel, EpgController controller) {
         EpgChannelAdapter outerThis = EpgChannelAdapter.this;
         EpgController epg = outerThis.epg;
         // Does nothing when there is no channel or no logotype string.
         if (channel != null) {
            String logo = channel.logotype;
            if (logo != null) {
               ImageView channelLogoView = this.channelLogoView;
               channelLogoView.setVisibility(0);
               Integer logoStyle = channel.logotypeStyle;
               ColorMatrixColorFilter colorFilter;
               // Style 1 gets the shared color matrix, and any other style clears the filter.
               // Clearing matters because the view may still carry a filter from a previously
               // bound channel.
               if (logoStyle != null && logoStyle.intValue() == 1) {
                  colorFilter = new ColorMatrixColorFilter(SettingsStore.colorMatrix);
               } else {
                  colorFilter = null;
               }

               channelLogoView.setColorFilter(colorFilter);
               // With names off, applyChannelLayout(false) lets the logo fill the width and the
               // name view is GONE. With names on, the name sits after a fixed-width logo.
               this.channelNameView.setVisibility(!epg.settings.isChannelNameShown() ? 8 : 0);
               this.applyChannelLayout(epg.settings.isChannelNameShown());
               TvRatingManager.getInstance();
               // A blocked channel shows the lock image instead of its logo.
               if (TvRatingManager.isEnabled(epg.context) && TvRatingManager.getInstance().isRatingListBlocked(epg.context, outerThis.channelData.buildSearchTerms(channel, null))) {
                  channelLogoView.setImageResource(R.drawable.locked);
                  return;
               }

               Context context = controller.context;
               RequestManager requestManager = Glide.with(context);
               long channelId = channel.id;
               Uri logoUri = ImageUris.buildChannelActionUri(outerThis.featureFlags, channelId);
               // This uses the same model, signature, size and fitCenter as the preload in
               // checkChannelAccess, so a finished preload can be served from Glide's cache.
               RequestBuilder<Drawable> requestBuilder = requestManager.load(new ImageSource(logoUri, logo));
               com.bumptech.glide.request.BaseRequestOptions<com.bumptech.glide.request.RequestOptions> options = new com.bumptech.glide.request.RequestOptions();
               String syncKey = DeviceUtils.getEpgSyncKeyOr(context, channel.lastUpdated);
               requestBuilder.apply(options.signature(new com.bumptech.glide.signature.ObjectKey(syncKey))
                     .override(context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width),
                        context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height)).fitCenter()).into(channelLogoView);
            }
         }

      }

      public final void bindProgramsRow(EpgProgramAdapter programAdapter, EpgController controller) {
         ProgramsRow row = this.programsRow;
         // Passing true makes swapAdapter remove and recycle the old item views into the shared
         // pool before this channel's adapter takes over.
         row.swapAdapter(programAdapter, true);
         row.setEpg(controller);
         row.setChildFocusListener(this);
         // The timeline scroll offset is turned back into a time: pixels × 3,600,000 ms ÷ pixels
         // per hour, plus the timeline start. Example: at 600 px per hour and an offset of 300 px,
         // the focus time is 30 minutes after the start.
         int scrollOffset = controller.timeline.getScrollOffset();
         long focusTime = scrollOffset * 3600000L / EpgController.timelineWidthPerHour + row.epg.timelineAdapter.startTime;
         EpgProgramAdapter rowAdapter = (EpgProgramAdapter) row.getAdapter();
         int focusIndex;
         // Finds the first entry covering the focus time, start inclusive and end exclusive. The
         // result is -1 when there is no such entry or the list is null.
         found: {
            if (rowAdapter.getPrograms() != null) {
               for (focusIndex = 0; focusIndex < rowAdapter.getPrograms().size(); focusIndex++) {
                  if (((ProgramEntry) rowAdapter.getPrograms().get(focusIndex)).startTime <= focusTime && ((ProgramEntry) rowAdapter.getPrograms().get(focusIndex)).endTime > focusTime) {
                     break found;
                  }
               }
            }

            focusIndex = -1;
         }

         // With nothing under the focus time, the row simply starts at its first item and no
         // layout listener is added.
         if (focusIndex < 0) {
            row.getLayoutManager().scrollToPosition(0);
            return;
         }

         List<ProgramEntry> programs = ((EpgProgramAdapter) row.getAdapter()).getPrograms();
         if (programs != null) {
            ProgramEntry entry = programs.get(focusIndex);
            long timelineStart = row.epg.timelineAdapter.startTime;
            // The offset puts the entry where it lies on the shared timeline: its start in pixels,
            // minus the timeline start and the scroll offset. An entry that began before the focus
            // time gets a negative offset, so it sits partly past the start edge, just as the
            // timeline does.
            int offset = EpgController.millisToPixels(entry.startTime) - EpgController.millisToPixels(timelineStart) - scrollOffset;
            LinearLayoutManager layoutManager = (LinearLayoutManager) row.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(focusIndex, offset);
         }

         // The row's layoutListener is hooked up only after the scroll position has been set.
         row.getViewTreeObserver().addOnGlobalLayoutListener(row.layoutListener);
      }

      public final void updateLayout() {
         EpgChannelAdapter outerThis = EpgChannelAdapter.this;
         EpgController epgController = outerThis.epg;
         // Each block compares a setting with the value this holder last applied and changes
         // layout params only when they differ. Width changes collect in channelContainerOffset
         // and are applied once, to both the channel column width and the program column's start
         // margin, which keeps the two aligned.
         boolean sameChannelNumberSetting = Boolean.valueOf(epgController.settings.isChannelNumberShown()).equals(this.cachedShowChannelNumber);
         View numberView = this.channelNumberView;
         View logoView = this.channelLogoView;
         int channelContainerOffset;
         // Showing the number puts the logo after it and widens the column by the number width.
         // Hiding it removes that rule and narrows the column by the same amount, so a 60 px
         // number width gives +60 or −60.
         if (!sameChannelNumberSetting) {
            if (epgController.settings.isChannelNumberShown()) {
               numberView.setVisibility(0);
               RelativeLayout.LayoutParams channelLogoLayoutParams = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
               channelLogoLayoutParams.addRule(17, R.id.channel_number);
               logoView.setLayoutParams(channelLogoLayoutParams);
               channelContainerOffset = epgController.context.getResources().getDimensionPixelSize(R.dimen.epg_channel_number_width);
            } else {
               numberView.setVisibility(8);
               RelativeLayout.LayoutParams channelLogoLayoutParams = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
               channelLogoLayoutParams.removeRule(17);
               logoView.setLayoutParams(channelLogoLayoutParams);
               channelContainerOffset = 0 - epgController.context.getResources().getDimensionPixelSize(R.dimen.epg_channel_number_width);
            }

            this.cachedShowChannelNumber = epgController.settings.isChannelNumberShown();
         } else {
            channelContainerOffset = 0;
         }

         // Name and logo together use the wider name column. The offset grows by the name width
         // minus the normal row width, and shrinks by that amount when either setting is turned
         // off. Both kinds of change can add up in one call.
         if (!Boolean.valueOf(epgController.settings.isChannelNameShown() && epgController.settings.isChannelLogoShown()).equals(this.cachedChannelNameWide)) {
            if (epgController.settings.isChannelNameShown() && epgController.settings.isChannelLogoShown()) {
               channelContainerOffset = epgController.context.getResources().getDimensionPixelSize(R.dimen.epg_channel_row_channel_name_width)
                     - epgController.context.getResources().getDimensionPixelSize(R.dimen.epg_channel_row_width)
                     + channelContainerOffset;
            } else {
               channelContainerOffset -= epgController.context.getResources().getDimensionPixelSize(R.dimen.epg_channel_row_channel_name_width)
                     - epgController.context.getResources().getDimensionPixelSize(R.dimen.epg_channel_row_width);
            }

            this.cachedChannelNameWide = epgController.settings.isChannelNameShown() && epgController.settings.isChannelLogoShown();
         }

         // Example: showing the number (+60) while switching to the wide column (+80) widens the
         // channel column by 140 px and moves the programs' start margin by 140 px.
         if (channelContainerOffset != 0) {
            View channelContainerView = this.channelContainer;
            FrameLayout.LayoutParams channelContainerLayoutParams = (FrameLayout.LayoutParams) channelContainerView.getLayoutParams();
            channelContainerLayoutParams.width += channelContainerOffset;
            channelContainerView.setLayoutParams(channelContainerLayoutParams);
            View programContainerView = this.programContainer;
            ViewGroup.MarginLayoutParams programContainerLayoutParams = (FrameLayout.LayoutParams) programContainerView.getLayoutParams();
            programContainerLayoutParams.setMarginStart(programContainerLayoutParams.getMarginStart() + channelContainerOffset);
            programContainerView.setLayoutParams(programContainerLayoutParams);
         }

         boolean sameViewMode = Integer.valueOf(epgController.settings.getDetailsMode()).equals(this.cachedViewMode);
         View programDetailsView = this.programDetails;
         // Details mode 1 gives each row its own details panel with a fixed height. Any other mode
         // hides the row's panel and uses the controller's shared container. The view references
         // are then looked up again in the chosen container.
         if (!sameViewMode || !Boolean.valueOf(epgController.settings.isPreviewEnabled()).equals(this.cachedPreviewVisible)) {
            if (epgController.settings.getDetailsMode() == 1) {
               FrameLayout.LayoutParams programDetailsLayoutParams = (FrameLayout.LayoutParams) programDetailsView.getLayoutParams();
               programDetailsLayoutParams.height = epgController.context.getResources().getDimensionPixelSize(R.dimen.epg_program_details_height);
               programDetailsView.setLayoutParams(programDetailsLayoutParams);
            } else {
               programDetailsView.setVisibility(8);
            }

            View detailsContainer;
            if (epgController.settings.getDetailsMode() == 1) {
               detailsContainer = this.rootView;
            } else {
               detailsContainer = epgController.detailsContainer;
            }

            this.backgroundImage = (ImageView) detailsContainer.findViewById(R.id.background_image);
            View programDetailsContentView = (ViewGroup) detailsContainer.findViewById(R.id.program_details_content);
            int idPreviewPlaceholder = R.id.preview_placeholder;
            this.previewContainer = (ViewGroup) programDetailsContentView.findViewById(R.id.preview_placeholder);
            this.inlineImage = (ImageView) programDetailsContentView.findViewById(R.id.inline_image);
            this.titleView = (TextView) programDetailsContentView.findViewById(R.id.title);
            this.seasonView = (TextView) programDetailsContentView.findViewById(R.id.season);
            this.episodeView = (TextView) programDetailsContentView.findViewById(R.id.episode);
            this.episodeTitleView = (TextView) programDetailsContentView.findViewById(R.id.episode_title);
            this.timeView = (TextView) programDetailsContentView.findViewById(R.id.time);
            this.progressBar = (ProgressBar) programDetailsContentView.findViewById(R.id.progress);
            this.catchupIcon = programDetailsContentView.findViewById(R.id.catchup_icon);
            this.recordingIcon = programDetailsContentView.findViewById(R.id.recording_icon);
            this.recordingStatusView = (TextView) programDetailsContentView.findViewById(R.id.recording_status);
            this.reminderIcon = programDetailsContentView.findViewById(R.id.reminder_icon);
            this.descriptionView = (TextView) programDetailsContentView.findViewById(R.id.description);
            // With the preview on, or with image mode 1, the title, time and description are
            // placed after the preview placeholder (preview on) or after the inline image.
            // Otherwise the END_OF rule is removed and they start at the edge.
            boolean alignRight = epgController.settings.isPreviewEnabled() || epgController.settings.getImageMode() == 1;

            this.previewContainer.setVisibility(epgController.settings.isPreviewEnabled() ? 0 : 8);
            View titleContainerView = (ViewGroup) programDetailsContentView.findViewById(R.id.title_container);
            RelativeLayout.LayoutParams titleContainerLayoutParams = (RelativeLayout.LayoutParams) titleContainerView.getLayoutParams();
            if (alignRight) {
               titleContainerLayoutParams.addRule(17, epgController.settings.isPreviewEnabled() ? R.id.preview_placeholder : R.id.inline_image);
            } else {
               titleContainerLayoutParams.removeRule(17);
            }

            titleContainerView.setLayoutParams(titleContainerLayoutParams);
            View timeContainer = (ViewGroup) programDetailsContentView.findViewById(R.id.time_container);
            RelativeLayout.LayoutParams timeContainerLayoutParams = (RelativeLayout.LayoutParams) timeContainer.getLayoutParams();
            if (alignRight) {
               timeContainerLayoutParams.addRule(17, epgController.settings.isPreviewEnabled() ? R.id.preview_placeholder : R.id.inline_image);
            } else {
               timeContainerLayoutParams.removeRule(17);
            }

            timeContainer.setLayoutParams(timeContainerLayoutParams);
            RelativeLayout.LayoutParams descriptionViewLayoutParams = (RelativeLayout.LayoutParams) this.descriptionView.getLayoutParams();
            if (alignRight) {
               descriptionViewLayoutParams.addRule(17, !epgController.settings.isPreviewEnabled() ? R.id.inline_image : idPreviewPlaceholder);
            } else {
               descriptionViewLayoutParams.removeRule(17);
            }

            this.descriptionView.setLayoutParams(descriptionViewLayoutParams);
            this.cachedViewMode = epgController.settings.getDetailsMode();
            this.cachedPreviewVisible = epgController.settings.isPreviewEnabled();
         }

         if (!Float.valueOf(epgController.settings.getScale()).equals(this.cachedRowScaleView)) {
            // A display scale change rescales the row's channel views and its details panel by the
            // factor safeDivide returns for the last applied and the new scale. The panel's top
            // margin is scaled by the same factor and rounded.
            float channelContainerScale = DeviceUtils.safeDivide(this.cachedRowScaleView, epgController.settings.getScale());
            DeviceUtils.applyTextScale(channelContainerScale,
               Arrays.asList(new View[]{numberView, logoView, this.channelNameView, this.playingIndicator, programDetailsView}));
            FrameLayout.LayoutParams detailsLayout = (FrameLayout.LayoutParams) programDetailsView.getLayoutParams();
            detailsLayout.topMargin = Math.round(detailsLayout.topMargin * channelContainerScale);
            programDetailsView.setLayoutParams(detailsLayout);
            this.cachedRowScaleView = epgController.settings.getScale();
         }

         // The details text views are rescaled against the holder's own cache in mode 1, where
         // each row has its own views. In other modes they are rescaled against the adapter's
         // cache, because the views belong to the shared container and one rescale serves every
         // row.
         if (epgController.settings.getDetailsMode() == 1 && !Float.valueOf(epgController.settings.getScale()).equals(this.cachedDetailScale)
               || !Float.valueOf(epgController.settings.getScale()).equals(outerThis.cachedRowScale)) {
            DeviceUtils.applyTextScale(DeviceUtils.safeDivide(epgController.settings.getDetailsMode() == 1 ? this.cachedDetailScale : outerThis.cachedRowScale, epgController.settings.getScale()),
               Arrays.asList(new View[]{this.previewContainer, this.inlineImage, this.titleView, this.seasonView, this.episodeView,
                  this.episodeTitleView, this.timeView, this.progressBar, this.catchupIcon, this.recordingIcon,
                  this.recordingStatusView, this.reminderIcon, this.descriptionView}));
            if (epgController.settings.getDetailsMode() == 1)
               this.cachedDetailScale = epgController.settings.getScale();
            else
               outerThis.cachedRowScale = epgController.settings.getScale();
         }

         if (epgController.settings.getDetailsMode() == 1 && !Float.valueOf(epgController.settings.getImageScale()).equals(this.cachedDetailThumbScale)
               || !Float.valueOf(epgController.settings.getImageScale()).equals(outerThis.cachedThumbScale)) {
            // Image scale follows the same pattern for the image views, and it also scales the
            // inline image's maximum width.
            float programDetailsContainerScale = DeviceUtils.safeDivide(epgController.settings.getDetailsMode() == 1 ? this.cachedDetailThumbScale : outerThis.cachedThumbScale, epgController.settings.getImageScale());
            DeviceUtils.applyTextScale(programDetailsContainerScale,
               Arrays.asList(new View[]{programDetailsView, this.previewContainer, this.inlineImage}));
            ImageView inlineImageView = this.inlineImage;
            inlineImageView.setMaxWidth((int) (inlineImageView.getMaxWidth() * programDetailsContainerScale));
            // The description's line limit follows the image scale as ceil(scale × 4) − 1, so
            // scale 1.0 allows 3 lines and 1.5 allows 5.
            this.descriptionView.setMaxLines((int) Math.ceil(epgController.settings.getImageScale() * 4.0F) - 1);
            if (epgController.settings.getDetailsMode() == 1) {
               this.cachedDetailThumbScale = epgController.settings.getImageScale();
               return;
            }

            outerThis.cachedThumbScale = epgController.settings.getImageScale();
         }

      }

      // Returns the cached logo state, or null while the logo is still being preloaded.
      public final Boolean checkChannelAccess(int position, Channel channel) {
         EpgChannelAdapter outerThis = EpgChannelAdapter.this;
         Handler handler = outerThis.imageHandler;
         EpgController controller = outerThis.epg;
         // A null channel or a host that is no longer alive yields FALSE, with nothing posted.
         if (channel == null) {
            return Boolean.FALSE;
         }

         Long channelId = channel.id;
         if (!controller.isHostAlive()) {
            return Boolean.FALSE;
         }

         // Logo results are cached per channel id in the manager's pendingUpdates map, which every
         // row shares. No value means not yet tried, TRUE means loaded and FALSE means failed.
         if (this.isLogoEnabled(channel)) {
            Boolean logoLoaded = (Boolean) outerThis.channelData.pendingUpdates.get(channelId);
            // On the first call for a channel, a Glide preload sized to the logo maximum is
            // started and null is returned. Its listener records the outcome and posts a follow-up
            // runnable to the image handler. Returning false from the callbacks lets Glide carry
            // on with its normal handling.
            if (logoLoaded == null) {
               RequestManager requestManager = Glide.with(controller.context);
               long channelIdValue = channelId;
               Uri logoUri = ImageUris.buildChannelActionUri(outerThis.featureFlags, channelIdValue);
               String logo = channel.logotype;
               RequestBuilder<Drawable> requestBuilder = requestManager.load(new ImageSource(logoUri, logo));
               com.bumptech.glide.request.BaseRequestOptions<com.bumptech.glide.request.RequestOptions> options = new com.bumptech.glide.request.RequestOptions();
               String syncKey = DeviceUtils.getEpgSyncKeyOr(controller.context, channel.lastUpdated);
               RequestBuilder listenerBuilder = requestBuilder.apply(options.signature(new com.bumptech.glide.signature.ObjectKey(syncKey)).fitCenter()).listener(new ItemStateCallback(this, position) {
                  @Override
                  public final boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                     EpgChannelAdapter adapter = EpgChannelAdapter.this;
                     adapter.channelData.pendingUpdates.put(channel.id, Boolean.TRUE);
                     adapter.imageHandler.post(new SetStateThreeRunnable(this));
                     return false;
                  }

                  @Override
                  public final boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                     EpgChannelAdapter adapter = EpgChannelAdapter.this;
                     adapter.channelData.pendingUpdates.put(channel.id, Boolean.FALSE);
                     adapter.imageHandler.post(new SetStateFourRunnable(this));
                     return false;
                  }
               });
               int maxWidth = controller.context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width);
               int maxHeight = controller.context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height);
               RequestManager ownerManager = requestManager;
               com.bumptech.glide.request.target.PreloadTarget preloadTarget = com.bumptech.glide.request.target.PreloadTarget.obtain(ownerManager, maxWidth, maxHeight);
               listenerBuilder.into(preloadTarget);
               // The preload target is kept so onViewRecycled can cancel it.
               this.logoTarget = preloadTarget;
               return logoLoaded;
            }

            // With a known result, the matching runnable is posted for this position instead of
            // loading again. Posting makes it run after the current bind.
            if (logoLoaded) {
               handler.post(new LogoLoadedRunnable(this, position));
               return logoLoaded;
            }

            handler.post(new LogoFailedRunnable(this, position));
            return logoLoaded;
         }

         // When logos are off or the channel has no logotype, the no-logo runnable is posted and
         // FALSE is returned.
         handler.post(new NoLogoRunnable(this, position));
         return Boolean.FALSE;
      }

      public final void resetLogo() {
         // Hides the logo, shows the name and switches to the no-logo layout. bindChannel calls
         // this on every bind, so a logo only comes back through a later logo load.
         this.channelLogoView.setVisibility(8);
         this.channelNameView.setVisibility(0);
         this.applyChannelLayout(false);
      }

      public final void loadImage(int displayMode, ImageSource imageSource, String syncKey, int thumbnailWidth, int thumbnailHeight) {
         EpgController epg = EpgChannelAdapter.this.epg;
         // Both image views are hidden first. Mode 2 draws into the background view and any other
         // mode into the inline view; mode 0 loads nothing.
         this.backgroundImage.setVisibility(8);
         this.inlineImage.setVisibility(8);
         ImageView imageView = displayMode == 2 ? this.backgroundImage : this.inlineImage;
         if (displayMode == 0 || !epg.isHostAlive()) {
            return;
         }

         // Loads a bitmap at the given size, with syncKey as the signature, so the same source
         // under a new key is fetched again.
         RequestBuilder<Bitmap> requestBuilder = Glide.with(epg.context).asBitmap().load(imageSource)
               .apply(new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(syncKey)).override(thumbnailWidth, thumbnailHeight));
         ImageView targetView = imageView;
         com.bumptech.glide.request.target.CustomTarget target = new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
            @Override
            public final void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
               Bitmap bitmap = (Bitmap) resource;
               EpgChannelAdapter outerThis = EpgChannelAdapter.this;
               // Mode 2 scales the bitmap to a height equal to the details height, plus the
               // timeline height times both scales in details mode 0, and then crops both sides
               // evenly. Example: for a 400 × 300 target and a 1600 × 900 bitmap, the scaled width
               // is 533, the crop is (533 − 400) / 2 = 66, and the drawable gets 66 and 467.
               if (displayMode == 2) {
                  EpgController controller = outerThis.epg;
                  int imageWidth = outerThis.epg.context.getResources().getDimensionPixelSize(R.dimen.epg_program_image_width);
                  float detailsHeight = controller.context.getResources().getDimensionPixelSize(R.dimen.epg_program_details_height);
                  float timelineHeight = controller.settings.getDetailsMode() == 0
                        ? controller.context.getResources().getDimensionPixelSize(R.dimen.epg_timeline_height) : 0;
                  float scaledTimelineHeight = controller.settings.getScale() * timelineHeight;
                  int imageHeight = (int) (controller.settings.getImageScale() * scaledTimelineHeight + detailsHeight);
                  Point imageSize = new Point(imageWidth, imageHeight);
                  float bitmapWidth = bitmap.getWidth();
                  int scaledWidth = (int) ((float) imageSize.y / bitmap.getHeight() * bitmapWidth);
                  // Crop the scaled bitmap evenly on both sides to the image width.
                  int cropOffset = Math.max(0, (scaledWidth - imageSize.x) / 2);
                  Resources resources = controller.context.getResources();
                  targetView.setImageDrawable(new SizedBitmapDrawable(resources, bitmap, cropOffset, scaledWidth - cropOffset));
               } else {
                  Resources resources = outerThis.epg.context.getResources();
                  targetView.setImageDrawable(new BitmapDrawable(resources, bitmap));
               }

               // The view is shown only once a bitmap arrives; a failed load leaves it hidden.
               targetView.setVisibility(0);
            }

            @Override
            public final void onLoadCleared(android.graphics.drawable.Drawable placeholder) {
            }
         };
         requestBuilder.into(target);
         // Stored so the next details update, or a recycle, can cancel the request.
         this.posterTarget = target;
      }

      public final void onFocusChanged(View previousFocus, View newFocus) {
         EpgChannelAdapter outerThis = EpgChannelAdapter.this;
         Handler handler = outerThis.focusHandler;
         // Focus leaving the row (null) or landing on the details panel itself changes nothing.
         if (newFocus == null || newFocus == this.programDetails) {
            return;
         }

         // Focus on a program item makes its entry the selection. Focus on any other view in the
         // row only refreshes the details of the current selection.
         if (newFocus instanceof ProgramItemView)
            outerThis.selectedProgram = ((ProgramItemView) newFocus).getEntry();

         // When focus arrives from outside the row while the new view is in layout, the update is
         // deferred to the focus handler. Earlier pending updates are removed first, so only the
         // latest one runs. Focus moving within the row updates at once.
         if (previousFocus == null) {
            if (newFocus.isInLayout()) {
               handler.removeCallbacksAndMessages(null);
               handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     ChannelViewHolder.this.updateProgramDetails();
                  }
               });
               return;
            }

            this.updateProgramDetails();
            return;
         }

         this.updateProgramDetails();
      }

      public final boolean isLogoEnabled(Channel channel) {
         EpgChannelAdapter outerThis = EpgChannelAdapter.this;
         // Every bit of MultiAdapter.getLibraryVersion() must be set in featureFlags, the logo
         // setting must be on, and the channel must have a non-empty logotype.
         if ((outerThis.featureFlags & MultiAdapter.getLibraryVersion()) == MultiAdapter.getLibraryVersion() && outerThis.epg.settings.isChannelLogoShown()) {
            String logo = channel.logotype;
            if (!TextUtils.isEmpty(logo)) {
               return true;
            }
         }

         return false;
      }

      public final void bindChannel(Channel channelC) {
         EpgChannelAdapter outerThis = EpgChannelAdapter.this;
         EpgController epg = outerThis.epg;
         TextView numberView = this.channelNumberView;
         TextView nameView = this.channelNameView;
         if (channelC != null) {
            Long channelGroupId = channelC.sourceId;
            // The number text is formatted from the settings, the channel and the whole channelIds
            // list, and the name's marquee selection is reset.
            numberView.setText(ContentHelper.formatEpisodeTitle(outerThis.epg.settings, channelC, outerThis.channelIds));
            nameView.setSelected(false);
            EpgController.ChannelColors colors = epg.getColorsForChannel(channelGroupId);
            // Group colors take precedence. Otherwise the inflated colors are put back, since a
            // reused row may still hold another group's colors.
            if (colors != null) {
               nameView.setTextColor(colors.selectedColors);
            } else {
               ColorStateList textColors = nameView.getTextColors();
               ColorStateList defaultColors = this.channelNameColors;
               if (textColors != defaultColors)
                  nameView.setTextColor(defaultColors);
            }

            TvRatingManager.getInstance();
            // A blocked channel shows a fixed string. Other channels show the display name after
            // the group's pattern and replacement are applied, parsed as HTML.
            if (TvRatingManager.isEnabled(epg.context) && TvRatingManager.getInstance().isRatingListBlocked(epg.context, outerThis.channelData.buildSearchTerms(channelC, null))) {
               nameView.setText(R.string.epg_blocked_channel);
            } else {
               nameView.setText(Html.fromHtml(DeviceUtils.extractByPattern(channelC.displayName, epg.settings.getNamePattern(channelGroupId.intValue()), epg.settings.getNameReplacement(channelGroupId.intValue()), "")));
            }

            // The indicator follows playingChannelId, which is separate from the border driven by
            // selectedChannel.
            this.playingIndicator.setVisibility(!Objects.equals(channelC.id, outerThis.playingChannelId) ? 8 : 0);
            this.resetLogo();
            return;
         }

         // A null channel blanks both texts and falls back to the no-logo layout.
         numberView.setText("");
         nameView.setText("");
         this.resetLogo();
      }

   }

   /**
    * Diffs two channel id lists. Item identity is the id, while contents are compared through the
    * channels looked up by position on each side.
    */
   public static final class ChannelDiffCallback extends DiffUtil.Callback {
      public final List<Long> oldIds;
      public final HashMap oldIndex;
      public final List<Long> newIds;
      public final HashMap newIndex;

      public ChannelDiffCallback(ArrayList oldChannelIds, HashMap oldEntries, List newChannelIds, HashMap newEntries) {
         this.oldIds = oldChannelIds;
         this.oldIndex = buildIndex(oldChannelIds, oldEntries);
         this.newIds = newChannelIds;
         this.newIndex = buildIndex(newChannelIds, newEntries);
      }

      // Maps list positions to the channel cached for that position.
      public static HashMap buildIndex(List ids, Map entries) {
         // Entries without a channel are skipped. An entry whose channel id is not in ids is
         // stored under key -1, since indexOf returns -1 for it.
         HashMap index = new HashMap<>();
         for (ProgramGuideManager.CacheEntry cacheEntry : (Collection<ProgramGuideManager.CacheEntry>) entries.values()) {
            Channel channel = cacheEntry.channel;
            if (channel != null) {
               index.put(ids.indexOf(channel.id), cacheEntry.channel);
            }
         }

         return index;
      }

      @Override
      public final boolean areContentsTheSame(int oldPosition, int newPosition) {
         Channel oldChannel = (Channel) this.oldIndex.get(oldPosition);
         Channel newChannel = (Channel) this.newIndex.get(newPosition);
         // Five display fields decide equality. A position with no channel on either side matches
         // only when both sides have none.
         return oldChannel != null && newChannel != null
               ? Objects.equals(oldChannel.displayName, newChannel.displayName) && Objects.equals(oldChannel.displayNumber, newChannel.displayNumber)
                  && Objects.equals(oldChannel.logotype, newChannel.logotype) && Objects.equals(oldChannel.logotypeStyle, newChannel.logotypeStyle)
                  && Objects.equals(oldChannel.lastUpdated, newChannel.lastUpdated)
               : oldChannel == null && newChannel == null;
      }

      @Override
      public final boolean areItemsTheSame(int oldPosition, int newPosition) {
         return Objects.equals(this.oldIds.get(oldPosition), this.newIds.get(newPosition));
      }

      @Override
      public final Object getChangePayload(int oldPosition, int newPosition) {
         Channel oldItem = (Channel) this.oldIndex.get(oldPosition);
         Channel newItem = (Channel) this.newIndex.get(newPosition);
         // Returns payload 2 (a background load) when the channel existed and kept its position,
         // or when there is no channel now. Otherwise it returns payload 1, which rebinds the
         // channel. Example: a known channel moving from row 3 to row 5 gets 1.
         if (oldItem != null && oldPosition == newPosition || newItem == null) {
            return 2;
         }

         return 1;
      }

      @Override
      public final int getNewListSize() {
         return this.newIds.size();
      }

      @Override
      public final int getOldListSize() {
         return this.oldIds.size();
      }
   }

   public static final class ProgramDiffCallback extends DiffUtil.Callback {
      public final List<ProgramEntry> oldPrograms;
      public final List<ProgramEntry> newPrograms;

      public ProgramDiffCallback(List<ProgramEntry> oldPrograms, List<ProgramEntry> newPrograms) {
         this.oldPrograms = oldPrograms;
         this.newPrograms = newPrograms;
      }

      @Override
      public final boolean areContentsTheSame(int oldPosition, int newPosition) {
         ProgramEntry oldItem = this.oldPrograms.get(oldPosition);
         ProgramEntry newItem = this.newPrograms.get(newPosition);
         ContentItem oldProgram = oldItem.program;
         // When both entries carry programs, the programs' title, start and end decide. Otherwise
         // the entry id and the entry's own times do.
         if (oldProgram != null) {
            ContentItem newProgram = newItem.program;
            if (newProgram != null) {
               return Objects.equals(oldProgram.title, newProgram.title) && Objects.equals(oldProgram.startTime, newProgram.startTime) && Objects.equals(oldProgram.endTime, newProgram.endTime);
            }
         }

         return Long.valueOf(oldItem.getId()).equals(newItem.getId()) && Objects.equals(oldItem.startTime, newItem.startTime)
               && Objects.equals(oldItem.endTime, newItem.endTime);
      }

      @Override
      public final boolean areItemsTheSame(int oldPosition, int newPosition) {
         ProgramEntry oldItem = this.oldPrograms.get(oldPosition);
         ProgramEntry newItem = this.newPrograms.get(newPosition);
         // Identity is the entry id alone.
         return Long.valueOf(oldItem.getId()).equals(newItem.getId());
      }

      @Override
      public final int getNewListSize() {
         // A null list counts as empty, so a diff from a null old list yields only insertions.
         return this.newPrograms != null ? this.newPrograms.size() : 0;
      }

      @Override
      public final int getOldListSize() {
         return this.oldPrograms != null ? this.oldPrograms.size() : 0;
      }
   }
}
