/*
 * Same contract as BitmapImageTarget: on success the bitmap is wrapped as a drawable with parent's
 * resources and shown in image, with container made visible; on failure container is set to
 * View.GONE (8).
 */
package app.epg;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class BitmapImageTargetAlt extends images.ImageLoadTarget<Bitmap> {
    public final ViewGroup container;
    public final ImageView image;
    public final ViewGroup parent;

    public BitmapImageTargetAlt(ViewGroup viewGroup, ImageView imageView, ViewGroup viewGroup2) {
        this.container = viewGroup;
        this.image = imageView;
        this.parent = viewGroup2;
    }

    @Override
    public final void onLoadFailed(Drawable drawable) {
        this.container.setVisibility(8);
    }

    @Override
    public final void onResourceReady(Bitmap bitmap) {
        // Showing the container before setting the image reverses a hide left by an earlier failed
        // load on the same views.
        this.container.setVisibility(0);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(this.parent.getContext().getResources(), bitmap);
        ImageView imageView = this.image;
        imageView.setImageDrawable(bitmapDrawable);
        imageView.setVisibility(0);
    }
}
