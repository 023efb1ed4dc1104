package dk.melnovex.util.spreadsheet;

import java.io.Serializable;

/** Implements the format of a specific cell in a spreadsheet, as to font-type and
 * size etc.
 * 
 * @see dk.melnovex.util.spreadsheet.Cell
 * @see dk.melnovex.util.spreadsheet.Spreadsheet
 * 
 */

public class CellFormat implements Serializable,Cloneable {
	
		
	/** Font type indexes, one row per font size.
	* @see #fonttype
	*/
	protected static final int[][] fonttypeindex={{1,5,6,7,8,9,10,11},{12,13,14,15,16,17,18,19},{20,21,22,23,24,25,26,27},{28,29,30,31,32,33,34,35},{36,37,38,39,40,41,42,43}};
	/** Factor list for autosizing automatically
	* @see #FONTSIZE_10
	* @see #FONTSIZE_14
	* @see #FONTSIZE_18
	* @see #FONTSIZE_24
	* @see #FONTSIZE_8
	* @see #autosize
	*/
	protected static final double[] autosizeindex={1.0,0.8,1.4,1.8,2.4};
	
	/** Small font size */
	public final static int FONTSIZE_8 = 1;
	/** Standard font size */
	public final static int FONTSIZE_10 = 0;
	/** Logical 14 fontsize (autosizing) */
	public final static int FONTSIZE_14 = 2;
	/** Logical 18 font size (autosizing) */
	public final static int FONTSIZE_18 = 3;
	/** Logical 24 font size (autosizing) */
	public final static int FONTSIZE_24 = 4;
	/** Plain text font */
	public final static int FONT_PLAIN = 0;
	/** Bold font */
	public final static int FONT_BOLD = 1;
	/** Italic font */
	public final static int FONT_ITALIC = 2;
	/** Bold, italic */
	public static final int FONT_BOLDITALIC = 3;
	/** Underline font */
	public static final int FONT_UNDERLINE = 4;
	/** Italic underline */
	public static final int FONT_ITALICUNDERLINE = 5;
	/** Bold underline */
	public static final int FONT_BOLDUNDERLINE = 6;
	/** Bold italic underline */
	public static final int FONT_BOLDITALICUNDERLINE = 7;

	/** Leftside justification requested. 
	* @see #justification */
	public static final int JUSTIFICATION_LEFT = 2;
	/** Center justification requested. 
	* @see #justification */
	public static final int JUSTIFICATION_CENTER = 3;
	/** Rightside justification requested. 
	* @see #justification */
	public static final int JUSTIFICATION_RIGHT = 4;
	/** General justification (depending on content)
	* @see #justification */
	public static final int JUSTIFICATION_GENERAL=1;
	
	/** Font size (one of the FONTSIZE_*'s)
	* @see #FONTSIZE_10
	* @see #FONTSIZE_14
	* @see #FONTSIZE_18
	* @see #FONTSIZE_24
	* @see #FONTSIZE_8
	* @see #autosizeindex
	*/
	public int fontsize=FONTSIZE_10;
	/** Font type (One of the FONT_*'s)
	* @see #FONT_BOLD
	* @see #FONT_BOLDITALIC
	* @see #FONT_BOLDITALICUNDERLINE
	* @see #FONT_BOLDUNDERLINE
	* @see #FONT_ITALIC
	* @see #FONT_ITALICUNDERLINE
	* @see #FONT_PLAIN
	* @see #FONT_UNDERLINE
	* @see #getFontType()
	* @see #setFontType(int)
	* @see #fonttypeindex
	*/
	public int fonttype=FONT_PLAIN;
	/** Automatically ajust size in the finilzing run of the spreadsheet.
	*/
	public boolean autosize=true;
	/** Justification of text and numerical items
	* @see #getJustification()
	* @see #setJustification(int)
	*/
	public int justification = JUSTIFICATION_GENERAL;

	/**
	 * A fresh object is built and all four public fields are copied by hand. A field added to the
	 * class must also be copied here, or the clone gets its default.
	 */
	public Object clone () {
		CellFormat ret = new CellFormat();
		ret.fonttype=this.fonttype;
		ret.fontsize=this.fontsize;
		ret.autosize=this.autosize;
		ret.justification=this.justification;
		return ret;
	} /* clone() */

	public boolean getAutosize () {
		return this.autosize;
	} /* getAutosize() */
	
	/** Get current fonttype
	* @see #fonttype
	*/
	public int getFontType () {
		// fonttypeindex has one row per FONTSIZE_* value (0 to 4) and eight columns, one per
		// FONT_* value (0 to 7).
		return this.fonttype;
	} 

	public int getJustification () {
		return this.justification;
	} /* getJustification() */

	/**
	 * autosizeindex is laid out by FONTSIZE_* value: index 1 (FONTSIZE_8) holds 0.8 and index 2
	 * (FONTSIZE_14) holds 1.4.
	 */
	public void setAutosize (boolean auto) {
		this.autosize = auto;
	} /* setAutosize() */
	
	/** Set font type (one of the FONT_*'s).
	* @param fonttype The font type to use
	*/
	public void setFontType (int fonttype) {
		// There is no range check, so values outside 0 to 7 (the column range of fonttypeindex)
		// are stored as given.
		this.fonttype=fonttype;
	} /* setFontType() */

	/** Number of digits for fraction of floating point numbers. Currently ignored.
	* @param number The number of fraction digits wanted
	*/
	public void setFractionDigits (int number) {
	} /* setFractionDigits() */

	/**
	 * There is no check against the JUSTIFICATION_* constants, so any int is stored.
	 */
	public void setJustification (int justification) {
		this.justification = justification;
	} /* setJustification() */

}
