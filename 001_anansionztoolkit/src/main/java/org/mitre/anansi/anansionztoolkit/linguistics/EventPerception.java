/*
 * Keeps a single perception category with its list of verbs. A lookup returns that category when a
 * lemma is one of them, or null otherwise. GetTextWhereClauseArray returns the same verbs as a
 * deduplicated array.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class EventPerception {

    public static enum Perception {
        Perception
    }

    public static String[] GetTextWhereClauseArray() {
        HashSet<String> strings = new HashSet<>();
        for (ArrayList<String> perceptionStrings : PERCEPTION_TERMS.values()) {
            strings.addAll(perceptionStrings);
        }
        return strings.toArray(new String[strings.size()]);
    }

    /**
     * Matching is exact and case-sensitive, so "saw" or "Hear" returns null, as does a null lemma.
     */
    public static Perception FindPerceptionFromLemma(String lemma) {
        for (Map.Entry<Perception, ArrayList<String>> entry : PERCEPTION_TERMS.entrySet()) {
            if (entry.getValue().contains(lemma)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The value is a mutable ArrayList copy, so verbs can be added at run time.
     */
    public static final HashMap<Perception, ArrayList<String>> PERCEPTION_TERMS =
            new HashMap<>();
    static {
        PERCEPTION_TERMS.put(Perception.Perception, new ArrayList<>(Arrays.asList("behold", "glimpse", "hear", "listen", "notice", "observe",
                "overhear", "perceive", "record", "see", "show", "spot", "taste", "view", "watch", "witness")));
    }
}
