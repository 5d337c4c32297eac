/*
 * Holds a table from evidential implicature categories to lemma lists, with methods to collect all
 * terms, find a lemma's category and test a lemma against one category. Every list put in the
 * static block is empty. As written, the term array is empty and the lookups find no lemma.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class EventEvidential {

    public static enum Implicature {
        PositiveModal_NegativeCounterfactive, PositiveModal_NegativeFactive,
        PositiveCounterfactive_NegativeModal, PositiveCounterfactive_NegativeFactive,
        PositiveFactive_NegativeModal, PositiveFactive_NegativeCounterfactive, PositiveFactive_NegativeFactive
    }

    public static String[] GetTextWhereClauseArray() {
        HashSet<String> strings = new HashSet<>();
        for (List<String> implicatureStrings : EVIDENTIAL_TERMS.values()) {
            strings.addAll(implicatureStrings);
        }
        return strings.toArray(new String[strings.size()]);
    }

    public static Implicature FindImplicatureFromLemma(String lemma) {
        for (Map.Entry<Implicature, List<String>> entry : EVIDENTIAL_TERMS.entrySet()) {
            if (entry.getValue().contains(lemma)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * getOrDefault covers categories with no entry. PositiveFactive_NegativeFactive is never put,
     * so the empty default list makes the answer false instead of dereferencing a missing list.
     */
    public static boolean IsImplicature(String lemma, Implicature implicature) {
        return EVIDENTIAL_TERMS.getOrDefault(implicature, List.of()).contains(lemma);
    }

    /**
     * Only six of the seven enum values get an entry here, each an immutable empty list.
     */
    public static final HashMap<Implicature, List<String>> EVIDENTIAL_TERMS =
            new HashMap<>();
    static {
        EVIDENTIAL_TERMS.put(Implicature.PositiveFactive_NegativeModal,
                List.of());

        EVIDENTIAL_TERMS.put(Implicature.PositiveCounterfactive_NegativeModal,
                List.of());

        EVIDENTIAL_TERMS.put(Implicature.PositiveModal_NegativeFactive,
                List.of());

        EVIDENTIAL_TERMS.put(Implicature.PositiveModal_NegativeCounterfactive,
                List.of());

        EVIDENTIAL_TERMS.put(Implicature.PositiveCounterfactive_NegativeFactive,
                List.of());

        EVIDENTIAL_TERMS.put(Implicature.PositiveFactive_NegativeCounterfactive,
                List.of());
    }
}
