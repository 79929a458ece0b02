/*
 * Immutable value holding the latest accounting year, which may be null.
 */
package app.elvodex.multimodule.library.enin.records;

public record CompanyDetailsRecord(Integer latest_accounting_year) {}
