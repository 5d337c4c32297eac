/*
 * Classifies lemmas into five cognition categories from the fixed COGNITION_TERMS table. A caller
 * can list all terms, find the category of one lemma, or test a lemma against a chosen category.
 * All three read the same static map, which the static block fills at class initialisation.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class EventCognitive {

    public static enum Cognition {
        PositiveRetrieval, NegativeRetrieval, Comprehension, Analysis, Utilisation
    }

    public static String[] GetTextWhereClauseArray() {
        HashSet<String> strings = new HashSet<>();
        for (List<String> cognitionStrings : COGNITION_TERMS.values()) {
            strings.addAll(cognitionStrings);
        }
        return strings.toArray(new String[strings.size()]);
    }

    /**
     * Matching is exact and case-sensitive, which is why both "realise" and "realize" are listed.
     * No term appears under two categories, so the unspecified HashMap order does not affect the
     * result. An unknown lemma gives null.
     */
    public static Cognition FindCognitionFromLemma(String lemma) {
        for (Map.Entry<Cognition, List<String>> entry : COGNITION_TERMS.entrySet()) {
            if (entry.getValue().contains(lemma)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Every enum value has an entry, so get returns a list for any non-null category.
     */
    public static boolean IsCognition(String lemma, Cognition cognition) {
        return COGNITION_TERMS.get(cognition).contains(lemma);
    }

    /**
     * The map itself is mutable, but each value is an immutable List.of list, so adding a term
     * means replacing the whole list.
     */
    public static final HashMap<Cognition, List<String>> COGNITION_TERMS =
            new HashMap<>();
    static {
        COGNITION_TERMS.put(Cognition.PositiveRetrieval,
                List.of("define", "demonstrate", "identify", "know", "be known", "recall", "recognise", "recognize", "remember", "select"));

        COGNITION_TERMS.put(Cognition.NegativeRetrieval,
                List.of("be unknown", "forget"));

        COGNITION_TERMS.put(Cognition.Comprehension,
                List.of("clarify", "comprehend", "learn", "realise", "realize", "understand"));

        COGNITION_TERMS.put(Cognition.Analysis,
                List.of("analyze", "appraise", "argue", "categorize", "classify", "compare", "conclude", "contrast", "criticize", "critique",
                        "differentiate", "discriminate", "distinguish", "examine", "infer", "interpret", "judge", "point out", "question",
                        "reflect on", "review"));

        COGNITION_TERMS.put(Cognition.Utilisation,
                List.of("determine", "ensure", "estimate", "evaluate", "extrapolate", "justify", "regret", "solve", "synthesize"));
    }
}
