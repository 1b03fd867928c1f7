/*
 * Leanback presenter that renders content items as VideoCardView cards for DVR program rows.
 * Binding sets the card's accent color from the item's category, a progress bar while the program
 * is airing, a title and a day and time range, and then a main image. That image is a lock
 * drawable for a blocked channel, otherwise the program preview loaded by Glide, or, when there is
 * no preview, the channel logo loaded by Glide with an optional color filter. The imageType given
 * at construction goes into every image URI built for Glide.
 */
package app.dvr;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import ui.cards.VideoCardView;
import app.catalog.provider.Channel;
import app.catalog.provider.ContentItem;
import app.catalog.provider.TvRepository;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;
import app.contenturi.ImageUris;
import images.ImageSource;
import app.settings.TvSettings;

import java.util.Locale;

import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.quanotec.sparkle.R;

public final class ProgramCardPresenter extends Presenter {

    /**
     * Passed unchanged to ImageUris when building both channel and program image URIs.
     */
    public final int imageType;

    public ProgramCardPresenter(androidx.fragment.app.FragmentActivity activity, int imageType) {
        this.imageType = imageType;
        // Applies the app theme to the hosting activity as a side effect of constructing the
        // presenter.
        TvSettings.applyTheme(activity);
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // Items of any other type are not bound, so a recycled card keeps whatever it showed
        // before.
        if (item instanceof ContentItem) {
            ContentItem program = (ContentItem) item;
            Long channelId = program.channelId;
            String previewUri = program.previewVideoUri;
            // durationMillis and sortKey serve as the program's end and start and are compared
            // with System.currentTimeMillis(), so they are handled as epoch milliseconds; a null
            // in either throws on unboxing.
            Long programEnd = program.durationMillis;
            Long programStart = program.sortKey;

            Context context = viewHolder.view.getContext();
            boolean isChannelLocked = ContentHelper.isChannelLocked(context, program);

            long now = System.currentTimeMillis();
            SettingsStore settings = new TvSettings(context);
            VideoCardView cardView = (VideoCardView) viewHolder.view;
            cardView.setTag(item);
            // categoryId is unboxed here, so a null category throws.
            cardView.setAccentColor(settings.getSourceColorValue(program.categoryId.intValue()));

            // Example: start 1000, end 5000, now 2000 gives 1000 * 100 / 4000 = 25 percent;
            // Math.min caps the value at 100.
            if (programStart <= now && programEnd > now) {
                int progress = (int) ((now - programStart) * 100.0f / (programEnd - programStart));
                cardView.setProgressBar(Math.min(100, progress));
            } else {
                // Passing null removes any progress bar left from a previous binding of this card.
                cardView.setProgressBar(null);
            }

            cardView.setTitleText(isChannelLocked ? context.getString(R.string.epg_blocked_program) : program.title);
            Locale locale = Locale.getDefault();
            String dateTimeInterval = DeviceUtils.formatDayMonth(programStart) + ", " +
                    DeviceUtils.formatTime(context, programStart) + " - " +
                    DeviceUtils.formatTime(context, programEnd);
            // The interval goes through Html.fromHtml, so any markup in the formatted parts is
            // interpreted rather than shown literally.
            cardView.setContentText(Html.fromHtml(dateTimeInterval));

            // Cleared on every bind because the logo color filter set below would otherwise carry
            // over to the next item shown in this card.
            cardView.getMainImageView().clearColorFilter();

            if (isChannelLocked) {
                cardView.setMainImage(context.getDrawable(R.drawable.locked));
            } else {
                if (previewUri == null) {
                    if (channelId != null) {
                        Channel info = new TvRepository(context).getChannelInfoById(channelId);

                        if (info != null) {
                            Integer grayscale = info.logotypeStyle;
                            // Only a logotypeStyle of exactly 1 applies SettingsStore.colorMatrix;
                            // null or other values leave the image unfiltered.
                            if (grayscale != null && grayscale == 1) {
                                cardView.getMainImageView().setColorFilter(new ColorMatrixColorFilter(SettingsStore.colorMatrix));
                            }
                        }
                        // Glide still loads when the channel lookup returns null; the logo URL is
                        // then null and the cache key falls back through getEpgSyncKeyOr.
                        com.bumptech.glide.RequestManager glide = com.bumptech.glide.Glide.with(context);
                        Uri uri = ImageUris.buildChannelActionUri(imageType, channelId);
                        String logoUrl = info != null ? info.logotype : null;
                        // The Glide signature comes from getEpgSyncKeyOr with the channel's
                        // lastUpdated, so a cached logo is reused until that key changes.
                        glide.load(new ImageSource(uri, logoUrl))
                                .apply(new com.bumptech.glide.request.RequestOptions()
                                        .signature(new com.bumptech.glide.signature.ObjectKey(DeviceUtils.getEpgSyncKeyOr(context, info != null ? info.lastUpdated : null)))
                                        .override(context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_width),
                                                context.getResources().getDimensionPixelSize(R.dimen.logotype_thumbnail_max_height))
                                        .centerInside()
                                        .placeholder(R.drawable.channel)
                                        .error(R.drawable.channel))
                                .into(cardView.getMainImageView());
                    } else {
                        // No preview and no channel id: the default channel drawable is shown
                        // without a Glide request.
                        cardView.setMainImage(context.getDrawable(R.drawable.channel));
                    }
                } else {
                    // Previews use the preview URI itself as cache signature and the program
                    // thumbnail size limits instead of the logotype ones.
                    com.bumptech.glide.Glide.with(context).load(new ImageSource(ImageUris.buildProgramActionUri(imageType, program.rowId), previewUri))
                            .apply(new com.bumptech.glide.request.RequestOptions()
                                    .signature(new com.bumptech.glide.signature.ObjectKey(previewUri))
                                    .override(context.getResources().getDimensionPixelSize(R.dimen.program_thumbnail_max_width),
                                            context.getResources().getDimensionPixelSize(R.dimen.program_thumbnail_max_height))
                                    .centerInside()
                                    .placeholder(R.drawable.channel)
                                    .error(R.drawable.channel))
                            .into(cardView.getMainImageView());
                }
            }
        }
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The card is themed with the DVR program card style through a ContextThemeWrapper over
        // the parent's context.
        VideoCardView cardView = new VideoCardView(new ContextThemeWrapper(parent.getContext(), R.style.Theme_TvLibrary_Card_DvrItem_Program));
        cardView.setMainImageAdjustViewBounds(true);
        return new Presenter.ViewHolder(cardView);
    }

    /**
     * Nothing is released here; the next bind overwrites the card's tag, text, progress bar,
     * filter and image.
     */
    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }
}
