/*
 * Builds a SYLK text spreadsheet from the inherited row storage. getSpreadsheet writes a fixed
 * header of picture and font records and a bounds record. It then walks each row Vector and, for
 * every Cell it finds, emits that cell's format records followed by its content record, and ends
 * with an E record. A cell's format travels as its userObject: setCellFormat stores it there, and
 * getCellFormat and getSpreadsheet read it back only when that object is a CellFormat. Output
 * coordinates start at 1, so row index i and column index c become Y(i+1) and X(c+1).
 */
package dk.melnovex.util.spreadsheet;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

public class SylkSpreadsheet extends Spreadsheet implements Serializable {
    /**
     * Appends the format records for one cell, where x is the 1-based column and y the 1-based
     * row. It writes nothing when either the cell or its format is null, so an unformatted cell
     * gets only its content record.
     */
    private void createCellFormat(int x, int y, Cell cell, CellFormat cellFormat, StringBuffer o) {
        if (cell == null) {
            return;
        }

        if (cellFormat == null) {
            return;
        }

        // Font setting code
        o.append("F;S");
        o.append("DM");
        // The font index comes from a two-dimensional table indexed first by font size and then by
        // font type, so either value outside the table's bounds throws
        // ArrayIndexOutOfBoundsException.
        o.append(CellFormat.fonttypeindex[cellFormat.fontsize][cellFormat.fonttype]);
        o.append(";Y");
        o.append(y);
        o.append(";X");
        o.append(x);
        o.append("\n");

        // Autosize emits a width record whose first and last column are both x, so it covers only
        // this column. The width is the data length times a per-size factor, truncated by the int
        // cast: 10 characters with a factor of 1.5 give 15. A later autosized cell in the same
        // column writes another width record computed from its own length.
        if (cellFormat.autosize) {
            o.append("F;W");
            o.append(x);
            o.append(" ");
            o.append(x);
            o.append(" ");
            o.append((int) (cell.cellData.length() * CellFormat.autosizeindex[cellFormat.fontsize]));
            o.append("\n");
        }

        // Justification code
        if (cellFormat.justification != CellFormat.JUSTIFICATION_GENERAL) {
            o.append("F;FD0");

            switch (cellFormat.justification) {
            default:
                o.append("G");

                break;

            case CellFormat.JUSTIFICATION_LEFT:
                o.append("L");

                break;

            case CellFormat.JUSTIFICATION_CENTER:
                o.append("C");

                break;

            case CellFormat.JUSTIFICATION_RIGHT:
                o.append("R");

                break;
            }

            o.append(";Y");
            o.append(y);
            o.append(";X");
            o.append(x);
            o.append("\n");
        }
    }

    /**
     * Writes the fixed header: an ID record, the list of number picture formats, the font records
     * and a default format record. It then scans the current rows to append the bounds record, so
     * it must run before any cell record.
     */
    private void createSylkHeader(StringBuffer o) {
        o.append("ID;PWXL;N;E\n");
        o.append("P;PGeneral\n");
        o.append("P;P0\n");
        o.append("P;P0.00\n");
        o.append("P;P#,##0\n");
        o.append("P;P#,##0.00\n");
        o.append("P;P#,##0_);;\\(#,##0\\)\n");
        o.append("P;P#,##0_);;[Red]\\(#,##0\\)\n");
        o.append("P;P#,##0.00_);;\\(#,##0.00\\)\n");
        o.append("P;P#,##0.00_);;[Red]\\(#,##0.00\\)\n");
        o.append("P;P\"$\"\\ #,##0_);;\\(\"$\"\\ #,##0\\)\n");
        o.append("P;P\"$\"\\ #,##0_);;[Red]\\(\"$\"\\ #,##0\\)\n");
        o.append("P;P\"$\"\\ #,##0.00_);;\\(\"$\"\\ #,##0.00\\)\n");
        o.append("P;P\"$\"\\ #,##0.00_);;[Red]\\(\"$\"\\ #,##0.00\\)\n");
        o.append("P;P0%\n");
        o.append("P;P0.00%\n");
        o.append("P;P0.00E+00\n");
        o.append("P;P##0.0E+0\n");
        o.append("P;P#\\ ?/?\n");
        o.append("P;P#\\ ??/??\n");
        o.append("P;Pdd/mm/yyyy\n");
        o.append("P;Pdd/mmm/yy\n");
        o.append("P;Pdd/mmm\n");
        o.append("P;Pmmm/yy\n");
        o.append("P;Ph:mm\\ AM/PM\n");
        o.append("P;Ph:mm:ss\\ AM/PM\n");
        o.append("P;Phh:mm\n");
        o.append("P;Phh:mm:ss\n");
        o.append("P;Pdd/mm/yyyy\\ hh:mm\n");
        o.append("P;Pmm:ss\n");
        o.append("P;Pmm:ss.0\n");
        o.append("P;P@\n");
        o.append("P;P[h]:mm:ss\n");
        o.append("P;P_(\"$\"\\ * #,##0_);;_(\"$\"\\ * \\(#,##0\\);;_(\"$\"\\ * \"-\"_);;_(@_)\n");
        o.append("P;P_(* #,##0_);;_(* \\(#,##0\\);;_(* \"-\"_);;_(@_)\n");
        o.append("P;P_(\"$\"\\ * #,##0.00_);;_(\"$\"\\ * \\(#,##0.00\\);;_(\"$\"\\ * \"-\"??_);;_(@_)\n");
        o.append("P;P_(* #,##0.00_);;_(* \\(#,##0.00\\);;_(* \"-\"??_);;_(@_)\n");
        o.append("P;P#,##0\\ _D_M;;\\-#,##0\\ _D_M\n");
        o.append("P;P#,##0\\ _D_M;;[Red]\\-#,##0\\ _D_M\n");
        o.append("P;P#,##0.00\\ _D_M;;\\-#,##0.00\\ _D_M\n");
        o.append("P;P#,##0.00\\ _D_M;;[Red]\\-#,##0.00\\ _D_M\n");
        o.append("P;P#,##0\\ \"$\";;\\-#,##0\\ \"$\"\n");
        o.append("P;P#,##0\\ \"$\";;[Red]\\-#,##0\\ \"$\"\n");
        o.append("P;P#,##0.00\\ \"$\";;\\-#,##0.00\\ \"$\"\n");
        o.append("P;P#,##0.00\\ \"$\";;[Red]\\-#,##0.00\\ \"$\"\n");
        o.append("P;Pdd/mm/yy\n");
        o.append("P;Pdd/\\ mmm\\ yy\n");
        o.append("P;Pdd/\\ mmm\n");
        o.append("P;Pmmm\\ yy\n");
        o.append("P;Pdd/mm/yy\\ hh:mm\n");
        o.append(
                "P;P_-* #,##0\\ \"$\"_-;;\\-* #,##0\\ \"$\"_-;;_-* \"-\"\\ \"$\"_-;;_-@_-\n");
        o.append(
                "P;P_-* #,##0\\ _D_M_-;;\\-* #,##0\\ _D_M_-;;_-* \"-\"\\ _D_M_-;;_-@_-\n");
        o.append(
                "P;P_-* #,##0.00\\ \"$\"_-;;\\-* #,##0.00\\ \"$\"_-;;_-* \"-\"??\\ \"$\"_-;;_-@_-\n");
        o.append(
                "P;P_-* #,##0.00\\ _D_M_-;;\\-* #,##0.00\\ _D_M_-;;_-* \"-\"??\\ _D_M_-;;_-@_-\n");
        o.append("P;P0.0\n");
        o.append("P;FArial;M200\n");
        o.append("P;FArial;M200\n");
        o.append("P;FArial;M200\n");
        o.append("P;FArial;M200\n");
        o.append("P;EArial;M200;SB\n");
        o.append("P;EArial;M200;SI\n");
        o.append("P;EArial;M200;SBI\n");
        o.append("P;EArial;M200;SU\n");
        o.append("P;EArial;M200;SIU\n");
        o.append("P;EArial;M200;SBU\n");
        o.append("P;EArial;M200;SBIU\n");
        o.append("P;EArial;M160;S\n");
        o.append("P;EArial;M160;SB\n");
        o.append("P;EArial;M160;SI\n");
        o.append("P;EArial;M160;SBI\n");
        o.append("P;EArial;M160;SU\n");
        o.append("P;EArial;M160;SIU\n");
        o.append("P;EArial;M160;SBU\n");
        o.append("P;EArial;M160;SBIU\n");
        o.append("P;EArial;M280;S\n");
        o.append("P;EArial;M280;SB\n");
        o.append("P;EArial;M280;SI\n");
        o.append("P;EArial;M280;SBI\n");
        o.append("P;EArial;M280;SU\n");
        o.append("P;EArial;M280;SIU\n");
        o.append("P;EArial;M280;SBU\n");
        o.append("P;EArial;M280;SBIU\n");
        o.append("P;EArial;M360;S\n");
        o.append("P;EArial;M360;SB\n");
        o.append("P;EArial;M360;SI\n");
        o.append("P;EArial;M360;SBI\n");
        o.append("P;EArial;M360;SU\n");
        o.append("P;EArial;M360;SIU\n");
        o.append("P;EArial;M360;SBU\n");
        o.append("P;EArial;M360;SBIU\n");
        o.append("P;EArial;M480;S\n");
        o.append("P;EArial;M480;SB\n");
        o.append("P;EArial;M480;SI\n");
        o.append("P;EArial;M480;SBI\n");
        o.append("P;EArial;M480;SU\n");
        o.append("P;EArial;M480;SIU\n");
        o.append("P;EArial;M480;SBU\n");
        o.append("P;EArial;M480;SBIU\n");
        o.append("F;P0;DG0G8;M255\n");

        // Both bounds start at 1, so a sheet with no rows still reports B;Y2;X2;D0 0 1 1.
        int maxRows = 1;
        int maxCols = 1;

        int rowCount = rows.size();

        for (int i = 0; i < rowCount; i++) {
            Object ocols = rows.elementAt(i);

            if (ocols != null) {
                if (ocols instanceof Vector) {
                    // maxRows takes the index of the last slot holding a Vector, even one with no
                    // cells, while maxCols takes the highest column index holding a Cell in any
                    // row.
                    maxRows = i;
                    Vector cols = (Vector) ocols;
                    int osize = cols.size();

                    for (int c = 0; c < osize; c++) {
                        Object element = cols.elementAt(c);

                        if (element != null) {
                            if (element instanceof Cell) {
                                maxCols = Math.max(c, maxCols);
                            }
                        }
                    }
                }
            }
        }

        // Example: Vectors at row indices 0 and 3, with the widest Cell at column index 4, give
        // B;Y4;X5;D0 0 3 4.
        o.append("B;Y");
        o.append(maxRows + 1);
        o.append(";X");
        o.append(maxCols + 1);
        o.append(";D0 0 ");
        o.append(maxRows);
        o.append(" ");
        o.append(maxCols);
        o.append("\n");
    }

    /**
     * Returns the CellFormat stored as the cell's userObject. It returns null when there is no
     * cell, no userObject, or a userObject of another type.
     */
    public CellFormat getCellFormat(int x, int y) {
        Cell cell = getCellAt(x, y);

        if (cell == null) {
            return null;
        }

        if (cell.userObject == null) {
            return null;
        }

        if (!(cell.userObject instanceof CellFormat)) {
            return null;
        }

        return (CellFormat) cell.userObject;
    }

    /**
     * Serialises the whole sheet as text: header first, then row by row and column by column, each
     * Cell producing its format records and one content record, and finally the E record. Null or
     * non-Vector row slots and non-Cell column entries are skipped. getBytes() encodes the text
     * with the platform default charset.
     */
    public byte[] getSpreadsheet() {
        StringBuffer o = new StringBuffer();
        createSylkHeader(o);

        int rowCount = rows.size();

        for (int i = 0; i < rowCount; i++) {
            Object ocols = rows.elementAt(i);

            if (ocols != null) {
                if (ocols instanceof Vector) {
                    Vector cols = (Vector) ocols;
                    int colCount = cols.size();

                    for (int c = 0; c < colCount; c++) {
                        Object ocell = cols.elementAt(c);

                        if (ocell != null) {
                            if (ocell instanceof Cell) {
                                Cell cell = (Cell) ocell;
                                CellFormat format = null;

                                // A userObject that is not a CellFormat is ignored here, so that
                                // cell is written without format records.
                                if (cell.userObject != null) {
                                    if (cell.userObject instanceof CellFormat) {
                                        format = (CellFormat) cell.userObject;
                                    }
                                }

                                // Format records must precede the content record. Indices are
                                // shifted by one because output coordinates start at 1; for
                                // example, row index 0 and column index 2 give C;Y1;X3.
                                createCellFormat(c + 1, i + 1, cell, format, o);
                                o.append("C;Y");
                                o.append(i + 1);
                                o.append(";X");
                                o.append(c + 1);
                                o.append(";K");

                                // Fixed and decimal cells are written unquoted as numbers; every
                                // other type, including unknown ones that reach the default label,
                                // is written as a quoted string.
                                switch (cell.cellType) {
                                case Cell.DATATYPE_FIXED:
                                case Cell.DATATYPE_DECIMAL:
                                    o.append(cell.cellData);

                                    break;

                                default:
                                case Cell.DATATYPE_CHARS:
                                    // Line breaks become spaces because each record ends at a
                                    // newline. The replacement is written back into the cell, so
                                    // calling getSpreadsheet changes the stored data.
                                    cell.cellData = cell.cellData.replace('\n',' ');
                                    cell.cellData = cell.cellData.replace('\r',' ');
                                    o.append('"');
                                    o.append(cell.cellData);
                                    o.append('"');

                                    break;
                                }

                                o.append("\n");
                            }
                        }
                    }
                }
            }
        }

        o.append("E\n");

        return o.toString().getBytes();
    }

    public void setAutoColumnWidths(int column) {
    }

    /**
     * Stores a clone of the format as the userObject of the cell at x, y and returns that cell. If
     * no cell exists there, it first creates and stores an empty Cell. A null cellFormat throws
     * NullPointerException at the clone call.
     */
    public Cell setCellFormat(int x, int y, CellFormat cellFormat) {
        Cell cell = getCellAt(x, y);

        if (cell == null) {
            cell = new Cell(1, "");
            setCellAt(x, y, cell);
        }

        cell.userObject = cellFormat.clone();
        return cell;
    }

    public void setColumnWidth(int column, double width) {
    }

    public void setDate(int row, int column, Date date) {
    }

    public void setDouble(int row, int column, double value) {
    }

    public void setString(int row, int column, String value) {
    }
}
