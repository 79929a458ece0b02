package app.elvodex.multimodule.library.xlhandler;

import app.elvodex.multimodule.library.entities.Variable;
import app.elvodex.multimodule.library.helpers.CellError;
import app.elvodex.multimodule.library.helpers.DataPeriod;
import app.elvodex.multimodule.library.helpers.StringReplacer;
import app.elvodex.multimodule.library.helpers.VariableReplacementOccurrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class VariableEvaluator {

    private VariableEvaluator() {
    }

    private static final String REGEX_STRING_INTERVAL = "t[\\-|\\+]?\\d*";
    private static final Pattern PATTERN = Pattern.compile(REGEX_STRING_INTERVAL);
    private static final String CREATE_TRIANGLE_GROUPS = "(createtriangle\\(([^\\(\\)]*(?:\\(.*\\))*);(.*)\\))";
    /**
     * The whole formula must match, so at most one character may precede "convergeto(".
     */
    private static final String CONVERGE_TO_GROUPS = ".?(convergeto\\()(.+)(\\))";

    private static final String ALL_PERIODS = "allperiods";
    private static final String HISTORICAL_PERIOD = "historicalperiod";
    private static final String PROJECTION_PERIOD = "projectionperiod";
    private static final String LAST_PERIOD = "lastperiod";
    private static final String FIRST_PERIOD = "firstperiod";

    private static final String LEFT_BRACKET = "[";
    private static final String RIGHT_BRACKET = "]";
    private static final String LEFT_CURLY = "{";
    private static final String RIGHT_CURLY = "}";

    /**
     * Used as the period of a parse error, which belongs to no single period.
     */
    public static final int AGGREGATION_SEGMENT = -1;

    private static final String [] PREDEFINED_MODIFIERS = {ALL_PERIODS,HISTORICAL_PERIOD,PROJECTION_PERIOD,LAST_PERIOD,FIRST_PERIOD};

    /***
     *
     * @param variable variable containing a formula
     * @param dataPeriod current data period to evaluate the variable
     * @param formulaErrors errors collected per variable id
     * @return the evaluated formula prefixed with "="
     */
    public static String evaluateVariable(Variable variable, DataPeriod dataPeriod, Map<Long, List<CellError>> formulaErrors) {
        String currentEvaluatedFormula = variable.getEvaluatedVariableFormula();

        try {
            // A plain number needs no further evaluation
            Double.parseDouble(currentEvaluatedFormula);
            // Any text Double.parseDouble accepts skips all rewriting, e.g. "42" gives "=42".
            return asFormula(currentEvaluatedFormula);
        } catch (Exception e) {

            // Detection lowercases the formula and needs the whole of it to be one
            // createtriangle(...) call. Because the triangle runs first, a selected argument that
            // is itself a convergeto(...) call is expanded below.
            if(currentEvaluatedFormula.toLowerCase().matches(CREATE_TRIANGLE_GROUPS)) {
                log.info("Found a triangle");
                currentEvaluatedFormula = makeTriangleFunction(variable, dataPeriod, currentEvaluatedFormula);
            }
            if(currentEvaluatedFormula.toLowerCase().matches(CONVERGE_TO_GROUPS)) {
                currentEvaluatedFormula =  makeConvergeFunction(variable, dataPeriod, currentEvaluatedFormula);
            }

            currentEvaluatedFormula = replacePeriodIndicatorsAndPeriodChecks(variable, dataPeriod, currentEvaluatedFormula);

            // Occurrences are parsed once, from the raw formula, and kept on the variable, so
            // later periods reuse them. They are then applied to the formula as rewritten above.
            if(variable.getReplacementOccurrences().isEmpty()) evaluateVariableReplacers(variable, formulaErrors);
            if((variable.getReplacementOccurrences() != null) && !variable.getReplacementOccurrences().isEmpty()) {
                // Order matters. For each dependency, predefined occurrences are added first, then
                // bracketed ones, then plain ones. So "{1}[t-1]" is replaced before a plain "{1}"
                // could take its prefix and leave "[t-1]" behind.
                for(VariableReplacementOccurrence variableReplacement : variable.getReplacementOccurrences()) {
                    currentEvaluatedFormula = replace(currentEvaluatedFormula,
                            getReplacementString(variable, dataPeriod, variableReplacement, formulaErrors),
                            variableReplacement);
                }
                return asFormula(currentEvaluatedFormula);
            }

            return asFormula(currentEvaluatedFormula);
        }
    }

    private static String replace(String formula, String replacementString, VariableReplacementOccurrence variableReplacement) {
        // String.replace swaps every copy, so the first of duplicate occurrences does all the work
        // and later ones find nothing.
        return formula.replace(variableReplacement.searchString(), replacementString);
    }


    public static final String EQUALS = "=";
    static String asFormula(String currentEvaluatedFormula) {
        return EQUALS + currentEvaluatedFormula;
    }

    /**
     *
     * @param variable Variable object containing the description of the formula to be evaluated
     * @param dataPeriod DataPeriod of object containing period informations
     * @param variableReplacement VariableReplacementOccurrence containing informations about the variable that is the reference of the formula
     * @param formulaErrors errors collected per variable id
     * @return the string replacing the occurrence in the formula
     */
    private static String getReplacementString(Variable variable, DataPeriod dataPeriod, VariableReplacementOccurrence variableReplacement, Map<Long, List<CellError>> formulaErrors) {
        String replacementString = variableReplacement.searchString();
        // Compute the prefix String of the search String: {1}
        String prefixSearchString = LEFT_CURLY + variableReplacement.searchVariable().getId() + RIGHT_CURLY;
        // This strips the prefix: "{1}[t-1]" leaves "[t-1]", and a plain "{1}" leaves "".
        String targetReplacementString = replacementString.substring(prefixSearchString.length());
        // If the searched variable is not modeled at segment, let's not take into account the segment
        if (!variableReplacement.searchVariable().isModelledAtSegment())
            dataPeriod = new DataPeriod(variable.getAttachedModel(), dataPeriod.periodOffset(),
                    0, variableReplacement.searchVariable().isSingleOrConstantValue(), dataPeriod.triangleOffset());

        for (StringReplacer myReplacer : variableReplacement.stringReplacers()) {
            // A modifier of null indicates that we have no numerical modifier but a predefined one
            if(null == myReplacer.modifier()) {
                // Check if it's one of our predefined modifier
                String s;
                switch (myReplacer.searchString()){
                    case ALL_PERIODS:
                        s = variableReplacement.searchVariable().generateAllPeriodsRange(dataPeriod);
                        break;
                    case HISTORICAL_PERIOD:
                        s = variableReplacement.searchVariable().generateHistoricalRange(dataPeriod);
                        break;
                    case PROJECTION_PERIOD:
                        s = variableReplacement.searchVariable().generateProjectionRange(dataPeriod);
                        break;
                    case FIRST_PERIOD:
                        s = variableReplacement.searchVariable().generateFirstPeriodRange(dataPeriod);
                        break;
                    case LAST_PERIOD:
                        s = variableReplacement.searchVariable().generateLastPeriodRange(dataPeriod);
                        break;
                    default:
                        s = CellValueHelper.generateAddress(variableReplacement.searchVariable(), dataPeriod);
                }
                // A predefined modifier, or a plain "{id}" taking the default branch
                // (current-period address), overwrites the whole target.
                targetReplacementString = s;
            } else {
                // We assume it's a numerical modifier
                if (dataPeriod.isWithinBound(dataPeriod.periodOffset() + myReplacer.modifier())) {
                    DataPeriod newDataPeriod = new DataPeriod(variable.getAttachedModel(),
                            myReplacer.modifier() + dataPeriod.periodOffset(),
                            dataPeriod.segmentOffsetFactor(), variableReplacement.searchVariable().isSingleOrConstantValue(), dataPeriod.triangleOffset());
                    // Gen new address relative to this period: t+/- [1+/-]
                    String addressReplacementString = CellValueHelper.generateAddress(variableReplacement.searchVariable(),
                            newDataPeriod);
                    targetReplacementString = targetReplacementString.replace(myReplacer.searchString(),
                            addressReplacementString);
                    // After "[t-1]" becomes "[address]", the brackets are dropped to leave a bare
                    // address.
                    targetReplacementString = targetReplacementString.replace(LEFT_BRACKET, "").replace(RIGHT_BRACKET, "");
                } else {
                    // "-1" replaces the whole target, so later replacers of this occurrence find
                    // nothing to replace. The error is stored under the variable id with the
                    // current period offset.
                    targetReplacementString = "-1";
                    // Build our new error
                    CellError e = new CellError(dataPeriod.periodOffset(), "OutOfBounds error",
                            "You are trying to access an unsafe area using " + myReplacer.searchString() + " in formula " + variable.getVariableFormula());
                    formulaErrors.computeIfAbsent(variable.getId(),  l -> new ArrayList<>()).add(e);
                }
            }
        }
        return targetReplacementString;
    }

    private static String replacePeriodIndicatorsAndPeriodChecks(Variable myVariable, DataPeriod dataPeriod, String currentEvaluatedFormula) {
        // periodindicator is 1-based, so offset 0 writes "1". islastperiod is "1" only at offset
        // nbProjectionPeriod-1, e.g. offset 9 of 10. These are plain case-sensitive text
        // replacements over the whole formula.
        currentEvaluatedFormula = currentEvaluatedFormula.replace("periodindicator", Integer.toString(dataPeriod.periodOffset() + 1));
        currentEvaluatedFormula = currentEvaluatedFormula.replace("islastperiod",
                dataPeriod.periodOffset() + 1 == myVariable.getAttachedModel().getNbProjectionPeriod() ? "1" : "0");
        currentEvaluatedFormula = currentEvaluatedFormula.replace("isfirstperiod",
                dataPeriod.periodOffset() == 0 ? "1" : "0");
        return currentEvaluatedFormula;
    }

    private static String makeTriangleFunction(Variable variable, DataPeriod dataPeriod, String originalFormula) {

        Pattern p = Pattern.compile(CREATE_TRIANGLE_GROUPS, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(originalFormula);

        String initialValueFormula;
        String followingValueFormula;

        if (m.find()) {
            // Group 2 is the argument before the ';' and group 3 runs up to the closing ')'. For
            // example, "createTriangle(0;{1}[t-1]*2)" gives "0" and "{1}[t-1]*2".
            initialValueFormula = m.group(2);
            followingValueFormula = m.group(3);
        } else {
            // we only have one parameter
            initialValueFormula = originalFormula.replace("createTriangle(", "");
            initialValueFormula = initialValueFormula.replace(")", "");
            followingValueFormula = initialValueFormula;
        }

        /*
            Triangles start at the first triangle offset: the initial formula applies at that period,
            the following formula afterwards, and earlier periods stay empty.
         */
        int triangleOffset = dataPeriod.triangleOffset().length >= 1 ? dataPeriod.triangleOffset()[0] : 0;

        // Example: with triangle offsets {3}, offset 3 gets the initial formula and offsets 4 and
        // later get the following one. Offsets 0 to 2 yield "", which the caller returns as "=".
        // An empty offset array starts the triangle at 0.
        if (dataPeriod.periodOffset() == triangleOffset) return initialValueFormula;
        if (dataPeriod.periodOffset() > triangleOffset) return followingValueFormula;
        return "";
    }

    private static String makeConvergeFunction(Variable variable, DataPeriod dataPeriod, String originalFormula) {
        /*
            converge to formula is: if(isNumber(previousPeriodAddress); previousPeriodAddress + (target - previousPeriodAddress)/nbRemainingPeriods;target/nbRemainingPeriods)
            N.B.: this function includes an error handling in case the users deletes the previous cell target
         */

        // Determine the remaining period (included the one we are evaluating)
        int remainingPeriod = variable.getAttachedModel().getNbProjectionPeriod() - dataPeriod.periodOffset();
        // Generate the previous address of the corresponding variable
        String previousCellAddress = CellValueHelper.generateAddress(variable, dataPeriod.previousPeriod());
        // Find the inside of the convergeto( ... ) formula
        Pattern p = Pattern.compile(CONVERGE_TO_GROUPS, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(originalFormula);
        String target;
        if (m.find()) {
            target = m.group(2);
        } else {
            // We only have one parameter, convert to String and remove the extras
            target = originalFormula.replace("convergeto(", "");
            target = target.replace(")", "");
        }
        // Example: with 10 projection periods, offset 7 divides by 3, so each step closes a third
        // of the remaining gap. At offset 9 the divisor is 1, so the value lands on the target.
        return "if(isNumber(" + previousCellAddress + ");" +
                previousCellAddress + "+(" + target + "-" + previousCellAddress + ")/" + remainingPeriod + ";" +
                target + "/" + remainingPeriod + ")";
    }

    private static void evaluateVariableReplacers (Variable variable, Map<Long, List<CellError>> formulaErrors) {
        String currentEvaluatedFormula = variable.getEvaluatedVariableFormula();
        // Let's parse the formula for matches of dependencies
        for (Variable searchVariable : variable.getVariableDependencies()) {
            // A quick check to identify if we have any of the predefined modifiers (allperiods, firstperiod...)
            // {4}[allperiods]
            currentEvaluatedFormula = checkForPredefinedModifiers(variable, currentEvaluatedFormula, searchVariable);

            // We have currentEvaluatedFormula as a formula e.g: {1}[t-1][allperiods]{2}{4}[t-1] so we iterate in order to correctly evaluate it
            String searchString = LEFT_CURLY + searchVariable.getId() + RIGHT_CURLY + LEFT_BRACKET;
            int stringIndex;
            // Logic to create the dependencies
            do {
                // We are currently trying to find {1}[t.../..]
                stringIndex = currentEvaluatedFormula.indexOf(searchString);
                if (stringIndex != -1) {
                    // This points at the '[', so middleString spans from '[' to the first ']'
                    // after the reference, e.g. "[t-1]".
                    int stringIndexMiddleStart = stringIndex + searchString.length() - 1;
                    String tempEvaluatedFormula = currentEvaluatedFormula;
                    // Make sure a terminating RIGHT_BRACKET ] exists
                    if (tempEvaluatedFormula.indexOf(RIGHT_BRACKET, stringIndex) != -1) {
                        List<StringReplacer> replacers = new ArrayList<>();
                        int stringIndexStop = tempEvaluatedFormula.indexOf(RIGHT_BRACKET, stringIndex) + 1;
                        String startString = tempEvaluatedFormula.substring(0, stringIndex);
                        String middleString = tempEvaluatedFormula.substring(stringIndexMiddleStart, stringIndexStop);
                        String endString = tempEvaluatedFormula.substring(stringIndexStop);

                        // Retrieve the time string offsetter of each search String matching t[+|-]\d*
                        Matcher m = PATTERN.matcher(middleString);
                        while (m.find()) {
                            String tempModifierString = m.group();
                            int modifier;
                            // A bare "t" is the current period, offset 0; otherwise the sign and
                            // digits are parsed, so "t+2" gives 2.
                            if (tempModifierString.equals("t")) {
                                modifier = 0;
                            } else {
                                modifier = Integer.parseInt(tempModifierString.replace("t", ""));
                            }
                            StringReplacer replacer = new StringReplacer(tempModifierString, modifier);
                            replacers.add(replacer);
                        }

                        // Sort replacer to have the lowest index at the end
                        replacers.sort(StringReplacer.StringReplacerComparatorDesc);

                        String middleStringBeforeReplacements = middleString;
                        for (StringReplacer replacer : replacers) {
                            middleString = middleString.replace(replacer.searchString(), "");
                        }
                        middleString = middleString.replace(LEFT_BRACKET, "");
                        middleString = middleString.replace(RIGHT_BRACKET, "");

                        // The "{id}" prefix stays while the bracket is emptied, so the next
                        // indexOf moves past this occurrence. For example, "{1}[t-1]+{1}[t+1]"
                        // becomes "{1}+{1}[t+1]". The plain loop below picks up the leftover
                        // "{1}", and its later replacement finds nothing because bracketed
                        // occurrences go first.
                        currentEvaluatedFormula = startString + middleString + endString;
                        VariableReplacementOccurrence vro = new VariableReplacementOccurrence(searchVariable, LEFT_CURLY + searchVariable.getId() + RIGHT_CURLY + middleStringBeforeReplacements, replacers);
                        variable.getReplacementOccurrences().add(vro);
                    } else {
                        CellError e = new CellError(AGGREGATION_SEGMENT, "FormulaError", "Couldn't find terminating bracket for formula " + variable.getVariableFormula());
                        formulaErrors.computeIfAbsent(variable.getId(), l -> new ArrayList<>()).add(e);
                        // Without the break the formula would stay unchanged and indexOf would
                        // find the same occurrence forever.
                        break;
                    }
                }
            } while (stringIndex != -1);

            // Here we just search for a {1} String in order to be able to create a dependency like {1}, {2}, and so that we can use a VariableReplacementOccurence in order to have the remaining of the formula processing
            searchString = LEFT_CURLY + searchVariable.getId() + RIGHT_CURLY;
            do {
                // We are currently trying to find {1}
                stringIndex = currentEvaluatedFormula.indexOf(searchString);
                // Now we have found a simple dependency {1}
                if (stringIndex != -1) {
                    List<StringReplacer> replacers = new ArrayList<>();
                    // Equivalent to no time dependency / no bracket
                    StringReplacer replacer = new StringReplacer(searchString, null);
                    replacers.add(replacer);
                    VariableReplacementOccurrence vro = new VariableReplacementOccurrence(searchVariable, searchString, replacers);
                    variable.getReplacementOccurrences().add(vro);
                    // As this is a simple match of the current replacement, let's replace it by nothing here
                    currentEvaluatedFormula = currentEvaluatedFormula.replace(searchString, "");
                }
            } while (stringIndex != -1);
        }
    }

    private static String checkForPredefinedModifiers(Variable variable, String currentEvaluatedFormula, Variable searchVariable) {
        for(String predefinedModifier:PREDEFINED_MODIFIERS) {
            String searchString = LEFT_CURLY + searchVariable.getId() + RIGHT_CURLY + LEFT_BRACKET + predefinedModifier + RIGHT_BRACKET;
            if(currentEvaluatedFormula.contains(searchString)) {
                StringReplacer replacer = new StringReplacer(predefinedModifier, null);
                VariableReplacementOccurrence vro = new VariableReplacementOccurrence(searchVariable,
                        searchString,
                        Collections.singletonList(replacer));
                variable.getReplacementOccurrences().add(vro);
                currentEvaluatedFormula = currentEvaluatedFormula.replace(searchString, "");
            }
        }
        return currentEvaluatedFormula;
    }
}
