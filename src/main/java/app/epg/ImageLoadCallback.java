package app.epg;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public final class ImageLoadCallback implements k6.f_2<Drawable> {
    private final ImageView view;

    public ImageLoadCallback(ImageView view) {
        this.view = view;
    }

    @Override
    public void a(Drawable resource) {

    }

    /**
     * INVISIBLE hides the image but keeps its layout space. The method returns true.
     */
    @Override
    public boolean b() {
        this.view.setVisibility(View.INVISIBLE);
        return true;
    }
}
