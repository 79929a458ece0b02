package app.elvodex.multimodule.library.xlhandler;

import java.io.InputStream;

/**
 * Spreadsheet document exposing the methods needed to exchange data with its sheets.
 *
 * Sheets in a document cannot have the same name.
 */
public interface CalcDocument
{

    GenericSheet getSheet(SCENARIO scenarioNumber);

    /**
     * Creates a new sheet with the given name
     */
    GenericSheet createPrettySheet(String name);

    void preventScreenUpdating(boolean active);

    void close();

    InputStream saveAs();

    void remove(GenericSheet containerStageCurrent);

    default void assertConnected(Runnable resetData) {

    }

    GenericSheet copy(GenericSheet templateVariables2Containers, String containerGroup);

    /**
     * Closes all sheets of the document
     */
    void closeAllSheets();

    void closeAllButBase();
}
