/*
 * Mutable copy of one touch sample, filled field by field or from an Android MotionEvent, so
 * StrokeStorage can reuse a single instance for every incoming event.
 */
package net.renvilio.penandpaper.touch;

import android.view.MotionEvent;

public class TouchEvent {
	public static final int INVALID = -1;
	public float x;
	public float y;
	public int action;
	public long time;
	public float pressure;
	
	public TouchEvent(float x, float y, int action, long time, float pressure) {
		super();
		this.x = x;
		this.y = y;
		this.action = action;
		this.time = time;
		this.pressure = pressure;	
	}
	
	public TouchEvent() {
		// INVALID matches none of the move, down or up actions, so StrokeStorage ignores an event
		// that was never set.
		this.action = INVALID;
	}
	
	public void set(MotionEvent fromEvent) {
		this.x = fromEvent.getX();
		this.y = fromEvent.getY();
		this.action = fromEvent.getAction();
		this.time = fromEvent.getEventTime();
		this.pressure = fromEvent.getSize();
	}

	public void set(TouchEvent fromEvent) {
		this.x = fromEvent.x;
		this.y = fromEvent.y;
		this.action = fromEvent.action;
		this.time = fromEvent.time;
		this.pressure = fromEvent.pressure;
	}
}
