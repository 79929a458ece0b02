package app.elvodex.multimodule.library.xlhandler;

import app.elvodex.multimodule.library.entities.Area;
import app.elvodex.multimodule.library.entities.Model;
import app.elvodex.multimodule.library.entities.Variable;
import app.elvodex.multimodule.library.entities.VariableValue;
import app.elvodex.multimodule.library.helpers.DataPeriod;

import java.util.Arrays;

public class CellValueHelper
{

    public static final int AZ_COUNTER = 26;

    /**
     * Builds the cell value of a variable value at the column and row of its variable
     */
    public static GenericSheet.CellValue cellValueOf(VariableValue variableValue)
    {
        Variable variable = variableValue.getAttachedVariable();

        int columnIndex = variable.columnOfSegmentAndPeriod(
                variableValue.getAttachedSegment(),
                variableValue.getPeriod());

        return new GenericSheet.CellValue(variableValue.getValue().floatValue(), columnIndex, variable.getRow());
    }

    public static String getAreaSheetNameWithQuotes(Area area) {
            Model attachedModel = area.getAttachedModel();

        // The quotes let sheet names with spaces or symbols stand in a formula reference.
        return "'" + attachedModel.getAreaStringHashMap().get(area) + "'";
    }



    /**
     * Turns a zero-based column index into spreadsheet letters: 0 gives A, 25 gives Z, 26 gives
     * AA, 27 gives AB, 702 gives AAA.
     */
    public static String getExcelColumn(int columnToAssess)
    {
        String prefix = "";

        int multiplier = columnToAssess / AZ_COUNTER;
        int rest = columnToAssess % AZ_COUNTER;

        if (multiplier >= 1) {
            // The minus one is needed because the prefix is zero-based too: 26 has multiplier 1,
            // and column 0 is A, so the result is AA.
            prefix = getExcelColumn(multiplier - 1);
        }

        return prefix + (char)(65 + rest);
    }


    /**
     * Returns the spreadsheet address of a variable for the given period, e.g. C12, or $C$12 for
     * single or constant values, prefixed with the quoted area sheet name when the model uses area addresses.
     *
     * We add + 1 to the row since spreadsheet rows start at 1
     *
     * @param variable the variable to locate
     * @param dataPeriod the period offsets to apply
     * @return the cell address
     */
    public static String generateAddress(Variable variable, DataPeriod dataPeriod) {

        int columnToAssess;

        if (variable.isSingleOrConstantValue()) {

            // Constant values live in the model's constant column and shift only by the segment
            // offset, not the full period offset.
            columnToAssess = variable.getAttachedModel().getConstantColumn() + dataPeriod.getSegmentOffsetAsInteger();

        }
        else
        {

            columnToAssess = variable.getPrimaryColumn() + dataPeriod.getTotalOffsetAsInteger();

        }

        String column = CellValueHelper.getExcelColumn(columnToAssess);

        int triangleOffset = 0;
        if (variable.isTriangle()) {
            // Only the first triangle offset is used, and 0 when there is none.
            triangleOffset = Arrays.stream(dataPeriod.triangleOffset()).findFirst().orElse(0);
        }

        // Example: variable row 11 with a triangle offset of 2 gives spreadsheet row 14.
        int rowToAssess = 1 + variable.getRow() + triangleOffset;

        String returnString;

        if (variable.isSingleOrConstantValue()) {
            // The absolute form keeps the reference fixed when a formula is copied to other cells.
            returnString = "$"+column+"$"+rowToAssess;
        }
        else {
            returnString = column+rowToAssess;
        }

        if (variable.getAttachedModel().getUseAreaAddress())
        {
            returnString = getAreaSheetNameWithQuotes(variable.getVariableArea()) + "!" + returnString;
        }

        return returnString;
    }
}
