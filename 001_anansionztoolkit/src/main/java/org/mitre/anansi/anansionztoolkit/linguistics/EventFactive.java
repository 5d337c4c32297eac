/*
 * Lists lemmas with a known factive implicature and looks them up. GetTextWhereClauseArray gathers
 * all terms, FindImplicatureFromLemma returns the category holding a lemma, and IsImplicature
 * tests one category. Only Counterfactive is filled by the static block.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class EventFactive {

    public static enum Implicature {
        Factive, Counterfactive, Nonfactive
    }

    /**
     * "prevent" appears twice in the Counterfactive list, and the HashSet keeps one copy.
     */
    public static String[] GetTextWhereClauseArray() {
        HashSet<String> strings = new HashSet<>();
        for (List<String> implicatureStrings : FACTIVE_TERMS.values()) {
            strings.addAll(implicatureStrings);
        }
        return strings.toArray(new String[strings.size()]);
    }

    public static Implicature FindImplicatureFromLemma(String lemma) {
        for (Map.Entry<Implicature, List<String>> entry : FACTIVE_TERMS.entrySet()) {
            if (entry.getValue().contains(lemma)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static boolean IsImplicature(String lemma, Implicature implicature) {
        // Factive and Nonfactive have no entry, so getOrDefault supplies an empty list and the
        // result is false.
        return FACTIVE_TERMS.getOrDefault(implicature, List.of()).contains(lemma);
    }

    public static final HashMap<Implicature, List<String>> FACTIVE_TERMS =
            new HashMap<>();
    static {
        FACTIVE_TERMS.put(Implicature.Counterfactive,
                List.of("fail", "neglect", "bar", "exclude", "block", "block off", "barricade",
                        "stop from", "prevent", "banish", "close off", "obstruct", "hinder",
                        "impede", "jam", "obturate", "keep from", "constrain", "prohibit",
                        "forbid", "interdict", "forestall", "postpone", "delay", "avoid", "avert",
                        "prevent", "ward off", "decline", "refuse", "reject", "pass up", "turn down", "shy away"));
    }
}
