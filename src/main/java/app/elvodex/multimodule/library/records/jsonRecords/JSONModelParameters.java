/*
 * Holds one scenario's settings for a model: its name, description, dates, version, change log,
 * period layout and the values of its variables. JSONModelRecord takes the dates, period counts,
 * start year and values from it and drops the rest.
 */
package app.elvodex.multimodule.library.records.jsonRecords;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Date;

/**
 * The three period fields are primitive ints, so a missing JSON value reads as 0 rather than null.
 * With startYear as the first projection year, a value Y with 3 historical and 10 projection
 * periods covers historical years Y-3 to Y-1 and projected years Y to Y+9. Nothing checks that the
 * counts are positive or that variableValues match those periods.
 */
@JsonClassDescription("Model parameters including historical and projection periods, scenario description, and variable values")
public record JSONModelParameters(@JsonPropertyDescription("Name of the scenario for identification, use Base Case for the main scenario") String scenarioName,
                                  @JsonPropertyDescription("Description of the scenario for context and understanding") String scenarioDescription,
                                  Date creationDate, Date updateDate,
                                  @JsonPropertyDescription("version number for tracking updates to the scenario, start with 1 for the initial version then increment for each update") Integer version,
                                  @JsonPropertyDescription("change log for tracking modifications and updates to the scenario, keep very short descriptions, only feed when updating") String changeLog,
                                  @JsonPropertyDescription("the number of historical periods in years, usually set to 3 years for proper valuation, unless specified otherwise") int nbHistoricalPeriod,
                                  @JsonPropertyDescription("the number of forecasted periods in years, choose at least 10 years for proper valuation, unless specified otherwise") int nbProjectionPeriod,
                                  @JsonPropertyDescription("the first projection year,usually the current calendar year as latest financial information is for the prior year") int startYear,
                                  JSONVariableValue[] variableValues) {
}
