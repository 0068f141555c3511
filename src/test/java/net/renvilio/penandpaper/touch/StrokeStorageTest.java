/*
 * Robolectric tests of StrokeStorage's undo bookkeeping, its save and load round trip, and the
 * text form of a Stroke. The stroke helper sends DOWN, MOVE… and UP events with points (i, 2i),
 * times 1000 + 16i, pressure 0.5 and a pen width equal to the point count, so strokes differ by
 * size. body strips the id from toString, which lets the test compare saved and loaded strokes.
 */
package net.renvilio.penandpaper.touch;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StrokeStorageTest {

	/** Adds a stroke of the given number of points. */
	private static void stroke(StrokeStorage storage, int points) {
		PenSetting pen = new PenSetting();
		pen.penWidth = points;
		for (int i = 0; i < points; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// A single-point stroke gets only a DOWN event, since i == 0 is checked first.
			storage.addTouchEvent(new TouchEvent(i, 2 * i, action, 1000 + 16 * i, 0.5f), pen);
		}
	}

	private static String body(Stroke stroke) {
		// the id is not saved, so a loaded stroke gets a new one
		return stroke.toString().substring(String.valueOf(stroke.id).length());
	}

	@Test
	public void undoMarksRedoableAndANewStrokeAbandonsTheRedoableOnes() {
		StrokeStorage storage = new StrokeStorage();
		stroke(storage, 3);
		stroke(storage, 3);
		stroke(storage, 3);
		storage.undo();
		storage.undo();
		// After two undos only stroke 0 is still undoable, so currentStroke points at it.
		assertEquals(0, storage.currentStroke);
		assertEquals(Stroke.STATUS_UNDOABLE, storage.strokes.get(0).status);
		assertEquals(Stroke.STATUS_REDOABLE, storage.strokes.get(1).status);
		assertEquals(Stroke.STATUS_REDOABLE, storage.strokes.get(2).status);

		// Adding a stroke while strokes are redoable abandons them; the new one is index 3.
		stroke(storage, 3);
		assertEquals(3, storage.currentStroke);
		assertEquals(Stroke.STATUS_ABANDONED, storage.strokes.get(1).status);
		assertEquals(Stroke.STATUS_ABANDONED, storage.strokes.get(2).status);
		assertEquals(Stroke.STATUS_UNDOABLE, storage.strokes.get(3).status);
	}

	@Test
	public void saveAndLoadKeepEveryStrokeButTheBodyOfTransmittedAbandonedOnes() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		StrokeStorage storage = new StrokeStorage();
		// The test expects 130 points to be split into three segments.
		stroke(storage, 130); // three segments
		stroke(storage, 4);
		stroke(storage, 5);
		storage.undo();
		stroke(storage, 6); // abandons the third
		storage.strokes.get(1).transmitted = false;
		// Both a cleared transmitted flag and a set undoStrokeIndex must survive the round trip.
		storage.undoStrokeIndex = 0;
		storage.save(5, context);

		StrokeStorage loaded = new StrokeStorage();
		loaded.load(5, context);
		assertEquals(3, loaded.currentStroke);
		assertEquals(0, loaded.undoStrokeIndex);
		assertEquals(4, loaded.strokes.size());
		assertEquals(3, loaded.strokes.get(0).segments.size());
		for (int i : new int[] { 0, 1, 3 })
			assertEquals(body(storage.strokes.get(i)), body(loaded.strokes.get(i)));
		assertEquals(false, loaded.strokes.get(1).transmitted);
		assertEquals(Stroke.STATUS_ABANDONED, loaded.strokes.get(2).status);
		// The abandoned stroke keeps its place and status but comes back with no segments.
		assertEquals(0, loaded.strokes.get(2).segments.size());
	}

	@Test
	public void strokeToStringGivesMetaThenPointsWithTimeDeltas() {
		Stroke stroke = new Stroke();
		stroke.id = 7;
		stroke.penSetting.penWidth = 2.5f;
		stroke.penSetting.penColor = -16777216;
		stroke.penSetting.penStyle = 1;
		// A stroke with no points ends its metadata with -1 where a start time would go.
		assertEquals("7|2.5|-16777216|1|3|-1|", stroke.toString());

		StrokeSegment first = new StrokeSegment();
		first.addTouchEvent(new TouchEvent(12.34f, 5f, 0, 5000, 0.25f));
		first.addTouchEvent(new TouchEvent(12f, 6.06f, 2, 5016, 0.5f));
		StrokeSegment second = new StrokeSegment();
		second.addTouchEvent(new TouchEvent(13f, 7f, 1, 5033, 1f));
		stroke.segments.add(first);
		stroke.segments.add(second);
		// After the start time 5000, each point is x and y times ten, rounded, the time since the
		// previous point, and pressure times 1000: 12.34, 5, 0 ms, 0.25 gives 123|50|0|250; 6.06
		// gives 61; 5033 − 5016 gives 17. The action is not written, and the second segment's
		// point simply follows the first's.
		assertEquals("7|2.5|-16777216|1|3|5000|123|50|0|250|120|61|16|500|130|70|17|1000|", stroke.toString());
	}
}
