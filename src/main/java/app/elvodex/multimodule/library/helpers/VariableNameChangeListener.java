/*
 * Spring listener that keeps dependent variables consistent when a Variable is renamed or created.
 * On a rename, variables listing it as a dependency get their formula text rebuilt from the
 * evaluated formula, with {id} placeholders replaced by current names, and are saved through
 * EntityService.updateAll. On a create, the variable is added to its model's list, and variables
 * whose evaluated formula mentions its name as a whole word are re-evaluated by FormulaEvaluator
 * and saved. The variable is then removed from the list again. exactWord and contains build the
 * regular expression used for that match.
 */
package app.elvodex.multimodule.library.helpers;

import app.elvodex.multimodule.library.entities.Event;
import app.elvodex.multimodule.library.entities.Variable;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.event.EventListener;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class VariableNameChangeListener {
    private static final Logger log = LogManager.getLogger(VariableNameChangeListener.class);
    /**
     * The lookbehind rejects a match directly preceded by a word character.
     */
    private static final String NOT_AFTER_A_WORD = "(?<!\\w)";
    /**
     * The lookahead rejects a match directly followed by a word character.
     */
    private static final String NOT_BEFORE_A_WORD = "(?!\\w)";
    public static final String ZERO_OR_MORE_CHARACTERS = ".*";

    private final EntityService entityService;

    public VariableNameChangeListener(final EntityService entityService) {
        this.entityService = entityService;
    }

    @EventListener
    private void handleEvent(Event<Variable> variableEvent) {
        // The rename and create branches are checked independently, in this order.
        if (isNameChanged(variableEvent)) {
            final Variable myNewVariable = variableEvent.getNewVersion();

            final List<Variable> dependants = getDependants(myNewVariable);

            final List<Pair<Variable, Variable>> pairs = dependants.stream().map(variable -> {
                // The copy is taken before updateFormula mutates the variable, so the pair keeps
                // the prior state; updateAll saves only the second element.
                Variable oldVariable = new Variable(variable);
                updateFormula(variable);
                return Pair.of(oldVariable, variable);
            }).toList();

            entityService.updateAll(Variable.class, pairs);
        }


        if (variableEvent.isCreate()) {
            final Variable createdVariable = variableEvent.getNewVersion();
            // temporarily add the new variable so formulas referencing it can be evaluated
            createdVariable.getAttachedModel().getVariables().add(createdVariable);

            // The finally block removes the temporarily added variable even if evaluation or
            // saving throws.
            try {
                // The name is lowercased, so a formula matches only where it contains the
                // lowercase form. Example: "Rate" gives ".*(?<!\w)\Qrate\E(?!\w).*", which matches
                // "rate*2" but not "rates" or "Rate*2". Because matches needs the whole string and
                // . stops at line breaks, a multi-line formula never matches.
                final String variableName = contains(exactWord(createdVariable.getVariableName().toLowerCase(Locale.ROOT)));

                // The stream also sees the created variable itself, so it is re-evaluated too if
                // its own formula matches.
                final List<Pair<Variable, Variable>> variablesDependingOnCreatedVariable = createdVariable.getAttachedModel().getVariables().stream()
                        .filter(variable -> variable.getEvaluatedVariableFormula() != null)
                        .filter(variable -> variable.getEvaluatedVariableFormula().matches(variableName))
                        .map(variable -> {
                            final Variable oldVariable = new Variable(variable);
                            variable.setEvaluatedVariableFormula(FormulaEvaluator.evaluateVariableFormula(variable));
                            return Pair.of(oldVariable, variable);
                        })
                        .toList();

                // Nothing is saved when no variable depends on the new one.
                if (!variablesDependingOnCreatedVariable.isEmpty()) {
                    entityService.updateAll(Variable.class, variablesDependingOnCreatedVariable);
                }

            } finally {
                createdVariable.getAttachedModel().getVariables().remove(createdVariable);
            }
        }
    }

    /**
     * Variables without an evaluated formula are left unchanged. Example: "{12}+1" with dependency
     * 12 named "cost" becomes "cost+1". quoteReplacement keeps any $ or \ in a name literal.
     */
    private void updateFormula(Variable variable) {
        if (variable.getEvaluatedVariableFormula() != null) {
            String tempFormula = variable.getEvaluatedVariableFormula();

            for (Variable variableDependency : variable.getVariableDependencies()) {
                tempFormula = tempFormula.replaceAll("\\{" + variableDependency.getId() + "\\}", Matcher.quoteReplacement(variableDependency.getVariableName()));
            }

            variable.setVariableFormula(tempFormula);
        }
    }

    public static String exactWord(final String variableName) {
        return NOT_AFTER_A_WORD + Pattern.quote(variableName) + NOT_BEFORE_A_WORD;
    }

    public static String contains(final String value) {
        return ZERO_OR_MORE_CHARACTERS + value + ZERO_OR_MORE_CHARACTERS;
    }

    private List<Variable> getDependants(Variable variable) {
        // Dependants are found by id, comparing each dependency id with the renamed variable's id.
        return variable.getAttachedModel().getVariables().stream()
                .filter(otherVariable -> otherVariable.getVariableDependencies().stream().mapToLong(Variable::getId).anyMatch(value -> value == variable.getId()))
                .toList();
    }

    private boolean isNameChanged(Event<Variable> variableEvent) {
        // Any difference under equals counts as a rename, including a change of letter case only.
        return variableEvent.isUpdate() && !variableEvent.getOldVersion().getVariableName().equals(variableEvent.getNewVersion().getVariableName());
    }
}
