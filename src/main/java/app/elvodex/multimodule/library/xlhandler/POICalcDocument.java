/*
 * Holds one Apache POI workbook and hands out sheet wrappers for it, keeping a name-to-wrapper map
 * of scenario and copied sheets and a cache of cell styles; both belong to the current workbook
 * and are emptied whenever it is rebuilt. Scenario sheets are named from the scenario ordinal and
 * built lazily: the base sheet is created empty, and other scenarios are cloned from it, so the
 * base sheet must exist before another scenario is first requested. Most mutations run through a
 * synchronized wrapper that, when an action fails after close has nulled the workbook, rebuilds an
 * empty workbook and retries once.
 */
package app.elvodex.multimodule.library.xlhandler;

import app.elvodex.multimodule.library.helpers.exceptions.ResourceException;
import app.elvodex.multimodule.library.helpers.poiudf.DateDif;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

import org.apache.poi.ss.formula.WorkbookEvaluator;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.FontScheme;
import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Spreadsheet document backed by an Apache POI workbook, with one sheet per scenario
 */
@Log4j2
public class POICalcDocument implements CalcDocument {

    /**
     * Positive values get thousands separators and one decimal, e.g. 1234.56 shows as 1,234.6;
     * after the semicolon, negatives go in parentheses, so -1234.56 shows as (1,234.6).
     */
    public static final String NUMBER_FORMAT = "#,##0.0;(#,##0.0)";
    /**
     * Same layout in percent: 0.125 shows as 12.5% and -0.125 as (12.5)%.
     */
    public static final String PERCENTAGE_FORMAT = "#,##0.0%;(#,##0.0)%";
    public static final String DATE_FORMAT = "DD.MM.YYYY";


    /**
     * prefix of sheet name for each scenario
     **/
    private static final String SCENARIO_SHEET_PREFIX = "scenario_";

    /**
     * Track all open sheets on the document
     */
    private final Map<String, GenericSheet> sheetsByName = new ConcurrentHashMap<>();

    /**
     * Keyed by type, format and value flag so equal requests share one workbook style; the styles
     * live in the current workbook, so initiateWorkbook clears this map.
     */
    private final HashMap<String, XSSFCellStyle> stylesMap = new HashMap<>();

    /**
     * The underlying POI workbook.
     * This variable should never be leaked beyond this class
     */
    protected XSSFWorkbook _notAccessibleWorkbook;



    static {
        // POI has no DATEDIF of its own
        WorkbookEvaluator.registerFunction("DATEDIF", new DateDif());
    }

    /**
     * Creates the document with a fresh workbook
     */
    public POICalcDocument() {
        initiateWorkbook();
    }

    /**
     * Starts from a copy of default style 0, so every style inherits the vertical centering and
     * no-wrap set in initiateWorkbook.
     */
    private XSSFCellStyle createStyle(String variableType, String format, boolean isValue) {

        XSSFCellStyle style  = _notAccessibleWorkbook.createCellStyle();
        style.cloneStyleFrom(_notAccessibleWorkbook.getCellStyleAt(0));
		/*
			Font index
			0: standard
			1: header/total
			2: kpi
			3: bold underline
			4: input
		 */
        int fontIndex = 0;
        // Checks use substrings and run in order, so a type such as input_total takes this branch
        // for its font, while kpi must match exactly.
        if (variableType.contains("total") || variableType.contains("header")) {
            fontIndex = 1;
            // Only totals get the double bottom border; headers share the bold font without it.
            if (variableType.contains("total")) 
                style.setBorderBottom(BorderStyle.DOUBLE);
        }
        else if (variableType.equals("kpi")) {
            fontIndex = 2;
        }
        else if (variableType.contains("input") && isValue) {
            // The blue input font applies only to value cells; label cells of input rows keep the
            // standard font.
            fontIndex = 4;
        }
        // Font indexes follow creation order in initiateWorkbook after default font 0: 1 bold, 2
        // italic, 3 bold underline, 4 blue input.
        XSSFFont font = _notAccessibleWorkbook.getFontAt(fontIndex);
        style.setFont(font);

        if (isValue) {
            // Value cells default to format 1; a null format or any text other than percent or
            // date keeps it.
            style.setDataFormat((short)1);
            if (format != null) {
                if (format.equals("percent")) {
                    style.setDataFormat((short)2);
                }
                if (format.equals("date")) {
                    style.setDataFormat((short)3);
                }
            }
            // The thin bottom border replaces a double one set above, e.g. input_total with
            // isValue true ends with the bold font, format 1, orange fill and a thin bottom
            // border.
            if (variableType.contains("input")) {
                style.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
                style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                style.setBorderBottom(BorderStyle.THIN);
                style.setBorderTop(BorderStyle.THIN);
                style.setBorderLeft(BorderStyle.THIN);
                style.setBorderRight(BorderStyle.THIN);
            }
        }
        return style;
    }

    public XSSFCellStyle getStyle(String variableType, String format, boolean isValue) {
        // A null format becomes the text null in the key, e.g. kpi, null, true caches under
        // kpi_null_true; only the first request builds a style.
        return stylesMap.computeIfAbsent(variableType+"_"+format+"_"+isValue, key -> createStyle(variableType, format, isValue));
    }

    /**
     * Clears the sheet map and style cache before replacing the workbook, since both refer to the
     * old one.
     */
    private synchronized void initiateWorkbook()
    {
        sheetsByName.clear();
        stylesMap.clear();
        _notAccessibleWorkbook = new XSSFWorkbook();

        // Define Arial font, size 8
        XSSFFont font = _notAccessibleWorkbook.getFontAt(0);
        // Changes the workbook's default font 0 in place, so styles cloned from style 0 start as
        // Arial 8.
        font.setFontHeightInPoints((short)8);
        font.setFontName("Arial");
        font.setFamily(3);
        font.setScheme(FontScheme.NONE);
        font.setItalic(false);
        font.setBold(false);

        // Bold Font
        XSSFFont fontBold = _notAccessibleWorkbook.createFont();
        fontBold.setFontHeightInPoints((short)8);
        fontBold.setFontName("Arial");
        fontBold.setFamily(3);
        fontBold.setScheme(FontScheme.NONE);
        fontBold.setItalic(false);
        fontBold.setBold(true);

        // Italic Font
        XSSFFont fontItalic = _notAccessibleWorkbook.createFont();
        fontItalic.setFontHeightInPoints((short)8);
        fontItalic.setFontName("Arial");
        fontItalic.setFamily(3);
        fontItalic.setScheme(FontScheme.NONE);
        fontItalic.setItalic(true);
        fontItalic.setBold(false);

        // Bold Underline Font
        XSSFFont fontBoldUnderline = _notAccessibleWorkbook.createFont();
        fontBoldUnderline.setFontHeightInPoints((short)8);
        fontBoldUnderline.setFontName("Arial");
        fontBoldUnderline.setFamily(3);
        fontBoldUnderline.setScheme(FontScheme.NONE);
        fontBoldUnderline.setItalic(false);
        fontBoldUnderline.setBold(true);
        fontBoldUnderline.setUnderline(FontUnderline.SINGLE);

        // Input Font
        XSSFFont fontInput = _notAccessibleWorkbook.createFont();
        fontInput.setFontHeightInPoints((short)8);
        fontInput.setFontName("Arial");
        fontInput.setFamily(3);
        fontInput.setScheme(FontScheme.NONE);
        fontInput.setItalic(false);
        fontInput.setBold(false);
        fontInput.setColor(IndexedColors.BLUE.getIndex());

        // Number Format
        
        XSSFDataFormat decimalFormat = _notAccessibleWorkbook.createDataFormat();
        // Binds the three format strings to indexes 1, 2 and 3, the numbers createStyle passes to
        // setDataFormat.
        decimalFormat.putFormat((short)1, NUMBER_FORMAT);
        decimalFormat.putFormat((short)2, PERCENTAGE_FORMAT);
        decimalFormat.putFormat((short)3, DATE_FORMAT);

        // adjust the default cell style
        XSSFCellStyle style = _notAccessibleWorkbook.getCellStyleAt(0);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setWrapText(false);

        //rewrite the style now not to have multiple styles
        _notAccessibleWorkbook.getStylesSource().getCTStylesheet().addNewCellStyles().addNewCellStyle().setXfId(0);


    }

    /**
     * If the action throws while a workbook exists, the error is wrapped in IllegalStateException
     * and the sheets are left as they are. If the workbook is null, the workbook is rebuilt empty
     * and the action is retried once. The lock is reentrant, so actions may call other
     * synchronized methods here.
     */
    private synchronized <T> T doOneByOne(Callable<T> toDo  ) {

        try {
            return toDo.call();
        } catch (Exception e) {
            // only a closed workbook is opened again; a failure on an open one keeps its sheets
            if (_notAccessibleWorkbook != null) {
                throw new IllegalStateException(e);
            }
            // The retry runs on an empty workbook: e.g. copyBaseTo for BASE then succeeds, while
            // for SCENARIO_1 the clone finds no base sheet and fails again.
            initiateWorkbook();
            try {
                return toDo.call();
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
    private synchronized XSSFWorkbook getWorkbook() {

        return _notAccessibleWorkbook;
    }

    /**
     * BASE gives scenario_0 and SCENARIO_2 gives scenario_2, so reordering the enum renames the
     * sheets.
     */
    public static String getScenarioSheetName(SCENARIO scenarioNumber)
            throws IllegalArgumentException
    {
        if (scenarioNumber != null) {
            return SCENARIO_SHEET_PREFIX + scenarioNumber.ordinal();
        }
        throw new IllegalArgumentException("Cannot produce sheet name since scenarioNumber is null");
    }

    @Override
    public void assertConnected(Runnable resetData) {

        doOneByOne(()->
        {   try
            {
                if (_notAccessibleWorkbook == null)
                {
                    throw new RuntimeException("Spreadsheet pointer is null");
                }
                XSSFSheet sheet = getWorkbook().getSheet(getScenarioSheetName(SCENARIO.BASE));

                // A missing base sheet leaves sheet null, so this call throws and lands in the
                // catch, like a null workbook or an empty base sheet.
                log.debug("Found in assertConnected for scenario sheet : {}",  sheet.getSheetName());

                if (sheet.getPhysicalNumberOfRows() == 0)
                {
                    throw new RuntimeException("Number of rows is nil so we reload");
                }

            } catch (Exception e) {

                log.debug("NOT Found in assertConnected");

                // Recovery discards every sheet and cached style, then lets the caller refill data
                // through resetData while the lock is still held.
                initiateWorkbook();
                resetData.run();
            }

            return null;
        });

    }



    @Override
    public GenericSheet getSheet(SCENARIO scenario)
    {
        String scenarioSheetName = getScenarioSheetName(scenario);

        // The first request per scenario builds the sheet through copyBaseTo and caches its
        // wrapper; later requests return the cached wrapper. The first BASE request replaces any
        // existing base sheet with an empty one.
        return sheetsByName.computeIfAbsent(scenarioSheetName, sheetName -> copyBaseTo(scenario));
    }
    @Override
    public GenericSheet createPrettySheet(String name) {
        // A same-named sheet is dropped so the new one starts empty; the wrapper is not added to
        // the sheet map, so closeAllButBase leaves it.
        if (getWorkbook().getSheet(name) != null) getWorkbook().removeSheetAt(getWorkbook().getSheetIndex(name));
        return new POISheet(name, getWorkbook().createSheet(name));
    }


    /**
     * Only logs the requested value, there is no screen to update
     *
     * @param preventScreenUpdating whether screen updates should be suppressed
     */
    @Override
    public void preventScreenUpdating(boolean preventScreenUpdating)
    {
        log.debug(preventScreenUpdating);
    }

    @Override
    public void close()
    {
        doOneByOne(() ->
        {
            if (_notAccessibleWorkbook == null) {
                log.debug("Workbook was null");
                return null;
            }
            try {
                log.debug("Closing workbook");
                getWorkbook().close();
                // A null workbook is what lets doOneByOne rebuild on the next failing call.
                _notAccessibleWorkbook = null;
                sheetsByName.clear();

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return null;
        });
    }


    @Override
    public InputStream saveAs() {

        try {
            // Serializes the whole workbook into memory and returns a stream over those bytes;
            // this method does not take the document lock.
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            getWorkbook().write(outputStream);
            return new ByteArrayInputStream(outputStream.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(GenericSheet genericSheet) {

        doOneByOne(() ->
        {
            sheetsByName.remove(genericSheet.getName());
            getWorkbook().removeSheetAt(getWorkbook().getSheetIndex(genericSheet.getName()));
            return null;
        });
    }

    @Override
    public GenericSheet copy(GenericSheet sourceGenericSheet, String newSheetName)
    {
        return
            doOneByOne(() ->
            {
                // The source is found by the wrapper's name, so any GenericSheet whose name
                // matches a workbook sheet can serve.
                XSSFSheet sourceSheet = getWorkbook().getSheet(sourceGenericSheet.getName());


                if (sourceSheet != null)
                {

                    int sourceGenericSheetIndex = getWorkbook().getSheetIndex(sourceSheet.getSheetName());

                    XSSFSheet newSheet = getWorkbook().cloneSheet(sourceGenericSheetIndex, newSheetName);
                    GenericSheet genericSheet = new POISheet(newSheetName, newSheet);
                    // Registering the clone means closeAllButBase removes it, and getSheet returns
                    // it if the name matches a scenario sheet name.
                    sheetsByName.put(newSheetName, genericSheet);
                    log.info("Copied sheet successfully to {}", newSheetName);
                    return genericSheet;
                }

              // A source name absent from the workbook yields null rather than an exception.
              return null;
        });
    }



    /**
     * Creates the sheet of a scenario: the base sheet is recreated empty, other scenarios are copied from the base sheet if missing
     *
     * @param scenario the scenario to create the sheet for
     * @return the spreadsheet that has been created
     */
    private GenericSheet copyBaseTo(SCENARIO scenario)
    {
        final String scenarioSheetName = getScenarioSheetName(scenario);

       return doOneByOne(()->
        {
           // The base sheet is rebuilt empty whether or not it exists.
           if (SCENARIO.BASE.equals(scenario)) {

               try {

                   if (getWorkbook().getSheet(scenarioSheetName) == null) {
                       getWorkbook().createSheet(scenarioSheetName);
                   } else
                   {
                       getWorkbook().removeSheetAt(getSheetIndexByName(scenarioSheetName));
                       getWorkbook().createSheet(scenarioSheetName);
                   }

               } catch (ResourceException e) {
                   // A ResourceException is only logged, and the lookup below still wraps whatever
                   // sheet has that name.
                   log.error("Wrapped target exception: ", e);
               }

           } else
           {

               //make sure scenario sheet exists in the workbook, otherwise copy base
               try {
                   // Serves as an existence test: an existing scenario sheet is kept, and a
                   // missing one throws and triggers the clone of the base sheet.
                   getSheetIndexByName(scenarioSheetName);

               } catch (IllegalStateException e) {
                   getWorkbook().cloneSheet(getSheetIndexByName(getScenarioSheetName(SCENARIO.BASE)), scenarioSheetName);
               }
           }

           XSSFSheet byName = getWorkbook().getSheet(scenarioSheetName);
            return new POISheet(scenarioSheetName, byName);
        });
    }

    /**
     * Turns POI's -1 for an unknown name into the exception that copyBaseTo relies on.
     */
    private int getSheetIndexByName(String sheetName) throws IllegalStateException {

        int i = getWorkbook().getSheetIndex(sheetName);
        if (i == -1)
        {
            throw new IllegalStateException("Sheet was not found");
        }
        return i;
    }
    @Override
    public void closeAllButBase() {
        doOneByOne(() -> {

            // Walks the tracked map, not the workbook, so sheets from createPrettySheet survive;
            // the concurrent map allows removal through the iterator.
            Iterator<Map.Entry<String, GenericSheet>> iterator = sheetsByName.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, GenericSheet> next = iterator.next();

                // Only scenario_0 is kept; e.g. scenario_1 and sheets made by copy leave both the
                // map and the workbook.
                if (getScenarioSheetName(SCENARIO.BASE).equals(next.getKey()))
                {

                    continue;
                }

                iterator.remove();
                getWorkbook().removeSheetAt(getWorkbook().getSheetIndex(next.getValue().getName()));

            }
            return null;
        });
    }

    @Override
    public void closeAllSheets() {

            doOneByOne(() -> {
                // Unlike closeAllButBase, this also drops the base sheet and every untracked sheet
                // by replacing the whole workbook.
                initiateWorkbook();
                return null;
            });
    }


}
