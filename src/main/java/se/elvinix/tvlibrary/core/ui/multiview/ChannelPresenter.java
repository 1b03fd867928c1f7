/*
 * Presents channel cards in a leanback row. Each bound Channel gets a themed VideoCardView with
 * its logo and name, then the program airing now. A ProgramLoadTask looks that program up off the
 * main thread, and programCache reuses it per channel id for up to one minute. Tasks are kept per
 * view holder in programTasks, so onUnbindViewHolder can cancel a load before the holder is
 * reused. A parental rating lock swaps the logo and titles for blocked texts. When a
 * ChannelSelectorFragment is the listener, left and right key presses at the ends of the selected
 * channel row wrap the selection around.
 */
package se.elvinix.tvlibrary.core.ui.multiview;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import ui.cards.VideoCardView;
import app.contenturi.ImageUris;
import app.db.ProgramContract;
import images.ImageSource;
import app.catalog.provider.Channel;
import app.catalog.provider.ContentItem;
import app.catalog.provider.TvRepository;
import app.tvrating.TvRatingManager;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.quanotec.sparkle.R;

public class ChannelPresenter extends Presenter
{
    /**
     * Null when built through the two-argument constructor. The key handler wraps selection only
     * when this is set, and it casts it to ChannelSelectorFragment.
     */
    public final SelectionListener selectorListener;
    public final int cardStyle;
    public final int logoSize;
    /**
     * Holds the load task started for each view holder, so unbinding can cancel it. A later bind
     * of the same holder replaces the entry.
     */
    public final HashMap<Presenter.ViewHolder, ProgramLoadTask> programTasks = new HashMap<>();
    /**
     * Holds the last program found per channel id, with the time it was stored. Newer loads
     * overwrite entries, this class does not remove them, and a null load result leaves the old
     * entry in place.
     */
    public final HashMap<Long, CachedProgram> programCache = new HashMap<>();

    /**
     * Declares nothing; the presenter uses the listener only in a null check before casting it to
     * ChannelSelectorFragment.
     */
    public interface SelectionListener {}

    public ChannelPresenter(FragmentActivity activity, int logoSize)
    {
        // Uses the default channel card style and no selection listener, so key wrap-around stays
        // off.
        this(activity, logoSize, R.style.Theme_TvLibrary_Card_Channel, null);
    }

    public ChannelPresenter(Context activity, int logoSize, int cardStyle, ChannelSelectorActivity.ChannelSelectorFragment listener)
    {
        this.logoSize = logoSize;
        this.cardStyle = cardStyle;
        this.selectorListener = listener;
        TvSettings.applyTheme(activity);
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        // Wraps the parent's context in cardStyle so the card takes the style given to the
        // constructor, which a subclass can set to its own theme.
        ContextThemeWrapper context = new ContextThemeWrapper(parent.getContext(), cardStyle);
        VideoCardView view = new VideoCardView(context);
        view.setMainImageAdjustViewBounds(true);
        return new Presenter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final Presenter.ViewHolder holder, Object item)
    {
        // Items other than Channel are left unbound.
        if (item instanceof Channel)
        {
            final View view = holder.view;
            final Context context = view.getContext();
            final TvRepository dataManager = new TvRepository(context);
            final TvSettings settings = new TvSettings(context);
            final Channel channel = (Channel) item;
            final String channelLogoUrl = channel.logotype;
            final Long sourceId = channel.sourceId;
            final Long id = channel.id;
            CachedProgram cachedProgram = programCache.get(id);
            final ContentItem program = cachedProgram != null ? cachedProgram.program : null;
            // The lock check uses the cached program, which may be absent or up to a minute old.
            // The lock decided here is also passed to the later program binding.
            final boolean locked = TvRatingManager.getInstance().isEnabled(context) && TvRatingManager.getInstance().isRatingListBlocked(context, ContentHelper.getChannelCategoryNames(context, channel, program));
            final String cornerText = getSubtitle(channel);
            final VideoCardView card = (VideoCardView) view;
            card.setTag(item);
            card.setAccentColor(settings.getSourceColorValue(sourceId.intValue()));
            // Placeholder title until a program is bound; a locked channel shows the blocked text
            // instead.
            card.setTitleText(context.getString(locked ? R.string.epg_blocked_program : R.string.epg_padding_program));
            card.setProgressBar(null);
            // The content line is HTML: an optional subtitle prefix "X - " plus the channel name
            // filtered by the source's pattern settings, both HTML-encoded. The base getSubtitle
            // returns null, so a prefix appears only when a subclass returns text and channel
            // numbers are enabled.
            card.setContentText(Html.fromHtml((settings.isEpgShowChannelNumber() && cornerText != null ? TextUtils.htmlEncode(cornerText) + " - " : "") + (locked ? context.getString(R.string.epg_blocked_channel) : TextUtils.htmlEncode(DeviceUtils.extractByPattern(channel.displayName, settings.getChannelDisplayNameFilter(sourceId.intValue()), settings.getChannelNamePattern(sourceId.intValue()), "")))));
            // Filters and the overlay are reset because view holders are reused; without this a
            // previous channel's tint or logo overlay would remain.
            card.getMainImageView().clearColorFilter();
            card.getLogoImageView().clearColorFilter();
            card.setOverlayVisible(false);

            if (locked)
                card.setMainImage(context.getDrawable(R.drawable.locked));
            else if (channelLogoUrl != null)
            {
                // A logotypeStyle of 1 tints the logo with the shared color matrix; other values
                // and null leave it untinted.
                if (channel.logotypeStyle != null && channel.logotypeStyle == 1)
                    card.getMainImageView().setColorFilter(new ColorMatrixColorFilter(SettingsStore.colorMatrix));
                // The Glide signature is the key from getEpgSyncKeyOr with the channel's
                // lastUpdated, so a new key makes Glide load the logo again instead of reusing its
                // cache. The size is capped to the logo thumbnail dimensions, and a failure shows
                // the default channel drawable.
                com.bumptech.glide.Glide.with(context).load(new ImageSource(ImageUris.buildChannelActionUri(logoSize, id), channelLogoUrl)).apply(new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(DeviceUtils.getEpgSyncKeyOr(context, channel.lastUpdated))).override(context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width), context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height)).fitCenter().error(R.drawable.channel)).into(card.getMainImageView());
            }
            else
                card.setMainImage(context.getDrawable(R.drawable.channel));

            // Reloads when nothing is cached or the entry is over a minute old. Example: an entry
            // stored 90,000 ms ago is older than now minus 60,000, so a task runs; one stored
            // 30,000 ms ago binds from the cache at once.
            if (cachedProgram == null || cachedProgram.cachedAt < System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1))
            {
                ProgramLoadTask task = new ProgramLoadTask(dataManager, id)
                {
                    @Override
                    public void onPostExecute(Object result)
                    {
                        // A null result is not cached, which keeps any older entry, and
                        // bindProgram returns early for it.
                        ContentItem program = (ContentItem) result;
                        try
                        {
                            if (program != null)
                                programCache.put(channel.id, new CachedProgram(program));

                            // Binds with the locked value computed when the card was bound. Any
                            // exception thrown while binding is dropped.
                            bindProgram(card, channel, program, locked);
                        }
                        catch (Exception e) {}
                    }
                };
                // Registered before execute so onUnbindViewHolder can find and cancel the task.
                programTasks.put(holder, task);
                task.execute();
            }
            else
                bindProgram(card, channel, cachedProgram.program, locked);

            // Each bind installs a new key listener, replacing the previous one.
            view.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        switch (event.getKeyCode())
                        {
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                if (selectorListener != null)
                                {
                                    int direction;
                                    // In right-to-left layouts the D-pad right key moves
                                    // backwards, so right gives -1 and left gives +1;
                                    // left-to-right is the reverse.
                                    if (holder.view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                                        direction = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? -1 : 1;
                                    else
                                        direction = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
                                    ChannelSelectorActivity.ChannelSelectorFragment baseGridView = (ChannelSelectorActivity.ChannelSelectorFragment) selectorListener;
                                    // A value of -1 means no row is selected, and the key is left
                                    // to normal focus handling.
                                    final int rowIndex = baseGridView.getSelectedPosition();
                                    if (rowIndex >= 0)
                                    {
                                        ChannelSelectorActivity.ChannelSelectorFragment.ChannelAdapter gridAdapter = baseGridView.channelAdapter;
                                        RecyclerView rowsView = baseGridView.getVerticalGridView();
                                        // The row at rowIndex is treated as a ListRowPresenter
                                        // row, and its grid gives the selected item index.
                                        HorizontalGridView gridView = ((ListRowPresenter.ViewHolder) (rowsView == null ? null : baseGridView.getRowViewHolder(rowIndex))).getGridView();
                                        int index = gridView.getSelectedPosition();
                                        // Wrap the selection around at both ends of the row
                                        boolean hasWrappedAround = false;
                                        // Example with 8 channels: index 0 with direction -1 jumps
                                        // to 7, and index 7 with +1 jumps to 0. Any other index
                                        // lets focus move normally.
                                        if (index == 0 && direction < 0)
                                        {
                                            index = gridAdapter.pendingItems.size() - 1;
                                            hasWrappedAround = true;
                                        }
                                        else if (index == gridAdapter.pendingItems.size() - 1 && direction > 0)
                                        {
                                            index = 0;
                                            hasWrappedAround = true;
                                        }

                                        if (hasWrappedAround)
                                        {
                                            // Selects the wrapped index without smooth scrolling,
                                            // so the row jumps straight to the other end, and
                                            // consumes the key.
                                            final ListRowPresenter.SelectItemViewHolderTask smoothScrollOptions = new ListRowPresenter.SelectItemViewHolderTask(index);
                                            smoothScrollOptions.setSmoothScroll(false);
                                            baseGridView.setSelectedPosition(rowIndex, true, smoothScrollOptions);
                                            return true;
                                        }
                                    }
                                }
                            // The D-pad cases fall through to here when nothing wrapped, and the
                            // method then returns false.
                            default:
                                break;
                        }
                    }
                    // Returning false lets leanback handle the key.
                    return false;
                }
            });
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder holder)
    {
        // Cancelling allows interruption. A cancelled AsyncTask skips onPostExecute, so a reused
        // card is not bound with another channel's program.
        ProgramLoadTask task = programTasks.get(holder);
        if (task != null)
        {
            task.cancel(true);
            programTasks.remove(holder);
        }
    }

    /**
     * Hook for the text shown before the channel name; null, as here, means no prefix.
     */
    public String getSubtitle(Channel channel)
    {
        return null;
    }

    /**
     * Sets the program title and a progress bar. When the program is not blocked and has a preview
     * URI, it shows the preview as the main image and moves the channel logo to the overlay. It
     * returns at once for a null program.
     */
    public final void bindProgram(final VideoCardView card, final Channel channel, ContentItem program, final boolean blocked)
    {
        if (program == null)
            return;

        final Long startTime = program.sortKey;
        final Long endTime = program.durationMillis;
        final String previewUri = program.previewVideoUri;
        final Context context = card.getContext();
        card.setTitleText(blocked ? context.getString(R.string.epg_blocked_program) : program.title);
        // Progress is the time elapsed since sortKey as a percentage of the span from sortKey to
        // durationMillis. Example: sortKey 1,000, durationMillis 5,000 and now 3,000 give 2,000 ×
        // 100 / 4,000 = 50; later times are capped at 100.
        final int progress = (int) ((System.currentTimeMillis() - startTime) * 100.0F / (endTime - startTime));
        card.setProgressBar(Math.min(100, progress));

        if (!blocked && !TextUtils.isEmpty(previewUri))
        {
            Uri programUri = ImageUris.buildProgramActionUri(logoSize, program.rowId);
            // The preview is keyed by its URI, sized to the program thumbnail dimensions and
            // center-cropped; a failure shows the channel drawable.
            com.bumptech.glide.Glide.with(context).load(new ImageSource(programUri, previewUri)).apply(new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(previewUri)).override(context.getResources().getDimensionPixelSize(R.dimen.program_thumbnail_max_width), context.getResources().getDimensionPixelSize(R.dimen.program_thumbnail_max_height)).centerCrop().error(R.drawable.channel)).into(card.getMainImageView());

            if (channel != null && !TextUtils.isEmpty(channel.logotype))
            {
                // The overlay is shown only when both a preview and a logo exist; otherwise it
                // stays hidden from the reset in onBindViewHolder.
                card.setOverlayVisible(true);
                if (channel.logotypeStyle != null && channel.logotypeStyle == 1)
                    card.getLogoImageView().setColorFilter(new ColorMatrixColorFilter(SettingsStore.colorMatrix));
                // Uses the same logo signature as the main-image load, but loads into the
                // overlay's logo view and has no error drawable.
                com.bumptech.glide.Glide.with(context).load(new ImageSource(ImageUris.buildChannelActionUri(logoSize, channel.id), channel.logotype)).apply(new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(DeviceUtils.getEpgSyncKeyOr(context, channel.lastUpdated))).override(context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width), context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height)).fitCenter()).into(card.getLogoImageView());
            }
        }
    }

    /**
     * Pairs a program with the wall-clock time it was stored, which onBindViewHolder compares
     * against a one-minute age limit.
     */
    public static final class CachedProgram
    {
        public final ContentItem program;
        public final long cachedAt;

        public CachedProgram(ContentItem program)
        {
            this.program = program;
            cachedAt = System.currentTimeMillis();
        }
    }

    /**
     * Looks up the current program for one channel in the background; onBindViewHolder overrides
     * onPostExecute to cache and bind the result.
     */
    public static class ProgramLoadTask extends AsyncTask
    {
        public final WeakReference<TvRepository> dataManager;
        public final long channelId;
        private final TvRepository repository;

        public ProgramLoadTask(TvRepository dataManager, long channelId)
        {
            // Also held strongly, so the repository stays alive until the task has run. A cleared
            // reference yields null.
            this.dataManager = new WeakReference<>(dataManager);
            this.repository = dataManager;
            this.channelId = channelId;
        }

        @Override
        public Object doInBackground(Object[] voids)
        {
            // Returns null without querying if the task was cancelled before it ran.
            TvRepository dataManager = this.dataManager.get();
            if (dataManager != null && !isCancelled())
            {
                long now = System.currentTimeMillis();
                // The start and end of the time range are both now, which asks for the program
                // covering this instant.
                return dataManager.getRecording(ProgramContract.buildChannelTimeUri(channelId, now, now));
            }
            return null;
        }
    }
}
