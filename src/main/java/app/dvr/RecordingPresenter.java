/*
 * Binds recording timers to video cards: it builds a season and episode title, tints the card by
 * source, and picks an image from the timer thumbnail, the channel logo or a default drawable.
 * Rating-blocked timers show a lock image and a blocked label instead. Items that are not timers
 * are left unbound.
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

import com.bumptech.glide.Glide;

import java.util.Locale;

import ui.cards.VideoCardView;
import app.catalog.provider.Channel;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import images.ImageSource;
import app.tvrating.TvRatingManager;
import app.settings.TvSettings;
import app.contenturi.ImageUris;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;

import se.quanotec.sparkle.R;

public final class RecordingPresenter extends Presenter {

	public final int actionId;

	public RecordingPresenter(int actionId) {
		super();
		this.actionId = actionId;
	}

	@Override
	public final void onBindViewHolder(ViewHolder vh, Object item) {
		if (!(item instanceof RecordingTimer)) {
			// If the object is not a RecordingTimer, do not proceed.
			return;
		}

		RecordingTimer timer = (RecordingTimer) item;

		Long episodeNumber = timer.episodeDisplayNumber;
		Long channelId = timer.channelId;
		Long seasonNumber = timer.seasonDisplayNumber;

		Context context = vh.view.getContext();
		TvSettings helper = new TvSettings(context);

		final boolean isBlocked = TvRatingManager.getInstance().isRatingBlocked(context, timer.contentRating);

		String title = timer.title;
		// With title News, season 2 and episode 5 the steps below give News, {season label}2
		// {episode label}5; with no season the comma moves before the episode part, as News,
		// {episode label}5. An episode title is then appended after a dash.
		if (seasonNumber != null) {
			title = String.format(Locale.getDefault(), "%s, %s%d", title,
					context.getString(R.string.recording_details_season),
					seasonNumber);
		}
		if (episodeNumber != null) {
			title = String.format(Locale.getDefault(), "%s%s %s%d", title,
					(seasonNumber != null) ? "" : ",",
					context.getString(R.string.recording_details_episode),
					episodeNumber);
		}
		if (timer.episodeTitle != null) {
			title = title + " - " + timer.episodeTitle;
		}

		VideoCardView card = (VideoCardView) vh.view;
		card.animateAlpha(helper.getTextScale());
		card.setTag(item);
		// sourceId is unboxed, so every timer bound here must carry a source id.
		card.setAccentColor(helper.getSourceColor(timer.sourceId.intValue()));
		String titleText = "";
		if (isBlocked) {
			titleText = context.getString(R.string.epg_blocked_program);
		} else if (title != null) {
			// The title is HTML-encoded before Html.fromHtml so characters such as < or & in it
			// show literally instead of being read as markup.
			titleText = TextUtils.htmlEncode(title);
		}
		card.setTitleText(Html.fromHtml(titleText));
		if (isBlocked) {
			card.setMainImage(context.getDrawable(R.drawable.locked));
		} else if (timer.thumbnailUri != null) {
			// The thumbnail is loaded by the timer's row id with the action id as a query
			// parameter; the EPG sync key is the cache signature, so Glide fetches it again
			// whenever that key changes.
			Glide.with(context)
					.load(ContentUris.withAppendedId(ImageUris.timerUri, timer.id).buildUpon()
							.appendQueryParameter("action_id", String.valueOf(actionId))
							.build())
					.apply(new com.bumptech.glide.request.RequestOptions()
							.signature(new com.bumptech.glide.signature.ObjectKey(DeviceUtils.getEpgSyncKey(vh.view.getContext())))
							.centerCrop()
							.placeholder(R.drawable.timer)
							.error(R.drawable.timer))
					.into(card.getMainImageView());
		} else if (channelId != null) {
			Channel channel = new TvRepository(context).getChannelInfoById(channelId);

			// Logos of style 1 get the color matrix filter. The channel may be missing, in which
			// case the logo source is null and the sync key is taken without a last-update time.
			if (channel != null && channel.logotypeStyle != null && channel.logotypeStyle == 1) {
				card.getMainImageView()
						.setColorFilter(new ColorMatrixColorFilter(SettingsStore.colorMatrix));
			}

			// The logo is decoded no larger than the thumbnail dimensions and fitted inside the
			// card without cropping, unlike the thumbnail, which is center-cropped.
			Glide.with(context)
					.load(new ImageSource(
							ImageUris.buildChannelActionUri(actionId, channelId),
							channel != null ? channel.logotype : null))
					.apply(new com.bumptech.glide.request.RequestOptions()
							.signature(new com.bumptech.glide.signature.ObjectKey(DeviceUtils.getEpgSyncKeyOr(vh.view.getContext(), channel != null ? channel.lastUpdated : null)))
							.override(context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width),
									context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height))
							.centerInside()
							.placeholder(R.drawable.timer)
							.error(R.drawable.timer))
					.into(card.getMainImageView());
		} else {
			card.setMainImage(context.getDrawable(R.drawable.timer));
		}
	}

	@Override
	public final ViewHolder onCreateViewHolder(ViewGroup parent) {
		ContextThemeWrapper context = new ContextThemeWrapper(parent.getContext(), R.style.Theme_TvLibrary_Card_DvrItem);
		TvSettings.applyTheme(context);

		VideoCardView card = new VideoCardView(context);
		card.setMainImageAdjustViewBounds(true);
		return new ViewHolder(card);
	}

	@Override
	public final void onUnbindViewHolder(ViewHolder vh) {
	}
}
