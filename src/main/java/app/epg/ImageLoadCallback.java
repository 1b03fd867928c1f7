/*
 * Glide request listener that hides the image view when a load fails and otherwise leaves handling
 * to Glide.
 */
package app.epg;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public final class ImageLoadCallback implements com.bumptech.glide.request.RequestListener<Drawable> {
    private final ImageView view;

    public ImageLoadCallback(ImageView view) {
        this.view = view;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
        // Returning false lets Glide set the drawable on the target as usual.
        return false;

    }

    @Override
    public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
        // INVISIBLE keeps the view's layout space. Returning true marks the failure as handled, so
        // Glide does not pass it on to the target.
        this.view.setVisibility(View.INVISIBLE);
        return true;
    }
}
