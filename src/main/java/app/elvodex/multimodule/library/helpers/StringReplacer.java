package app.elvodex.multimodule.library.helpers;

import java.util.Comparator;

/**
 * A string to replace in a formula with its period modifier (t-1 gives -1); a null modifier stands for a predefined one.
 */
public record StringReplacer(String searchString, Integer modifier) {

    /**
     * Orders by modifier from largest to smallest, e.g. 1, 0, -1, with null modifiers after all of
     * them.
     */
    public static final Comparator<StringReplacer> StringReplacerComparatorDesc =
            Comparator.comparing(StringReplacer::modifier, Comparator.nullsLast(Comparator.reverseOrder()));
}
