/*
 * Draws one of several stroked line glyphs, chosen by an integer kind, in one fixed color; shapes
 * use 24-unit coordinates that are scaled to whatever bounds the drawable is given.
 */
package es.miberex.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Small vector navigation glyphs drawn on a 24x24 grid. */
final class NavigationIcon extends Drawable
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int kind;
    private final int color;
    private int alpha = 255;

    NavigationIcon(int kind, int color) { this.kind = kind; this.color = color; }

    @Override public void draw(Canvas canvas)
    {
        // The translate and scale are undone by restore below, so the caller's canvas transform is
        // left as it was.
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps the 24-unit grid onto the bounds: for 48x48 bounds each unit becomes 2 pixels, and
        // the 1.8 stroke width scales with it to 3.6 pixels.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        paint.setColor(color); paint.setAlpha(paint.getAlpha() * alpha / 255); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f);
        paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND);
        // Kind 0 traces a house outline with a door and kind 4 three evenly spaced bars; there is
        // no case 5, so kind 5 and any unlisted value draw the default oval with a centre circle.
        switch (kind)
        {
            case 0:
                Path home = new Path();
                home.moveTo(3, 11); home.lineTo(12, 3); home.lineTo(21, 11);
                home.moveTo(5, 10); home.lineTo(5, 21); home.lineTo(19, 21); home.lineTo(19, 10);
                home.moveTo(9, 21); home.lineTo(9, 14); home.lineTo(15, 14); home.lineTo(15, 21);
                canvas.drawPath(home, paint); break;
            case 1:
                canvas.drawRoundRect(3, 7, 21, 21, 3, 3, paint);
                canvas.drawRoundRect(8, 3, 16, 7, 1, 1, paint);
                canvas.drawLine(3, 12, 21, 12, paint); break;
            case 2:
                canvas.drawRoundRect(3, 5, 21, 21, 3, 3, paint);
                canvas.drawLine(3, 10, 21, 10, paint); canvas.drawLine(8, 3, 8, 7, paint); canvas.drawLine(16, 3, 16, 7, paint);
                canvas.drawCircle(8, 15, 1, paint); canvas.drawCircle(15, 15, 1, paint); break;
            case 3:
                canvas.drawCircle(12, 7, 4, paint);
                canvas.drawArc(4, 13, 20, 26, 185, 170, false, paint); break;
            case 4:
                // Draws bars at y = 5, 12 and 19; the next step, 26, exceeds 19 and ends the loop.
                for (int y = 5; y <= 19; y += 7) canvas.drawLine(4, y, 20, y, paint); break;
            case 6:
                canvas.drawLine(4, 21, 21, 21, paint);
                canvas.drawLine(6, 17, 6, 12, paint); canvas.drawLine(12, 17, 12, 5, paint); canvas.drawLine(18, 17, 18, 9, paint); break;
            case 7:
                canvas.drawLine(7, 10, 12, 15, paint); canvas.drawLine(12, 15, 17, 10, paint); break;
            default:
                canvas.drawOval(2, 6, 22, 18, paint); canvas.drawCircle(12, 12, 3, paint);
        }
        canvas.restore();
    }
    @Override public void setAlpha(int alpha) { this.alpha = alpha; }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * Reported as translucent because only the strokes are painted and the rest of the bounds
     * stays transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
