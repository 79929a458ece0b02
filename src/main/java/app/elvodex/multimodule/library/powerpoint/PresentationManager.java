/*
 * Builds a valuation report as a PowerPoint deck from a model, its calculated variable data and
 * optional AI-written text. The constructor opens the slide template and adds the title and
 * disclaimer slides. Each public create method then appends its own slides, so the order of calls
 * sets the order of the report, and writeToByteArray serializes the result. Every chart is built
 * the same way: initializeChart, then initializeAxes, then one addVariableToChart call per
 * variable, then plot and addChart. All methods share the slide show, the model and the
 * calculation data held in the fields. AI comments come from chat prompts sent to the injected AI
 * service, and the reply's "response" field is placed in a slide placeholder.
 */
package app.elvodex.multimodule.library.powerpoint;

import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.entities.ModelGraph;
import app.elvodex.multimodule.library.entities.ModelScenarioDetails;
import app.elvodex.multimodule.library.entities.Segment;
import app.elvodex.multimodule.library.entities.SensitivityResult;
import app.elvodex.multimodule.library.entities.Variable;
import app.elvodex.multimodule.library.helpers.exceptions.ResourceException;
import app.elvodex.multimodule.library.helpers.openai.OpenAIHelperFunctions;
import app.elvodex.multimodule.library.helpers.openai.OpenAiServiceImplementation;
import app.elvodex.multimodule.library.records.CalculationData;
import app.elvodex.multimodule.library.records.ScenarioComparison;
import app.elvodex.multimodule.library.records.SensitivityData;
import app.elvodex.multimodule.library.records.VariableData;
import app.elvodex.multimodule.library.records.VariableValueData;
import app.elvodex.multimodule.library.records.helpers.AxesSetupRecord;
import app.elvodex.multimodule.library.xlhandler.SCENARIO;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import lombok.Getter;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.sl.usermodel.TableCell;
import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.sl.usermodel.TextShape;
import org.apache.poi.sl.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xddf.usermodel.XDDFLineProperties;
import org.apache.poi.xddf.usermodel.XDDFShapeProperties;
import org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.AxisTickLabelPosition;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChart;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFChartLegend;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFLineChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xddf.usermodel.text.XDDFTextBody;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFChart;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xslf.usermodel.XSLFSlideMaster;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDispBlanksAs;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTValAx;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDispBlanksAs;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.http.HttpStatus;

/**
 * Manages the creation and manipulation of PowerPoint presentations.
 *
 * This class encapsulates logic for generating slides, tables, charts, and other elements
 * within a PowerPoint presentation. It provides functionality for adding titles, variable data tables,
 * AI-driven comments, and more to create detailed and customized presentations. It integrates with various
 * entities like models, calculation data, and AI services to fetch and process the relevant information
 * for inclusion in the presentation.
 *
 * The class handles tasks such as initializing slide layouts,
 * styling text elements,
 * generating charts with multiple axes and series,
 * and incorporating external AI-generated content where necessary.
 */
@SuppressWarnings("SameParameterValue")
@Getter
public class PresentationManager {
    private static final Logger log = LogManager.getLogger(PresentationManager.class);
    /**
     * The single deck that every create method appends to; it is set once in the constructor and
     * serialized by writeToByteArray.
     */
    XMLSlideShow slideShow;
    /**
     * Supplies the company name, years, period counts, segments, graphs, key parameters and
     * scenario details that drive slide content.
     */
    Model model;
    /**
     * Supplies the computed per-variable values, the sensitivities and their results; several
     * lookups match these by id against model variables.
     */
    CalculationData calculationData;
    /**
     * Used for chat requests whose JSON result is read through its "response" field.
     */
    OpenAiServiceImplementation openAiServiceImplementation;
    /**
     * Point size used for every table cell, axis label, legend entry and data label, so one change
     * resizes all chart and table text.
     */
    final Double FONT_SIZE = 8.0;
    /**
     * Only the sub-area table uses these two widths: the first column takes FIRST_COLUMN and the
     * rest of FULL_WIDTH is split evenly over the other columns.
     */
    final Double FULL_WIDTH = 640.0;
    final Double FIRST_COLUMN = 120.0;

    /**
     * Constructor for creating a PresentationManager instance.
     */
    public PresentationManager(Model model, CalculationData calculationData, OpenAiServiceImplementation openAiServiceImplementation) throws IOException {
        // The template is read from the classpath; its layouts are later looked up by name, such
        // as "TITLE_SLIDE" and "FIFTY_FIFTY_DIAGRAM".
        InputStream templateFile = getClass().getClassLoader().getResourceAsStream("VC_Template.pptx");

        if (templateFile != null) {
            log.debug("Found template");
            slideShow = new XMLSlideShow(templateFile);
        } else {
            log.debug("Didn't find template");
            // Without the template the deck starts from POI's default slide show, whose master
            // need not hold the named layouts used below and in the create methods.
            slideShow = new XMLSlideShow();
        }
        this.model = model;
        this.calculationData = calculationData;
        this.openAiServiceImplementation = openAiServiceImplementation;

        // Every method takes the first slide master, so all named layouts have to live in that
        // master.
        XSLFSlideMaster slideMaster = slideShow.getSlideMasters().getFirst();
        XSLFSlideLayout titleLayout = slideMaster.getLayout("TITLE_SLIDE");
        XSLFSlide slide = slideShow.createSlide(titleLayout);
        // Placeholder 0 of the title layout gets a title made from the company name and the
        // model's start year.
        slide.getPlaceholder(0).setText("Valuation report for " + this.model.getCompany() + " - " + this.model.getStartYear());

        titleLayout = slideMaster.getLayout("DISCLAIMER_SLIDE");
        slide = slideShow.createSlide(titleLayout);
        // Bracketed tokens in this text are filled in below; it is split into three paragraphs by
        // the line breaks.
        String templateText =
                "Example Advisory has been engaged by [SHORT_NAME]('[SHORT_NAME]', 'the Company') to conduct a valuation of the company. This report can only be used by [SHORT_NAME] and cannot be shared further without our written consent.\n" +
                        "Valuation is a subjective exercise and may result in different outcomes under different assumptions. This report is based on our own choices, and when we specify a value, it is to be considered as a midpoint in a range. Estimates and forecasts are our own and not those of the company, and they should not be used in any context other than in this report.\n" +
                        "The financial statements of [SHORT_NAME] for [LAST_YEAR] have not been audited, and we have assumed that, in all material respects, they represent a good starting point for a valuation. We have reflected this in our discount rate. [Valuer] is not responsible for the financial statements of [SHORT_NAME] and has not conducted a due diligence on them.\n";
        slide.getPlaceholder(0).setText("Disclaimer");
        // Example: with start year 2025, [LAST_YEAR] becomes 2024. [SHORT_NAME] becomes the
        // company name and [Valuer] a fixed firm name.
        slide.getPlaceholder(1).setText(templateText.replace("[SHORT_NAME]", this.model.getCompany())
                .replace("[LAST_YEAR]", String.valueOf(this.model.getStartYear() - 1)).replace("[Valuer]", "Example Advisory"));
    }

    /**
     * Writes the whole deck to the stream, so it belongs after all create calls; slides added
     * later are not in the bytes written.
     */
    public void writeToByteArray(ByteArrayOutputStream byteArrayOutputStream) throws IOException {
        slideShow.write(byteArrayOutputStream);
    }

    /**
     * Adds one variable as one or more series to the chart and returns the next free column of the
     * chart's embedded sheet. Callers pass that result into the next call so that each series gets
     * its own column. Chart data is kept in dataHashMap per lowercase graph type, so two variables
     * of the same type on one graph share a single line or bar group.
     */
    private int addVariableToChart(
            HashMap<String, XDDFChartData> dataHashMap,
            XDDFChart chart,
            VariableData variableData,
            String graphType,
            XDDFCategoryAxis bottomAxis,
            XDDFValueAxis valueAxis,
            XDDFCategoryDataSource categoryData,
            int colOffset,
            boolean useSegment,
            boolean includeHistorical
    ) {
        // A null variable adds nothing, and colOffset comes back unchanged for the next call.
        if (variableData != null) {
            // One series for the total, plus one per segment when the variable is modelled at
            // segment level and the x-axis shows years. Example: 3 segments give 4 series (Total
            // plus 3).
            int nbOfSeries = 1;
            if (variableData.modelledAtSegment() && !useSegment) {
                nbOfSeries += model.getSegments().size();
            }
            boolean ignoreTotal = false;

            XDDFChartData data;
            // Reusing the group means that settings like bar grouping come from whichever variable
            // first created that type on this chart.
            if (dataHashMap.containsKey(graphType.toLowerCase())) {
                data = dataHashMap.get(graphType.toLowerCase());
            } else {
                // Only the exact string "line" makes a line group; any other type value falls
                // through to a bar group.
                if (graphType.equals("line")) {
                    data = chart.createData(ChartTypes.LINE, bottomAxis, valueAxis);
                } else {
                    data = chart.createData(ChartTypes.BAR, bottomAxis, valueAxis);
                    ((XDDFBarChartData) data).setBarDirection(BarDirection.COL);
                    ((XDDFBarChartData) data).setGapWidth(50);
                    // A single series gets clustered bars. With segment series, the bars are
                    // stacked with overlap 100 so the segments pile into one column per year.
                    if (nbOfSeries == 1) {
                        ((XDDFBarChartData) data).setBarGrouping(BarGrouping.CLUSTERED);
                    } else {
                        ((XDDFBarChartData) data).setBarGrouping(BarGrouping.STACKED);
                        ((XDDFBarChartData) data).setOverlap((byte) 100);
                    }
                }
                // Turning varyColors off gives each series one colour instead of a colour per data
                // point.
                data.setVaryColors(false);
                dataHashMap.put(graphType.toLowerCase(), data);
            }

            int startAt = 0;
            // For stacked bars the Total series (index 0) is skipped, because the stacked segments
            // already add up to it; line charts still draw the total.
            if (nbOfSeries > 1 && graphType.equalsIgnoreCase("bar")) {
                startAt = 1;
            }

            for (int i = startAt; i < nbOfSeries; i++) {
                Double[] allValues;
                // In segment-axis mode, or for a single-entry variable, one array of Total plus
                // each segment is plotted, matching the "Total"+segments or single-year
                // categories.
                if (useSegment || variableData.isSingleEntry()) {
                    try {
                        // copyOf pads with nulls or cuts the list to segments+1 entries. Example:
                        // 2 segments and a list of 5 values keep only the first 3.
                        allValues = Arrays.copyOf(variableData.singleOrConstantValue().toArray(), model.getSegments().size() + 1, Double[].class);
                    } catch (ArrayStoreException e) {
                        // If the elements can't be stored as Double, the series is drawn as all
                        // zeros instead of failing the chart.
                        allValues = new Double[model.getSegments().size() + 1];
                        Arrays.fill(allValues, 0.0);
                    }
                } else {
                    Double[] projectionValues;
                    // Row i of projectionValues is series i (0 is Total, then segments), and the
                    // array is sized to the model's projection period count.
                    if (variableData.projectionValues() != null) {
                        projectionValues = new Double[model.getNbProjectionPeriod()];
                        for (int j = 0; j < variableData.projectionValues().get(i).length; j++) {
                            try {
                                // Each value goes through its string form so mixed element types
                                // parse; anything that doesn't parse becomes null and is shown as
                                // a gap by the chart's blank setting.
                                projectionValues[j] = Double.parseDouble(String.valueOf(variableData.projectionValues().get(i)[j]));
                            } catch (Exception e) {
                                projectionValues[j] = null;
                            }
                        }
                    } else {
                        projectionValues = new Double[]{};
                    }

                    Double[] historicalValues;

                    // Historical values are only used when the graph asks for them, and they then
                    // come before the projections to match the category years.
                    if (includeHistorical && variableData.historicalValues() != null) {
                        historicalValues = new Double[model.getNbHistoricalPeriod()];
                        for (int j = 0; j < variableData.historicalValues().get(i).length; j++) {
                            try {
                                historicalValues[j] = Double.parseDouble(String.valueOf(variableData.historicalValues().get(i)[j]));
                            } catch (Exception e) {
                                historicalValues[j] = null;
                            }
                        }
                    } else {
                        historicalValues = new Double[]{};
                    }
                    // Example: historicals [a,b] and projections [c,d,e] give [a,b,c,d,e]; copyOf
                    // sizes the array and arraycopy places the projections after the historicals.
                    allValues = Arrays.copyOf(historicalValues, projectionValues.length + historicalValues.length);
                    System.arraycopy(projectionValues, 0, allValues, historicalValues.length, projectionValues.length);
                }

                // Values sit in rows 1..n of column colOffset in the embedded sheet; row 0 of that
                // column holds the series title set below.
                String valuesDataRange = chart.formatRange(new CellRangeAddress(1, allValues.length, colOffset, colOffset));
                XDDFNumericalDataSource<Double> valueData = XDDFDataSourcesFactory.fromArray(allValues, valuesDataRange, colOffset);
                XDDFChartData.Series series = data.addSeries(categoryData, valueData);
                // Series 0 is named "Total" and series i uses segment i-1, so the model's segment
                // order sets the series order.
                String segmentName = i == 0 ? "Total" : model.getSegments().get(i - 1).getSegmentName();
                // Only multi-series variables get the segment suffix, for example "Revenue Total"
                // and "Revenue North", while a single series keeps the plain variable name.
                String title = (nbOfSeries > 1) ? variableData.variableName() + " " + segmentName : variableData.variableName();
                series.setTitle(title, chart.setSheetTitle(title, colOffset));
                // Moves to the next sheet column so that the next series, or the next variable's
                // series, doesn't overwrite this one.
                colOffset++;

                // The exact "bar" value turns off colour inversion so negative bars keep the
                // series colour.
                if (graphType.equals("bar")) {
                    ((XDDFBarChartData.Series) series).setInvertIfNegative(false);
                } else {
                    // Line series get 1-point lines and size-4 markers; if styling fails it is
                    // only logged, and the series stays on the chart.
                    try {
                        //noinspection DataFlowIssue
                        XDDFShapeProperties shapeProperties = Objects.requireNonNullElse(series.getShapeProperties(), new XDDFShapeProperties());
                        XDDFLineProperties lineProperties = new XDDFLineProperties();
                        lineProperties.setWidth(1.0d);
                        shapeProperties.setLineProperties(lineProperties);
                        series.setShapeProperties(shapeProperties);
                        ((XDDFLineChartData.Series) series).setMarkerSize((short) 4);
                    } catch (Exception e) {
                        log.debug(e);
                    }
                }

            }

        }
        // The returned offset is one column past the last series written, or the input value when
        // nothing was added.
        return colOffset;
    }

    /**
     * Creates charts for each graph defined in the model's graph dataset.
     * The charts are added to slides within the presentation, and optional AI-generated comments may also be included
     */
    public void createCharts(boolean includeAIComments) {
        // This layout is used with placeholder 0 for the graph counter, 1 for the name, 2 for a
        // heading and 3 for the AI comment.
        XSLFSlideMaster slideMaster = slideShow.getSlideMasters().getFirst();
        XSLFSlideLayout titleLayout = slideMaster.getLayout("FIFTY_FIFTY_DIAGRAM");
        // Holds one entry per model graph, in the same order, so index i matches graph i in the
        // drawing loop below; a null entry means no comment for that graph.
        List<Future<JsonNode>> gptComments = new ArrayList<>();
        boolean allAiRequestsComplete = false;

        if (includeAIComments) {
            // At most two AI requests run at once, and all of them are submitted before any slide
            // is drawn.
            ExecutorService executorService = Executors.newFixedThreadPool(2);
            try {
                for (ModelGraph graph : model.getGraphs()) {
                    // Only graphs whose first variable id is set and found in the model get a
                    // request; the comment is based on that first variable alone.
                    if (graph.getGraphVariable1Id() >= 0 && model.getVariableWithID(graph.getGraphVariable1Id()).isPresent()) {
                        Variable variable = model.getVariableWithID(graph.getGraphVariable1Id()).get();
                        // The variable and its model context are turned into JSON, which is sent
                        // as the user message below.
                        ObjectNode returnObject = OpenAIHelperFunctions.prepareModelWithVariables(calculationData, model, List.of(variable), true, false);
                        String prompt = "You are a financial analyst describing a forecast. Do not list values but comment on their overall development. Please describe the financial development of ";
                        // The prompt depends on how the variable is modelled: segment-level single
                        // values ask about segment composition, other single values ask about
                        // values and segments, and the rest ask about development over time.
                        if (variable.isModelledAtSegment() && variable.isSingleOrConstantValue()) {
                            prompt = "Comment on the segment composition of ";
                        } else if (variable.isSingleOrConstantValue()) {
                            prompt = "Using segmentValues and values (do not mention word 'segmentValues'), comment on the development of values and segment composition of ";
                        }
                        prompt += variable.getVariableName();
                        SystemMessage systemMessage = new SystemMessage(prompt);
                        UserMessage firstMsg = new UserMessage(returnObject.toPrettyString());
                        Prompt messages = new Prompt(systemMessage, firstMsg);
                        // The lambda captures this iteration's messages; its Future later yields
                        // the JSON whose "response" field holds the text.
                        Future<JsonNode> request = executorService.submit(() -> openAiServiceImplementation.doRequest(messages, null));
                        gptComments.add(request);
                    } else {
                        // keeps the comments aligned with the graph indexes
                        gptComments.add(null);
                    }
                }
                executorService.shutdown();
                // shutdown stops new tasks, and awaitTermination waits up to one minute. If any
                // request is still running then, the flag stays false and no graph gets a comment,
                // even the finished ones.
                allAiRequestsComplete = executorService.awaitTermination(1, TimeUnit.MINUTES);
            } catch (Exception e) {
                // Any failure while building or submitting stops the pool and ends the whole chart
                // step with a BAD_REQUEST error.
                executorService.shutdownNow();
                throw new ResourceException(HttpStatus.BAD_REQUEST, "Couldn't fetch comments for presentation");
            }
        }
        // Counts every graph, including those without a slide, so it stays aligned with
        // gptComments and with the counter in the title.
        int index = 0;

        for (ModelGraph graph : model.getGraphs()) {
            // A new map per graph keeps line and bar groups from leaking between charts.
            HashMap<String, XDDFChartData> dataHashMap = new HashMap<>();
            // Graphs with no variable id of 0 or above get no slide, but they still take an index
            // and count in the total.
            if (graph.getGraphVariable1Id() >= 0 || graph.getGraphVariable2Id() >= 0 || graph.getGraphVariable3Id() >= 0) {
                XSLFSlide slide = slideShow.createSlide(titleLayout);

                // Example: with 4 graphs where the second has no variables, the slides are titled
                // "Graph (1/4)", "Graph (3/4)" and "Graph (4/4)".
                slide.getPlaceholder(0).setText("Graph (" + (index + 1) + "/" + model.getGraphs().size() + ")");
                slide.getPlaceholder(1).setText(graph.getGraphName());
                slide.getPlaceholder(2).setText("Description");

                XSLFChart chart = initializeChart(true);

                // A variable id without calculated data gives null, and addVariableToChart then
                // skips that variable.
                VariableData variableData1 = calculationData.getVariables().stream().filter(v -> Objects.equals(v.id(), graph.getGraphVariable1Id())).findFirst().orElse(null);
                VariableData variableData2 = calculationData.getVariables().stream().filter(v -> Objects.equals(v.id(), graph.getGraphVariable2Id())).findFirst().orElse(null);
                VariableData variableData3 = calculationData.getVariables().stream().filter(v -> Objects.equals(v.id(), graph.getGraphVariable3Id())).findFirst().orElse(null);

                AxesSetupRecord axesSetup;
                //check if use two axis and if useRightAxis for setting up which axis to use for which variable
                if ((graph.useTwoAxis() && variableData1 != null && graph.getGraphVariable1Axis().equalsIgnoreCase("secondary")) ||
                        (variableData2 != null && graph.getGraphVariable2Axis().equalsIgnoreCase("secondary")) ||
                        (variableData3 != null && graph.getGraphVariable3Axis().equalsIgnoreCase("secondary"))) {
                    // A secondary pair of axes is built if variable 1 is marked secondary while
                    // the graph uses two axes, or if variable 2 or 3 is marked secondary (this
                    // part does not check useTwoAxis).
                    axesSetup = initializeAxes(chart, true);
                } else {
                    axesSetup = initializeAxes(chart, false);
                }
                boolean useSegment = graph.useSegmentAxis();
                String[] categories;
                if (useSegment) {
                    // In segment mode the categories are "Total" followed by each segment name,
                    // which matches the segments+1 value arrays built for that mode.
                    categories = ArrayUtils.addAll(new String[]{"Total"}, model.getSegments().stream().map(Segment::getSegmentName).toArray(String[]::new));
                } else if (variableData1 != null && !variableData1.isSingleEntry()) {
                    // Example: start year 2025 with 2 historical and 5 projection periods gives
                    // startOffset -2 and 7 slots, filled with 2023 to 2029.
                    int startOffset = graph.getGraphIncludeHistoricals() ? -model.getNbHistoricalPeriod() : 0;
                    int arraySize = graph.getGraphIncludeHistoricals() ? model.getNbHistoricalPeriod() + model.getNbProjectionPeriod() : model.getNbProjectionPeriod();
                    categories = new String[arraySize];

                    for (int i = startOffset; i < model.getNbProjectionPeriod(); i++) {
                        categories[i - startOffset] = Integer.toString(model.getStartYear() + i);
                    }
                } else {
                    // With no usable first variable, or a single-entry one, the chart has just the
                    // start year as its only category.
                    categories = new String[]{model.getStartYear().toString()};
                }
                // Categories fill rows 1..n of sheet column 0, so value columns begin at 1.
                String categoryDataRange = chart.formatRange(new CellRangeAddress(1, categories.length, 0, 0));
                XDDFCategoryDataSource categoryData = XDDFDataSourcesFactory.fromArray(categories, categoryDataRange, 0);
                XDDFValueAxis plotAxis;
                XDDFCategoryAxis bottomAxis;
                // The right axes are only used if they were actually created; otherwise a
                // "secondary" setting falls back to the left axes.
                if (graph.useTwoAxis() && graph.getGraphVariable1Axis().equalsIgnoreCase("secondary") && axesSetup.rightAxis() != null) {
                    plotAxis = axesSetup.rightAxis();
                    bottomAxis = axesSetup.rightBottomAxis();
                } else {
                    plotAxis = axesSetup.leftAxis();
                    bottomAxis = axesSetup.leftBottomAxis();
                }
                // Column 0 holds the categories, so the first series goes in column 1.
                int colOffset = 1;
                colOffset = addVariableToChart(dataHashMap, chart, variableData1, graph.getGraphVariable1Type(), bottomAxis, plotAxis, categoryData, colOffset, useSegment, graph.getGraphIncludeHistoricals());
                // Segment mode draws only variable 1, since variables 2 and 3 have no
                // segment-shaped arrays here.
                if (!useSegment) {
                    if (graph.useTwoAxis() && graph.getGraphVariable2Axis().equalsIgnoreCase("secondary") && axesSetup.rightAxis() != null) {
                        plotAxis = axesSetup.rightAxis();
                        bottomAxis = axesSetup.rightBottomAxis();
                    } else {
                        plotAxis = axesSetup.leftAxis();
                        bottomAxis = axesSetup.leftBottomAxis();
                    }
                    colOffset = addVariableToChart(dataHashMap, chart, variableData2, graph.getGraphVariable2Type(), bottomAxis, plotAxis, categoryData, colOffset, false, graph.getGraphIncludeHistoricals());

                    if (graph.useTwoAxis() && graph.getGraphVariable3Axis().equalsIgnoreCase("secondary") && axesSetup.rightAxis() != null) {
                        plotAxis = axesSetup.rightAxis();
                        bottomAxis = axesSetup.rightBottomAxis();
                    } else {
                        plotAxis = axesSetup.leftAxis();
                        bottomAxis = axesSetup.leftBottomAxis();
                    }
                    // Nothing is added after the third variable, so the returned column is not
                    // needed.
                    addVariableToChart(dataHashMap, chart, variableData3, graph.getGraphVariable3Type(), bottomAxis, plotAxis, categoryData, colOffset, false, graph.getGraphIncludeHistoricals());
                }

                // Each type group is plotted once after all its series are in; plotting earlier
                // would leave out series added later.
                dataHashMap.forEach((key, data) -> {
                    log.debug("Plotting {} data ", key);
                    chart.plot(data);
                });

                try {
                    // Value axis 0 is the left axis, created first in initializeAxes; its format
                    // follows variable 1 only. A "percent" format shows 0.125 as 12.5%, and
                    // negatives appear in parentheses.
                    CTValAx valAx = chart.getCTChart().getPlotArea().getValAxArray(0);
                    if (variableData1 != null && variableData1.variableFormat().contains("percent")) {
                        valAx.getNumFmt().setFormatCode("#,##0.0%;(#,##0.0)%");
                        valAx.getNumFmt().setSourceLinked(false);
                    } else {
                        valAx.getNumFmt().setFormatCode("#,##0.0;(#,##0.0)");
                        valAx.getNumFmt().setSourceLinked(false);
                    }
                } catch (Exception e) {
                    log.info(e);
                }

                // The chart goes in the default frame; see getChartDefaultDimension.
                slide.addChart(chart, getChartDefaultDimension());

                // A comment is written only if comments were asked for, every request finished in
                // time, and this graph had a request.
                if (includeAIComments && allAiRequestsComplete && gptComments.get(index) != null) {
                    XSLFTextShape textShape = slide.getPlaceholder(3);
                    try {
                        // The future is already done because the pool terminated, so get() returns
                        // without waiting; a failed request still raises ExecutionException and
                        // ends the method.
                        JsonNode response = gptComments.get(index).get().get("response");
                        textShape.setText(response.asText());
                    } catch (InterruptedException | ExecutionException e) {
                        throw new ResourceException(HttpStatus.BAD_REQUEST, "Couldn't fetch comments for presentation");
                    }
                }
            }
            index++;
        }
    }

    /**
     * Finds the per-scenario list whose first entry has the given variable id and returns it as an
     * array (reference first, then scenarios), or an empty array if there is none.
     */
    private VariableData[] getVariableDataArrayFromScenarioComparison(ScenarioComparison comparison, Long variableId) {
        return comparison.comparisons().stream().filter(c -> !c.isEmpty() && c.getFirst().id().equals(variableId)).findFirst()
                .orElse(new ArrayList<>()).toArray(new VariableData[0]);
    }

    /**
     * Creates a table in the presentation that provides an overview of scenario values.
     */
    public void createScenarioValuesTable(ScenarioComparison comparison) {
        // A separator slide comes first, even when no table slides follow.
        createSeparator("Overview of scenario values");

        // One array is collected per model variable flagged for scenario generation, in model
        // order.
        List<VariableData[]> variableDataList = model.getVariables()
                .stream()
                .filter(Variable::isUseInScenarioGeneration)
                .map(v -> getVariableDataArrayFromScenarioComparison(comparison, v.getId())).toList();

        // Scenario numbers 1 to 4, with 5 excluded; index 0 of each array is the reference that
        // every scenario is compared against.
        IntStream scenarioNumberStream = IntStream.range(1, 5);

        scenarioNumberStream.forEach(scenarioNumber -> {
            variableDataList.forEach(variableDataArray -> {
                // Slides are grouped by scenario, then by variable. Each call skips a scenario its
                // array doesn't reach, but an empty array for a variable fails here when it reads
                // element 0.
                createScenarioVariableComparisonTable(scenarioNumber, variableDataArray, "Scenario " + scenarioNumber + " - " + variableDataArray[0].variableName());
            });
        });
    }

    /**
     * Adds a bar chart of each key output across all scenarios. Each slide can carry an AI comment
     * on how the key variables differ between each scenario and the reference.
     */
    public void createComparison(ScenarioComparison comparison, boolean includeAIComments) {
        createSeparator("Comparison of scenarios");

        XSLFSlideMaster slideMaster = slideShow.getSlideMasters().getFirst();
        XSLFSlideLayout titleLayout = slideMaster.getLayout("FIFTY_FIFTY_DIAGRAM");

        // The key-output ids come from the model's key parameters; an output with no comparison
        // data gets an empty array and no slide.
        VariableData[] variable1DataArray = getVariableDataArrayFromScenarioComparison(comparison, model.getKeyParam().getKeyOutput1Id());
        VariableData[] variable2DataArray = getVariableDataArrayFromScenarioComparison(comparison, model.getKeyParam().getKeyOutput2Id());

        // Keys 1 and 2 pick which key-output period is read below. Hashtable iteration promises no
        // order, so the two slides' order follows the table and not the key number.
        Hashtable<Integer, VariableData[]> comparisons = new Hashtable<>();
        if (variable1DataArray.length > 0) {
            comparisons.put(1, variable1DataArray);
        }
        if (variable2DataArray.length > 0) {
            comparisons.put(2, variable2DataArray);
        }

        comparisons.forEach((index, variableDataArray) -> {
            XSLFSlide slide = slideShow.createSlide(titleLayout);
            VariableData variableData = variableDataArray[0];
            slide.getPlaceholder(1).setText(variableData.variableName());
            slide.getPlaceholder(2).setText("Comparison of scenarios");

            // No legend, since the chart has one series and the bars are named by the scenario
            // categories.
            XSLFChart chart = initializeChart(false);
            AxesSetupRecord axesSetup = initializeAxes(chart, false);

            // Each scenario name is one bar category; the value array built below must line up
            // with these names by position.
            String[] categories = model.getScenarioNamesOrDefaultNames();

            String categoryDataRange = chart.formatRange(new CellRangeAddress(1, categories.length, 0, 0));
            XDDFCategoryDataSource categoryData = XDDFDataSourcesFactory.fromArray(categories, categoryDataRange, 0);

            // A plain clustered column chart on the primary axes; no secondary axis is used here.
            XDDFChartData data = chart.createData(ChartTypes.BAR, axesSetup.leftBottomAxis(), axesSetup.leftAxis());
            ((XDDFBarChartData) data).setBarDirection(BarDirection.COL);
            ((XDDFBarChartData) data).setBarGrouping(BarGrouping.CLUSTERED);

            // Key 1 reads the first key output's period and key 2 the second's; the 0 passed next
            // is the same second argument used everywhere getValueInPeriod is called.
            int periodToCheck = index.equals(1) ? model.getKeyParam().getKeyOutput1Period() : model.getKeyParam().getKeyOutput2Period();
            // A null value for a scenario is shown as a zero-height bar, not a gap.
            Double[] values = ArrayUtils.toObject(Arrays.stream(variableDataArray)
                    .mapToDouble(vd -> Objects.requireNonNullElse(vd.getValueInPeriod(periodToCheck, 0), 0.0)).toArray());

            // The values fill rows 1..n of sheet column 1, next to the category names in column 0.
            String valuesDataRange = chart.formatRange(new CellRangeAddress(1, values.length, 1, 1));
            //noinspection unchecked
            XDDFNumericalDataSource<Double> valueData = XDDFDataSourcesFactory.fromArray(values, valuesDataRange, 1);
            XDDFChartData.Series series = data.addSeries(categoryData, valueData);

            series.setTitle("Comparison 1", chart.setSheetTitle("Comparison 1", 1));

            ((XDDFBarChartData.Series) series).setInvertIfNegative(false);

            series.setShowLeaderLines(true);
            // The data-label XML is read from the first bar chart's first series, the only series
            // on this chart.
            CTDLbls ctdLbls = chart.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(0).getDLbls();

            // Labels go at the outer end of each bar and show only the value, without legend key,
            // category or series name.
            ctdLbls.addNewDLblPos().setVal(STDLblPos.OUT_END);
            ctdLbls.addNewShowVal().setVal(true);
            ctdLbls.addNewShowLegendKey().setVal(false);
            ctdLbls.addNewShowCatName().setVal(false);
            ctdLbls.addNewShowSerName().setVal(false);

            ctdLbls.addNewTxPr();
            ctdLbls.getTxPr().addNewBodyPr();
            ctdLbls.getTxPr().addNewP();
            ctdLbls.getTxPr().getPArray(0).addNewPPr();
            // DrawingML text size is in hundredths of a point, so FONT_SIZE 8.0 becomes 800.
            ctdLbls.getTxPr().getPArray(0).getPPr().addNewDefRPr().setSz(FONT_SIZE.intValue() * 100);

            // The label number format element is created only if it isn't there yet, so the calls
            // below have an element to set.
            if (!ctdLbls.isSetNumFmt()) {
                ctdLbls.addNewNumFmt();
            }

            ctdLbls.getNumFmt().setSourceLinked(false);
            // The percent check uses the reference scenario's format, and axis and labels use the
            // same code.
            boolean formatAsPercent = variableDataArray[0].variableFormat().contains("percent");
            CTValAx valAx = chart.getCTChart().getPlotArea().getValAxArray(0);
            if (formatAsPercent) {
                valAx.getNumFmt().setFormatCode("#,##0.0%;(#,##0.0)%");
                valAx.getNumFmt().setSourceLinked(false);
                ctdLbls.getNumFmt().setFormatCode("#,##0.0%;(#,##0.0)%");
            } else {
                valAx.getNumFmt().setFormatCode("#,##0.0;(#,##0.0)");
                valAx.getNumFmt().setSourceLinked(false);
                ctdLbls.getNumFmt().setFormatCode("#,##0.0;(#,##0.0)");
            }

            chart.plot(data);
            slide.addChart(chart, getChartDefaultDimension());

            // The JSON sent to the AI maps "Reference scenario" and each scenario name to an array
            // of the variables whose values differ.
            ObjectMapper objectMapper = new ObjectMapper();
            ObjectNode allDifferences = objectMapper.createObjectNode();

            ArrayNode referenceValues = objectMapper.createArrayNode();
            ArrayNode scenario1Values = objectMapper.createArrayNode();
            ArrayNode scenario2Values = objectMapper.createArrayNode();
            ArrayNode scenario3Values = objectMapper.createArrayNode();
            ArrayNode scenario4Values = objectMapper.createArrayNode();

            var scenarioNames = model.getScenarioNamesOrDefaultNames();
            // Names at indexes 1 to 4 are read below, so the name array must be exactly the
            // expected scenario count.
            if (scenarioNames.length != SCENARIO.expectedNumberOfScenarios()) {
                throw new ResourceException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to fetch correct scenario names");
            }

            String REFERENCE_SCENARIO_NAME = "Reference scenario";
            // Index 0 of the names is not used as a key; the reference list is stored under the
            // fixed name instead.
            allDifferences.set(REFERENCE_SCENARIO_NAME, referenceValues);
            allDifferences.set(scenarioNames[1], scenario1Values);
            allDifferences.set(scenarioNames[2], scenario2Values);
            allDifferences.set(scenarioNames[3], scenario3Values);
            allDifferences.set(scenarioNames[4], scenario4Values);

            // Only the model's key variables are compared; ids not found in the model are skipped.
            Set<Long> relevantVariableIDs = model.getKeyVariablesForModel();

            relevantVariableIDs.forEach(
                    (variableID) -> {
                        if (model.getVariableWithID(variableID).isPresent()) {
                            try {
                                Variable variable = model.getVariableWithID(variableID).get();
                                // This lookup has no empty-list check, unlike
                                // getVariableDataArrayFromScenarioComparison, so an empty inner
                                // list throws here and the catch below handles it.
                                List<VariableData> variableArray = comparison.comparisons().stream().filter(c -> c.getFirst().id().equals(variable.getId())).findFirst().orElse(new ArrayList<>());

                                // The surrounding catch takes this exception too, so a variable
                                // with too few scenarios is logged at debug level and left out,
                                // and the slide is still made.
                                if (variableArray.size() != SCENARIO.expectedNumberOfScenarios()) {
                                    throw new ResourceException(HttpStatus.INTERNAL_SERVER_ERROR, "The comparison did not retrieve all scenarios");
                                }
                                boolean hasDifferences = false;
                                // Each scenario from 1 on is compared with the reference at index
                                // 0. A scenario whose values differ gets this variable's node
                                // under its own name.
                                for (int i = 1; i < SCENARIO.expectedNumberOfScenarios(); i++) {
                                    if (!(variableArray.get(i).hasSameValuesAs(variableArray.getFirst()))) {
                                        ObjectNode differenceNode = OpenAIHelperFunctions.createVariableNode(model, variableArray.get(i));
                                        ((ArrayNode) allDifferences.get(scenarioNames[i])).add(differenceNode);
                                        hasDifferences = true;
                                    }
                                }

                                // The reference values are added once per variable, and only when
                                // at least one scenario differs, so the reference list never has
                                // unmatched entries.
                                if (hasDifferences) {
                                    ObjectNode differenceNode = OpenAIHelperFunctions.createVariableNode(model, variableArray.getFirst());
                                    ((ArrayNode) allDifferences.get(REFERENCE_SCENARIO_NAME)).add(differenceNode);
                                }

                            } catch (Exception e) {
                                // Any failure for one variable just leaves it out of the JSON and
                                // is logged at debug level.
                                log.debug(e);
                            }
                        }
                    }
            );

            // The prompt asks for a comment per scenario against the reference; the JSON of
            // differences is the user message.
            if (includeAIComments) {
                String prompt = "Please comment on the differences between the scenarios focusing on explaining " + variableData.variableName() + ". Do not list variables but comment specifically for each scenario compared to the " + REFERENCE_SCENARIO_NAME + ". Do not comment " + REFERENCE_SCENARIO_NAME + " separately.";
                SystemMessage systemMessage = new SystemMessage(prompt);
                UserMessage firstMsg = new UserMessage(allDifferences.toPrettyString());
                Prompt messages = new Prompt(systemMessage, firstMsg);

                // This request blocks, one per slide, and has no time limit of its own here,
                // unlike the pooled requests in createCharts.
                JsonNode request = openAiServiceImplementation.doRequest(messages, null);
                slide.getPlaceholder(3).setText(request.get("response").asText());
            }
        });
    }

    /**
     * Adds one cell at the end of the row, so cells get their column by call order. Example: a
     * header row made with "Item" then "Value" puts "Item" in column 0.
     */
    public void addTextToCell(XSLFTableRow row, String text, Double fontSize, TextParagraph.TextAlign textAlign, boolean isTotal, boolean isHeader) {
        XSLFTableCell cell = row.addCell();
        XSLFTextRun textRun = cell.setText(text);
        textRun.setFontSize(fontSize);
        XSLFTextParagraph textParagraph = textRun.getParagraph();
        textParagraph.setTextAlign(textAlign);

        // Every call sets the row height again to 15; the same value is used each time, so the
        // last call doesn't change it.
        row.setHeight(15);

        // Small insets with no left inset keep cells tight enough for long year rows at font size
        // 8.
        cell.setBottomInset(1);
        cell.setTopInset(1);
        cell.setLeftInset(0.0);
        cell.setRightInset(1);
        cell.setVerticalAlignment(VerticalAlignment.MIDDLE);

        // A total row gets a thin black bottom rule and bold text; a header cell gets a light gray
        // fill and bold text. Both can apply to one cell.
        if (isTotal) {
            cell.setBorderWidth(TableCell.BorderEdge.bottom, 0.5);
            cell.setBorderColor(TableCell.BorderEdge.bottom, Color.black);
            textRun.setBold(true);
        }

        if (isHeader) {
            cell.setFillColor(Color.LIGHT_GRAY);
            textRun.setBold(true);
        }
    }

    /**
     * Builds one slide for one scenario of one variable: a line chart of the reference against the
     * scenario, and a table of the scenario's comment for each period.
     */
    public void createScenarioVariableComparisonTable(int scenarioNumber, VariableData[] variableDataArray, String slideTitle) {
        // Arrays hold the reference at index 0, so scenario n exists only when the length is
        // greater than n; otherwise nothing is added.
        if (scenarioNumber < variableDataArray.length) {
            XSLFSlideMaster slideMaster = slideShow.getSlideMasters().getFirst();
            XSLFSlideLayout titleLayout = slideMaster.getLayout("FIFTY_FIFTY_DIAGRAM");

            XSLFSlide slide = slideShow.createSlide(titleLayout);

            slide.getPlaceholder(0).setText(slideTitle);
            slide.getPlaceholder(1).setText(variableDataArray[0].variableName());
            slide.getPlaceholder(2).setText("Description of scenario assumptions");

            XSLFTable table = slide.createTable();
            // The table takes placeholder 4's rectangle from the layout, not from the slide, which
            // only fills placeholders 0 to 2.
            table.setAnchor(titleLayout.getPlaceholder(4).getAnchor()); // TODO: Verify we are using the correct placeholder every time
            XSLFTableRow firstRow = table.addRow();

            addTextToCell(firstRow, "Period", FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, true);
            addTextToCell(firstRow, "Comment", FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, true);

            // Two columns of 40 and 280: a narrow period column and a wide comment column.
            table.setColumnWidth(0, 40.0);
            table.setColumnWidth(1, 280.0);

            XSLFChart chart = initializeChart(true);

            AxesSetupRecord axesSetup = initializeAxes(chart, false);

            // The reference data sets the categories and the number of table rows, and the
            // scenario data supplies the comments.
            VariableData vBase = variableDataArray[0];
            VariableData vScenario = variableDataArray[scenarioNumber];

            // A single-entry variable gets one category, the start year; otherwise there is one
            // per projection year, starting at the start year.
            String[] categories = new String[vBase.isSingleEntry() ? 1 : model.getNbProjectionPeriod()];

            for (int i = 0; i < categories.length; i++) {
                categories[i] = Integer.toString(model.getStartYear() + i);
            }

            String categoryDataRange = chart.formatRange(new CellRangeAddress(1, categories.length, 0, 0));
            XDDFCategoryDataSource categoryData = XDDFDataSourcesFactory.fromArray(categories, categoryDataRange, 0);

            HashMap<String, XDDFChartData> dataHashMap = new HashMap<>();
            // Both variables are drawn as lines on the primary axes without historicals. The first
            // call's returned column is passed on so that the scenario series doesn't overwrite
            // the reference series.
            int colOffset = addVariableToChart(dataHashMap, chart, vBase, "line", axesSetup.leftBottomAxis(), axesSetup.leftAxis(), categoryData, 1, false, false);
            addVariableToChart(dataHashMap, chart, vScenario, "line", axesSetup.leftBottomAxis(), axesSetup.leftAxis(), categoryData, colOffset, false, false);

            dataHashMap.forEach((key, data) -> {
                log.debug("Plotting {} data to the chart", key);
                chart.plot(data);
            });

            slide.addChart(chart, getChartDefaultDimension());

            // A single-entry variable gets one row for the start year, and its comment is looked
            // up at period 0.
            if (vBase.isSingleEntry()) {
                XSLFTableRow currentRow = table.addRow();

                addTextToCell(currentRow, String.valueOf(model.getStartYear()), FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, false);

                String comment = "";
                if (vScenario.variableValues() != null && !vScenario.variableValues().isEmpty()) {
                    // A comment matches on both period and scenario number; if none is found the
                    // cell stays empty.
                    Optional<VariableValueData> variableValue = vScenario.variableValues().stream().filter(vv -> vv.period().equals(0) &&
                            vv.scenarioNumber().equals(scenarioNumber)).findFirst();
                    if (variableValue.isPresent()) {
                        comment = variableValue.get().comment();
                    }
                }
                addTextToCell(currentRow, comment, FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, false);
            } else {
                // One row per projection year, where period i is start year + i. Example: start
                // year 2025 and i = 2 look up period 2 for row 2027.
                for (int i = 0; i < model.getNbProjectionPeriod(); i++) {
                    XSLFTableRow currentRow = table.addRow();

                    addTextToCell(currentRow, String.valueOf(model.getStartYear() + i), FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, false);
                    String comment = "";
                    if (vScenario.variableValues() != null && !vScenario.variableValues().isEmpty()) {
                        int finalI = i;
                        Optional<VariableValueData> variableValue = vScenario.variableValues().stream().filter(vv -> vv.period().equals(finalI) &&
                                vv.scenarioNumber().equals(scenarioNumber)).findFirst();
                        if (variableValue.isPresent()) {
                            comment = variableValue.get().comment();
                        }
                    }
                    addTextToCell(currentRow, comment, FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, false);
                }
            }
        }
    }

    /**
     * Builds one slide that lists every calculated variable in the sub-area with its single value
     * and its Total values by year. Nothing is added when the sub-area has no variables.
     */
    public void createSubAreaTable(Long subAreaId, String slideTitle) {
        // The count uses equals on the variable's sub-area id, so every variable in
        // calculationData needs a non-null sub-area id here.
        long numberOfVariablesInSubArea = calculationData.getVariables().stream().filter(v -> v.variableSubAreaId().equals(subAreaId)).count();
        if (numberOfVariablesInSubArea > 0) {
            XSLFSlideMaster slideMaster = slideShow.getSlideMasters().getFirst();
            XSLFSlideLayout titleLayout = slideMaster.getLayout("MASTER_SLIDE");

            XSLFSlide slide = slideShow.createSlide(titleLayout);
            slide.getPlaceholder(0).setText(slideTitle);

            XSLFTable table = slide.createTable();
            // The table anchor is fixed at x 38 and y 98; the widths set at the end of this method
            // size the columns.
            table.setAnchor(new Rectangle(38, 98, 100, 600));

            XSLFTableRow firstRow = table.addRow();

            addTextToCell(firstRow, "Item", FONT_SIZE, TextParagraph.TextAlign.LEFT, false, true);
            addTextToCell(firstRow, "Value", FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, true);

            // Historical header years count up to the year before the start year. Example: start
            // 2025 with 3 historical periods gives 2022, 2023 and 2024.
            for (int i = 0; i < model.getNbHistoricalPeriod(); i++) {
                addTextToCell(firstRow, String.valueOf((model.getStartYear() - model.getNbHistoricalPeriod() + i)), FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, true);
            }

            for (int i = 0; i < model.getNbProjectionPeriod(); i++) {
                addTextToCell(firstRow, String.valueOf((model.getStartYear() + i)), FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, true);
            }

            // Rows follow the order of calculationData's variables, not the model's.
            calculationData.getVariables().stream().filter(v -> v.variableSubAreaId().equals(subAreaId)).forEach(v -> {
                XSLFTableRow row = table.addRow();
                // Any variable whose type contains "total", in any case, is shown in bold with a
                // rule under it.
                boolean isTotal = v.variableType().toLowerCase().contains("total");
                addTextToCell(row, v.variableName(), FONT_SIZE, TextParagraph.TextAlign.LEFT, isTotal, false);

                if (v.isSingleEntry()) {
                    String value = null;
                    if (v.singleOrConstantValue() != null) {
                        // The Value column shows only the first single or constant value; an empty
                        // or absent list, or a multi-period variable, shows a blank.
                        value = (!v.singleOrConstantValue().isEmpty()) ? OpenAIHelperFunctions.getFormattedValueAsString(v.singleOrConstantValue().getFirst(), v) : null;
                    }
                    addTextToCell(row, Objects.requireNonNullElse(value, " "), FONT_SIZE, TextParagraph.TextAlign.RIGHT, isTotal, false);
                } else {
                    addTextToCell(row, " ", FONT_SIZE, TextParagraph.TextAlign.RIGHT, isTotal, false);

                }

                for (int i = 0; i < model.getNbHistoricalPeriod(); i++) {
                    String value = null;
                    if (v.historicalValues() != null) {
                        // Only the first series, the Total, is used for each year, and a missing
                        // or empty list leaves blank cells so every row keeps the same column
                        // count.
                        value = (!v.historicalValues().isEmpty()) ? OpenAIHelperFunctions.getFormattedValueAsString(v.historicalValues().getFirst()[i], v) : null;
                    }

                    addTextToCell(row, Objects.requireNonNullElse(value, " "), FONT_SIZE, TextParagraph.TextAlign.RIGHT, isTotal, false);
                }

                for (int i = 0; i < model.getNbProjectionPeriod(); i++) {
                    String value = null;

                    if (v.projectionValues() != null) {
                        value = (!v.projectionValues().isEmpty()) ? OpenAIHelperFunctions.getFormattedValueAsString(v.projectionValues().getFirst()[i], v) : null;
                    }

                    addTextToCell(row, Objects.requireNonNullElse(value, " "), FONT_SIZE, TextParagraph.TextAlign.RIGHT, isTotal, false);
                }

            });
            // The remaining width is split evenly over the Value column and all year columns.
            // Example: 2 historical and 5 projection years give 8 columns of (640 - 120) / 8 = 65.
            table.setColumnWidth(0, FIRST_COLUMN);

            int nbOfColumns = 1 + model.getNbHistoricalPeriod() + model.getNbProjectionPeriod();
            double columnWidth = (FULL_WIDTH - FIRST_COLUMN) / nbOfColumns;
            for (int i = 1; i <= nbOfColumns; i++) {
                table.setColumnWidth(i, columnWidth);
            }
        }
    }

    /**
     * Creates slides with the sensitivity tables, two per slide, for the total and, when applicable, for each segment.
     */
    public void createSensitivities() {
        // Two sensitivity tables fit on each slide, in placeholders 1 and 2.
        int chunkSize = 2;
        // This is true only when there is at least one sensitivity and every one measures a
        // variable modelled at segment level; the starting value !isEmpty makes an empty list give
        // false.
        boolean hasSegment = calculationData.getSensitivities().stream()
                .reduce(!calculationData.getSensitivities().isEmpty(), (result, s) ->
                                result && model.getVariableWithID(s.measurementVariableId()).orElse(new Variable()).isModelledAtSegment()
                        , Boolean::logicalAnd);
        // With segments, the sensitivity pages repeat for the total and then once per segment;
        // without them only the total pass runs.
        double numberOfSegments = hasSegment ? model.getSegments().size() : 0;
        // Example: 5 sensitivities in chunks of 2 give ceil(2.5) = 3 pages per pass.
        double numberOfChunks = Math.ceil((double) calculationData.getSensitivities().size() / chunkSize);

        XSLFSlideMaster slideMaster = slideShow.getSlideMasters().getFirst();
        XSLFSlideLayout titleLayout = slideMaster.getLayout("FIFTY_FIFTY_SUBTITLE_ONLY");

        // The loop runs to numberOfSegments inclusive, so pass 0 is the total and passes 1..n are
        // segments. Example: 3 segments give 4 passes.
        for (int segIndex = 0; segIndex <= numberOfSegments; segIndex++) {

            XSLFSlide slide = slideShow.createSlide(titleLayout);

            // Segment names here come from calculationData's segments, while addVariableToChart
            // uses the model's segments.
            String segmentTitle = segIndex > 0 ? " for segment " + calculationData.getSegments().get(segIndex - 1).segmentName() : "";

            slide.getPlaceholder(0).setText("Sensitivities (1/" + Double.valueOf(numberOfChunks).intValue() + ")" + segmentTitle);

            for (int i = 0; i < calculationData.getSensitivities().size(); i++) {
                // A new slide starts at every even index after the first. Example: i = 2 gives
                // page ceil(3/2) = 2 and i = 4 gives page 3 of 3.
                if (i > 0 && i % chunkSize == 0) {
                    double chunkIndex = Math.ceil((i + 1.0) / chunkSize);
                    slide = slideShow.createSlide(titleLayout);
                    slide.getPlaceholder(0).setText("Sensitivities (" + Double.valueOf(chunkIndex).intValue() + "/" + Double.valueOf(numberOfChunks).intValue() + ")" + segmentTitle);
                }

                // Index 0 of a pair fills placeholder 1 and index 1 fills placeholder 2.
                int oneTwoIndex = i % chunkSize + 1;
                SensitivityData sensitivity = calculationData.getSensitivities().get(i);
                // Results are read at the same index as the sensitivities, so both lists must be
                // in the same order and of the same length.
                SensitivityResult sensitivityResult = calculationData.getSensitivityResults().get(i);

                // A sensitivity that refers to any variable without calculated data stops the
                // whole slide build with a server error.
                VariableData measurement = calculationData.getVariables().stream().filter(v -> v.id().equals(sensitivity.measurementVariableId())).findFirst()
                        .orElseThrow(() -> new ResourceException(HttpStatus.INTERNAL_SERVER_ERROR, "Could find sensitivity variable"));
                VariableData variable1 = calculationData.getVariables().stream().filter(v -> v.id().equals(sensitivity.variable1Id())).findFirst()
                        .orElseThrow(() -> new ResourceException(HttpStatus.INTERNAL_SERVER_ERROR, "Could find sensitivity variable"));
                VariableData variable2 = calculationData.getVariables().stream().filter(v -> v.id().equals(sensitivity.variable2Id())).findFirst()
                        .orElseThrow(() -> new ResourceException(HttpStatus.INTERNAL_SERVER_ERROR, "Could find sensitivity variable"));

                // When segment passes are used, each measured variable must be modelled at segment
                // level, because the result array is read by segment index below.
                if (hasSegment && !measurement.modelledAtSegment()) {
                    throw new ResourceException(HttpStatus.INTERNAL_SERVER_ERROR, "Error in the use of segment in sensitivities");
                }

                XSLFTable table = slide.createTable();

                // The first row is two empty header cells plus variable 2's name, merged across
                // all variable 2 value columns.
                XSLFTableRow row = table.addRow();


                addTextToCell(row, "", FONT_SIZE, TextParagraph.TextAlign.LEFT, false, true);
                addTextToCell(row, "", FONT_SIZE, TextParagraph.TextAlign.LEFT, false, true);
                addTextToCell(row, variable2.variableName(), FONT_SIZE, TextParagraph.TextAlign.CENTER, false, true);
                for (int j = 1; j < sensitivityResult.getVariable2Values().length; j++) {
                    addTextToCell(row, "", FONT_SIZE, TextParagraph.TextAlign.CENTER, false, true);
                }
                // Merges columns 2 to 2 + n - 1. Example: 5 variable 2 values merge columns 2 to
                // 6.
                row.mergeCells(2, 2 + sensitivityResult.getVariable2Values().length - 1);

                // The second row holds each variable 2 test value, formatted by variable 2's
                // format.
                row = table.addRow();
                addTextToCell(row, "", FONT_SIZE, TextParagraph.TextAlign.LEFT, false, true);
                addTextToCell(row, "", FONT_SIZE, TextParagraph.TextAlign.LEFT, false, true);
                for (int j = 0; j < sensitivityResult.getVariable2Values().length; j++) {
                    addTextToCell(row, OpenAIHelperFunctions.getFormattedValueAsString(sensitivityResult.getVariable2Values()[j], variable2),
                            FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, true);
                }
                // Each variable 1 value starts a row; variable 1's name appears only in column 0
                // of the first such row.
                for (int j = 0; j < sensitivityResult.getVariable1Values().length; j++) {
                    row = table.addRow();
                    if (j == 0) {
                        addTextToCell(row, variable1.variableName(), FONT_SIZE, TextParagraph.TextAlign.CENTER, false, true);
                    } else {
                        addTextToCell(row, "", FONT_SIZE, TextParagraph.TextAlign.CENTER, false, true);
                    }

                    addTextToCell(row, OpenAIHelperFunctions.getFormattedValueAsString(sensitivityResult.getVariable1Values()[j], variable1),
                            FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, true);
                    for (int k = 0; k < sensitivityResult.getVariable2Values().length; k++) {
                        // The result grid is read as [pass][variable 1 index][variable 2 index],
                        // where pass 0 is the total and pass s is segment s, and values use the
                        // measured variable's format.
                        String value = OpenAIHelperFunctions.getFormattedValueAsString(sensitivityResult.getMyResultArray()[segIndex][j][k], measurement);
                        addTextToCell(row, value,
                                FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, false);
                    }
                }

                // The sensitivity's description becomes the subtitle above its table.
                slide.getPlaceholder(oneTwoIndex).setText(sensitivity.description());

                Rectangle2D anchor = titleLayout.getPlaceholder(oneTwoIndex).getAnchor();
                // The table sits 45 points below the matching placeholder in the layout. Its zero
                // size is set by the column widths below.
                table.setAnchor(new Rectangle((int) anchor.getX(), (int) anchor.getY() + 45, 0, 0));

                // Column 0 is merged down over all variable 1 rows, starting at row 2, below the
                // two header rows.
                table.mergeCells(2, 2 + sensitivityResult.getVariable1Values().length - 1, 0, 0);

                // The merged name cell is turned 270 degrees so the name runs vertically beside
                // the value rows.
                table.getCell(2, 0).setTextDirection(TextShape.TextDirection.VERTICAL_270);
                table.getCell(2, 0).setVerticalAlignment(VerticalAlignment.MIDDLE);

                table.setColumnWidth(0, 30);
                table.setColumnWidth(1, 40);
                // The value columns share 246 points between them. Example: 5 values give 49.2
                // each, for a table width of 30 + 40 + 246 = 316.
                double columnWidth = 246.0 / sensitivityResult.getVariable2Values().length;
                for (int l = 0; l < sensitivityResult.getVariable2Values().length; l++) {
                    table.setColumnWidth(2 + l, columnWidth);
                }
            }
        }
    }

    /**
     * Adds the methodology slide with the projection length, and, when key parameters exist,
     * bullet lists of the key outputs and the four value drivers with their formatted values.
     */
    public void createSummary() {
        XSLFSlideMaster slideMaster = slideShow.getSlideMasters().getFirst();
        XSLFSlideLayout titleLayout = slideMaster.getLayout("FIFTY_FIFTY_TEXT");

        XSLFSlide slide = slideShow.createSlide(titleLayout);

        String templateText = "This report is a valuation report for %s. It is built on a DCF model using a %s years projection period. While the valuation is presented as a single value, it should be read as the mid-point estimate in a range. Refer to sensitivities for more details.";
        String text = String.format(templateText, model.getCompany(), model.getNbProjectionPeriod());

        // Placeholder 3 holds the methodology text and placeholder 4 the key-assumptions text
        // built below.
        slide.getPlaceholder(0).setText("Disclaimer");
        slide.getPlaceholder(1).setText("Methodology");
        slide.getPlaceholder(2).setText("Key Assumptions");
        slide.getPlaceholder(3).setText(text);

        // Without key parameters the slide keeps only the fixed texts.
        if (model.getKeyParam() != null) {
            VariableData keyOutputVariable1 = calculationData.getVariables().stream().filter(v -> v.id().equals(model.getKeyParam().getKeyOutput1Id())).findFirst().orElse(null);
            VariableData keyOutputVariable2 = calculationData.getVariables().stream().filter(v -> v.id().equals(model.getKeyParam().getKeyOutput2Id())).findFirst().orElse(null);
            VariableData keyParam1Variable = calculationData.getVariables().stream().filter(v -> v.id().equals(model.getKeyParam().getKeyParam1Id())).findFirst().orElse(null);
            VariableData keyParam2Variable = calculationData.getVariables().stream().filter(v -> v.id().equals(model.getKeyParam().getKeyParam2Id())).findFirst().orElse(null);
            VariableData keyParam3Variable = calculationData.getVariables().stream().filter(v -> v.id().equals(model.getKeyParam().getKeyParam3Id())).findFirst().orElse(null);
            VariableData keyParam4Variable = calculationData.getVariables().stream().filter(v -> v.id().equals(model.getKeyParam().getKeyParam4Id())).findFirst().orElse(null);

            // Each value is read for the period set in the key parameters, using the same second
            // argument 0 as elsewhere; a missing variable gives an empty string and its line is
            // left out.
            String keyOutputVariable1Value = (keyOutputVariable1 != null) ? OpenAIHelperFunctions.getFormattedValueAsString(keyOutputVariable1.getValueInPeriod(model.getKeyParam().getKeyOutput1Period(), 0), keyOutputVariable1) : "";
            String keyOutputVariable2Value = (keyOutputVariable2 != null) ? OpenAIHelperFunctions.getFormattedValueAsString(keyOutputVariable2.getValueInPeriod(model.getKeyParam().getKeyOutput2Period(), 0), keyOutputVariable2) : "";
            String keyParam1VariableValue = (keyParam1Variable != null) ? OpenAIHelperFunctions.getFormattedValueAsString(keyParam1Variable.getValueInPeriod(model.getKeyParam().getKeyParam1Period(), 0), keyParam1Variable) : "";
            String keyParam2VariableValue = (keyParam2Variable != null) ? OpenAIHelperFunctions.getFormattedValueAsString(keyParam2Variable.getValueInPeriod(model.getKeyParam().getKeyParam2Period(), 0), keyParam2Variable) : "";
            String keyParam3VariableValue = (keyParam3Variable != null) ? OpenAIHelperFunctions.getFormattedValueAsString(keyParam3Variable.getValueInPeriod(model.getKeyParam().getKeyParam3Period(), 0), keyParam3Variable) : "";
            String keyParam4VariableValue = (keyParam4Variable != null) ? OpenAIHelperFunctions.getFormattedValueAsString(keyParam4Variable.getValueInPeriod(model.getKeyParam().getKeyParam4Period(), 0), keyParam4Variable) : "";

            // The lead-in text is appended to the placeholder's existing first paragraph; the
            // bulleted paragraphs below come after it.
            XSLFTextParagraph textParagraph = slide.getPlaceholder(4).getTextParagraphs().getFirst();
            XSLFTextRun textRun = textParagraph.addNewTextRun();

            text = "The key outputs of the model are:";
            textRun.setText(text);

            textParagraph = slide.getPlaceholder(4).addNewTextParagraph();
            textParagraph.setBullet(true);
            textParagraph.setIndent(1.0);

            // Both outputs share one bulleted paragraph, split by a line break and a space.
            text = ((keyOutputVariable1 != null) ? keyOutputVariable1.variableName() + " : " + keyOutputVariable1Value + "\n " : "")
                    + ((keyOutputVariable2 != null) ? keyOutputVariable2.variableName() + " : " + keyOutputVariable2Value : "");
            textRun = textParagraph.addNewTextRun();
            textRun.setText(text);

            textParagraph = slide.getPlaceholder(4).addNewTextParagraph();
            textRun = textParagraph.addNewTextRun();
            // The leading line breaks add space above the drivers heading.
            textRun.setText("\n\nThe main value drivers for these values are: ");

            textParagraph = slide.getPlaceholder(4).addNewTextParagraph();
            textParagraph.setBullet(true);
            textParagraph.setIndent(1.0);

            text = ((keyParam1Variable != null) ? keyParam1Variable.variableName() + " : " + keyParam1VariableValue + "\n " : "")
                    + ((keyParam2Variable != null) ? keyParam2Variable.variableName() + " : " + keyParam2VariableValue + "\n " : "")
                    + ((keyParam3Variable != null) ? keyParam3Variable.variableName() + " : " + keyParam3VariableValue + "\n " : "")
                    + ((keyParam4Variable != null) ? keyParam4Variable.variableName() + " : " + keyParam4VariableValue : "");
            textRun = textParagraph.addNewTextRun();
            textRun.setText(text);
        }
    }

    /**
     * Adds two slides taken from the model's scenario details, if it has any: a table of the four
     * scenario names and descriptions, then a slide of the stored risks and recommended actions.
     */
    public void createScenarioDescription() {
        if (model.getModelScenarioDetails() != null) {
            XSLFSlideMaster slideMaster = slideShow.getSlideMasters().getFirst();
            XSLFSlideLayout titleLayout = slideMaster.getLayout("TITLE_SUBTITLE_AND_FOOTER");

            XSLFSlide slide = slideShow.createSlide(titleLayout);

            ModelScenarioDetails modelScenarioDetails = model.getModelScenarioDetails();

            slide.getPlaceholder(0).setText("Overview of scenarios");
            slide.getPlaceholder(1).setText("Scenarios");
            // Placeholder 2 gets the free-text description of all scenarios.
            slide.getPlaceholder(2).setText(modelScenarioDetails.getDescriptionOfScenarios());

            XSLFTable table = slide.createTable();
            Rectangle2D anchor = titleLayout.getPlaceholder(1).getAnchor();
            // The table sits 30 points below placeholder 1's position in the layout, under the
            // "Scenarios" heading.
            table.setAnchor(new Rectangle((int) anchor.getX(), (int) anchor.getY() + 30, 0, 0));

            XSLFTableRow firstRow = table.addRow();

            addTextToCell(firstRow, "Scenario name", FONT_SIZE, TextParagraph.TextAlign.LEFT, false, true);
            addTextToCell(firstRow, "Scenario description", FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, true);

            // A narrow name column of 50 and a wide description column of 600.
            table.setColumnWidth(0, 50.0);
            table.setColumnWidth(1, 600.0);

            XSLFTableRow secondRow = table.addRow();
            addTextToCell(secondRow, modelScenarioDetails.getScenario1Name(), FONT_SIZE, TextParagraph.TextAlign.LEFT, false, false);
            addTextToCell(secondRow, modelScenarioDetails.getScenario1Description(), FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, false);

            XSLFTableRow thirdRow = table.addRow();
            addTextToCell(thirdRow, modelScenarioDetails.getScenario2Name(), FONT_SIZE, TextParagraph.TextAlign.LEFT, false, false);
            addTextToCell(thirdRow, modelScenarioDetails.getScenario2Description(), FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, false);

            XSLFTableRow fourthRow = table.addRow();
            addTextToCell(fourthRow, modelScenarioDetails.getScenario3Name(), FONT_SIZE, TextParagraph.TextAlign.LEFT, false, false);
            addTextToCell(fourthRow, modelScenarioDetails.getScenario3Description(), FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, false);

            XSLFTableRow fifthRow = table.addRow();
            addTextToCell(fifthRow, modelScenarioDetails.getScenario4Name(), FONT_SIZE, TextParagraph.TextAlign.LEFT, false, false);
            addTextToCell(fifthRow, modelScenarioDetails.getScenario4Description(), FONT_SIZE, TextParagraph.TextAlign.RIGHT, false, false);

            // The second slide uses the text layout with two headings and two bodies, in
            // placeholders 1 and 3 and placeholders 2 and 4.
            XSLFSlideLayout titleLayout2 = slideMaster.getLayout("FIFTY_FIFTY_TEXT");

            slide = slideShow.createSlide(titleLayout2);
            slide.getPlaceholder(0).setText("AI Recommendation based on scenarios");
            slide.getPlaceholder(1).setText("Key identified risks");
            slide.getPlaceholder(2).setText("Recommended strategic actions");
            slide.getPlaceholder(3).setText(modelScenarioDetails.getKeyRisksInScenarios());
            slide.getPlaceholder(4).setText(modelScenarioDetails.getStrategicActionsToTake());
        }
    }

    /**
     * The frame is given in English Metric Units, 12,700 per point, so it spans x 38, y 95, width
     * 320 and height 180 points.
     */
    private Rectangle getChartDefaultDimension() {
        return new Rectangle(482600, 1206500, 4064000, 2286000);
    }

    /**
     * Always creates a left value axis with a bottom category axis. A hidden right-hand pair is
     * added only when asked for. A right axis not requested comes back as null, which the callers
     * check before using it.
     */
    private AxesSetupRecord initializeAxes(XSLFChart chart, boolean useRightAxis) {
        XDDFCategoryAxis leftBottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
        XDDFCategoryAxis rightBottomAxis = null;
        XDDFValueAxis rightAxis = null;

        leftBottomAxis.crossAxis(leftAxis);
        // LOW places year labels at the bottom of the plot area even when values go below zero.
        leftBottomAxis.setTickLabelPosition(AxisTickLabelPosition.LOW);
        leftBottomAxis.getOrAddTextProperties().setFontSize(FONT_SIZE);

        leftAxis.crossAxis(leftBottomAxis);
        // The category axis crosses the value axis at zero, and BETWEEN centres each category
        // between tick marks.
        leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
        leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);
        leftAxis.setNumberFormat("#,##0.0;(#,##0.0)");
        leftAxis.getOrAddTextProperties().setFontSize(FONT_SIZE);

        if (useRightAxis) {
            // A second, hidden category axis is needed because each value axis has to cross its
            // own category axis.
            rightBottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
            rightBottomAxis.setVisible(false);
            rightBottomAxis.getOrAddTextProperties().setFontSize(FONT_SIZE);

            rightAxis = chart.createValueAxis(AxisPosition.RIGHT);
            // MAX places this value axis at the far end of its hidden category axis, which is the
            // right side of the plot.
            rightAxis.setCrosses(AxisCrosses.MAX);
            rightAxis.setCrossBetween(AxisCrossBetween.BETWEEN);
            rightAxis.getOrAddTextProperties().setFontSize(FONT_SIZE);
            rightAxis.setNumberFormat("#,##0.0;(#,##0.0)");

            // The right pair crosses only each other, so series on it are scaled apart from the
            // left axis.
            rightAxis.crossAxis(rightBottomAxis);
            rightBottomAxis.crossAxis(rightAxis);
        }
        return new AxesSetupRecord(leftBottomAxis, rightBottomAxis, leftAxis, rightAxis);
    }

    private XSLFChart initializeChart(boolean showLegend) {
        XSLFChart chart = slideShow.createChart();
        CTDispBlanksAs ctDispBlanksAs = CTDispBlanksAs.Factory.newInstance();
        // Blank cells are drawn as gaps, so values that didn't parse break the line instead of
        // dropping to zero.
        ctDispBlanksAs.setVal(STDispBlanksAs.GAP);
        chart.getCTChart().setDispBlanksAs(ctDispBlanksAs);

        if (showLegend) {
            // The legend sits at the bottom, and its text body is rebuilt so its default run uses
            // FONT_SIZE.
            XDDFChartLegend legend = chart.getOrAddLegend();
            legend.setPosition(LegendPosition.BOTTOM);
            XDDFTextBody legendTextBody = new XDDFTextBody(legend);
            legendTextBody.getXmlObject().addNewBodyPr();
            legendTextBody.addNewParagraph().addDefaultRunProperties().setFontSize(FONT_SIZE);
            legend.setTextBody(legendTextBody);
        }
        return chart;
    }

    /**
     * Adds a slide with only a title, used to open a section such as the scenario comparison.
     */
    public void createSeparator(String title) {
        XSLFSlideMaster slideMaster = slideShow.getSlideMasters().getFirst();
        XSLFSlideLayout layout = slideMaster.getLayout("SEPARATOR");

        XSLFSlide slide = slideShow.createSlide(layout);

        slide.getPlaceholder(0).setText(title);
    }
}
