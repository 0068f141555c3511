package net.renvilio.penandpaper;

import android.content.Context;
import android.widget.ImageButton;

/**
 * The button in the overview that shows a page's thumbnail.
 */
public class CustomImageButton extends ImageButton {

	public CustomImageButton(Context context) {
		super(context);
	}
}
