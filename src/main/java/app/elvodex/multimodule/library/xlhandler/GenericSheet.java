package app.elvodex.multimodule.library.xlhandler;

/**
 * Cells are addressed by zero-based column and row. CellValueHelper adds one to the row only when
 * it builds an address string.
 */
public interface GenericSheet {

    /**
     * Sets the formula of a cell at the given column and row
     */
    void setFormula(String formula, int column, int row);

    /**
     * A cell value at the given column and row
     */
    record CellValue(double value, int column, int row)
    {

    }

    void setCellValues(CellValue... values);

    void computeCellValues(CellValue... values);

    void setValue(String[][] value, int column, int row);

    String getName();

    double getValue(int column, int row);

    double getValueWithoutRecalculation(int column, int row);

    void computeWorkbook();

    void computeCell(int column, int row);

    Object[][] getValues(int columnCount, int rowCount);

    String getErrorInCell(int column, int row);

    void setRowValues(int rowIndex, String[] vector);
}
