/*
 * Implements a three-argument worksheet function for Apache POI formula evaluation that returns
 * the gap between two spreadsheet date serial numbers in whole years, months or days. Each operand
 * is reduced to a single value, the dates are converted through DateUtil into local dates in the
 * JVM's default zone, and the unit string picks which figure is returned.
 */
package app.elvodex.multimodule.library.helpers.poiudf;

import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import lombok.extern.log4j.Log4j2;

import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.EvaluationException;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.OperandResolver;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.Function;
import org.apache.poi.ss.usermodel.DateUtil;

@Log4j2
public final class DateDif implements Function {

    /**
     * Any argument count other than three gives #VALUE!. An evaluation error in an operand is
     * returned as that error value, and a FormulaParseException becomes #REF!.
     */
    @Override
    public ValueEval evaluate(ValueEval[] args, int srcCellRow, int srcCellCol) {
        if (args.length != 3) {
            return ErrorEval.VALUE_INVALID;
        }
        try {
            ValueEval v1 = OperandResolver.getSingleValue(args[0], srcCellRow, srcCellCol);
            ValueEval v2 = OperandResolver.getSingleValue(args[1], srcCellRow, srcCellCol);
            double startDate = OperandResolver.coerceValueToDouble(v1);
            double endDate = OperandResolver.coerceValueToDouble(v2);
            String unit = OperandResolver.coerceValueToString(OperandResolver.getSingleValue(args[2], srcCellRow, srcCellCol));
            Instant javaStartDate = DateUtil.getJavaDate(startDate).toInstant();
            Instant javaEndDate = DateUtil.getJavaDate(endDate).toInstant();
            Period period = Period.between(javaStartDate.atZone(ZoneId.systemDefault()).toLocalDate(),
                    javaEndDate.atZone(ZoneId.systemDefault()).toLocalDate());
            NumberEval eval;
            // The unit is lower-cased first, so "Y" and "y" match. Any other unit falls back to
            // whole years between the zoned instants.
            eval = switch (unit.toLowerCase(Locale.ROOT)) {
                case "y" -> new NumberEval(period.getYears());
                // Gives the total months across the period. For example, 2020-01-31 to 2021-03-15
                // is 1 year and 1 month, giving 1*12+1 = 13.
                case "m" -> new NumberEval(period.getYears() * 12 + period.getMonths());
                // Days are counted as whole 24-hour spans between the instants, not from the local
                // dates used for the period.
                case "d" -> new NumberEval(ChronoUnit.DAYS.between(javaStartDate, javaEndDate));
                default -> new NumberEval(ChronoUnit.YEARS.between(javaStartDate.atZone(ZoneId.systemDefault()),
                        javaEndDate.atZone(ZoneId.systemDefault())));
            };

            return eval;
        } catch (EvaluationException e) {
            return e.getErrorEval();
        } catch (FormulaParseException e) {
            return ErrorEval.REF_INVALID;
        }
    }

}
