/*
 * Bundles a company number with one description record and arrays of income statement and balance
 * sheet records.
 */
package app.elvodex.multimodule.library.enin.records;

public record EninCompanyRecord(String companyNumber,
                                EninCompanyDescriptionRecord description,
                                IncomeStatementRecord[] incomeStatementRecords,
                                BalanceSheetRecord[] balanceSheetRecords) {

}
