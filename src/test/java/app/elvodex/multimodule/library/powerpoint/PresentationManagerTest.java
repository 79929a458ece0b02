/*
 * Checks the full valuation report built by ValuationReport.report without AI comments, slide by
 * slide. It covers the title, the disclaimer, key figures, scenario descriptions, tables, graphs,
 * sensitivities, scenario charts and the comparison. Slide indexes follow the fixed order in which
 * report() calls PresentationManager, so a section that gains or loses a slide shifts every later
 * index in these assertions. The second test adds a sensitivity on Profit ahead of the existing
 * one. It checks that the sensitivities then share one slide at index 13, and that no slide
 * carries the Nordics segment title.
 */
package app.elvodex.multimodule.library.powerpoint;

import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.entities.Sensitivity;
import app.elvodex.multimodule.library.records.SensitivityData;

import java.util.List;

import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFChart;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.junit.jupiter.api.Test;

import static app.elvodex.multimodule.library.powerpoint.ValuationReport.charts;
import static app.elvodex.multimodule.library.powerpoint.ValuationReport.texts;
import static app.elvodex.multimodule.library.xlhandler.CalculationTest.variable;
import static org.assertj.core.api.Assertions.assertThat;

class PresentationManagerTest {

    @Test
    void makesTheValuationReportOfAModel() throws Exception {
        Model model = ValuationReport.valuationModel();
        // With no service and AI comments off, the report is built entirely from the computed
        // model.
        try (XMLSlideShow report = ValuationReport.report(model, null, false)) {
            List<XSLFSlide> slides = report.getSlides();

            assertThat(slides).hasSize(27);
            assertThat(texts(slides.get(0))).contains("Valuation report for Example Trading AS - 2025");
            assertThat(texts(slides.get(1))).contains("Disclaimer");
            // The disclaimer must name the company in both places and must not contain a [
            // character anywhere.
            assertThat(String.join("\n", texts(slides.get(1)))).contains("engaged by Example Trading AS", "Example Trading AS for 2024", "Example Advisory is not").doesNotContain("[");
            // Key figures use their variables' formats: the growth rate prints as a percent, and
            // the negative working capital change prints in parentheses.
            assertThat(String.join("\n", texts(slides.get(2)))).contains("Valuation : 145.6", "Profit : 53.2", "Growth rate : 10.0%", "Working capital change : (5.0)");
            assertThat(texts(slides.get(3))).contains("Four demand cases", "Boom", "Steady", "Slowdown", "Bust", "Boom of demand");
            assertThat(texts(slides.get(4))).contains("1. Demand drop", "1. Price up");
            // Two historical years come before the three projection years. The single space after
            // Revenue is an empty cell, printed the same way an empty value is formatted.
            assertThat(texts(slides.get(7))).containsSequence("Result", "Item", "Value", "2023", "2024", "2025", "2026", "2027", "Revenue", " ", "90.0", "100.0", "110.0", "121.0", "133.1");
            // Slides 9 to 12 are the four model graphs, each with one chart.
            assertThat(slides.subList(9, 13)).allMatch(slide -> charts(slide) == 1);
            assertThat(texts(slides.get(11))).contains("Value by segment");
            assertThat(texts(slides.get(12))).contains("Graph (4/4)", "Working capital");
            // The grid shows cost ratios from 50% to 70% and growth from 5%. The value 145.6 is
            // the base valuation, which also appears on slide 2.
            assertThat(texts(slides.get(13))).contains("Valuation by growth and cost ratio", "50.0%", "70.0%", "5.0%", "145.6", "173.8");
            assertThat(texts(slides.get(14))).contains("Sensitivities (1/1) for segment Nordics");
            // Slides 16 to 23 hold one chart each: four scenarios times the two variables used in
            // scenario generation, starting with scenario 1 Growth rate and ending with scenario 4
            // Cost ratio.
            assertThat(slides.subList(16, 24)).allMatch(slide -> charts(slide) == 1);
            assertThat(texts(slides.get(16))).contains("Scenario 1 - Growth rate", "Demand in Boom");
            assertThat(texts(slides.get(23))).contains("Scenario 4 - Cost ratio").containsSequence("2025", "Costs in Bust");
            // Takes the series of the first chart data on the first chart of slide 23. Two series
            // with distinct value ranges show that the lines read different cells.
            List<XDDFChartData.Series> series = slides.get(23).getRelations().stream().filter(XSLFChart.class::isInstance)
                    .map(chart -> ((XSLFChart) chart).getChartSeries().getFirst()).findFirst().orElseThrow().getSeries();
            assertThat(series).extracting(line -> line.getValuesData().getDataRangeReference()).doesNotHaveDuplicates().hasSize(2);
            assertThat(texts(slides.get(26))).contains("Profit", "Comparison of scenarios");
            assertThat(charts(slides.get(26))).isEqualTo(1);
        }
    }

    @Test
    void keepsSensitivitiesOnTheTotalWhenOneMeasuresAVariableOutsideSegments() throws Exception {
        Model model = ValuationReport.valuationModel();
        // addFirst puts the Profit sensitivity ahead of the valuation one, so it is handled first.
        model.getSensitivities().addFirst(new Sensitivity(new SensitivityData(2L, "Growth and profit", "Profit by growth and cost ratio",
                variable(model, "Growth rate").getId(), variable(model, "Cost ratio").getId(), variable(model, "Profit").getId(),
                2025, 2025, 2025, 3, 3, 0.05f, 0.1f, null), model));
        try (XMLSlideShow report = ValuationReport.report(model, null, false)) {
            // Both sensitivities now appear on one total slide, counted as page 1 of 1.
            assertThat(texts(report.getSlides().get(13))).contains("Sensitivities (1/1)", "Profit by growth and cost ratio", "Valuation by growth and cost ratio");
            assertThat(report.getSlides()).noneMatch(slide -> texts(slide).contains("Sensitivities (1/1) for segment Nordics"));
        }
    }
}
