/*
 * Holds one tool setting: pen style, colour, width and paper choice, as public fields the drawing
 * code reads directly, plus the constant tables these fields index.
 */
package net.renvilio.penandpaper.touch;

import android.graphics.Color;

import net.renvilio.penandpaper.R;

public class PenSetting {
    /**
     * Values for penStyle; the three marker styles differ only in which image fills the stamp.
     */
    public static final int PENS_PEN = 0;
    public static final int PENS_NIB = 1;
    public static final int PENS_MARKER = 2;
    public static final int PENS_ERASER = 3;
    public static final int PENS_CALLIGRAPHIC = 4;
    public static final int PENS_MARKER2 = 5;
    public static final int PENS_MARKER3 = 6;

    public static final int PAPER_TYPE_WHITE = -1;
    public static final int PAPER_TYPE_YELLOW = -2;
    public static final int PAPER_TYPE_GRAY = -3;

    /**
     * Matches PAPER_TYPES entry by entry, with the scaled drawables; each entry is the white
     * marker, a Color value or a drawable resource ID.
     */
    public static final int[] PAPER_TYPES_PREVIEW = { PAPER_TYPE_WHITE,
            Color.LTGRAY,
            Color.DKGRAY,
            R.drawable.lined_paper_template_scaled,
            R.drawable.squared_paper_template_scaled,
            R.drawable.lined_paper_template_thick_yellow_scaled,
            R.drawable.ivory_paper_template_scaled,
            R.drawable.antiqued_paper_template_scaled,
            R.drawable.elephant_paper_template_scaled };

    public static final int[] PAPER_TYPES = { PAPER_TYPE_WHITE,
            Color.LTGRAY,
            Color.DKGRAY,
            R.drawable.lined_paper_template,
            R.drawable.squared_paper_template,
            R.drawable.lined_paper_template_thick_yellow,
            R.drawable.ivory_paper_template,
            R.drawable.antiqued_paper_template,
            R.drawable.elephant_paper_template };
	
	public int penColor;
	public float penWidth=3;
	public int penStyle=0; // taken from above enums
	/**
	 * Default 3 selects the lined paper drawable.
	 */
	public int backgroundType=3; // index in PAPER_TYPES above
	public long backgroundID=0;
	
	/**
	 * Copies all five fields, so the receiver stays independent of the source object.
	 */
	public void set(PenSetting setting) {
		this.penColor=setting.penColor;
		this.penWidth=setting.penWidth;
		this.penStyle=setting.penStyle;
		this.backgroundType=setting.backgroundType;
		this.backgroundID=setting.backgroundID;
	}
}
