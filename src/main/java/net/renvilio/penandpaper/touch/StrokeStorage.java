/*
 * Turns a stream of touch events into Stroke objects and keeps the stroke list with its undo
 * state, and saves and loads that list per whiteboard. Move and down events are appended to a pool
 * of preallocated temp segments. An up event, or a down while points are pending, finalizes them
 * into a new Stroke that takes those segment objects, after which the used pool slots are replaced
 * with fresh ones. currentStroke indexes the latest active stroke and undo walks it backwards,
 * marking strokes redoable; finalizing a new stroke turns redoable strokes into abandoned ones.
 */
package net.renvilio.penandpaper.touch;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.renvilio.penandpaper.logging.LevelLog;

public class StrokeStorage {
	static final int INITIAL_TEMP_SEGMENTS = 100;
	
	int currentTempSegment;
	ArrayList<StrokeSegment> tempSegments = new ArrayList<StrokeSegment>(INITIAL_TEMP_SEGMENTS); 
	
	public int currentStroke = -1;
	public int undoStrokeIndex = -1;
	public ArrayList<Stroke> strokes = new ArrayList<Stroke>();

	public StrokeStorage() {
		Log.d("StrokeStorage", "A new storage created");
		
		for (int i = 0; i < INITIAL_TEMP_SEGMENTS; ++i) {
			tempSegments.add(new StrokeSegment());
		}		
	}

	TouchEvent tempEvent = new TouchEvent();
	
	public void addTouchEvent(MotionEvent fromEvent, PenSetting penSetting) {
		tempEvent.set(fromEvent);
		addTouchEvent(tempEvent, penSetting);
	}
	
	public void addTouchEvent(TouchEvent event, PenSetting penSetting) {
		// if we have a move event, just add it
		// if we have a down event, finalize a pending stroke and start a new one
		// if we have an up event, add it and finalize the stroke
		if (event.action == MotionEvent.ACTION_MOVE) {
			addTouchEventInternal(event);
		} else if (event.action == MotionEvent.ACTION_DOWN) {						
			// A stroke is pending unless nothing is buffered, that is the first temp segment is
			// both current and empty, so a down with no preceding up closes the old stroke first.
			if (!(currentTempSegment == 0 && tempSegments.get(0).isEmpty())) {
				finalizeStroke(penSetting);
			}			
			addTouchEventInternal(event);
		} else if (event.action == MotionEvent.ACTION_UP) {
			addTouchEventInternal(event);
			finalizeStroke(penSetting);
		}
	}		
	
	private void addTouchEventInternal(TouchEvent event) {
		
		// just add event to current segment (which may be empty); if it is full, may
		// have to create a new one - if necessary
		if (!tempSegments.get(currentTempSegment).isFull()) {
			tempSegments.get(currentTempSegment).addTouchEvent(event);
		} else if (currentTempSegment < tempSegments.size()-1) {			
			Log.i("blub", "current segment is full but more to go " + (1+currentTempSegment) + "/" + tempSegments.size());
			tempSegments.get(++currentTempSegment).addTouchEvent(event);
		} else {
			Log.w("blub", "current segment is full and no more segments - DA FUCK");
			tempSegments.add(new StrokeSegment());			
			tempSegments.get(++currentTempSegment).addTouchEvent(event);			
		}			
	}

	private void finalizeStroke(PenSetting penSetting) {		
		for (int i = Math.max(0, currentStroke); i < strokes.size() ; ++i) {
			if (strokes.get(i).status == Stroke.STATUS_REDOABLE) {
				strokes.get(i).status = Stroke.STATUS_ABANDONED;
			}
		}
		
		Stroke stroke = new Stroke();
		stroke.penSetting.set(penSetting);

		// transfer from temp segments to segments		
		for (int i = 0; i <= currentTempSegment; ++i) {
			stroke.segments.add(tempSegments.get(i));
			stroke.totalLength += tempSegments.get(i).currentPosition;
		}
		
		// abandon redoable strokes among the last 100
		for (int i = Math.max(0, strokes.size() - 100); i < strokes.size() ; ++i) {			
			if (strokes.get(i).status == Stroke.STATUS_REDOABLE) {
				strokes.get(i).status = Stroke.STATUS_ABANDONED;
			}
		}
				
		// just add it to the storage
		strokes.add(stroke);
			
		// and clear up - with strategy		
		if (currentTempSegment >= INITIAL_TEMP_SEGMENTS) {
			tempSegments.clear();
			for (int i = 0; i < INITIAL_TEMP_SEGMENTS; ++i) {
				tempSegments.add(new StrokeSegment());
			}			
		} else {
			for (int i = 0; i <= currentTempSegment; ++i) {
				tempSegments.set(i, new StrokeSegment());				
			}
		}
		
		currentTempSegment = 0;
		currentStroke = strokes.size() - 1;
				
		Log.d("StrokeStorage", "We now have " + strokes.size() + " strokes!");						
		LevelLog.log(LevelLog.STROKE, stroke);
		System.gc();
	}

	public void cancelStroke() {
		for (int i = currentTempSegment; i > 0; --i)
			tempSegments.get(i).clear();
		currentTempSegment = 0;
		tempSegments.get(currentTempSegment).currentPosition = 0;
	}
	
	public void clear() {		
		strokes.clear();
		
		tempSegments.clear();
		for (int i = 0; i < INITIAL_TEMP_SEGMENTS; ++i) {
			tempSegments.add(new StrokeSegment());
		}		
		
		currentTempSegment = 0;
		currentStroke = -1;
		Log.d("StrokeStorage", "We cleared the storage");
	}

	public void save(int whiteboardId, Context context) throws IOException {
		int numEvents = 0;
		FileOutputStream fos = context.openFileOutput(whiteboardId + "_strokes", Context.MODE_PRIVATE);
		try {
			DataOutputStream os = new DataOutputStream(fos);
			
			// File layout is currentStroke, undoStrokeIndex, stroke count, then per stroke its
			// status and transmitted flag, followed by the stroke body unless it is both abandoned
			// and transmitted; Stroke.load checks the same condition.
			os.writeInt(currentStroke);
			os.writeInt(undoStrokeIndex);
			
			os.writeInt(strokes.size());
			
			for (int i = 0; i < strokes.size(); ++i) {
				Stroke stroke = strokes.get(i);
				os.writeInt(stroke.status);
				os.writeBoolean(stroke.transmitted);
				if (stroke.status != Stroke.STATUS_ABANDONED || !stroke.transmitted) {
					numEvents += stroke.save(os);		
				}	
			} 	
		} finally {
			fos.close();
		}
		Log.d("StrokeStorage", "We saved the storage " + numEvents);
	}
	
	public void transmit(int numStrokes, Context context) {
		
	}

	public void load(int whiteboardId, Context context) throws IOException {
		int numEvents = 0;
		
		// Existing strokes and temp segments are dropped before reading, so a read that fails
		// midway leaves only the strokes read so far.
		clear();
		
		FileInputStream fis = context.openFileInput(whiteboardId + "_strokes");
		DataInputStream is = new DataInputStream(fis);
		try {
			this.currentStroke = is.readInt();
			this.undoStrokeIndex = is.readInt();
			
			int numStrokes = is.readInt();
			
			for (int i = 0; i < numStrokes; i++) {
				Stroke stroke = new Stroke();			
				numEvents += stroke.load(is);			
				strokes.add(stroke);
			}
		} finally {
			is.close();
		}
		Log.d("StrokeStorage", "We loaded the storage " + numEvents);
	}

	public void undo() {
		// currentStroke must be a valid index; at -1, before any stroke exists, get throws. If no
		// earlier undoable stroke exists, currentStroke stays on the stroke just marked redoable.
		strokes.get(currentStroke).status = Stroke.STATUS_REDOABLE;
		boolean undone = false;
		for(int i = currentStroke - 1; i >= 0; --i) {
			if (strokes.get(i).status == Stroke.STATUS_UNDOABLE) {	
				currentStroke = i;
				undone = true;
				break;
			}
		}
		if (undone)
			Log.d("StrokeStorage.undo", "undone");
		else
			Log.d("StrokeStorage.undo", "!undone");
	}
}
