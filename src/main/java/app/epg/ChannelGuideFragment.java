/*
 * Shows a TV program guide made of a channel list, a program list for the chosen channel and a
 * details panel, all fed by a ProgramGuideManager. bindGuide builds ChannelItem rows from the
 * manager's recording ids, installs the presenters and listeners, and picks the starting row.
 * After that, the manager's callbacks edit the channel list in place and send small integer
 * payloads that ChannelPresenter and ProgramPresenter turn into partial rebinds. Channels with no
 * cached data are loaded on the single-thread loaderExecutor, which bindGuide creates and
 * bindController shuts down, so bindGuide has to run before any row can start a load.
 * bindProgramDetails fills the details panel and cancels its previous image request, kept in
 * pendingImageTarget, before it starts a new one. The scale fields remember the last scale that
 * was applied, so each rescale step changes views only when a setting has changed.
 */
package app.epg;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.contenturi.ImageUris;
import app.epg.ui.ProgramEntry;
import images.ImageSource;
import app.catalog.provider.Channel;
import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingTimer;
import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.quanotec.sparkle.R;
import se.quanotec.sparkle.epg.EpgController;
import app.settings.TvSettings;
import app.tvrating.TvRatingManager;
import app.ui.HeaderItem;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;

/**
 * Guide callbacks and presenters share the public fields below. The presenters reach this fragment
 * through LoadContext and EpgItemListHolder, so changing a field's meaning affects every reader.
 */
public class ChannelGuideFragment extends ProgramGuideFragment {
    public static final int DEFAULT_FLAGS;
    /**
     * Set to true by the constructor and cleared by the first bindGuide, so the guide container
     * asks for focus only once per fragment instance, not on every rebind.
     */
    public boolean initialFocusPending;
    /**
     * Created fresh by each bindGuide. ChannelPresenter submits a ProgramLoadTask here for every
     * row that has no cached data, and skips the load when this is null, as it is after
     * bindController.
     */
    public ExecutorService loaderExecutor;
    /**
     * bindController drops every queued callback and message of this handler and then nulls it, so
     * no posted work outlives the guide.
     */
    public Handler mainHandler;
    public Long pendingTime;
    /**
     * The Glide target of the details image or logo request that was started last.
     * bindProgramDetails clears it before each new bind, so a slow image for a program that is no
     * longer selected cannot arrive in the panel.
     */
    public com.bumptech.glide.request.target.CustomTarget pendingImageTarget;
    /**
     * Image scale last applied to the details image views, or null before the first scaling.
     * scaleDetailImage compares it with the current setting to decide whether to rescale.
     */
    public Float lastGuideScale;
    /**
     * Text scale last applied to the whole details panel, or null before the first scaling. It is
     * tracked apart from lastGuideScale because the image views are scaled by both factors.
     */
    public Float lastDetailsScale;
    /**
     * Set by onChannelMoved and cleared by onChannelReordered, so it holds the channel from the
     * latest move callback.
     */
    public Channel selectedChannel;
    /**
     * Torn down in bindController the same way as mainHandler: its queued callbacks are removed
     * and the field is nulled.
     */
    public Handler progressHandler;

    public ChannelGuideFragment() {
        this.initialFocusPending = true;
    }

    /**
     * Sends a view's size and screen position to every row listener. The size comes from its
     * layout params, not from measurement, so it can be the negative MATCH_PARENT or WRAP_CONTENT
     * constants. When the view sits exactly at (0,0), no listener is called.
     */
    public static void notifyLocationChanged(final View view, final List<EpgController.EpgRowListener> list) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        final int[] array = new int[2];
        view.getLocationOnScreen(array);
        final int width = layoutParams.width;
        final int height = layoutParams.height;
        final int x = array[0];
        final int y = array[1];
        if (x != 0 || y != 0) {
            for (final EpgController.EpgRowListener epgRowListener : list) {
                epgRowListener.setFocusBounds(width, height, x, y);
            }
        }
    }

    /**
     * Returns the first entry, in list order, whose isOnAir is true. It returns null for a null
     * list, an empty list, or a list with nothing on air. ChannelPresenter uses it for the
     * current-program line of each row.
     */
    public static ProgramEntry findCurrentProgram(final List<ProgramEntry> list) {
        if (list != null) {
            for (final ProgramEntry entry : list) {
                if (entry.isOnAir()) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Rescales the image container, preview placeholder and image only when the program image
     * scale setting differs from lastGuideScale. The factor comes from DeviceUtils.safeDivide of
     * the old and new values, and the new value is stored afterwards. Calling this again with an
     * unchanged setting therefore does nothing.
     */
    public final void scaleDetailImage(final ViewGroup viewGroup) {
        final ViewGroup viewGroup2 = (ViewGroup) viewGroup.findViewById(R.id.program_image_container);
        final ViewGroup viewGroup3 = (ViewGroup) viewGroup.findViewById(R.id.program_preview_placeholder);
        final ImageView imageView = (ImageView) viewGroup.findViewById(R.id.program_image);
        final TvSettings tvSettings = new TvSettings(viewGroup.getContext());
        if (!Float.valueOf(tvSettings.getEpgProgramImageScale()).equals(this.lastGuideScale)) {
            final float safeDivide = DeviceUtils.safeDivide(this.lastGuideScale, tvSettings.getEpgProgramImageScale());
            DeviceUtils.applyTextScale(safeDivide, Arrays.asList(new View[]{viewGroup2, viewGroup3, imageView}));
            // The image's max width is scaled by the same factor and truncated to an int, so
            // repeated small changes can lose a pixel each time.
            imageView.setMaxWidth((int) (imageView.getMaxWidth() * safeDivide));
            this.lastGuideScale = tvSettings.getEpgProgramImageScale();
        }
    }

    /**
     * Fills the details panel for one program entry. Both scale steps run first, so the views have
     * their current sizes before content is set. The full layout is built only for a
     * non-placeholder entry that has a program, and that path returns early. A null entry, a null
     * program or a placeholder entry falls through to the short blocked or padding layout at the
     * end. The value n is passed unchanged to the image URI builders, and the listener list goes
     * to the preview refresh task.
     */
    public static void bindProgramDetails(final ChannelGuideFragment channelGuideFragment, final ViewGroup viewGroup, final Channel channel, final ProgramEntry programEntry, final int n, final List<EpgController.EpgRowListener> list) {
        channelGuideFragment.scaleDetailViews(viewGroup);
        channelGuideFragment.scaleDetailImage(viewGroup);
        final ViewGroup viewGroup2 = (ViewGroup) viewGroup.findViewById(R.id.program_image_container);
        final ViewGroup viewGroup3 = (ViewGroup) viewGroup.findViewById(R.id.program_preview_placeholder);
        final ImageView imageView = (ImageView) viewGroup.findViewById(R.id.program_image);
        final TextView textView = (TextView) viewGroup.findViewById(R.id.program_title);
        final TextView textView2 = (TextView) viewGroup.findViewById(R.id.program_season);
        final TextView textView3 = (TextView) viewGroup.findViewById(R.id.program_episode);
        final TextView textView4 = (TextView) viewGroup.findViewById(R.id.program_episode_title);
        final TextView textView5 = (TextView) viewGroup.findViewById(R.id.program_time);
        final ProgressBar progressBar = (ProgressBar) viewGroup.findViewById(R.id.program_progress);
        final View viewById = viewGroup.findViewById(R.id.catchup_icon);
        final View viewById2 = viewGroup.findViewById(R.id.recording_icon);
        final TextView textView6 = (TextView) viewGroup.findViewById(R.id.recording_status);
        final View viewById3 = viewGroup.findViewById(R.id.reminder_icon);
        final TextView textView7 = (TextView) viewGroup.findViewById(R.id.program_description);
        final TvSettings tvSettings = new TvSettings(viewGroup.getContext());
        // With a channel and the preview option on, both the image container and the preview
        // placeholder are shown. An EpgRefreshTask is posted to the main looper, so it runs after
        // this bind returns, not during it.
        if (channel != null && tvSettings.isEpgPreviewChannel()) {
            viewGroup2.setVisibility(0);
            viewGroup3.setVisibility(0);
            final long channelId = channel.id;
            new Handler(Looper.getMainLooper()).post(new EpgRefreshTask(channelGuideFragment, channelId, list, viewGroup3));
        }
        else {
            viewGroup3.setVisibility(8);
        }
        // The previous image request is cancelled before anything new starts, so at most one
        // details image request is pending at a time.
        if (channelGuideFragment.pendingImageTarget != null) {
            com.bumptech.glide.Glide.with(viewGroup.getContext()).clear(channelGuideFragment.pendingImageTarget);
            channelGuideFragment.pendingImageTarget = null;
        }
        if (programEntry != null) {
            final ContentItem program = programEntry.program;
            if (program != null) {
                // Each local is copied from the program field on its right and then used under the
                // local's name: startTime (from sortKey) and endTime (from durationMillis) drive
                // the time line and progress bar. seasonNumber and episodeNumber drive the season
                // and episode lines, and description becomes the program description text.
                final String description = program.posterArtUri;
                final Long endTime = program.durationMillis;
                final String episodeTitle = program.description;
                final Long episodeNumber = program.endTime;
                final Long seasonNumber = program.startTime;
                final String imageUrl = program.previewVideoUri;
                final Long startTime = program.sortKey;
                if (!programEntry.placeholder) {
                    // The image starts hidden for every program bound here, so a bitmap shown for
                    // an earlier program does not stay visible while the new request loads.
                    imageView.setVisibility(8);
                    // This labelled block lets the channel-logo branch jump past the step that
                    // hides the image container once a logo request has started.
                    loadImage:
                    {
                        // With the channel preview option on, neither a program image nor a logo
                        // is requested, and the container is left to the preview.
                        if (!tvSettings.isEpgPreviewChannel()) {
                            if (imageUrl != null) {
                                // The Glide model pairs a program action URI with the image URL.
                                // The ObjectKey signature built from that URL makes the cache
                                // entry follow the URL, so a changed URL is fetched again instead
                                // of reusing the old bitmap.
                                final com.bumptech.glide.RequestBuilder<Bitmap> request = com.bumptech.glide.Glide.with(viewGroup.getContext()).asBitmap().load(new ImageSource(ImageUris.buildProgramActionUri(n, program.rowId), imageUrl));
                                final com.bumptech.glide.request.BaseRequestOptions options = new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(imageUrl));
                                final float maxWidth = viewGroup.getContext().getResources().getDimensionPixelSize(R.dimen.program_thumbnail_max_width);
                                // The target size scales the thumbnail maximums: width is
                                // imageScale × maxWidth, and height is imageScale × textScale ×
                                // maxHeight. Example: maxWidth 320, maxHeight 180, imageScale 1.5
                                // and textScale 1.2 give an override of 480 × 324.
                                final int width = (int) (tvSettings.getEpgProgramImageScale() * maxWidth);
                                final float maxHeight = viewGroup.getContext().getResources().getDimensionPixelSize(R.dimen.program_thumbnail_max_height);
                                final float scaledHeight = tvSettings.getTextScale() * maxHeight;
                                final com.bumptech.glide.RequestBuilder<Bitmap> sizedRequest = request.apply(options.override(width, (int) (tvSettings.getEpgProgramImageScale() * scaledHeight)));
                                final BitmapImageTarget bitmapImageTarget = new BitmapImageTarget(viewGroup2, imageView, viewGroup);
                                sizedRequest.into(bitmapImageTarget);
                                // Stored so that the next bind, or a rebind of this panel, can
                                // cancel the request.
                                channelGuideFragment.pendingImageTarget = bitmapImageTarget;
                            }
                            else {
                                // Without a program image, the channel logo may be shown instead
                                if (tvSettings.preferences.getBoolean("channel_logo_fallback", false) && channel != null) {
                                    final String logoUrl = channel.logotype;
                                    String s;
                                    if (logoUrl != null) {
                                        s = logoUrl;
                                    }
                                    else {
                                        s = null;
                                    }
                                    // A logo is requested only when the channel has a non-null
                                    // logo URL. Otherwise execution reaches the step that hides
                                    // the container.
                                    if (s != null) {
                                        // The cache signature comes from
                                        // DeviceUtils.getEpgSyncKeyOr with the channel's
                                        // lastUpdated, so the logo's cache entry changes whenever
                                        // that key changes. The size is fixed to the logo
                                        // thumbnail maximums and is not scaled.
                                        final com.bumptech.glide.RequestBuilder<Bitmap> logoRequest = com.bumptech.glide.Glide.with(viewGroup.getContext()).asBitmap().load(new ImageSource(ImageUris.buildChannelActionUri(n, channel.id), logoUrl))
                                                .apply(((com.bumptech.glide.request.RequestOptions) new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(DeviceUtils.getEpgSyncKeyOr(viewGroup.getContext(), channel.lastUpdated))))
                                                .override(viewGroup.getContext().getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width),
                                                        viewGroup.getContext().getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height)));
                                        final BitmapImageTargetAlt bitmapImageTargetAlt = new BitmapImageTargetAlt(viewGroup2, imageView, viewGroup);
                                        logoRequest.into(bitmapImageTargetAlt);
                                        channelGuideFragment.pendingImageTarget = bitmapImageTargetAlt;
                                        // Leaves the block, so the container stays visible for the
                                        // logo.
                                        break loadImage;
                                    }
                                }
                                // Reached when there is no program image and no logo request
                                // started, so the empty image area is removed from the layout.
                                if (!tvSettings.isEpgPreviewChannel()) {
                                    viewGroup2.setVisibility(8);
                                }
                            }
                        }
                    }
                    textView.setText(program.title);
                    // The season and episode lines join their label and number with no separator:
                    // a label "X" and season 3 give "X3". A null value hides the line.
                    if (seasonNumber != null) {
                        textView2.setText(String.format(Locale.getDefault(), "%s%d", channelGuideFragment.getString(R.string.epg_details_season), seasonNumber));
                        textView2.setVisibility(0);
                    }
                    else {
                        textView2.setVisibility(8);
                    }
                    if (episodeNumber != null) {
                        textView3.setText(String.format(Locale.getDefault(), "%s%d", channelGuideFragment.getString(R.string.epg_details_episode), episodeNumber));
                        textView3.setVisibility(0);
                    }
                    else {
                        textView3.setVisibility(8);
                    }
                    if (!TextUtils.isEmpty(episodeTitle)) {
                        textView4.setText(episodeTitle);
                        textView4.setVisibility(0);
                    }
                    else {
                        textView4.setVisibility(8);
                    }
                    Locale.getDefault();
                    // Builds "relative day, start - end" from the two timestamps. Both are unboxed
                    // here, so a non-placeholder program must carry non-null sortKey and
                    // durationMillis values.
                    textView5.setText(DeviceUtils.formatRelativeDay(viewGroup.getContext(), startTime.longValue()) + ", " + DeviceUtils.formatTime(viewGroup.getContext(), startTime.longValue()) + " - " + DeviceUtils.formatTime(viewGroup.getContext(), endTime.longValue()));
                    textView5.setVisibility(0);
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView5.getLayoutParams();
                    // Place the time below the last visible line above it
                    int anchorId;
                    // The candidates are checked in the order season, episode, episode title, then
                    // title. The first visible one becomes the anchor. Rule 3 is
                    // RelativeLayout.BELOW.
                    if (textView2.getVisibility() == 0) {
                        anchorId = textView2.getId();
                    }
                    else if (textView3.getVisibility() == 0) {
                        anchorId = textView3.getId();
                    }
                    else if (textView4.getVisibility() == 0) {
                        anchorId = textView4.getId();
                    }
                    else {
                        anchorId = textView.getId();
                    }
                    layoutParams.addRule(3, anchorId);
                    textView5.setLayoutParams(layoutParams);
                    // Both the maximum and the progress are measured in timeline pixels: each
                    // timestamp is converted as millis × widthPerHour / 3600000 before
                    // subtracting. Example: with 300 px per hour, a 30-minute program gives a
                    // maximum of 150, and 12 minutes after its start the progress is 60. Each
                    // conversion truncates separately, so values can differ by one pixel.
                    if (programEntry.isOnAir()) {
                        final Context context = viewGroup.getContext();
                        final long start = startTime;
                        progressBar.setMax((int) (endTime * context.getResources().getDimensionPixelSize(R.dimen.epg_timeline_width_per_hour) / 3600000L) - (int) (start * context.getResources().getDimensionPixelSize(R.dimen.epg_timeline_width_per_hour) / 3600000L));
                        final Context context2 = viewGroup.getContext();
                        final long start2 = startTime;
                        progressBar.setProgress((int) (System.currentTimeMillis() * context2.getResources().getDimensionPixelSize(R.dimen.epg_timeline_width_per_hour) / 3600000L) - (int) (start2 * context2.getResources().getDimensionPixelSize(R.dimen.epg_timeline_width_per_hour) / 3600000L));
                        progressBar.setVisibility(0);
                    }
                    else {
                        progressBar.setVisibility(8);
                    }
                    if (programEntry.isCatchupAvailable()) {
                        viewById.setVisibility(0);
                    }
                    else {
                        viewById.setVisibility(8);
                    }
                    final RecordingTimer recording = programEntry.recording;
                    // A recording shows its icon and status only when isActive is exactly 1. An
                    // isRepeat of 1 selects the series text, and any other value, including null,
                    // selects the single-program text.
                    if (recording != null && recording.isActive == 1) {
                        viewById2.setVisibility(0);
                        int statusText;
                        if (Objects.equals(recording.isRepeat, 1)) {
                            statusText = R.string.dialog_record_series;
                        }
                        else {
                            statusText = R.string.dialog_record_single_program;
                        }
                        textView6.setText(statusText);
                        textView6.setVisibility(0);
                    }
                    else {
                        viewById2.setVisibility(8);
                        textView6.setVisibility(8);
                    }
                    // The reminder icon depends only on whether a schedule object is attached.
                    if (programEntry.schedule != null) {
                        viewById3.setVisibility(0);
                    }
                    else {
                        viewById3.setVisibility(8);
                    }
                    String charSequence;
                    // An empty or null description sets null text, which clears the view while it
                    // stays visible.
                    if (!TextUtils.isEmpty(description)) {
                        charSequence = description;
                    }
                    else {
                        charSequence = null;
                    }
                    textView7.setText(charSequence);
                    textView7.setVisibility(0);
                    // Returning here skips the reduced layout below, which would hide everything
                    // that was just filled in.
                    return;
                }
            }
        }
        // Reached for a null entry, an entry without a program, or a placeholder entry. Only the
        // title stays visible.
        if (!tvSettings.isEpgPreviewChannel()) {
            viewGroup2.setVisibility(8);
        }
        imageView.setVisibility(8);
        int titleText;
        // Placeholder entries show the blocked-program text. A null entry or an entry without a
        // program shows the padding text.
        if (programEntry != null && programEntry.placeholder) {
            titleText = R.string.epg_blocked_program;
        }
        else {
            titleText = R.string.epg_padding_program;
        }
        textView.setText(titleText);
        textView2.setVisibility(8);
        textView3.setVisibility(8);
        textView4.setVisibility(8);
        textView5.setVisibility(8);
        progressBar.setVisibility(8);
        viewById.setVisibility(8);
        viewById2.setVisibility(8);
        textView6.setVisibility(8);
        viewById3.setVisibility(8);
        textView7.setVisibility(8);
    }

    /**
     * Applies the text scale setting to every details view, including the image views, using the
     * same compare, safeDivide and store steps as scaleDetailImage, with lastDetailsScale as the
     * memory. The image max width is multiplied here too, so it carries both the text factor and
     * the image factor.
     */
    public final void scaleDetailViews(final ViewGroup viewGroup) {
        final ViewGroup viewGroup2 = (ViewGroup) viewGroup.findViewById(R.id.program_image_container);
        final ViewGroup viewGroup3 = (ViewGroup) viewGroup.findViewById(R.id.program_preview_placeholder);
        final ImageView imageView = (ImageView) viewGroup.findViewById(R.id.program_image);
        final TextView textView = (TextView) viewGroup.findViewById(R.id.program_title);
        final TextView textView2 = (TextView) viewGroup.findViewById(R.id.program_season);
        final TextView textView3 = (TextView) viewGroup.findViewById(R.id.program_episode);
        final TextView textView4 = (TextView) viewGroup.findViewById(R.id.program_episode_title);
        final TextView textView5 = (TextView) viewGroup.findViewById(R.id.program_time);
        final ProgressBar progressBar = (ProgressBar) viewGroup.findViewById(R.id.program_progress);
        final View viewById = viewGroup.findViewById(R.id.catchup_icon);
        final View viewById2 = viewGroup.findViewById(R.id.recording_icon);
        final TextView textView6 = (TextView) viewGroup.findViewById(R.id.recording_status);
        final View viewById3 = viewGroup.findViewById(R.id.reminder_icon);
        final TextView textView7 = (TextView) viewGroup.findViewById(R.id.program_description);
        final TvSettings tvSettings = new TvSettings(viewGroup.getContext());
        if (!Float.valueOf(tvSettings.getTextScale()).equals(this.lastDetailsScale)) {
            final float safeDivide = DeviceUtils.safeDivide(this.lastDetailsScale, tvSettings.getTextScale());
            DeviceUtils.applyTextScale(safeDivide, Arrays.asList(new View[]{viewGroup2, viewGroup3, imageView, textView, textView2, textView3, textView4, textView5, progressBar, viewById, viewById2, textView6, viewById3, textView7}));
            imageView.setMaxWidth((int) (imageView.getMaxWidth() * safeDivide));
            this.lastDetailsScale = tvSettings.getTextScale();
        }
    }

    /**
     * Rebuilds the whole channel list. The channel argument is null because onChannelUpdated does
     * not read it.
     */
    @Override
    public final void onGuideInvalidated(final ProgramGuideManager programGuideManager) {
        this.onChannelUpdated(programGuideManager, null);
    }

    /**
     * Swaps in the updated entry at the position of the program row with the same id and redraws
     * only that row. An update without a program, or an id not shown in the list, changes nothing.
     * getView() must be non-null when this runs.
     */
    @Override
    public final void onSegmentUpdated(final ProgramEntry programEntry) {
        if (programEntry.program != null) {
            final ItemList itemList = (ItemList) getView().findViewById(R.id.programs);
            if (itemList != null) {
                for (final Object next : itemList.getItems()) {
                    if (next instanceof ProgramEntry && ((ProgramEntry) next).getId() == programEntry.getId()) {
                        final int index = itemList.getItems().indexOf(next);
                        // The item came from the same list, so indexOf normally finds it. The -1
                        // guard only stops the loop without touching the adapter.
                        if (index == -1) {
                            break;
                        }
                        itemList.getItems().set(index, programEntry);
                        itemList.getAdapter().notifyItemChanged(index);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the channel items from the manager's recording ids. Each item gets its cached
     * entry, which may be null and then makes ChannelPresenter load it. An item is marked playing
     * when its id equals the selected channel id from settings.
     */
    @Override
    public final void onChannelUpdated(final ProgramGuideManager programGuideManager, final Channel channel) {
        final ArrayList<Object> items = new ArrayList<Object>();
        for (final Long channelId : programGuideManager.getRecordingIds()) {
            final ChannelItem item = new ChannelItem(channelId);
            items.add(item);
            item.channelData = (ProgramGuideManager.CacheEntry) programGuideManager.channelCache.get(channelId);
            item.isPlaying = channelId.equals(programGuideManager.settings.getEpgSelectedChannelId());
        }
        // When there are no ids, a single NoChannelsItem row is shown so the list is never empty
        // and ChannelPlaceholderPresenter draws the message.
        if (items.isEmpty()) {
            items.add(new NoChannelsItem(getView().getContext()));
        }
        ((ItemList) getView().findViewById(R.id.channels)).setItems(items);
    }

    /**
     * Moves the playing mark to channel id n. First the first other playing item is cleared. Then
     * n's position is found in the adapter's own item list and the item at that index in
     * itemList.getItems() is marked. The index is shared between the two lists, so they must keep
     * the same order.
     */
    @Override
    public final void onChannelInserted(final long n) {
        final ItemList itemList = (ItemList) getView().findViewById(R.id.channels);
        final List<Object> items = itemList.getItems();
        int i = 0;
        // Clear the previously playing channel
        for (int j = 0; j < items.size(); ++j) {
            if (items.get(j) instanceof ChannelItem && ((ChannelItem) items.get(j)).isPlaying && !Objects.equals(((ChannelItem) items.get(j)).itemId, n)) {
                ((ChannelItem) items.get(j)).isPlaying = false;
                itemList.getAdapter().notifyItemChanged(j);
                // Only the first other playing row is cleared, so the loop relies on at most one
                // row being marked.
                break;
            }
        }
        int index = -1;
        if (itemList.getAdapter() instanceof ItemList.ItemAdapter) {
            final ArrayList adapterItems = ((ItemList.ItemAdapter) itemList.getAdapter()).items;
            for (; i < adapterItems.size(); ++i) {
                if (adapterItems.get(i) instanceof ItemList.IdentifiedItem && Objects.equals(((ItemList.IdentifiedItem) adapterItems.get(i)).itemId, n)) {
                    index = i;
                    break;
                }
            }
        }
        // If n is not found, or its row is already playing, no change is notified.
        if (index >= 0 && items.get(index) instanceof ChannelItem && !((ChannelItem) items.get(index)).isPlaying) {
            ((ChannelItem) items.get(index)).isPlaying = true;
            itemList.getAdapter().notifyItemChanged(index);
        }
    }

    /**
     * Stores the channel and sends payload 4, which ChannelPresenter turns into setActivated(true)
     * on that row without a full rebind.
     */
    @Override
    public final void onChannelMoved(final int n, final Channel channel) {
        this.selectedChannel = channel;
        ((ItemList) getView().findViewById(R.id.channels)).getAdapter().notifyItemChanged(n, 4);
    }

    /**
     * Clears the stored channel and sends payload 5, which deactivates the row.
     */
    @Override
    public final void onChannelReordered(final int n, final Channel channel) {
        this.selectedChannel = null;
        ((ItemList) getView().findViewById(R.id.channels)).getAdapter().notifyItemChanged(n, 5);
    }

    /**
     * Only the adapter is told about the move. The item list itself is not reordered in this
     * method.
     */
    @Override
    public final void onChannelPositionChanged(final Channel channel, final int n, final int n2) {
        ((ItemList) getView().findViewById(R.id.channels)).getAdapter().notifyItemMoved(n, n2);
    }

    /**
     * Builds the guide after the view exists. It creates a new loader executor, registers as a
     * manager listener, fills the channel list, wires presenters and listeners for both lists, and
     * selects the starting channel. The value n is the channel id to start on, and list goes to
     * the preview observer and both list listeners.
     */
    @Override
    public final void bindGuide(final View view, final int epgLogotypeType, final ProgramGuideManager programGuideManager, final ArrayList list, final Long n) {
        final ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.channel_guide_container);
        this.loaderExecutor = Executors.newSingleThreadExecutor();
        programGuideManager.addListener(this);
        final TvSettings tvSettings = new TvSettings(viewGroup.getContext());
        final ItemList itemList = (ItemList) viewGroup.findViewById(R.id.channels);
        final ItemList itemList2 = (ItemList) viewGroup.findViewById(R.id.programs);
        final ViewGroup viewGroup2 = (ViewGroup) viewGroup.findViewById(R.id.program_details);
        final ArrayList<Object> list2 = new ArrayList<Object>();
        // Built the same way as in onChannelUpdated, so items from the first bind and from later
        // rebuilds compare alike.
        for (final Long channelId : programGuideManager.getRecordingIds()) {
            final ChannelItem item = new ChannelItem(channelId);
            list2.add(item);
            item.channelData = (ProgramGuideManager.CacheEntry) programGuideManager.channelCache.get(channelId);
            item.isPlaying = channelId.equals(programGuideManager.settings.getEpgSelectedChannelId());
        }
        if (list2.isEmpty()) {
            list2.add(new NoChannelsItem(viewGroup.getContext()));
        }
        // Guide range: from the catch-up days before the current hour until 14 days after it
        final long currentTimeMillis = System.currentTimeMillis();
        final TimeUnit hours = TimeUnit.HOURS;
        // Both ends are aligned to a whole hour of epoch time. Example: at 10:37 UTC with 0 or 1
        // catch-up days, the range starts at 10:00 UTC the day before. With 3 days it starts three
        // days before 10:00. In a zone with a half-hour offset, that boundary falls at half past
        // the local hour. getCatchupDays is unboxed, so it must not be null.
        final long guideStart = currentTimeMillis - currentTimeMillis % hours.toMillis(1L) - TimeUnit.DAYS.toMillis(Math.max(programGuideManager.getCatchupDays().intValue(), 1));
        // The end is the same hour boundary plus 1209600000 ms.
        final long guideEnd = 1209600000L + (currentTimeMillis - currentTimeMillis % hours.toMillis(1L));
        final TypedArray obtainStyledAttributes = viewGroup.getContext().obtainStyledAttributes(new int[] { R.attr.surfaceAlpha });
        // The alpha channel of the themed surface color is turned into a 0..1 float. Without the
        // attribute, the fallback #80000000 has alpha 128, giving 128/255 ≈ 0.502. The TypedArray
        // is recycled right after its only read.
        final Float surfaceAlpha = (float) Color.alpha(obtainStyledAttributes.getColor(0, Color.parseColor("#80000000"))) / 255.0f;
        obtainStyledAttributes.recycle();
        // Earlier observers are removed before a new one is added, so repeated binds do not stack
        // ProgramPreviewListener instances that would all react to one change.
        TvSettings.SettingsLiveData.getInstance(requireContext()).showFilterFlags.removeObservers(this);
        TvSettings.SettingsLiveData.getInstance(requireContext()).showFilterFlags.observe(this, new ProgramPreviewListener(this, viewGroup2, list));
        final androidx.leanback.widget.ClassPresenterSelector channelSelector = new androidx.leanback.widget.ClassPresenterSelector();
        channelSelector.addClassPresenter(NoChannelsItem.class, new ChannelPlaceholderPresenter());
        // The channel presenter gets a LoadContext with the manager, channel list, guide range,
        // settings and surface alpha, which it uses to load channels and their logos.
        channelSelector.addClassPresenter(ChannelItem.class, new ChannelPresenter(epgLogotypeType, new LoadContext(this, programGuideManager, itemList, guideStart, guideEnd, tvSettings, surfaceAlpha, epgLogotypeType)));
        itemList.setPresenterSelector(channelSelector);
        // Selection events on the channel list are handled by EpgListCallback, which receives the
        // program list, details panel and guide range.
        itemList.setItemListener(new EpgListCallback(this, itemList2, viewGroup2, epgLogotypeType, list, guideStart, itemList, programGuideManager, guideEnd, tvSettings));
        itemList.setTag("exclude");
        itemList.setAlignmentPosition(2);
        itemList.setLooping(true);
        itemList.setAutoSelect(true);
        itemList.setItems(list2);
        int intValue;
        // With no requested channel the first row is selected. An id that is not among the
        // recording ids gives -1, and the selection is then left unchanged.
        if (n != null) {
            intValue = programGuideManager.getRecordingIds().indexOf(n);
        }
        else {
            intValue = 0;
        }
        if (intValue >= 0) {
            itemList.setSelectedPosition(intValue);
        }
        final androidx.leanback.widget.ClassPresenterSelector programSelector = new androidx.leanback.widget.ClassPresenterSelector();
        // Program rows get their category colors through EpgItemListHolder, which links them back
        // to this fragment and the program list.
        programSelector.addClassPresenter(ProgramEntry.class, new ProgramPresenter(new EpgItemListHolder(this, itemList2)));
        itemList2.setPresenterSelector(programSelector);
        itemList2.setItemListener(new ItemClickListener(this, viewGroup2, programGuideManager, epgLogotypeType, list));
        itemList2.setTag("exclude");
        itemList2.setAlignmentPosition(5);
        itemList2.setAutoSelect(true);
        // Focus is requested only on the first bind, so later rebinds do not pull focus away from
        // where the user is.
        if (this.initialFocusPending) {
            this.initialFocusPending = false;
            viewGroup.requestFocus();
        }
    }

    /**
     * Places the channel guide layout inside the parent's guide container. Inflating with
     * attachToRoot false produces layout params from that container, and the width is then forced
     * to the real display width before the view is added.
     */
    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        final View inflate = layoutInflater.inflate(R.layout.channel_guide, (ViewGroup) onCreateView.findViewById(R.id.guide_container), false);
        final ViewGroup.LayoutParams layoutParams = inflate.getLayoutParams();
        layoutParams.width = DeviceUtils.getRealDisplaySize(requireContext()).x;
        inflate.setLayoutParams(layoutParams);
        ((ViewGroup) onCreateView.findViewById(R.id.guide_container)).addView(inflate);
        return onCreateView;
    }

    @Override
    public final void updateNavigation() {
    }

    @Override
    public final void updateGuideView() {
    }

    /**
     * Tears the guide down. It unregisters from the manager, interrupts the loader with
     * shutdownNow, and waits up to 500 ms for it to stop, so the calling thread can block that
     * long. awaitTermination returns false without throwing when the wait runs out, so only an
     * interrupt of this thread reaches the log line. Both handlers lose their queued work.
     */
    @Override
    public final void bindController(final ProgramGuideManager programGuideManager) {
        if (programGuideManager != null) {
            programGuideManager.removeListener(this);
        }
        if (this.loaderExecutor != null) {
            this.loaderExecutor.shutdownNow();
            try {
                this.loaderExecutor.awaitTermination(500L, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException ex) {
                Log.w("eh.l0", "Timeout while waiting on loader to terminate");
            }
            // Nulling the executor makes ChannelPresenter skip further background loads instead of
            // submitting to a stopped executor.
            this.loaderExecutor = null;
        }
        if (this.progressHandler != null) {
            this.progressHandler.removeCallbacksAndMessages(null);
            this.progressHandler = null;
        }
        if (this.mainHandler != null) {
            this.mainHandler.removeCallbacksAndMessages(null);
            this.mainHandler = null;
        }
    }

    /**
     * Rescales the details image in case the image scale setting changed since the last bind.
     */
    @Override
    public final void onLoadStarted() {
        this.scaleDetailImage((ViewGroup) getView().findViewById(R.id.program_details));
    }

    /**
     * Rescales without rebinding: payload 3 makes every channel row rescale, payload 0 makes every
     * program row rescale, and the details panel is rescaled directly.
     */
    @Override
    public final void onReset() {
        final ItemList itemList = (ItemList) getView().findViewById(R.id.channels);
        itemList.getAdapter().notifyItemRangeChanged(0, itemList.getAdapter().getItemCount(), 3);
        final ItemList itemList2 = (ItemList) getView().findViewById(R.id.programs);
        itemList2.getAdapter().notifyItemRangeChanged(0, itemList2.getAdapter().getItemCount(), 0);
        this.scaleDetailViews((ViewGroup) getView().findViewById(R.id.program_details));
    }

    static {
        DEFAULT_FLAGS = 0;
    }

    /**
     * Placeholder row for an empty channel list. Its title is the no-channels string in square
     * brackets, so "X" is shown as "[X]", and its id is 0.
     */
    public static final class NoChannelsItem extends HeaderItem
    {
        public NoChannelsItem(final Context context) {
            super(new HeaderItem("[" + context.getString(R.string.epg_no_channels) + "]", 0L));
        }
    }

    /**
     * Binds ChannelItem rows. logoType goes into every channel logo URI, and state gives access to
     * the fragment, manager, channel list, settings and guide range. A full bind fills the whole
     * row. The payload bind changes only the part that a manager callback asked for.
     */
    public static final class ChannelPresenter extends androidx.leanback.widget.Presenter
    {
        public final int logoType;
        public final LoadContext state;

        public ChannelPresenter(final int logoType, final LoadContext state) {
            this.logoType = logoType;
            this.state = state;
        }

        @Override
        public final void onBindViewHolder(final androidx.leanback.widget.Presenter.ViewHolder viewHolder, final Object o) {
            final ChannelViewHolder channelViewHolder = (ChannelViewHolder) viewHolder;
            // Rescaling comes first so a recycled row gets the current text scale before any
            // content is set.
            ChannelViewHolder.rescale(channelViewHolder);
            final View playingView = channelViewHolder.playingView;
            final TextView nameView = channelViewHolder.nameView;
            final ImageView logoView = channelViewHolder.logoView;
            final TextView programView = channelViewHolder.programView;
            final TextView numberView = channelViewHolder.numberView;
            final View itemView = channelViewHolder.view;
            if (o instanceof ChannelItem) {
                final ChannelItem channelItem = (ChannelItem) o;
                final Long itemId = channelItem.itemId;
                final ProgramGuideManager.CacheEntry channelData = channelItem.channelData;
                final LoadContext state = this.state;
                // With no cached entry, a background load is submitted and the method returns
                // without touching the row's views, so a recycled row keeps its previous content
                // until the item is bound again. If the executor has already been shut down and
                // nulled, nothing is loaded.
                if (channelData == null) {
                    // Nothing cached yet, load the channel in the background
                    final long channelId = itemId;
                    final ExecutorService loaderExecutor = state.scope.loaderExecutor;
                    if (loaderExecutor != null) {
                        loaderExecutor.submit(new ProgramLoadTask(state, state.movieManager, state.itemList, channelId, state.start, state.end));
                    }
                    return;
                }
                final Object colorsCache = TvSettings.genreColorsCache;
                final Context context = itemView.getContext();
                final TvSettings tvSettings = new TvSettings(context);
                final Channel channel = channelItem.channelData.channel;
                ProgramGuideFragment.ColorStateLists categoryColors;
                if (channel != null) {
                    final Long sourceId = channel.sourceId;
                    categoryColors = state.scope.getCategoryColors(state.itemList.getContext(), sourceId);
                }
                else {
                    categoryColors = null;
                }
                // The background tint follows the channel source's category colors. It is reset
                // only when a tint is set, so recycled rows lose a tint left from another channel.
                if (categoryColors != null) {
                    itemView.setBackgroundTintList(categoryColors.backgroundColors);
                }
                else if (itemView.getBackgroundTintList() != null) {
                    itemView.setBackgroundTintList(null);
                }
                // The number comes from ContentHelper.formatEpisodeTitle with the cached channel
                // and the id list. If that yields null, the row falls back to the channel's
                // displayNumber. When the option is off, the number view is removed from the
                // layout.
                if (tvSettings.isEpgShowChannelNumber()) {
                    final long channelId = itemId;
                    final ProgramGuideManager guideManager = state.movieManager;
                    final Channel cachedChannel = guideManager.getChannelCache(channelId).channel;
                    String number;
                    if (cachedChannel == null) {
                        number = null;
                    }
                    else {
                        number = ContentHelper.formatEpisodeTitle(state.loader, cachedChannel, guideManager.getRecordingIds());
                    }
                    if (number == null) {
                        final Channel fallbackChannel = channelItem.channelData.channel;
                        if (fallbackChannel != null) {
                            number = fallbackChannel.displayNumber;
                        }
                        else {
                            number = null;
                        }
                    }
                    numberView.setText(number);
                }
                else {
                    numberView.setVisibility(8);
                }
                final long logoChannelId = itemId;
                final Channel logoChannel = state.movieManager.getChannelCache(logoChannelId).channel;
                // A logo is considered only when the channel is cached, every bit of
                // MultiAdapter.getLibraryVersion() is also set in state.count, and the settings
                // allow logos. Example: with count 6, a value of 2 passes (6 & 2 = 2), but a value
                // of 1 does not (6 & 1 = 0).
                if (logoChannel != null && (state.count & MultiAdapter.getLibraryVersion()) == MultiAdapter.getLibraryVersion() && state.loader.isChannelLogoShown()) {
                    final String logoUrl = logoChannel.logotype;
                    // A channel with an empty or null logo URL has its logo view removed from the
                    // layout entirely.
                    if (!TextUtils.isEmpty(logoUrl == null ? null : logoUrl)) {
                        // null: logo not tried yet, TRUE: loaded, FALSE: failed
                        final Boolean logoLoaded = (Boolean) state.movieManager.pendingUpdates.get(itemId);
                        // The first bind only preloads the logo into Glide's cache through a
                        // PreloadTarget, without showing it. The listener records the outcome in
                        // pendingUpdates and refreshes the row, so the next bind either refreshes
                        // again or hides the logo.
                        if (logoLoaded == null) {
                            final com.bumptech.glide.RequestManager requestManager = com.bumptech.glide.Glide.with(itemView.getContext());
                            final long id = itemId;
                            final Uri uri = ImageUris.buildChannelActionUri(this.logoType, id);
                            final Channel itemChannel = channelItem.channelData.channel;
                            String url;
                            if (itemChannel == null || (url = itemChannel.logotype) == null) {
                                url = null;
                            }
                            final com.bumptech.glide.RequestBuilder<Drawable> request = requestManager.load(new ImageSource(uri, url));
                            final com.bumptech.glide.request.BaseRequestOptions<com.bumptech.glide.request.RequestOptions> options = new com.bumptech.glide.request.RequestOptions();
                            final String syncKey = DeviceUtils.getEpgSyncKeyOr(itemView.getContext(), channelItem.channelData.channel.lastUpdated);
                            final com.bumptech.glide.RequestBuilder listenedRequest = request.apply(options.signature(new com.bumptech.glide.signature.ObjectKey(syncKey)).fitCenter()).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                                @Override
                                public final boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                    final LoadContext loadContext = ChannelPresenter.this.state;
                                    final Long loadedId = channelItem.itemId;
                                    final long loadedIdValue = loadedId;
                                    // Marks the logo as loaded before refreshing, so the refreshed
                                    // bind takes the TRUE branch instead of starting another
                                    // preload.
                                    loadContext.movieManager.pendingUpdates.put(loadedId, Boolean.TRUE);
                                    loadContext.refreshItem(loadedIdValue);
                                   // Returning false lets Glide carry on with its normal delivery
                                   // to the target.
                                   return false;
                                }

                                @Override
                                public final boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                                    final LoadContext loadContext = ChannelPresenter.this.state;
                                    final Long failedId = channelItem.itemId;
                                    final long failedIdValue = failedId;
                                    // Marking failure stops this row from retrying the logo on
                                    // every bind while the entry stays in pendingUpdates.
                                    loadContext.movieManager.pendingUpdates.put(failedId, Boolean.FALSE);
                                    loadContext.refreshItem(failedIdValue);
                                    return false;
                                }
                            });
                            final int maxWidth = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width);
                            final int maxHeight = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height);
                            final com.bumptech.glide.RequestManager targetManager = requestManager;
                            // The preload is sized to the logo thumbnail maximums and kept on the
                            // holder, so onUnbindViewHolder can cancel it when the row is
                            // recycled.
                            final com.bumptech.glide.request.target.PreloadTarget target = com.bumptech.glide.request.target.PreloadTarget.obtain(targetManager, maxWidth, maxHeight);
                            listenedRequest.into(target);
                            channelViewHolder.pendingLogoTarget = target;
                        }
                        else if (Boolean.TRUE.equals(logoLoaded)) {
                            state.refreshItem(itemId);
                        }
                        else {
                            // INVISIBLE rather than GONE, so a channel whose logo failed keeps the
                            // logo's space in the row layout.
                            logoView.setVisibility(4);
                        }
                    }
                    else {
                        logoView.setVisibility(8);
                    }
                }
                else {
                    logoView.setVisibility(8);
                }
                // Without category colors, the colors captured when the holder was created are
                // restored, so a recycled row does not keep another channel's text colors.
                if (categoryColors != null) {
                    final ColorStateList textColors = categoryColors.textColors;
                    numberView.setTextColor(textColors);
                    nameView.setTextColor(textColors);
                    programView.setTextColor(textColors);
                }
                else {
                    numberView.setTextColor(channelViewHolder.defaultNumberColors);
                    nameView.setTextColor(channelViewHolder.defaultNameColors);
                    programView.setTextColor(channelViewHolder.defaultProgramColors);
                }
                final long nameChannelId = itemId;
                final SettingsStore settings = state.loader;
                final View channelList = state.itemList;
                final ProgramGuideManager guideManager = state.movieManager;
                final Channel nameChannel = guideManager.getChannelCache(nameChannelId).channel;
                String name;
                if (nameChannel == null) {
                    name = null;
                }
                else {
                    final Long sourceId = nameChannel.sourceId;
                    TvRatingManager.getInstance();
                    final Context listContext = channelList.getContext();
                    // When rating control is enabled and the channel's search terms hit the
                    // blocked rating list, the blocked-channel string replaces the name. That
                    // string is not escaped, yet it still goes through Html.fromHtml below.
                    if (TvRatingManager.isEnabled(listContext) && TvRatingManager.getInstance().isRatingListBlocked(channelList.getContext(), guideManager.buildSearchTerms(nameChannel, null))) {
                        name = state.scope.getString(R.string.epg_blocked_channel);
                    }
                    else {
                        // The name is HTML-escaped here and parsed back by Html.fromHtml below, so
                        // & or < in channel names show literally: "A&B" becomes "A&amp;B" and
                        // displays as "A&B". sourceId is unboxed, so a cached channel must have it
                        // set.
                        name = TextUtils.htmlEncode(DeviceUtils.extractByPattern(nameChannel.displayName, settings.getChannelDisplayNameFilter(sourceId.intValue()), settings.getChannelNamePattern(sourceId.intValue()), ""));
                    }
                }
                CharSequence displayName;
                if (name != null) {
                    // When no name was built, because the channel was not cached, the raw display
                    // name from the item's own entry is used without HTML handling.
                    displayName = Html.fromHtml(name);
                }
                else {
                    final Channel itemChannel = channelItem.channelData.channel;
                    displayName = itemChannel != null ? itemChannel.displayName : null;
                }
                nameView.setText(displayName);
                playingView.setVisibility(channelItem.isPlaying ? 0 : 8);
                // The playing indicator is shown only on the playing row, with an alpha taken from
                // the load context.
                playingView.setAlpha(state.density);
                final ProgramEntry currentEntry = ChannelGuideFragment.findCurrentProgram(channelItem.channelData.segments);
                ContentItem currentProgram;
                String currentTitle;
                if (currentEntry != null && (currentProgram = currentEntry.program) != null) {
                    currentTitle = currentProgram.title;
                }
                else {
                    currentTitle = null;
                }
                programView.setText(currentTitle);
                // The current-program line is hidden when no segment is on air or the on-air entry
                // has no program.
                programView.setVisibility(currentEntry != null && currentEntry.program != null ? 0 : 8);
                return;
            }
            // Any other item type clears the row's text, logo and playing state.
            numberView.setText(null);
            logoView.setVisibility(8);
            nameView.setText(null);
            playingView.setVisibility(8);
            programView.setText(null);
        }

        @Override
        public final void onBindViewHolder(final androidx.leanback.widget.Presenter.ViewHolder viewHolder, final Object o, final List<Object> list) {
            // Payloads: 0 reload logo, 1 hide logo, 2 locked, 3 rescale, 4/5 activate/deactivate
            for (final Object payload : list) {
                if (payload instanceof Integer && o instanceof ChannelItem) {
                    final ChannelViewHolder channelViewHolder = (ChannelViewHolder) viewHolder;
                    final Integer integer = (Integer) payload;
                    final int intValue = integer;
                    if (intValue == 0) {
                        final ChannelItem channelItem = (ChannelItem) o;
                        final ProgramGuideManager.CacheEntry channelData = channelItem.channelData;
                        ColorMatrixColorFilter filter = null;
                        Channel channel;
                        if (channelData != null) {
                            channel = channelData.channel;
                        }
                        else {
                            channel = null;
                        }
                        // Without a cached channel, payload 0 returns without changing the logo.
                        if (channel != null) {
                            final View itemView = channelViewHolder.view;
                            final ImageView logoView = channelViewHolder.logoView;
                            final com.bumptech.glide.RequestManager requestManager = com.bumptech.glide.Glide.with(itemView.getContext());
                            final long id = channelItem.itemId;
                            final Uri uri = ImageUris.buildChannelActionUri(this.logoType, id);
                            final String logoUrl = channel.logotype;
                            final String url = logoUrl == null ? null : logoUrl;
                            final com.bumptech.glide.RequestBuilder<Drawable> request = requestManager.load(new ImageSource(uri, url));
                            final com.bumptech.glide.request.BaseRequestOptions<com.bumptech.glide.request.RequestOptions> options = new com.bumptech.glide.request.RequestOptions();
                            final String syncKey = DeviceUtils.getEpgSyncKeyOr(itemView.getContext(), channel.lastUpdated);
                            // Unlike the preload path, this loads straight into the logo view,
                            // with the same sync-key signature and the thumbnail size limits.
                            request.apply(options.signature(new com.bumptech.glide.signature.ObjectKey(syncKey))
                                    .override(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width),
                                            itemView.getContext().getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height)).fitCenter())
                                    .into(logoView);
                            // Non-browsable channels get the inactive color matrix. Every other
                            // channel gets a null filter, which removes a filter left on a
                            // recycled view.
                            if (Objects.equals(channel.browsable, Integer.valueOf(0))) {
                                final float[] matrix = SettingsStore.INACTIVE_COLOR_MATRIX;
                                filter = new ColorMatrixColorFilter(matrix);
                            }
                            logoView.setColorFilter(filter);
                            logoView.setVisibility(0);
                        }
                        return;
                    }
                    if (intValue == 1) {
                        channelViewHolder.logoView.setVisibility(4);
                        return;
                    }
                    if (intValue == 2) {
                        channelViewHolder.logoView.setImageResource(R.drawable.locked);
                        channelViewHolder.logoView.setVisibility(0);
                        return;
                    }
                    if (intValue == 3) {
                        ChannelViewHolder.rescale(channelViewHolder);
                        return;
                    }
                    if (intValue == 4 || intValue == 5) {
                        // Payload 4 activates the row and payload 5 deactivates it.
                        channelViewHolder.view.setActivated(integer.intValue() == 4);
                        return;
                    }
                }
            }
            this.onBindViewHolder(viewHolder, o);
        }

        /**
         * The default text colors are read before any category color is applied, so they are the
         * values later binds restore.
         */
        @Override
        public final androidx.leanback.widget.Presenter.ViewHolder onCreateViewHolder(final ViewGroup viewGroup) {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.channel_guide_channel, viewGroup, false);
            final ChannelViewHolder channelViewHolder = new ChannelViewHolder(view);
            channelViewHolder.numberView = (TextView) view.findViewById(R.id.channel_number);
            channelViewHolder.logoView = (ImageView) view.findViewById(R.id.channel_logotype);
            channelViewHolder.nameView = (TextView) view.findViewById(R.id.channel_name);
            channelViewHolder.programView = (TextView) view.findViewById(R.id.channel_current_program);
            channelViewHolder.playingView = view.findViewById(R.id.channel_playing);
            channelViewHolder.defaultNumberColors = channelViewHolder.numberView.getTextColors();
            channelViewHolder.defaultNameColors = channelViewHolder.nameView.getTextColors();
            channelViewHolder.defaultProgramColors = channelViewHolder.programView.getTextColors();
            return channelViewHolder;
        }

        /**
         * Cancels both the logo preload and any logo loaded into the view, so a recycled row
         * cannot receive an image meant for its old channel.
         */
        @Override
        public final void onUnbindViewHolder(final androidx.leanback.widget.Presenter.ViewHolder viewHolder) {
            final ChannelViewHolder channelViewHolder = (ChannelViewHolder) viewHolder;
            final com.bumptech.glide.request.target.PreloadTarget pendingLogoTarget = channelViewHolder.pendingLogoTarget;
            final View itemView = channelViewHolder.view;
            if (pendingLogoTarget != null) {
                com.bumptech.glide.Glide.with(itemView.getContext()).clear(channelViewHolder.pendingLogoTarget);
                channelViewHolder.pendingLogoTarget = null;
            }
            final com.bumptech.glide.RequestManager requestManager = com.bumptech.glide.Glide.with(itemView.getContext());
            final ImageView logoView = channelViewHolder.logoView;
            requestManager.clear(logoView);
        }

        public static final class ChannelViewHolder extends androidx.leanback.widget.Presenter.ViewHolder
        {
            public ImageView logoView;
            public com.bumptech.glide.request.target.PreloadTarget pendingLogoTarget;
            public TextView nameView;
            public View playingView;
            public TextView programView;
            public Float lastScale;
            public TextView numberView;
            public ColorStateList defaultNumberColors;
            public ColorStateList defaultNameColors;
            public ColorStateList defaultProgramColors;

            /**
             * Applies the text scale to the number, logo, name and program views only when the
             * setting differs from this holder's lastScale, which starts as null. The factor comes
             * from DeviceUtils.safeDivide of the old and new values.
             */
            public static void rescale(final ChannelViewHolder channelViewHolder) {
                final TvSettings tvSettings = new TvSettings(channelViewHolder.view.getContext());
                if (!Float.valueOf(tvSettings.getTextScale()).equals(channelViewHolder.lastScale)) {
                    DeviceUtils.applyTextScale(DeviceUtils.safeDivide(channelViewHolder.lastScale, tvSettings.getTextScale()), Arrays.asList(new View[]{channelViewHolder.numberView, channelViewHolder.logoView, channelViewHolder.nameView, channelViewHolder.programView}));
                    channelViewHolder.lastScale = tvSettings.getTextScale();
                }
            }

            public ChannelViewHolder(final View view) {
                super(view);
            }
        }
    }

    /**
     * Draws the NoChannelsItem row: everything except the name is hidden. An item that is not a
     * HeaderItem shows "???".
     */
    public static final class ChannelPlaceholderPresenter extends androidx.leanback.widget.Presenter
    {
        @Override
        public final void onBindViewHolder(final androidx.leanback.widget.Presenter.ViewHolder viewHolder, final Object o) {
            final View viewById = viewHolder.view.findViewById(R.id.channel_number);
            final View viewById2 = viewHolder.view.findViewById(R.id.channel_logotype);
            final TextView textView = (TextView) viewHolder.view.findViewById(R.id.channel_name);
            final View viewById3 = viewHolder.view.findViewById(R.id.channel_playing);
            final View viewById4 = viewHolder.view.findViewById(R.id.channel_current_program);
            viewById.setVisibility(8);
            viewById2.setVisibility(8);
            textView.setText((o instanceof HeaderItem) ? ((HeaderItem) o).title : "???");
            textView.setVisibility(0);
            viewById3.setVisibility(8);
            viewById4.setVisibility(8);
        }

        @Override
        public final androidx.leanback.widget.Presenter.ViewHolder onCreateViewHolder(final ViewGroup viewGroup) {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.channel_guide_channel, viewGroup, false);
            return new androidx.leanback.widget.Presenter.ViewHolder(view);
        }

        @Override
        public final void onUnbindViewHolder(final androidx.leanback.widget.Presenter.ViewHolder viewHolder) {
        }
    }

    /**
     * Row item for one channel id. channelData is null until the channel is cached, and isPlaying
     * marks the channel in play.
     */
    public static final class ChannelItem extends ItemList.IdentifiedItem
    {
        public ProgramGuideManager.CacheEntry channelData;
        public boolean isPlaying;

        @Override
        public final boolean equals(final Object o) {
            // Equality requires the exact class plus the same id, playing flag and cached entry.
            // Changing either field therefore makes an item compare differently from its earlier
            // copy.
            if (o != null && ChannelItem.class == o.getClass()) {
                final ChannelItem channelItem = (ChannelItem) o;
                if (Objects.equals(this.itemId, channelItem.itemId) && Boolean.valueOf(this.isPlaying).equals(channelItem.isPlaying) && Objects.equals(this.channelData, channelItem.channelData)) {
                    return true;
                }
            }
            return false;
        }

        public ChannelItem(final Long itemId) {
            super(itemId);
        }
    }

    /**
     * Binds ProgramEntry rows. It pulls category colors from the fragment through the holder,
     * builds the state colors for programs on air, and chooses the catch-up, recording and
     * reminder icons.
     */
    public static final class ProgramPresenter extends androidx.leanback.widget.Presenter
    {
        public final EpgItemListHolder listener;

        public ProgramPresenter(final EpgItemListHolder listener) {
            this.listener = listener;
        }

        @Override
        public final void onBindViewHolder(final androidx.leanback.widget.Presenter.ViewHolder viewHolder, final Object o) {
            final ProgramViewHolder programViewHolder = (ProgramViewHolder) viewHolder;
            ProgramViewHolder.rescale(programViewHolder);
            final TextView timeView = programViewHolder.timeView;
            final ColorStateList defaultTextColors = programViewHolder.defaultTextColors;
            final TextView titleView = programViewHolder.titleView;
            final View itemView = programViewHolder.view;
            ColorStateList list = null;
            if (o instanceof ProgramEntry) {
                final ProgramEntry programEntry = (ProgramEntry) o;
                final Long channelId = programEntry.channelId;
                // Colors are looked up by the entry's channelId, while channel rows look them up
                // by the channel's sourceId.
                final ProgramGuideFragment.ColorStateLists categoryColors = this.listener.parent.getCategoryColors(this.listener.itemList.getContext(), channelId);
                if (categoryColors != null) {
                    itemView.setBackgroundTintList(categoryColors.backgroundColors);
                }
                else if (itemView.getBackgroundTintList() != null) {
                    itemView.setBackgroundTintList(null);
                }
                // The start time is unboxed, so every ProgramEntry bound here must have one.
                timeView.setText(DeviceUtils.formatTime(timeView.getContext(), programEntry.startTime.longValue()));
                String title;
                // Placeholder entries show the blocked text even when they carry a program.
                // Entries without a program show the padding text.
                if (programEntry.placeholder) {
                    title = titleView.getContext().getString(R.string.epg_blocked_program);
                }
                else if (programEntry.program != null) {
                    title = programEntry.program.title;
                }
                else {
                    title = titleView.getContext().getString(R.string.epg_padding_program);
                }
                titleView.setText(title);
                if (categoryColors != null) {
                    list = categoryColors.textColors;
                }
                if (programEntry.isOnAir()) {
                    // Programs on air use the primary color when not in any state
                    int activatedColor;
                    int focusedColor;
                    int pressedColor;
                    int selectedColor;
                    if (list != null) {
                        // Each state color is taken from the category colors if present, or else
                        // from the holder defaults. The given fallback is used when the source has
                        // no color for that state.
                        activatedColor = list.getColorForState(new int[] { android.R.attr.state_activated }, itemView.getResources().getColor(R.color.primary));
                        focusedColor = list.getColorForState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed }, -1);
                        pressedColor = list.getColorForState(new int[] { android.R.attr.state_focused, android.R.attr.state_pressed }, -7829368);
                        selectedColor = list.getColorForState(new int[] { android.R.attr.state_selected }, -1);
                    }
                    else {
                        activatedColor = defaultTextColors.getColorForState(new int[] { android.R.attr.state_activated }, itemView.getResources().getColor(R.color.primary));
                        focusedColor = defaultTextColors.getColorForState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed }, -1);
                        pressedColor = defaultTextColors.getColorForState(new int[] { android.R.attr.state_focused, android.R.attr.state_pressed }, -7829368);
                        selectedColor = defaultTextColors.getColorForState(new int[] { android.R.attr.state_selected }, -1);
                    }
                    // ColorStateList returns the first spec that matches, in order: activated,
                    // focused not pressed, focused and pressed, selected. The empty spec matches
                    // any remaining state and gives the primary color.
                    list = new ColorStateList(new int[][] { { android.R.attr.state_activated }, { android.R.attr.state_focused, -android.R.attr.state_pressed }, { android.R.attr.state_focused, android.R.attr.state_pressed }, { android.R.attr.state_selected }, new int[0] }, new int[] { activatedColor, focusedColor, pressedColor, selectedColor, itemView.getResources().getColor(R.color.primary) });
                }
                if (list != null) {
                    timeView.setTextColor(list);
                    titleView.setTextColor(list);
                }
                else {
                    timeView.setTextColor(defaultTextColors);
                    titleView.setTextColor(defaultTextColors);
                }
                int startIcon;
                // Relative drawables put the catch-up icon at the start and the status icon at the
                // end, following the layout direction. An active recording takes precedence over a
                // reminder, and 0 means no drawable.
                if (programEntry.isCatchupAvailable()) {
                    startIcon = R.drawable.catchup_icon;
                }
                else {
                    startIcon = 0;
                }
                final RecordingTimer recording = programEntry.recording;
                int endIcon;
                if (recording != null && recording.isActive == 1) {
                    endIcon = R.drawable.epg_program_rec;
                }
                else if (programEntry.schedule != null) {
                    endIcon = R.drawable.reminder_icon;
                }
                else {
                    endIcon = 0;
                }
                titleView.setCompoundDrawablePadding(programViewHolder.iconPadding);
                titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(startIcon, 0, endIcon, 0);
                return;
            }
            // Other item types only have their text cleared. Colors, tint and icons are left as
            // the previous bind set them.
            timeView.setText(null);
            titleView.setText(null);
        }

        @Override
        public final void onBindViewHolder(final androidx.leanback.widget.Presenter.ViewHolder viewHolder, final Object o, final List<Object> list) {
            for (final Object next : list) {
                if (!(next instanceof Integer) || !(o instanceof ProgramEntry)) {
                    continue;
                }
                final ProgramViewHolder programViewHolder = (ProgramViewHolder) viewHolder;
                if ((int) next != 0) {
                    continue;
                }
                ProgramViewHolder.rescale(programViewHolder);
                return;
            }
            this.onBindViewHolder(viewHolder, o);
        }

        @Override
        public final androidx.leanback.widget.Presenter.ViewHolder onCreateViewHolder(final ViewGroup viewGroup) {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.channel_guide_program, viewGroup, false);
            return new ProgramViewHolder(view);
        }

        @Override
        public final void onUnbindViewHolder(final androidx.leanback.widget.Presenter.ViewHolder viewHolder) {
        }

        /**
         * Holds the time and title views, their default colors taken from the time view, and the
         * icon padding. All are read once at creation.
         */
        public static final class ProgramViewHolder extends androidx.leanback.widget.Presenter.ViewHolder
        {
            public Float lastScale;
            public final TextView timeView;
            public final TextView titleView;
            public final ColorStateList defaultTextColors;
            public final int iconPadding;

            public ProgramViewHolder(final View view) {
                super(view);
                this.timeView = (TextView) view.findViewById(R.id.program_time);
                this.titleView = (TextView) view.findViewById(R.id.program_title);
                this.defaultTextColors = this.timeView.getTextColors();
                this.iconPadding = view.getResources().getDimensionPixelOffset(R.dimen.epg_program_icon_padding);
            }

            /**
             * Rescales the time and title views only when the text scale setting differs from this
             * holder's lastScale, which is null until the first bind.
             */
            public static void rescale(final ProgramViewHolder programViewHolder) {
                final TvSettings tvSettings = new TvSettings(programViewHolder.view.getContext());
                if (!Float.valueOf(tvSettings.getTextScale()).equals(programViewHolder.lastScale)) {
                    DeviceUtils.applyTextScale(DeviceUtils.safeDivide(programViewHolder.lastScale, tvSettings.getTextScale()), Arrays.asList(new View[]{programViewHolder.timeView, programViewHolder.titleView}));
                    programViewHolder.lastScale = tvSettings.getTextScale();
                }
            }
        }
    }
}
