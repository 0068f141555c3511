/*
 * Draws the color button's face: the color stored under "color_3" (black if unset), a 3-pixel
 * black outline, and the picker icon stretched over the full canvas.
 */
package net.renvilio.penandpaper.toolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import net.renvilio.penandpaper.R;

public class ColorPreviewDrawable extends Drawable {

    private Context context;
    private Bitmap icon;
    private Paint paint = new Paint();

    public ColorPreviewDrawable(Context context) {
        this.context = context;
        icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.color_picker_icon);
    }

    @Override
    public void draw(Canvas canvas) {

        // The color is read on every draw rather than kept, so invalidating the button is enough
        // to show a new choice.
        int color = context.getSharedPreferences("blub", Context.MODE_PRIVATE)
                .getInt("color_3", Color.BLACK);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        // Drawn after the fill, the outline covers the color's edge, and the icon drawn next lies
        // over both.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()),
                new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
    }

    @Override
    public int getMinimumHeight() {
        // 128 is the least height requested when the button is laid out.
        return 128;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
        // ignore
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // ignore
    }

}
