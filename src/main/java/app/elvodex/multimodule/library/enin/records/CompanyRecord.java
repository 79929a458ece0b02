/*
 * Immutable value carrying a company's name plus org_nr and org_nr_schema strings.
 */
package app.elvodex.multimodule.library.enin.records;

public record CompanyRecord(String name, String org_nr, String org_nr_schema) {
    
}
