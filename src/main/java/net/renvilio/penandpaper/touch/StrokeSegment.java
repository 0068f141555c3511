/*
 * Fixed-capacity buffer for part of a stroke, storing x, y, size and time per point, with time as
 * an offset from the segment's first point; currentPosition counts filled slots and clear only
 * resets that count.
 */
package net.renvilio.penandpaper.touch;

public class StrokeSegment {
	public static final int MAX_STROKE_LENGTH = 60;

	float posX[];
	float posY[];
	int time[];
	float size[];
	int currentPosition = 0;
	long startTime;
	
	public StrokeSegment(int size) {
		posX = new float[size];		
		posY = new float[size];		

		time = new int[size];		
		this.size = new float[size];		
	}

	public StrokeSegment() {
		this(MAX_STROKE_LENGTH);
	}
	
	public void addTouchEvent(TouchEvent event) {		
		if (currentPosition == 0) {
			startTime = event.time;
		}
		
		posX[currentPosition] = event.x;
		posY[currentPosition] = event.y;
		// Example: a first event at 5000 ms followed by one at 5030 ms stores offsets 0 and 30.
		time[currentPosition] = (int)(event.time - startTime); 
		size[currentPosition] = event.pressure;		
		++currentPosition;
	}
	
	public boolean isFull() {
		return currentPosition >= MAX_STROKE_LENGTH;
	}
	
	public boolean isEmpty() {
		return currentPosition == 0;
	}
	
	public void clear() {
		currentPosition = 0;
	}
}
