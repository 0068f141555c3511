/*
 * Collects timestamped event lines in memory and hands them off for upload. Each log call appends
 * one line of type code, time and fields, and storeAndReset passes the whole list to
 * Store.submitLevel and then empties it. Both methods lock the class, so no line is added in the
 * middle of a handoff.
 */
package net.renvilio.penandpaper.logging;

import android.app.Activity;

import java.util.ArrayList;

public class LevelLog {
	
	private static ArrayList<String> list = new ArrayList<String>();
	private static StringBuilder builder = new StringBuilder(256);
	
	
	public static final char SEPARATOR = '|';
	public static final String APP_START = "AS|"; //AS is prepended to the initial submission
	public static final String PEN_CHANGE = "PE|";
	public static final String COLOR_CHANGE = "CO|";
	public static final String PAPER_CHANGE = "PA|";
	public static final String PAGES_OPENED = "SO|";
	public static final String PAGES_CLOSED = "SC|";
	public static final String OLD_PAGE = "OP|";
	public static final String NEW_PAGE = "NP|";
	public static final String DELETE_PAGE = "DP|";
	public static final String UNDO = "UN|";
	public static final String REDO = "RE|";
	public static final String STROKE = "ST|";
	public static final String PAINTING_OPENED = "PO|";
	public static final String PAINTING_CLOSED = "PC|";
	public static final String SHARE_PAGE = "SP|";
	
	public static final String SEP_S = "|";

	
	public synchronized static void storeAndReset(Activity activity){
		Store.submitLevel(activity, list);
		// Clearing here is fine because submitLevel joins the entries into one string before it
		// returns.
		list.clear();
	}
	
	/**
	 * Example: log(PEN_CHANGE, 2, 5) at time 1000 adds "PE|1000|2|5\n". The type already ends in
	 * '|', so the time follows it directly.
	 */
	public synchronized static void log(String type, Object ... content){
		
		builder.append(type);
		builder.append(System.currentTimeMillis());
		for(Object s: content){
			builder.append(SEPARATOR);
			builder.append(s);
		}
		
		builder.append('\n');
		String s =  builder.toString();
		list.add(s);
		builder.setLength(0); //reset
	}
	
	
	
}
