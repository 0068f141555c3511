package net.renvilio.penandpaper.utils;

/**
 * Float versions of the trigonometric functions that the ink engine needs.
 */
public class MathUtils {

	public static float atan2(float y, float x) {
		return (float) Math.atan2(y, x);
	}

	public static float sin(float angle) {
		return (float) Math.sin(angle);
	}
}
