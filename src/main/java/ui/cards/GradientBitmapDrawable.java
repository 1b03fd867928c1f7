/*
 * Draws a bitmap faded in horizontally. On the first draw it builds a shader that combines a
 * transparent-to-white linear gradient with the bitmap and caches it in gradientShader. Every
 * later draw installs that cached shader on the paint before the normal BitmapDrawable drawing.
 * The instance must be a SizedBitmapDrawable, whose width and height fields give the gradient's
 * two x positions, and the shader is never rebuilt once made.
 */
package ui.cards;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import se.quanotec.sparkle.epg.SizedBitmapDrawable;

public class GradientBitmapDrawable extends BitmapDrawable {

    public ComposeShader gradientShader = null;

    public GradientBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    public final void draw(Canvas canvas) {

        if (getBitmap() != null) {
            if (getBitmap().isRecycled()) {
                // A recycled bitmap cannot be drawn, so the method returns without touching the
                // paint or calling the superclass.
                return;
            }

            Paint outerPaint = getPaint();
            if (gradientShader == null) {

                getBitmap().getWidth();

                // Horizontal fade-in between the start and end x positions of the subclass
                SizedBitmapDrawable sized = (SizedBitmapDrawable) this;
                Point size = new Point(sized.width, sized.height);
                LinearGradient linearGradient = new LinearGradient(size.x, 0, size.y, 0, 0x00FFFFFF, Color.WHITE, Shader.TileMode.CLAMP);
                BitmapShader bitmapShader = new BitmapShader(getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                // With SRC_IN the bitmap keeps its colour only as far as the gradient has alpha,
                // so pixels before the gradient's first x are transparent and those past its
                // second x are fully opaque.
                gradientShader = new ComposeShader(linearGradient, bitmapShader, PorterDuff.Mode.SRC_IN);
            }
            outerPaint.setShader(gradientShader);
        }
        super.draw(canvas);
    }
}
