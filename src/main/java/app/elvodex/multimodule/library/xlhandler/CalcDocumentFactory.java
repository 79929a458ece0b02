/*
 * Supplies spreadsheet documents; the default method returns null unless an implementation
 * overrides it.
 */
package app.elvodex.multimodule.library.xlhandler;

public interface CalcDocumentFactory {

    default CalcDocument getDocument() {
        return null;
    }
}
