/*
 * Pairs a variable and the text searched for it with the replacers to apply.
 */
package app.elvodex.multimodule.library.helpers;

import app.elvodex.multimodule.library.entities.Variable;

import java.util.List;

public record VariableReplacementOccurrence(Variable searchVariable, String searchString, List<StringReplacer> stringReplacers) {
}
