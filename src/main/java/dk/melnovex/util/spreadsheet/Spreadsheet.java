package dk.melnovex.util.spreadsheet;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/** Abstract datatype which describes all spreadsheets in a generic way.
* 
* Cells are kept as a vector of rows, each row being a vector of cells.
* A cursor (current column and row) is kept for the setValue methods
* that take no coordinates.
* 
* @see dk.melnovex.util.spreadsheet.Cell
* 
* 
*/
abstract public class Spreadsheet implements Serializable {

	/** The default and biggest possible X-value (column) which can be given.
	*/
	public static final int FINAL_BOUNDS_WIDTH = 256;
	
	/** The default and biggest possible Y value (row) which can be given.
	*/
	public static final int FINAL_BOUNDS_HEIGHT = 65536;
	
	/**
	 * -1 means no limit was set. checkDimensions falls back to the FINAL_BOUNDS_* values for any
	 * negative limit, while the other methods fall back for any limit of 0 or below.
	 */
	protected int maxWidth=-1;
	protected int maxHeight=-1;
	/**
	 * Row n (1-based) lives at index n-1. A slot holds either a Vector of cells or a plain Object
	 * placeholder meaning no row. Within a row, a non-Cell placeholder means an empty cell.
	 */
	protected Vector rows = new Vector(256);
	/**
	 * The cursor is 1-based and starts at the top-left cell.
	 */
	protected int currentRow=1;
	protected int currentColumn=1;

	/** Check if the given dimension is within the current bounds.
	* @param dim The dimension to be checked
	* @throws IllegalArgumentException if the dimension is out of bounds
	*/
	public final void checkDimensions (Dimension dim) {
		this.checkDimensions(dim.width,dim.height);
	}
	
	/** Check if the given coordinates are within the current bounds.
	* @param width The width to be checked
	* @param height The dimension to be checked
	* @throws IllegalArgumentException if the coordinates are out of bounds
	*/
	public final void checkDimensions (int width, int height) {
		if ( width <=0 ) throw new IllegalArgumentException ("The given X-coordinate cannot be <= 0 :-) Think about it!");
		if ( height <=0 ) throw new IllegalArgumentException ("The given Y-coordinate cannot be <= 0 :-) Think about it!");
		// Example: with no limit set, column 256 is accepted and column 257 is rejected.
		int interim = (maxWidth>=0) ? maxWidth : FINAL_BOUNDS_WIDTH;
		if ( width > interim ) throw new IllegalArgumentException ("The given X-coordinate is larger than max width (" + interim +")");
		interim = (maxHeight>=0) ? maxHeight : FINAL_BOUNDS_HEIGHT;
		if ( height > interim ) throw new IllegalArgumentException ("The given Y-coordinate is larger than max width (" + interim +")");
	} // checkDimensions()
	
	/** Move to the next line
	*/
	public void cursorNewLine () {
		this.setCurrentColumn(1);
		this.increaseCurrentRow(1);
	} // cursorNewLine()
	
	/** Ensures that the size of the given vector is at least
	* as big as the given one.
	* @param vector The vector to be sized
	* @param capacity The size it has to have.
	*/
	private void ensureCapacity (Vector vector,int capacity) {
		// Slots are padded with placeholder objects rather than null. Readers test with
		// instanceof, so either reads as empty.
		for ( int counter=vector.size(); counter < capacity; counter++ )
			vector.addElement(new Object());
	} // ensureCapacity()
	
	/** gets the content of the specified cell and returns it 
	* @param width The column number
	* @param height The row number
	* @return The cell object at this position, or null if there is none
	* @throws IllegalArgumentException if any of the given arguments are <= 0
	*/
	public Cell getCellAt (int width,int height) {
		if ( width <=0 ) throw new IllegalArgumentException ("The given X-coordinate cannot be <= 0 :-) Think about it!");
		if ( height <=0 ) throw new IllegalArgumentException ("The given Y-coordinate cannot be <= 0 :-) Think about it!");
		Object interim;
		// This converts the 1-based coordinates to 0-based Vector indexes.
		height--;
		width--;
		// Reading never grows the table, so anything beyond the stored rows or columns is null.
		if ( this.rows.size() <=height) return null;
		interim=this.rows.elementAt(height);
		if ( interim == null || !(interim instanceof Vector) ) return null;
		Vector row=(Vector)interim;
		if ( row.size() <= width ) return null;
		interim=row.elementAt(width);
		if ( interim == null || !(interim instanceof Cell) ) return null;
		return (Cell)interim;
	} // getCellAt() 
	
	/** Get the new current cursor position (of next entry) as a Point object 
	* @return Indicating the column (x) and row (y) of the current cursor position.
	*/
	public Point getCurrentCursorPosition () {
		return new Point (this.currentColumn,this.currentRow);
	} // getCurrentCursorPosition()
	
	public Dimension getMaximumSize () {
		Dimension r = new Dimension (this.maxWidth,this.maxHeight);
		// Limits of 0 or below are reported as the defaults, so the result is never negative.
		if ( this.maxWidth <=0 ) r.width=FINAL_BOUNDS_WIDTH;
		if ( this.maxHeight <=0 ) r.height=FINAL_BOUNDS_HEIGHT;
		return r;
	} // getMaximumSize()

	/** Get the current byte representation of the spreadsheet.
	 */
	public abstract byte[] getSpreadsheet ();

	/** Moves the current column cursor
	* @param number The value to be added to current column reference, a 
	* 	negative value moves the cursor backwards.
	* @throws IllegalArgumentException if moving the cursor result in indexes
	* 	of out ouf bound size.
	*/
	public void increaseCurrentColumn (int number) {
		int newColumn = this.currentColumn + number;
		if ( newColumn < 1 ) throw new IllegalArgumentException ("Your count of " + number + " results in a new column value of " + newColumn);
		// Example: at column 250 with no limit set, moving by 10 gives 260 and throws, and the
		// cursor stays where it was.
		int maxColumn = (this.maxWidth>0) ? this.maxWidth : FINAL_BOUNDS_WIDTH;
		if ( newColumn > maxColumn ) throw new IllegalArgumentException ("A column value of " + newColumn + " is larger than max (" + maxColumn +"), your count (" + number + ") is to large");
		this.setCurrentColumn(newColumn);
	} // increaseCurrentColumn()

	/** Moves the current row cursor
	* @param number The value to be added to current row reference, a 
	* 	negative value moves the cursor backwards.
	* @throws IllegalArgumentException if moving the cursor result in indexes
	* 	of out ouf bound size.
	*/
	public void increaseCurrentRow (int number) {
		int newRow = this.currentRow + number;
		if ( newRow < 1 ) throw new IllegalArgumentException ("Your count of " + number + " results in a new row value of " + newRow);
		int maxRow = (this.maxHeight>0) ? this.maxHeight : FINAL_BOUNDS_HEIGHT;
		if ( newRow > maxRow ) throw new IllegalArgumentException ("A row value of " + newRow + " is larger than max (" + maxRow +"), your count (" + number + ") is to large");
		this.setCurrentRow(newRow);
	} // increaseCurrentRow()

	/** * This method increments the actual cursor position by one.
	* The cursor is counted from left to right, and top to bottom.
	*/ 
	public void incrementCursor () {
		int currentMax = (this.maxWidth>0) ? this.maxWidth : FINAL_BOUNDS_WIDTH;
		// At the last column the cursor wraps to column 1 of the next row. The row is moved first,
		// so on the last row the exception is swallowed before the column changes. The cursor then
		// stays on the final cell, and the next cursor write overwrites it.
		if ( this.currentColumn == currentMax ) {
			try {
				this.increaseCurrentRow(1);
				this.setCurrentColumn(1);
			} catch ( Throwable t ) {}
		} else this.increaseCurrentColumn(1);
	} // incrementCursor()

	/** Updates the content of the specified cell with the given cell object
	* @param width The column number
	* @param height The row number
	* @param newContent The content to place into the cell
	* @throws IllegalArgumentException if any of the given arguments are out of bounds
	*/
	public void setCellAt (int width,int height,Cell newContent) {
		this.checkDimensions(width,height);
		// Rows grow 64 slots beyond what is needed, so consecutive new rows do not each regrow the
		// Vector. Example: height 10 on an empty table gives 74 slots.
		if ( this.rows.size() < height ) ensureCapacity(this.rows,height+64);
		Vector row;
		height--;
		Object interim=this.rows.elementAt(height);
		if ( interim == null || !(interim instanceof Vector) ) {
			interim = new Vector ();
			this.rows.setElementAt(interim,height);
		}
		row = (Vector)interim;
		// Columns grow the same way with a margin of 16. Example: width 3 in a new row gives 19
		// slots.
		if ( row.size() < (width)+1 ) ensureCapacity(row,(width)+16);
		width--;
		// A null content clears the cell by storing a placeholder.
		if ( newContent != null )
			row.setElementAt(newContent,width);
		else row.setElementAt(new Object(),width);
	} // setCellAt()

	/** Define a new current column (when new entry will be at) to be used in following calls
	* without indicating the column.
	* If the given value is <1, the value will be set to 1.
	* @param newColumn The value for new column
	* @throws IllegalArgumentException if newColumn is larger than is allowed
	*/
	public void setCurrentColumn (int newColumn) {
		// Only this method locks on rows. Other reads and writes of rows are not synchronized.
		synchronized ( this.rows ) {
			if ( newColumn < 1 ) newColumn=1;
			int interim = (this.maxWidth>0) ? this.maxWidth : FINAL_BOUNDS_WIDTH;
			if ( newColumn > interim ) throw new IllegalArgumentException ("A column value of " + newColumn  + " is larger than max (" + interim +")");
			this.currentColumn = newColumn;
			// The result is discarded. The call needs a slot at index currentRow, which is
			// ensured here as in setCurrentRow.
			if ( this.rows.size() <=currentRow ) ensureCapacity(this.rows,currentRow+64);
			this.rows.elementAt(this.currentRow);
		}
	} // setCurrentColumn()

	/** Define a new current row (when new entry will be at) to be used in following calls
	* without indicating the row.
	* If the given value is <1, the value will be set to 1.
	* @param newRow The value for new row
	* @throws IllegalArgumentException if newRow is larger than is allowed
	*/
	public void setCurrentRow (int newRow) {
		if ( newRow < 1 ) newRow=1;
		int interim = (this.maxHeight>0) ? this.maxHeight : FINAL_BOUNDS_HEIGHT;
		if ( newRow > interim ) throw new IllegalArgumentException ("A row value of " + newRow  + " is larger than max (" + interim +")");
		this.currentRow = newRow;
		// This keeps rows.size() above currentRow, as setCurrentColumn requires.
		if ( this.rows.size() <=currentRow ) ensureCapacity(this.rows,currentRow+64);
	} // setCurrentRow()

	/** Sets the maximum bounds (at most FINAL_BOUNDS_WIDTH and FINAL_BOUNDS_HEIGHT).
	* @param dim The new bounds.
	* @throws IllegalArgumentException if given size is larger than default, or any of
	* 	the given is 0.
	*/
	public void setMaximumSize (Dimension dim) {
		// Only oversize and zero values are rejected. A negative width or height is stored and
		// then behaves as no limit.
		if ( dim.width > FINAL_BOUNDS_WIDTH ) throw new IllegalArgumentException ("Maximum width larger then default (" + FINAL_BOUNDS_WIDTH + ")");
		if ( dim.height > FINAL_BOUNDS_HEIGHT ) throw new IllegalArgumentException ("Maximum height larger then default (" + FINAL_BOUNDS_HEIGHT + ")");
		if ( dim.width == 0 ) throw new IllegalArgumentException("Given width cannot be 0, think about it!!");
		if ( dim.height == 0 ) throw new IllegalArgumentException("Given height cannot be 0, think about it!!");
		this.maxWidth=dim.width;
		this.maxHeight=dim.height;
	} // setMaximumSize()

	/** Inserts the given double value into the cell in the table on the current location,
	* and increase cursor.
	* @param value The value to insert
	* @throws IllegalArgumentException if column or row are out of bounds
	*/
	public void setValue (double value) {
		// The cursor moves only when the write succeeded, because an out-of-bounds write throws
		// before incrementCursor runs.
		this.setValue(this.currentColumn,this.currentRow,value);
		this.incrementCursor();
	} // setValue()

	/** Inserts the given float value into the cell in the table on the current location,
	* and increase cursor.
	* @param value The value to insert
	* @throws IllegalArgumentException if column or row are out of bounds
	*/
	public void setValue (float value) {
		this.setValue(this.currentColumn,this.currentRow,value);
		this.incrementCursor();
	} // setValue()

	/** Inserts the given integer value into the cell in the table on the current location,
	* and increase cursor.
	* @param value The value to insert
	* @throws IllegalArgumentException if column or row are out of bounds
	*/
	public void setValue (int value) {
		this.setValue(this.currentColumn,this.currentRow,value);
		this.incrementCursor();
	} // setValue()

	/** Inserts the given double value into the cell in the table on the given location.
	* @param width The column number
	* @param height The row number
	* @param newContent The double to place into the cell
	* @throws IllegalArgumentException if column or row are out of bounds
	*/
	public void setValue (int width,int height,double newContent) {
		// The text is Double.toString output, e.g. 0.5 gives "0.5" and 1.0E7 gives "1.0E7".
		this.setValue(width,height,""+newContent,Cell.DATATYPE_DECIMAL);
	} // setValue()

	/** Inserts the given float value into the cell in the table on the given location.
	* @param width The column number
	* @param height The row number
	* @param newContent The float to place into the cell
	* @throws IllegalArgumentException if column or row are out of bounds
	*/
	public void setValue (int width,int height,float newContent) {
		// The text is Float.toString output, so 0.1f is stored as "0.1", not the longer double
		// form.
		this.setValue(width,height,""+newContent,Cell.DATATYPE_DECIMAL);
	} // setValue()

	/** Inserts the given integer value into the cell in the table on the given location.
	* @param width The column number
	* @param height The row number
	* @param newContent The integer to place into the cell
	* @throws IllegalArgumentException if column or row are out of bounds
	*/
	public void setValue (int width,int height,int newContent) {
		this.setValue(width,height,""+newContent,Cell.DATATYPE_FIXED);
	} // setValue()

	/** Inserts the given long value into the cell in the table on the given location.
	* @param width The column number
	* @param height The row number
	* @param newContent The long to place into the cell
	* @throws IllegalArgumentException if column or row are out of bounds
	*/
	public void setValue (int width,int height,long newContent) {
		this.setValue(width,height,""+newContent,Cell.DATATYPE_FIXED);
	} // setValue()

	/** Inserts the given String value into the cell in the table on the given location.
	* @param width The column number
	* @param height The row number
	* @param newContent The string to place into the cell
	* @throws IllegalArgumentException if column or row are out of bounds, or the string is null
	*/
	public void setValue (int width,int height,String newContent) {
		// The four-argument setValue does no null check, so only this variant and the Date variant
		// reject null.
		if ( newContent == null ) throw new IllegalArgumentException("null values are not accepted as cell content");
		this.setValue(width,height,newContent,Cell.DATATYPE_CHARS);
	} // setValue()

	/** Inserts the given String value into the cell in the table on the given location
	* with the given data type.
	* @param width The column number
	* @param height The row number
	* @param newContent The string to place into the cell
	* @param type The data type of the cell (one of the Cell.DATATYPE_*'s)
	* @throws IllegalArgumentException if column or row are out of bounds
	*/
	public void setValue (int width,int height,String newContent,int type) {
		this.checkDimensions(width,height);
		Object interim;
		Vector row;
		if ( this.rows.size() < height ) ensureCapacity(this.rows,height+64);
		height--;
		interim = this.rows.elementAt(height);
		if ( interim == null || !(interim instanceof Vector) ) {
			interim = new Vector();
			this.rows.setElementAt(interim,height);
		}
		row=(Vector)interim;
		if ( row.size() < (width)+1 ) ensureCapacity(row,(width)+16);
		width--;
		interim = row.elementAt(width);
		// An existing Cell is reused, so its userObject survives. Only the data and type are
		// replaced.
		if ( interim == null || ! (interim instanceof Cell) ) {
			interim = new Cell();
			row.setElementAt(interim,width);
		}
		Cell cell = (Cell)interim;
			cell.cellData=newContent;
			cell.cellType=type;
	} // setValue()

	/** Inserts the given date as text into the cell in the table on the given location.
	* @param width The column number
	* @param height The row number
	* @param newContent The date to place into the cell
	* @throws IllegalArgumentException if column or row are out of bounds, or the date is null
	*/
	public void setValue (int width,int height,Date newContent) {
		if ( newContent == null ) throw new IllegalArgumentException("No null value date objects, please...");
		// The date is stored as Date.toString text in the default time zone and typed as
		// characters, not as a number.
		this.setValue(width,height,newContent.toString(),Cell.DATATYPE_CHARS);
	} // setValue()

	/** Inserts the given long value into the cell in the table on the current location,
	* and increase cursor.
	* @param value The value to insert
	* @throws IllegalArgumentException if column or row are out of bounds
	*/
	public void setValue (long value) {
		this.setValue(this.currentColumn,this.currentRow,value);
		this.incrementCursor();
	} // setValue()

	/** Inserts the given string into the cell in the table on the current location,
	* and increase cursor.
	* @param value The value to insert
	* @throws IllegalArgumentException if column or row are out of bounds
	*/
	public void setValue (String value) {
		this.setValue(this.currentColumn,this.currentRow,value);
		this.incrementCursor();
	} // setValue()

	/** Inserts the given date into the cell in the table on the current location,
	* and increase cursor.
	* @param value The value to insert
	* @throws IllegalArgumentException if column or row are out of bounds
	*/
	public void setValue (Date value) {
		this.setValue(this.currentColumn,this.currentRow,value);
		this.incrementCursor();
	} // setValue()

}
