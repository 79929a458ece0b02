/*
 * Pairs a company record with its details record in one value.
 */
package app.elvodex.multimodule.library.enin.records;

public record CompanyNameRecord(CompanyRecord company, CompanyDetailsRecord company_details) {}
