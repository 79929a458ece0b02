/*
 * Holds one company description as plain strings: ids for the entry, its company and its
 * description type, the text, an unparsed from/to date pair and app_url.
 */
package app.elvodex.multimodule.library.enin.records;

public record EninCompanyDescriptionRecord(String uuid,
                                           String company_uuid,
                                           String company_description_type_uuid,
                                           String description,
                                           String from_date,
                                           String to_date,
                                           String app_url) {

    
}
