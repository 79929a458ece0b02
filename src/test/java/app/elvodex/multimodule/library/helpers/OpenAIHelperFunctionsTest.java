/*
 * Checks how OpenAIHelperFunctions turns variable values into report text and into the JSON nodes
 * sent in prompts. Each assertion builds its own VariableData through variable(), which changes
 * only the type, format, single values and projection rows, so each case tests one rule.
 */
package app.elvodex.multimodule.library.helpers;

import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.entities.Segment;
import app.elvodex.multimodule.library.helpers.openai.OpenAIHelperFunctions;
import app.elvodex.multimodule.library.records.SegmentData;
import app.elvodex.multimodule.library.records.VariableData;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class OpenAIHelperFunctionsTest {

    /**
     * The fixed id 3, name Revenue and formula Revenue[t-1]*1.1 appear in the expected JSON.
     * single holds the total first and then one value per segment. projection holds one row for
     * the total and then one row per segment, in model order.
     */
    private static VariableData variable(String type, String format, List<Object> single, List<Object[]> projection) {
        return new VariableData(3L, "Revenue", "", 1L, 1L, "Revenue[t-1]*1.1", type, 0, 0, 0, false, format, List.of(), List.of(), "", null, "",
                null, projection, true, single, List.of(), List.of(), false);
    }

    @Test
    void formatsValuesForReports() {
        // Percent scales by 100 and keeps one decimal, so 0.12345 shows as 12.4%. A negative value
        // loses its sign and goes in parentheses, so -0.05 reads (5.0)%.
        assertThat(OpenAIHelperFunctions.getFormattedValueAsString(0.12345, variable("calc", "percent", null, null))).isEqualTo("12.4%");
        assertThat(OpenAIHelperFunctions.getFormattedValueAsString(-0.05, variable("calc", "percent", null, null))).isEqualTo("(5.0)%");
        assertThat(OpenAIHelperFunctions.getFormattedValueAsString(-1234.56, variable("calc", "decimal", null, null))).isEqualTo("(1234.6)");
        // With the date format, the test expects the serial number 45658.0 to print as 2025-01-01.
        assertThat(OpenAIHelperFunctions.getFormattedValueAsString(45658.0, variable("calc", "date", null, null))).isEqualTo("2025-01-01");
        // An empty string and a null both print as a single space rather than as an empty string.
        assertThat(OpenAIHelperFunctions.getFormattedValueAsString("", variable("calc", "decimal", null, null))).isEqualTo(" ");
        assertThat(OpenAIHelperFunctions.getFormattedValueAsString(null, variable("calc", "decimal", null, null))).isEqualTo(" ");
    }

    @Test
    void describesVariablesForPrompts() {
        Model model = new Model("Prompts", 1, 2);
        model.setStartYear(2025);
        model.getSegments().add(new Segment(new SegmentData(1L, "Nordics", "NOK"), model));
        model.getSegments().add(new Segment(new SegmentData(2L, "Baltics", "EUR"), model));

        // For a constant, value is the first entry of single. segmentValues pairs each segment, in
        // insertion order, with the entries that follow it: Nordics gets 10.0 and Baltics gets
        // 20.0.
        String single = OpenAIHelperFunctions.createVariableNode(model, variable("constant", "decimal", List.of(30.0, 10.0, 20.0), null)).toString();
        assertThat(single).isEqualTo("{\"name\":\"Revenue\",\"variableId\":3,\"formula\":\"Revenue[t-1]*1.1\",\"value\":30.0,"
                + "\"segmentValues\":[{\"segmentName\":\"Nordics\",\"value\":10.0},{\"segmentName\":\"Baltics\",\"value\":20.0}]}");

        // Each projection row becomes a list of year-keyed values that starts at the model's start
        // year, 2025. The value 121.04 shows as 121.0. The empty cell in the Nordics row leaves
        // that segment with only its 2025 entry.
        String projection = OpenAIHelperFunctions.createVariableNode(model, variable("calc", "decimal", List.of(),
                List.of(new Object[]{110.0, 121.04}, new Object[]{50.0, ""}, new Object[]{60.0, 61.0}))).toString();
        assertThat(projection).contains("\"values\":[{\"2025\":110.0},{\"2026\":121.0}]")
                .contains("{\"segmentName\":\"Nordics\",\"values\":[{\"2025\":50.0}]}")
                .contains("{\"segmentName\":\"Baltics\",\"values\":[{\"2025\":60.0},{\"2026\":61.0}]}");
    }
}
