/*
 * Names a segment and its currency, both as unchecked plain strings.
 */
package app.elvodex.multimodule.library.records.jsonRecords;

public record JSONSegment(String name,
                          String currency){
}
