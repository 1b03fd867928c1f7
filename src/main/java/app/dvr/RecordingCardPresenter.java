/*
 * Binds ChannelItem objects to VideoCardView cards in recording rows. The constructor fixes the
 * action id used in image URIs, the card theme and whether a date prefix is added.
 * onBindViewHolder composes the title, subtitle and progress, then picks one image source: a lock
 * icon, a recording image, a channel logotype or a default drawable.
 */
package app.dvr;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import java.util.Locale;

import app.catalog.provider.Channel;
import app.catalog.provider.ChannelItem;
import app.catalog.provider.TvRepository;
import app.contenturi.ImageUris;
import images.ImageSource;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;
import app.text.StringUtils;
import app.tvrating.TvRatingManager;
import se.quanotec.sparkle.R;
import ui.cards.VideoCardView;

public final class RecordingCardPresenter extends Presenter {
    public final int actionId;
    public final boolean showChannelName;
    public final int themeResId;

    /**
     * Uses the DVR card theme and adds no date prefix to the content text.
     */
    public RecordingCardPresenter(int actionId) {
        this(actionId, R.style.Theme_TvLibrary_Card_DvrItem, false);
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // Items of any other type are ignored, so a recycled card keeps whatever it last showed.
        if (item instanceof ChannelItem) {
            ChannelItem channelItem = (ChannelItem) item;
            Long startTime = channelItem.startTime;
            String contentText = channelItem.contentRating;
            Long releaseTime = channelItem.releaseTime;
            Long sequenceNumber = channelItem.sequenceNumber;
            Long endTime = channelItem.endTime;
            Context context = viewHolder.view.getContext();
            TvSettings tvSettings = new TvSettings(context);
            boolean isRatingBlocked = TvRatingManager.getInstance().isRatingBlocked(context, channelItem.previewVideoUri);
            String title = channelItem.description;
            if (title == null) {
                title = "";
            }
            // Appends endTime after the season label, then releaseTime after the episode label,
            // and the comma goes before whichever comes first. For "News" with 3 and 5 the title
            // becomes "News, <season>3 <episode>5"; with only 5 it is "News, <episode>5".
            if (endTime != null) {
                title = String.format(Locale.getDefault(), "%s, %s%d", title, context.getString(R.string.recording_details_season), endTime);
            }
            if (releaseTime != null) {
                title = String.format(Locale.getDefault(), "%s%s %s%d", title, endTime == null ? "," : "", context.getString(R.string.recording_details_episode), releaseTime);
            }
            String thumbnailUri = channelItem.thumbnailUri;
            if (thumbnailUri != null) {
                // thumbnailUri is appended to the title as text after a dash; it is not loaded as
                // an image.
                title = StringUtils.concat(title, " - ", thumbnailUri);
            }
            // When showChannelName is set, the content text gets the formatted sortKey date and a
            // bullet in front of it.
            if (this.showChannelName) {
                contentText = StringUtils.concat(DeviceUtils.formatDateTime(context, channelItem.sortKey), " \u2022 ", contentText);
            }
            VideoCardView videoCardView = (VideoCardView) viewHolder.view;
            videoCardView.animateAlpha(tvSettings.getTextScale());
            videoCardView.setTag(item);
            videoCardView.setAccentColor(tvSettings.getAccentColor(channelItem.programId.intValue()));
            // The title is HTML-escaped before Html.fromHtml, so markup characters in it show
            // literally. A blocked rating replaces the title and hides the content text.
            videoCardView.setTitleText(Html.fromHtml(isRatingBlocked ? context.getString(R.string.epg_blocked_program) : title != null ? TextUtils.htmlEncode(title) : ""));
            videoCardView.setContentText(isRatingBlocked ? null : contentText);
            // Progress is weight*100/startTime, capped at 100: weight 30 with startTime 120 gives
            // 25. Because the division is in float, a startTime of 0 with a positive weight gives
            // 100 instead of throwing.
            videoCardView.setProgressBar((channelItem.weight != null && startTime != null) ? Integer.valueOf(Math.min(100, (int) ((channelItem.weight.longValue() * 100.0f) / startTime.longValue()))) : null);
            // Cards are recycled, so the earlier color filter and any pending Glide load are
            // cleared first. Otherwise an older image or filter could show on this item.
            videoCardView.getMainImageView().clearColorFilter();
            com.bumptech.glide.Glide.with(context).clear(videoCardView.getMainImageView());
            if (isRatingBlocked) {
                videoCardView.setMainImage(context.getDrawable(R.drawable.locked));
            } else if (channelItem.releaseYear != null) {
                com.bumptech.glide.Glide.with(context).load(ImageUris.buildRecordingActionUri(this.actionId, channelItem.rowId)).apply(new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(channelItem.lastPlaybackPosition)).centerCrop().placeholder(R.drawable.recording).error(R.drawable.recording)).into(videoCardView.getMainImageView());
            } else if (sequenceNumber != null) {
                Channel channelInfoById = new TvRepository(context).getChannelInfoById(sequenceNumber);
                if (channelInfoById != null) {
                    Integer disabled = channelInfoById.logotypeStyle;
                    if (disabled != null && disabled.intValue() == 1) {
                        videoCardView.getMainImageView().setColorFilter(new ColorMatrixColorFilter(SettingsStore.colorMatrix));
                    }
                }
                // The logotype is fitted inside the maximum logo dimensions. Its cache signature
                // comes from getEpgSyncKeyOr, using the channel's lastUpdated value or null when
                // the channel is unknown.
                com.bumptech.glide.Glide.with(context).load(new ImageSource(ImageUris.buildChannelActionUri(this.actionId, sequenceNumber), channelInfoById != null ? channelInfoById.logotype : null)).apply(new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(DeviceUtils.getEpgSyncKeyOr(context, channelInfoById != null ? channelInfoById.lastUpdated : null))).override(context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width), context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height)).centerInside().placeholder(R.drawable.recording).error(R.drawable.recording)).into(videoCardView.getMainImageView());
            } else {
                videoCardView.setMainImage(context.getDrawable(R.drawable.recording));
            }
        }
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        // The wrapper built from themeResId gets TvSettings.applyTheme before the card is created,
        // so the card is built with that theme already applied.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(viewGroup.getContext(), this.themeResId);
        TvSettings.applyTheme(contextThemeWrapper);
        VideoCardView videoCardView = new VideoCardView(contextThemeWrapper);
        videoCardView.setMainImageAdjustViewBounds(true);
        return new Presenter.ViewHolder(videoCardView);
    }

    public RecordingCardPresenter(int actionId, int themeResId, boolean showChannelName) {
        this.actionId = actionId;
        this.showChannelName = showChannelName;
        this.themeResId = themeResId;
    }
}
