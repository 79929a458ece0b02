/*
 * Names an area and holds its sub-areas, with the array held by reference.
 */
package app.elvodex.multimodule.library.records.jsonRecords;

public record JSONArea (String name,
                        JSONSubArea[] subAreas){
}
