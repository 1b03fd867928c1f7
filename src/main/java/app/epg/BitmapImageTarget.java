/*
 * Image-loader target that puts a loaded bitmap into an image view and hides the surrounding
 * container when loading fails.
 */
package app.epg;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class BitmapImageTarget extends images.ImageLoadTarget<Bitmap> {
    public final ViewGroup container;
    public final ImageView image;
    public final ViewGroup parent;

    public BitmapImageTarget(ViewGroup viewGroup, ImageView imageView, ViewGroup viewGroup2) {
        this.container = viewGroup;
        this.image = imageView;
        this.parent = viewGroup2;
    }

    @Override
    public final void onLoadFailed(Drawable drawable) {
        // 8 is View.GONE, so a failed image frees its layout space.
        this.container.setVisibility(8);
    }

    @Override
    public final void onResourceReady(Bitmap bitmap) {
        // The container is made visible (0) first, undoing an earlier failure; the drawable takes
        // parent's resources so it is scaled for the screen density.
        this.container.setVisibility(0);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(this.parent.getContext().getResources(), bitmap);
        ImageView imageView = this.image;
        imageView.setImageDrawable(bitmapDrawable);
        imageView.setVisibility(0);
    }
}
