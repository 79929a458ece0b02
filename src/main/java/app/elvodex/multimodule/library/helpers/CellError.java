/*
 * Record describing one error on a cell: its period, type and message.
 */
package app.elvodex.multimodule.library.helpers;

public record CellError(Integer period, String type, String message){}
