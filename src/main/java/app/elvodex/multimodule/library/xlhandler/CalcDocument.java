package app.elvodex.multimodule.library.xlhandler;

import java.io.InputStream;

/**
 * Spreadsheet document exposing the methods needed to exchange data with its sheets.
 *
 * Sheets in a document cannot have the same name.
 */
public interface CalcDocument
{

    GenericSheet getSheet(SCENARIO scenario);

    /**
     * Creates a new sheet with the given name
     */
    GenericSheet createPrettySheet(String name);

    void preventScreenUpdating(boolean active);

    void close();

    InputStream saveAs();

    void remove(GenericSheet sheet);

    /**
     * Does nothing by default. The POI document overrides it to rebuild its workbook and run
     * resetData when the base sheet is missing or empty.
     */
    default void assertConnected(Runnable resetData) {

    }

    GenericSheet copy(GenericSheet sourceSheet, String newSheetName);

    /**
     * Closes all sheets of the document
     */
    void closeAllSheets();

    void closeAllButBase();
}
