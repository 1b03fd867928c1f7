/*
 * RecyclerView adapter for one channel's row of programs in the guide. Its items are the segments
 * of the ProgramGuideManager.CacheEntry in channelData, which EpgLoadTask replaces on the UI
 * handler. When the entry or its segments are null, the row is empty. Each bound view gets key,
 * click and long-click listeners that forward to the EpgController's row listeners with this
 * channel's id. Holders reapply the text scale and shimmer settings on every bind, and stable ids
 * come from ProgramEntry.getId.
 */
package app.epg.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.epg.ProgramGuideManager;
import app.settings2.DeviceUtils;

import java.util.Arrays;
import java.util.List;

import se.quanotec.sparkle.R;
import se.quanotec.sparkle.epg.EpgController;
import se.quanotec.sparkle.epg.ProgramItemView;

public final class EpgProgramAdapter extends RecyclerView.Adapter {
    public final long channelId;
    public final EpgController epgView;
    /**
     * Mutable so a reload can point the adapter at a new cache entry. The RecyclerView redraws
     * only after the adapter is notified of the change.
     */
    public ProgramGuideManager.CacheEntry channelData;

    public EpgProgramAdapter(long j, EpgController epgController, ProgramGuideManager.CacheEntry cacheEntry) {
        this.channelId = j;
        this.epgView = epgController;
        this.channelData = cacheEntry;
        // Stable ids let RecyclerView keep views for the same program across data changes, which
        // requires getItemId to be unique within the row.
        setHasStableIds(true);
    }

    @Override  // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
        ProgramItemView programItemView = ((ProgramViewHolder) viewHolder).programView;
        // The handler is null once the view is off its window, so the check avoids a
        // NullPointerException. The pending shimmer callback is removed, and the shimmer is hidden
        // as INVISIBLE (4).
        if(programItemView.getHandler() != null) {
            programItemView.getHandler().removeCallbacks(programItemView.shimmerRunnable);
        }
        View view = programItemView.shimmer;
        if(view != null) {
            view.setVisibility(4);
        }
    }

    @Override  // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        ProgramItemView programItemView = ((ProgramViewHolder) viewHolder).programView;
        // Clears the tag and entry so a recycled view keeps no reference to the old program until
        // it is bound again.
        programItemView.setTag(null);
        programItemView.entry = null;
    }

    public final List<ProgramEntry> getPrograms() {
        ProgramGuideManager.CacheEntry cacheEntry = this.channelData;
        if(cacheEntry != null) {
            return cacheEntry.segments;
        }
        return null;
    }

    @Override  // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        ProgramGuideManager.CacheEntry cacheEntry = this.channelData;
        if(cacheEntry != null && cacheEntry.segments != null) {
            return cacheEntry.segments.size();
        }
        return 0;
    }

    @Override  // androidx.recyclerview.widget.RecyclerView.Adapter
    public final long getItemId(int i) {
        ProgramGuideManager.CacheEntry cacheEntry = this.channelData;
        if(cacheEntry != null && cacheEntry.segments != null) {
            return ((ProgramEntry) cacheEntry.segments.get(i)).getId();
        }
        // -1 is RecyclerView.NO_ID, returned when there are no segments.
        return -1L;
    }

    @Override  // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemViewType(int i) {
        // There is a single view type. Using the layout id as the type lets onCreateViewHolder
        // inflate it directly.
        return R.layout.epg_program_item_container;
    }

    @Override  // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ProgramViewHolder programViewHolder = (ProgramViewHolder) viewHolder;
        ProgramGuideManager.CacheEntry cacheEntry = this.channelData;
        if(cacheEntry != null && cacheEntry.segments != null) {
            ProgramEntry programEntry = (ProgramEntry) cacheEntry.segments.get(i);
            // Rechecks the text scale and shimmer on every bind, since the settings may have
            // changed after the holder was created.
            programViewHolder.refreshState();
            ProgramItemView programItemView = programViewHolder.programView;
            long j = this.channelId;
            // New listeners are created on each bind and capture this holder and the channel id.
            // The click and long-click listeners also capture the bound entry. Handlers from an
            // earlier bind are replaced.
            programItemView.setOnKeyListener(new ProgramKeyListener(programViewHolder, j));
            programItemView.setOnClickListener(new ProgramClickListener(programViewHolder, j, programEntry));
            programItemView.setOnLongClickListener(new ProgramLongClickListener(programViewHolder, j, programEntry));
            programItemView.setEntry(programEntry);
        }
    }

    @Override  // androidx.recyclerview.widget.RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View viewInflate = LayoutInflater.from(viewGroup.getContext()).inflate(i, viewGroup, false);
        // Background alpha is set from the EPG transparency percentage through percentToAlpha when
        // the holder is created.
        viewInflate.getBackground().setAlpha(DeviceUtils.percentToAlpha(this.epgView.settings.getEpgTransparency()));
        return new ProgramViewHolder(viewInflate);
    }

    public final class ProgramViewHolder extends RecyclerView.ViewHolder {
        /**
         * Last text scale applied to the whole view. It is null until the first refreshState, and
         * that null is what safeDivide receives the first time.
         */
        public Float alpha;
        public final ProgramItemView programView;
        public final EpgProgramAdapter adapter = EpgProgramAdapter.this;

        public ProgramViewHolder(View view) {
            super(view);
            this.programView = (ProgramItemView) view;
            ((ProgramItemView) view).setEpg(EpgProgramAdapter.this.epgView);
            refreshState();
        }

        public final void refreshState() {
            EpgProgramAdapter epgProgramAdapter = EpgProgramAdapter.this;
            EpgController epgController = epgProgramAdapter.epgView;
            // Work happens only when the setting differs from the remembered value. applyTextScale
            // gets safeDivide of the previously applied scale and the current one, and the current
            // scale is then remembered.
            if(!Float.valueOf(epgController.settings.getTextScale()).equals(this.alpha)) {
                DeviceUtils.applyTextScale(DeviceUtils.safeDivide(this.alpha, epgController.settings.getTextScale()), Arrays.asList(this.programView));
                this.alpha = Float.valueOf(epgController.settings.getTextScale());
            }
            ProgramItemView programItemView = this.programView;
            // The same check is repeated for the title, using the scale stored on ProgramItemView
            // itself.
            if(!Float.valueOf(programItemView.epg.settings.getTextScale()).equals(programItemView.textScale)) {
                DeviceUtils.applyTextScale(DeviceUtils.safeDivide(programItemView.textScale, programItemView.epg.settings.getTextScale()), Arrays.asList(programItemView.title));
                programItemView.textScale = programItemView.epg.settings.getTextScale();
            }
            // With show_program_guide_shimmer off (the default is false), any pending shimmer
            // callback is removed. The handler is null while the view is not attached.
            if(!programItemView.epg.settings.preferences.getBoolean("show_program_guide_shimmer", false) && programItemView.getHandler() != null) {
                programItemView.getHandler().removeCallbacks(programItemView.shimmerRunnable);
            }
        }
    }
}
