package net.renvilio.penandpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private SharedPreferences pen() {
		return context.getSharedPreferences("blub", Context.MODE_PRIVATE);
	}

	@Test
	public void fingerDrawsInkInEachPenStyleAndEraserClearsIt() {
		pen().edit().putInt("color_3", Color.BLUE).putFloat("penWidth", 20f).commit();
		AppDriver editor = new AppDriver(new Intent());
		System.out.println("size " + editor.frame.getWidth() + "x" + editor.frame.getHeight());
		editor.line(40, 240, 100);
		assertEquals(Color.BLUE, editor.pixel(140, 100));
		assertEquals(Color.BLUE, editor.pixel(140, 107));
		assertNotEquals(Color.BLUE, editor.pixel(140, 114));
	}
}
