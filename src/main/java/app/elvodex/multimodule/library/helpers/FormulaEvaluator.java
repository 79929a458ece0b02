package app.elvodex.multimodule.library.helpers;

import app.elvodex.multimodule.library.entities.Variable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a formula as users write it into its evaluated form: lower case, without a leading "=",
 * and each name of a variable of the same model replaced by {id}.
 */
public class FormulaEvaluator {

    private FormulaEvaluator() {
    }

    public static String evaluateVariableFormula(Variable variable) {
        variable.getReplacementOccurrences().clear();
        List<Variable> dependencies = new ArrayList<>();
        variable.setVariableDependencies(dependencies);
        if (variable.getVariableFormula() == null) {
            return null;
        }
        String evaluatedFormula = variable.getVariableFormula().trim().toLowerCase(Locale.ROOT);
        if (evaluatedFormula.startsWith("=")) {
            evaluatedFormula = evaluatedFormula.substring(1).trim();
        }
        // Longest names first so that a name inside a longer one is not replaced
        List<Variable> modelVariables = variable.getAttachedModel().getVariables().stream()
                .filter(v -> v.getVariableName() != null && !v.getVariableName().isBlank())
                .sorted(Comparator.comparingInt((Variable v) -> v.getVariableName().trim().length()).reversed())
                .toList();
        for (Variable modelVariable : modelVariables) {
            String name = Pattern.quote(modelVariable.getVariableName().trim().toLowerCase(Locale.ROOT));
            // Whole names only, with or without single quotes
            Matcher matcher = Pattern.compile("'" + name + "'|(?<![\\w{])" + name + "(?![\\w}])").matcher(evaluatedFormula);
            if (matcher.find()) {
                evaluatedFormula = matcher.replaceAll(Matcher.quoteReplacement("{" + modelVariable.getId() + "}"));
                if (dependencies.stream().noneMatch(dependency -> dependency == modelVariable)) {
                    dependencies.add(modelVariable);
                }
            }
        }
        return evaluatedFormula;
    }
}
