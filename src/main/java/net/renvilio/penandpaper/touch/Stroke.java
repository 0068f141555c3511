/*
 * Holds one pen stroke as pen settings plus a list of StrokeSegment point buffers, and converts it
 * to and from a binary stream and a '|'-separated text line. StrokeStorage builds strokes from
 * buffered touch events. It writes each stroke's status and transmitted flag itself before calling
 * save, and load reads those two values back first, so save and load only line up when driven
 * through StrokeStorage. Point times inside a segment are offsets from that segment's startTime.
 */
package net.renvilio.penandpaper.touch;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class Stroke {
	public static final int STATUS_UNDOABLE = 0;
	public static final int STATUS_REDOABLE = 1;
	public static final int STATUS_ABANDONED = 2;
	
	public Stroke() {
		// Ids come from one class-wide Random, so they are random values rather than a sequence.
		id = randi.nextInt();
	}
	
	private static Random randi = new Random(); 
	
	public int id = -1;
	
	public int status;	
	public PenSetting penSetting = new PenSetting();
	public int totalLength = 0;
	public boolean transmitted = true;
	
	public ArrayList<StrokeSegment> segments = new ArrayList<StrokeSegment>();
	
	public int save(DataOutputStream os) throws IOException {
		int numEvents = 0;
		os.writeFloat(penSetting.penWidth);
		os.writeInt(penSetting.penColor);
		os.writeInt(penSetting.penStyle);
		os.writeInt(penSetting.backgroundType);
		
		// Each segment is written as its array capacity, startTime and filled count, then only the
		// filled points as x, y, time offset and size; the capacity lets load size its arrays the
		// same way.
		os.writeInt(segments.size());
		
		for (int i = 0; i < segments.size(); ++i) {
			StrokeSegment segment = segments.get(i);		
			os.writeInt(segment.posX.length);
			os.writeLong(segment.startTime);
			os.writeInt(segment.currentPosition);
			for (int j = 0; j < segment.currentPosition; ++j) {			
				numEvents++;
				os.writeFloat(segment.posX[j]);
				os.writeFloat(segment.posY[j]);
				os.writeInt(segment.time[j]);
				os.writeFloat(segment.size[j]);
			}
		} 	
		
		return numEvents;
	}
	
	public int load(DataInputStream is) throws IOException {
		int numEvents = 0;
		// Status and transmitted flag come first because StrokeStorage.save writes them ahead of
		// the stroke body, and the body is read only under the same condition save used to write
		// it.
		this.status = is.readInt();			
		this.transmitted = is.readBoolean();
		
		if (status != STATUS_ABANDONED || !transmitted) {
			this.penSetting.penWidth = is.readFloat();
			this.penSetting.penColor = is.readInt();
			this.penSetting.penStyle = is.readInt();
			this.penSetting.backgroundType = is.readInt();
			
			int seg = is.readInt();
			
			for(int j = 0; j < seg; j++) {
				StrokeSegment segment = new StrokeSegment(is.readInt());
				
				this.segments.add(segment);

				segment.startTime = is.readLong();		
				segment.currentPosition = is.readInt();

				for (int i = 0; i< segment.currentPosition; i++) {
					numEvents++;
					segment.posX[i] = is.readFloat();
					segment.posY[i] = is.readFloat();
					segment.time[i] = is.readInt();
					segment.size[i] = is.readFloat();
				}
			}
		}
		return numEvents;
	}
	
	/* Stores the stroke in a human-readable, '|'-separated format;
	 * point times are written as deltas to the previous point
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		// first, we dump all the meta info
		builder.append(id).append('|');
		builder.append(penSetting.penWidth).append('|');
		builder.append(penSetting.penColor).append('|');
		builder.append(penSetting.penStyle).append('|');
		builder.append(penSetting.backgroundType).append('|');
		long startTime = -1;
		if (segments.size() > 0) {
			startTime = segments.get(0).startTime;
		}
		builder.append(startTime).append('|');
		
		// then we do the segments in a streaming manner; just accumulate a value held in delta
		long delta = startTime;
		for (int i = 0; i < segments.size(); ++i) {
			StrokeSegment segment = segments.get(i);			
			for (int j = 0; j < segment.currentPosition; ++j) {			
				// Coordinates keep one decimal (x*10 rounded) and size keeps three (size*1000
				// rounded), so the text holds integers only.
				builder.append(Math.round(segment.posX[j] * 10)).append('|');
				builder.append(Math.round(segment.posY[j] * 10)).append('|');
				// Example: a segment starting at 1000 with point offsets 0 and 16 emits deltas 0
				// and 16; a next segment starting at 2000 with offset 0 emits 2000-1016 = 984.
				long deltaCur = segment.time[j] + segment.startTime; 
				builder.append(deltaCur - delta) .append('|');
				delta = deltaCur;
				builder.append(Math.round(segment.size[j] * 1000)).append('|');				
			}
		} 	
		
		return builder.toString();
	}
}
