/*
 * Leanback presenter that shows series as VideoCardView cards. Binding fills in the title, accent
 * colour, watched mark and image, loading the image with Glide into the card's main image view and
 * keeping each request target in glideTargets, keyed by the series. Unbinding finds the series
 * through the card's tag and clears that target. Locked series show a blocked title and a lock
 * image and start no image request.
 */
package app.calrarex;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.HashMap;

import ui.cards.VideoCardView;
import app.catalog.provider.Series;
import app.contenturi.ImageUris;
import images.ImageSource;
import se.elvinix.tvlibrary.core.data.ContentHelper;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;

import se.quanotec.sparkle.R;

public class SeriesCardPresenter extends Presenter {
    public final TvSettings settings;
    /**
     * Holds one Glide target per bound Series. Entries are added only for cards whose image goes
     * through Glide, and are removed on unbind.
     */
    public final HashMap glideTargets = new HashMap<>();

    public SeriesCardPresenter(Context context) {
        this.settings = new TvSettings(context);
        TvSettings.applyTheme(context);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object obj) {
        if (obj instanceof Series) {
            Series series = (Series) obj;
            String imageUrl = series.image;
            Long sourceId = series.sourceId;
            View view = viewHolder.view;
            boolean isSeriesCategoryLocked = ContentHelper.isSeriesCategoryLocked(view.getContext(), series);
            VideoCardView videoCardView = (VideoCardView) view;
            videoCardView.animateAlpha(this.settings.getTextScale());
            // The tag stores the bound series so that onUnbindViewHolder can find its Glide
            // target.
            videoCardView.setTag(obj);
            // Cards without a source id get a null accent colour; otherwise the colour is picked
            // using the source id as an index.
            videoCardView.setAccentColor(sourceId != null ? this.settings.getColorForIndex(sourceId.intValue()) : null);
            // A real title is HTML-escaped and then parsed with Html.fromHtml, so markup in a
            // title shows as plain text, while the blocked string from resources is parsed as
            // HTML. A null title becomes an invisible one-character placeholder.
            videoCardView.setTitleText(Html.fromHtml(isSeriesCategoryLocked ? view.getContext().getString(R.string.series_blocked) : TextUtils.htmlEncode(series.title != null ? series.title : "\u200b")));
            videoCardView.setWatched(Boolean.TRUE.equals(series.watched));
            // The locked branch sets a fixed drawable and makes no Glide request, so glideTargets
            // gets no entry for this series.
            if (isSeriesCategoryLocked) {
                videoCardView.setMainImage(view.getContext().getDrawable(R.drawable.locked));
            } else {
                if (imageUrl != null) {
                    // The image source pairs the series' content URI, built from its id, with the
                    // remote image URL.
                    ImageSource imageSource = new ImageSource(ContentUris.withAppendedId(ImageUris.seriesUri, series.id), imageUrl);
                    RequestBuilder<Drawable> request = Glide.with(view.getContext()).load(imageSource);
                    com.bumptech.glide.request.BaseRequestOptions<com.bumptech.glide.request.RequestOptions> options = new com.bumptech.glide.request.RequestOptions();
                    // The cache key combines the source id (-1 when absent), the image URL and the
                    // series' lastUpdated value, and serves as the Glide signature; a changed
                    // lastUpdated therefore makes Glide load the image again instead of reusing
                    // the cached copy.
                    String cacheKey = DeviceUtils.getSeriesCacheKey(view.getContext(), sourceId != null ? sourceId.intValue() : -1, imageUrl, series.lastUpdated);
                    // The image is sized to the landscape card when getSeriesImageLayout() returns
                    // 1 and to the portrait card otherwise, and is scaled with centerInside. A
                    // thumbnail request on the same source shows first, and the recording drawable
                    // stands in while loading and on error.
                    com.bumptech.glide.request.target.Target target = ((RequestBuilder) ((RequestBuilder) request.apply(options.signature(new com.bumptech.glide.signature.ObjectKey(cacheKey))
                            .override(this.settings.getSeriesImageLayout() == 1
                                    ? view.getContext().getResources().getDimensionPixelSize(R.dimen.series_image_card_landscape_width)
                                    : view.getContext().getResources().getDimensionPixelSize(R.dimen.series_image_card_width),
                                    this.settings.getSeriesImageLayout() == 1
                                    ? view.getContext().getResources().getDimensionPixelSize(R.dimen.series_image_card_landscape_height)
                                    : view.getContext().getResources().getDimensionPixelSize(R.dimen.series_image_card_height)).centerInside())
                            .thumbnail((RequestBuilder) Glide.with(view.getContext()).load(imageSource).centerInside())
                            .placeholder(R.drawable.recording)).error(R.drawable.recording)).into(videoCardView.getMainImageView());
                    this.glideTargets.put(series, target);
                    return;
                }
                // Series without an image URL get the recording drawable and no Glide entry.
                videoCardView.setMainImage(view.getContext().getDrawable(R.drawable.recording));
            }
        }
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        // Card style 1 picks the landscape series card theme; any other value picks the default
        // series theme.
        VideoCardView videoCardView = new VideoCardView(new ContextThemeWrapper(viewGroup.getContext(), this.settings.getSeriesCardStyle() == 1 ? R.style.Theme_TvLibrary_Card_Series_Landscape : R.style.Theme_TvLibrary_Card_Series));
        videoCardView.setMainImageAdjustViewBounds(true);
        return new Presenter.ViewHolder(videoCardView);
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        com.bumptech.glide.request.target.Target target;
        // An empty map means no request is being tracked, so nothing needs to be looked up.
        if (this.glideTargets.isEmpty() || viewHolder == null) {
            return;
        }
        View view = viewHolder.view;
        if (view instanceof VideoCardView) {
            Context context = view.getContext();
            // a destroyed activity has already dropped its image requests
            if ((!(context instanceof ContextThemeWrapper) || !(((ContextThemeWrapper) context).getBaseContext() instanceof FragmentActivity) || !((FragmentActivity) ((ContextThemeWrapper) context).getBaseContext()).isDestroyed()) && (((VideoCardView) view).getTag() instanceof Series) && (target = (com.bumptech.glide.request.target.Target) this.glideTargets.get((Series) ((VideoCardView) view).getTag())) != null) {
                Glide.with(context).clear(target);
                // The entry is removed only here, after its request is cleared; a card unbound
                // after its activity is destroyed keeps its entry in the map.
                this.glideTargets.remove((Series) ((VideoCardView) view).getTag());
            }
        }
    }
}
