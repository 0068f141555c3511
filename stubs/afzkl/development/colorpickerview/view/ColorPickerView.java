/*
 * Stand-in for ColorPickerView of the colour-picker library that ColorActionProvider uses, which
 * no registry here serves. It draws a field of colours, hue across and brightness down, and a
 * touch or drag picks the colour under the finger and tells the listener.
 */
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int newColor);
	}

	private OnColorChangedListener listener;
	private Bitmap field;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * The callback flag says whether the listener hears the new colour.
	 */
	public void setColor(int color, boolean callback) {
		if (callback && listener != null)
			listener.onColorChanged(color);
	}

	private int colorAt(float x, float y) {
		float hue = 360f * Math.min(Math.max(x / getWidth(), 0f), 1f);
		float value = 1f - Math.min(Math.max(y / getHeight(), 0f), 1f);
		return Color.HSVToColor(new float[] { hue, 1f, value });
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (field == null) {
			field = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			for (int x = 0; x < getWidth(); x++)
				for (int y = 0; y < getHeight(); y++)
					field.setPixel(x, y, colorAt(x, y));
		}
		canvas.drawBitmap(field, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		setColor(colorAt(event.getX(), event.getY()), true);
		return true;
	}
}
