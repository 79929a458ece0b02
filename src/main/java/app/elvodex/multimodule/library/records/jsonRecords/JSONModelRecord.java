/*
 * Flattens a model definition and one scenario's parameters into a single value holding structure,
 * period layout and variable values together. It can be built directly from JSON, or from a
 * JSONModelDefinition and a JSONModelParameters through the second constructor.
 */
package app.elvodex.multimodule.library.records.jsonRecords;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Date;

/**
 * The components repeat the descriptions of JSONModelDefinition and JSONModelParameters, except
 * that nbHistoricalPeriod has none here. The version, changeLog and scenario name and description
 * have no component, so they are lost when a record is built from the two parts.
 */
@JsonClassDescription("You are a financial analyst preparing best in class financial models focusing on business logic and coherent modelling")
public record JSONModelRecord(String modelName,
                              @JsonPropertyDescription("the name of the company for which the model is built, prefer legal names over short names") String companyName,
                              Date creationDate, Date updateDate,
                              int nbHistoricalPeriod,
                              @JsonPropertyDescription("the number of forecasted periods in years, choose at least 10 years for proper valuation, unless specified otherwise") int nbProjectionPeriod,
                              @JsonPropertyDescription("the first projection year,usually the current calendar year as latest financial information is for the prior year") int startYear,
                              @JsonPropertyDescription("Make sure that a model contains at least the following areas :\n" +
                                      "-Balance sheet (containing a detailed balance sheet with assets, liabilities and equity)\n" +
                                      "-Income statement\n" +
                                      "-Statement of cash-flows\n" +
                                      "-Main assumptions\n" +
                                      "-Valuation\n" +
                                      "-Checks (contains all model checks)\n") JSONArea[] areas,
                              @JsonPropertyDescription("The measurement variable for the valuation should be called Valuation of type Single Result.\n" +
                                      "Ensure that the statement of cash-flows reconciles with the cash amount in the balance sheet.\n" +
                                      "Variable names must be unique across all subareas. Do not use underscore nor dash in variable names but please use space normally.\n" +
                                      "Make sure to include all variables used in the formulas.\n" +
                                      "Add several check variables that ensure model consistency, a valid check should reconcile to 0.\n" +
                                      "Do not include historical values in the formulas but try not to create initial value variable, rather use the [t-1] modifier to fetch historical values.\n") JSONVariable[] variables,
                              JSONVariableValue[] variableValues,
                              @JsonPropertyDescription("Do not create segments (leave empty) unless requested in the prompt.") JSONSegment[] segments){

    // Takes names, areas, variables and segments from the definition, but the dates, period
    // counts, start year and values from the parameters. The definition's own dates are ignored. A
    // null argument throws NullPointerException on the first accessor call.
    public JSONModelRecord(JSONModelDefinition modelDefinition, JSONModelParameters modelParameters){
        // The arguments must follow the canonical component order exactly. nbHistoricalPeriod,
        // nbProjectionPeriod and startYear are all ints, as are the two dates both Date, so
        // swapping any pair still compiles and silently misplaces the values. The arrays are
        // shared with the source records, not copied.
        this(modelDefinition.modelName(), modelDefinition.companyName(), modelParameters.creationDate(), modelParameters.updateDate(),
                modelParameters.nbHistoricalPeriod(), modelParameters.nbProjectionPeriod(), modelParameters.startYear(),
                modelDefinition.areas(), modelDefinition.variables(), modelParameters.variableValues(), modelDefinition.segments());
    }
}
