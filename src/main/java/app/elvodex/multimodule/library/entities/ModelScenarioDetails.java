/*
 * Stores the scenario-planning text for a company as an embeddable value, so its fields become
 * columns in the owning entity's table. Lombok @Data generates the accessors, equals, hashCode and
 * toString. The five scenarios, numbered 0 to 4, are kept as parallel name, description and
 * macro-description fields rather than as a collection.
 */
package app.elvodex.multimodule.library.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import lombok.Data;

@Embeddable
@Data
public class ModelScenarioDetails {
    private String companyIndustry;
    private String companyIncomeStreamDetails;
    private String companyCompetitiveLandscape;
    /**
     * Length 5000 widens these free-form text columns beyond the JPA default of 255 characters,
     * which the three company fields above keep.
     */
    @Column(length = 5000)
    private String descriptionOfScenarios;
    @Column(length = 5000)
    private String strategicActionsToTake;
    @Column(length = 5000)
    private String keyRisksInScenarios;

    /**
     * Each scenario index has a matching set of name, description and macro-description fields,
     * capping a model at five scenarios.
     */
    private String scenario0Name;
    private String scenario1Name;
    private String scenario2Name;
    private String scenario3Name;
    private String scenario4Name;

    @Column(length = 5000)
    private String scenario0Description;
    @Column(length = 5000)
    private String scenario1Description;
    @Column(length = 5000)
    private String scenario2Description;
    @Column(length = 5000)
    private String scenario3Description;
    @Column(length = 5000)
    private String scenario4Description;

    @Column(length = 5000)
    private String scenario0MacroDescription;
    @Column(length = 5000)
    private String scenario1MacroDescription;
    @Column(length = 5000)
    private String scenario2MacroDescription;
    @Column(length = 5000)
    private String scenario3MacroDescription;
    @Column(length = 5000)
    private String scenario4MacroDescription;

}
