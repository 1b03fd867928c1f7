/*
 * Binds MovieRecord items to leanback card views and loads their artwork with Glide.
 * onCreateViewHolder picks a landscape or portrait card style from TvSettings. onBindViewHolder
 * fills the title, watched flag, progress and image, and remembers each Glide target it starts in
 * pendingImages under its record. onUnbindViewHolder finds that target through the record stored
 * as the card's tag and clears it, so a recycled card gets no late image for its previous record.
 */
package app.calrarex;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import app.catalog.provider.MovieRecord;
import app.contenturi.ImageUris;
import images.ImageSource;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import se.elvinix.tvlibrary.core.data.ContentHelper;
import ui.cards.VideoCardView;
import se.quanotec.sparkle.R;

public class MovieCardPresenter extends Presenter
{
    public final TvSettings settings;
    /**
     * Maps each bound MovieRecord to the Glide Target started for it. Entries leave only when
     * onUnbindViewHolder clears them, and blocked or imageless records never enter.
     */
    public final HashMap pendingImages =
            new HashMap<>();

    public MovieCardPresenter(Context context)
    {
        settings = new TvSettings(context);

        TvSettings.applyTheme(context);
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        // Layout value 1 selects the landscape card style and any other value the portrait one;
        // the same test picks image sizes in onBindViewHolder.
        VideoCardView cardView = new VideoCardView(new ContextThemeWrapper(
                parent.getContext(),
                settings.getMovieCardLayout() == 1 ?
                        R.style.Theme_TvLibrary_Card_Movie_Landscape :
                        R.style.Theme_TvLibrary_Card_Movie));

        cardView.setMainImageAdjustViewBounds(true);

        return new Presenter.ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder avh, Object item)
    {
        if (item instanceof MovieRecord)
        {
            MovieRecord movie = (MovieRecord) item;
            String image = movie.image;
            Integer duration = movie.runtime;
            // categoryId holds the record's sourceId. It sets the accent colour and the image
            // cache key, with -1 passed to the key when it is null.
            Long categoryId = movie.sourceId;

            View view = avh.view;
            boolean blocked = ContentHelper.isMovieCategoryLocked(view.getContext(), movie);

            VideoCardView cardView = (VideoCardView) view;
            cardView.animateAlpha(settings.getTextScale());
            // The record is kept as the tag so onUnbindViewHolder can look up its pending image
            // target.
            cardView.setTag(item);
            cardView.setAccentColor(categoryId != null ? settings.getSourceColor(categoryId.intValue()) : null);
            // For a blocked movie, Html.fromHtml interprets the markup in the movie_blocked
            // string. A real title is HTML-escaped first, so its characters show literally, and a
            // null title becomes a single zero-width space.
            cardView.setTitleText(Html.fromHtml(blocked ? view.getContext().getString(R.string.movie_blocked) : TextUtils.htmlEncode(movie.title == null ? "\u200b" : movie.title)));
            cardView.setWatched(Boolean.TRUE.equals(movie.watched));
            // Progress is position times 100 divided by duration, in float, capped at 100. With
            // duration 9000, position 4500 gives 50 and position 12000 gives 100. If either value
            // is null, null is passed. A zero duration gives 100 for a positive position and 0 for
            // position 0, because the float is infinity or NaN before the int cast.
            cardView.setProgressBar(movie.playbackPosition != null &&
                    duration != null ? Math.min(100, (int) ((float) movie.playbackPosition * 100 / duration)) : null);

            // Blocked movies get the lock drawable and start no Glide load, so nothing is added to
            // pendingImages.
            if (blocked)
            {
                Context context = view.getContext();
                cardView.setMainImage(context.getDrawable(R.drawable.locked));
            }
            else if (image != null)
            {
                Uri uri = ContentUris.withAppendedId(ImageUris.movieUri, movie.rowId);
                ImageSource source = new ImageSource(uri, image);
                RequestBuilder<Drawable> builder = Glide.with(view.getContext())
                        .load(source);
                // The signature ties Glide's cache entry to the key DeviceUtils returns for
                // source, image and lastUpdated, so a changed key forces a fresh load. The
                // override size follows the landscape test. The thumbnail loads the same source
                // unsized and shows until the full request finishes. The recording drawable is
                // both placeholder and error image.
                com.bumptech.glide.request.target.Target target = builder.apply(new com.bumptech.glide.request.RequestOptions()
                                .signature(new com.bumptech.glide.signature.ObjectKey(DeviceUtils.getMoviesCacheKey(view.getContext(), categoryId != null ? categoryId.intValue() : -1, image, movie.lastUpdated)))
                                .override(
                                        settings.getMovieCardLayout() == 1 ?
                                                view.getContext().getResources().getDimensionPixelSize(R.dimen.movie_image_card_landscape_width) :
                                                view.getContext().getResources().getDimensionPixelSize(R.dimen.movie_image_card_width),
                                        settings.getMovieCardLayout() == 1 ?
                                                view.getContext().getResources().getDimensionPixelSize(R.dimen.movie_image_card_landscape_height) :
                                                view.getContext().getResources().getDimensionPixelSize(R.dimen.movie_image_card_height))
                                .centerInside())
                        .thumbnail(Glide.with(view.getContext())
                                .load(source)
                                .centerInside())
                        .placeholder(R.drawable.recording)
                        .error(R.drawable.recording)
                        .into(cardView.getMainImageView());
                pendingImages.put(movie, target);
            }
            else
            {
                cardView.setMainImage(view.getContext().getDrawable(R.drawable.recording));
            }
        }
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder avh)
    {
        // Clear images
        if (!pendingImages.isEmpty())
        {
            View view = avh != null ? avh.view : null;
            if (view instanceof VideoCardView)
            {
                Context context = view.getContext();
                // Glide.with throws for a destroyed FragmentActivity, so clearing is skipped when
                // the card's theme wrapper sits directly on one, and that entry stays in
                // pendingImages.
                if (!(context instanceof ContextThemeWrapper &&
                        (((ContextThemeWrapper) context).getBaseContext() instanceof FragmentActivity) &&
                        ((FragmentActivity) ((ContextThemeWrapper) context).getBaseContext()).isDestroyed()))
                {
                    VideoCardView cardView = (VideoCardView) view;
                    if (cardView.getTag() instanceof MovieRecord)
                    {
                        MovieRecord movie = (MovieRecord) cardView.getTag();
                        com.bumptech.glide.request.target.Target target = (com.bumptech.glide.request.target.Target) pendingImages.get(movie);
                        if (target != null)
                        {
                            Glide.with(context)
                                    .clear(target);
                            pendingImages.remove(movie);
                        }
                    }
                }
            }
        }
    }
}
