/*
 * Paints a rounded card background: a diagonal three-color gradient, faint concentric rings near
 * the top-right corner and a thin outline, with colors picked by the dark flag and sizes scaled by
 * screen density.
 */
package es.miberex.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Subtle gradient surface with concentric rings and a rounded outline for the wealth summary. */
final class PremiumSurface extends Drawable
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean dark;
    private final float density;
    private int alpha = 255;

    PremiumSurface(boolean dark, float density) { this.dark = dark; this.density = density; }

    @Override public void draw(Canvas canvas)
    {
        Rect b = getBounds(); RectF r = new RectF(b); float radius = 24f*density;
        Path clip = new Path(); clip.addRoundRect(r, radius, radius, Path.Direction.CW);
        // Clipping to the rounded path keeps the fill and rings inside the 24dp corners; restore
        // at the end removes the clip.
        canvas.save(); canvas.clipPath(clip);
        paint.setStyle(Paint.Style.FILL); paint.setAlpha(alpha);
        paint.setShader(new LinearGradient(b.left, b.top, b.right, b.bottom,
            dark ? new int[]{0xFF173C35,0xFF102C29,0xFF132328} : new int[]{0xFFF0F7EE,0xFFF7F7ED,0xFFF9F5E9},
            null, Shader.TileMode.CLAMP));
        canvas.drawRect(r, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(density);
        paint.setColor(dark ? 0x20D9BC80 : 0x1880602C); paint.setAlpha(paint.getAlpha()*alpha/255);
        // Four rings centred 35dp right of the right edge and 30dp below the top, with radii 80,
        // 108, 136 and 164dp, so only arcs of them reach into the card.
        for(int i=0;i<4;i++) canvas.drawCircle(b.right+35*density, b.top+30*density, (80+i*28)*density, paint);
        paint.setColor(dark ? 0xFF34584B : 0xFFD2DFCC); paint.setAlpha(paint.getAlpha()*alpha/255);
        // Insetting by half the 1dp stroke keeps the whole outline inside the bounds instead of
        // half of it being clipped.
        canvas.drawRoundRect(new RectF(b.left+density/2f,b.top+density/2f,b.right-density/2f,b.bottom-density/2f),radius,radius,paint);
        canvas.restore();
    }
    @Override public void setAlpha(int alpha){this.alpha=alpha;invalidateSelf();}
    @Override public void setColorFilter(ColorFilter colorFilter){paint.setColorFilter(colorFilter);invalidateSelf();}
    @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
}
