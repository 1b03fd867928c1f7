/*
 * Binds RecordingSchedule objects to VideoCardView cards in timer rows. The constructor applies
 * the app theme to the host activity and keeps the action id used in image URIs.
 * onCreateViewHolder builds a card under the DVR card theme. onBindViewHolder sets the title and
 * accent color, then picks the image: a lock icon for blocked ratings, the schedule's own image,
 * the channel logotype or the default timer drawable.
 */
package app.dvr;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import app.catalog.provider.Channel;
import app.catalog.provider.RecordingSchedule;
import app.catalog.provider.TvRepository;
import app.contenturi.ImageUris;
import images.ImageSource;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;
import app.tvrating.TvRatingManager;
import se.quanotec.sparkle.R;
import ui.cards.VideoCardView;

public final class TimerCardPresenter extends Presenter {
    public final int actionId;

    public TimerCardPresenter(androidx.fragment.app.FragmentActivity activity, int actionId) {
        this.actionId = actionId;
        TvSettings.applyTheme(activity);
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // Items of any other type are ignored and leave the card as it was.
        if (item instanceof RecordingSchedule) {
            RecordingSchedule recordingSchedule = (RecordingSchedule) item;
            Long channelId = recordingSchedule.channelId;
            Context context = viewHolder.view.getContext();
            TvSettings tvSettings = new TvSettings(context);
            boolean isRatingBlocked = TvRatingManager.getInstance().isRatingBlocked(context, recordingSchedule.contentRating);
            VideoCardView videoCardView = (VideoCardView) viewHolder.view;
            videoCardView.animateAlpha(tvSettings.getTextScale());
            videoCardView.setTag(item);
            // The accent color is chosen from sourceId, which must be non-null or the unboxing
            // throws.
            videoCardView.setAccentColor(tvSettings.getAccentColor(recordingSchedule.sourceId.intValue()));
            videoCardView.setTitleText(Html.fromHtml(isRatingBlocked ? context.getString(R.string.epg_blocked_program) : recordingSchedule.title != null ? TextUtils.htmlEncode(recordingSchedule.title) : ""));
            // Cards are reused, so pending Glide loads and any color filter from an earlier
            // binding are cleared before the new image is chosen.
            com.bumptech.glide.Glide.with(context).clear(videoCardView.getMainImageView());
            videoCardView.getMainImageView().clearColorFilter();
            if (isRatingBlocked) {
                videoCardView.setMainImage(context.getDrawable(R.drawable.locked));
            } else if (recordingSchedule.thumbnailUri != null) {
                com.bumptech.glide.Glide.with(context).load(ContentUris.withAppendedId(ImageUris.scheduleUri, recordingSchedule.id).buildUpon().appendQueryParameter("action_id", String.valueOf(this.actionId)).build()).apply(new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(DeviceUtils.getEpgSyncKey(context))).centerCrop().placeholder(R.drawable.timer).error(R.drawable.timer)).into(videoCardView.getMainImageView());
            } else if (channelId != null) {
                Channel channelInfoById = new TvRepository(context).getChannelInfoById(channelId);
                if (channelInfoById != null) {
                    Integer disabled = channelInfoById.logotypeStyle;
                    if (disabled != null && disabled.intValue() == 1) {
                        videoCardView.getMainImageView().setColorFilter(new ColorMatrixColorFilter(SettingsStore.colorMatrix));
                    }
                }
                // The cache signature comes from getEpgSyncKeyOr, using the channel's lastUpdated
                // value or null when the channel is unknown.
                com.bumptech.glide.Glide.with(context).load(new ImageSource(ImageUris.buildChannelActionUri(this.actionId, channelId), channelInfoById != null ? channelInfoById.logotype : null)).apply(new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(DeviceUtils.getEpgSyncKeyOr(context, channelInfoById != null ? channelInfoById.lastUpdated : null))).override(context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width), context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height)).centerInside().placeholder(R.drawable.timer).error(R.drawable.timer)).into(videoCardView.getMainImageView());
            } else {
                videoCardView.setMainImage(context.getDrawable(R.drawable.timer));
            }
        }
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        // Unlike RecordingCardPresenter, this card's context is not passed through
        // TvSettings.applyTheme.
        VideoCardView videoCardView = new VideoCardView(new ContextThemeWrapper(viewGroup.getContext(), R.style.Theme_TvLibrary_Card_DvrItem));
        videoCardView.setMainImageAdjustViewBounds(true);
        return new Presenter.ViewHolder(videoCardView);
    }
}
