/*
 * Holds one variable definition as read from JSON. The long property descriptions are guidance
 * text for whoever produces the JSON, and the record itself checks none of those rules.
 */
package app.elvodex.multimodule.library.records.jsonRecords;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

/**
 * In getModel, subAreaName must match a subarea name exactly, case included, or the build fails. A
 * null or blank formula becomes "0". variableType maps only "Input", "Total", "Check", "Constant"
 * and "Single Result", so "Calculation", null or anything else becomes calc. The display format
 * comes from words in name: percent, rate, margin or ratio give percent, integer gives integer,
 * and anything else gives decimal. Values refer back to a variable through this name, matched
 * case-insensitively.
 */
public record JSONVariable(@JsonPropertyDescription("Variable names must be unique across all subareas. Do not use underscore nor dash in variable names but you can use space normally.") String name,
                           String description,
                           @JsonPropertyDescription( """
use variable name to refer to other variables in the model.
use Excel compatible formulas wherever needed. Use semi-colon (;) when writing formulas.
Do not append comments in formulas and create separate variables of type Constant for fixed values.
Do not create segment specific formulas (it is not possible to test the current segment).
Try not to hardcode values within variable formula, apart for variable of type constant.
For example, do not create formulas like if(isFirstperiod;1000;variableName[t-1]) but use formula variableName[t-1] and have a variableValue record for period -1 (historical period).
For input variables, formula can be set to refer to itself but for previous period using variableName[t-1].
In formulas, use the following modifiers:
- [t-1] to represent previous year
- [t+1] to represent next year
- [allPeriods] to represent the range for the whole forecast period
- 'isFirstPeriod' and 'isLastPeriod' can be used to check for first and last period.
Example : if(isFirstPeriod;0;Revenue[t-1]*Growth factor).
Only use if necessary, here one could simply use Revenue[t-1]*Growth factor.
'periodIndicator' can be used to display the current period (first forecast starts at 1).
Make sure that there are no circular references between the variables.
Single Result variables are calculated in for the first forecast period, hence they should not refer to future periods.
Single Result variables can be used to sum all the periods or calculate the net present value.
Example : Sum(Discounted Cash flows[allPeriods]) or NPV(WACC;Undiscounted Cash Flows[allPeriods])
Do not use formulas like VariableName[1] to fetch a single value."""
) String formula,
                           @JsonPropertyDescription("The name of the subarea containing the variable") String subAreaName,
                          @JsonPropertyDescription("VariableType should be one of  Calculation if the variable is a calculation, Input if the variable is mainly used for input, Total if the variable is a sum, Check if the variable is a check, Constant if the variable can be a constant (Example Tax Rate, WACC, Terminal Growth Rate, Single Result if the variable is a single period calculation like Valuation or Sum(Variable[allPeriods])") String variableType) {
}
