/*
 * Checks the formula evaluator on in-memory variables of one model, and checks how JSON variable
 * values read percentages, numbers and texts as floats. Each helper call adds a variable with a
 * set id to the shared model. JUnit creates a fresh instance per test, so each test starts with
 * its own empty model.
 */
package app.elvodex.multimodule.library.helpers;

import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.entities.Variable;
import app.elvodex.multimodule.library.records.jsonRecords.JSONVariableValue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class FormulaEvaluatorTest {

    private final Model model = new Model("Rules", 1, 3);

    /**
     * Adding the variable to the model is what lets the evaluator find it among the model's
     * variables.
     */
    private Variable variable(long id, String name, String formula) {
        Variable variable = new Variable();
        variable.setId(id);
        variable.setVariableName(name);
        variable.setVariableFormula(formula);
        variable.setAttachedModel(model);
        model.getVariables().add(variable);
        return variable;
    }

    @Test
    void replacesWholeNamesOfTheModelByTheirIds() {
        Variable revenue = variable(1, "Revenue", null);
        Variable revenueGrowth = variable(2, "Revenue growth", null);
        Variable taxRate = variable(3, "Tax Rate", null);
        // The formula is lower-cased and the "=" removed. "revenue growth" is matched before
        // "revenue", whether quoted or not. "revenues" stays because a letter follows the name,
        // and "headcount" stays because it names no variable.
        Variable result = variable(4, "Result", "=REVENUE[t-1]*(1+'Revenue growth')-tax rate*Revenues+Headcount");

        assertThat(FormulaEvaluator.evaluateVariableFormula(result)).isEqualTo("{1}[t-1]*(1+{2})-{3}*revenues+headcount");
        // Result does not appear in its own formula, so only the three named variables become
        // dependencies.
        assertThat(result.getVariableDependencies()).containsExactlyInAnyOrder(revenue, revenueGrowth, taxRate);
    }

    @Test
    void keepsSelfReferencesAndClearsCachedOccurrences() {
        Variable cash = variable(1, "Cash", "if(isFirstPeriod;0;Cash[t-1]+1)");
        // A stale occurrence is added so that its removal can be seen.
        cash.getReplacementOccurrences().add(new VariableReplacementOccurrence(cash, "{1}", List.of()));

        // Cash names itself, so it becomes {1} and Cash depends on itself; function names are only
        // lower-cased.
        assertThat(FormulaEvaluator.evaluateVariableFormula(cash)).isEqualTo("if(isfirstperiod;0;{1}[t-1]+1)");
        assertThat(cash.getVariableDependencies()).containsExactly(cash);
        assertThat(cash.getReplacementOccurrences()).isEmpty();

        // With no formula the result is null, and the dependency list, replaced before the null
        // check, is empty.
        cash.setVariableFormula(null);
        assertThat(FormulaEvaluator.evaluateVariableFormula(cash)).isNull();
        assertThat(cash.getVariableDependencies()).isEmpty();
    }

    @Test
    void readsPercentagesNumbersAndTextsAsFloats() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        String template = "{\"variableName\": \"Growth\", \"value\": %s, \"period\": 0}";

        // "12.5%" gives 12.5 / 100 = 0.125 and " 4.5 " is trimmed; an empty text and a JSON null
        // both give null.
        assertThat(objectMapper.readValue(template.formatted("\"12.5%\""), JSONVariableValue.class).value()).isEqualTo(0.125f);
        assertThat(objectMapper.readValue(template.formatted("\" 4.5 \""), JSONVariableValue.class).value()).isEqualTo(4.5f);
        assertThat(objectMapper.readValue(template.formatted("3"), JSONVariableValue.class).value()).isEqualTo(3f);
        assertThat(objectMapper.readValue(template.formatted("\"\""), JSONVariableValue.class).value()).isNull();
        assertThat(objectMapper.readValue(template.formatted("null"), JSONVariableValue.class).value()).isNull();
    }
}
