package dk.melnovex.util.spreadsheet;

import java.io.Serializable;

/** implements a single cell in the Spreadsheet
 * 
 * The cell is modeled as a set of user defined Strings,
 * by the setValue() methods, and an kind on user defined object.
 * 
 * 
 * @see dk.melnovex.util.spreadsheet.Spreadsheet
 * 
 */

public class Cell implements Serializable {
	/** Cell is a universal cell, no format implied */
	protected static final int DATATYPE_CHARS=1;
	/** Cell holds a fixed point number */
	protected static final int DATATYPE_FIXED=2;
	/** Cell holds a floating point number */
	protected static final int DATATYPE_DECIMAL=3;
  
	/**
	 * This holds one of the DATATYPE_* constants. Spreadsheet writes it and cellData directly.
	 */
	public int cellType;
	public String cellData;
	protected Object userObject;

	/**
	 * The fields stay 0 and null until Spreadsheet.setValue fills them in.
	 */
	public Cell () {
	}

	/** Creates a Cell object
	* @param type The type of the cell
	* @param data The contents of the cell.
	* @see #cellType
	* @see #DATATYPE_CHARS
	* @see #DATATYPE_DECIMAL
	* @see #DATATYPE_FIXED
	*/
	protected Cell (int type,String data) {
		this.cellType=type;
		this.cellData=data;
	}

}
