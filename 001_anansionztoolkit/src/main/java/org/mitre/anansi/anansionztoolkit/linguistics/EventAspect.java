/*
 * Maps five aspect categories (starting, restarting, stopping, finishing, continuing) to fixed
 * lemma lists, and offers two lookups over them. One lookup returns every term as a deduplicated
 * array. The other returns the category whose list holds a lemma. Both read ASPECT_TERMS, which
 * the static block fills at class initialisation.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class EventAspect {

    public static enum Aspect {
        Initiation, Reinitiation, Termination, Culmination, Continuation
    }

    /**
     * The HashSet drops repeats across lists, and the array order follows the set, so it is not
     * fixed.
     */
    public static String[] GetTextWhereClauseArray() {
        HashSet<String> strings = new HashSet<>();
        for (ArrayList<String> aspectStrings : ASPECT_TERMS.values()) {
            strings.addAll(aspectStrings);
        }
        return strings.toArray(new String[strings.size()]);
    }

    /**
     * Matching is exact and case-sensitive, so "Begin" or "began" returns null. Multiword terms
     * such as "set out" need the single space. No term sits in two lists, so the HashMap order
     * cannot change the answer. A null or unknown lemma gives null.
     */
    public static Aspect FindAspectFromLemma(String lemma) {
        for (Map.Entry<Aspect, ArrayList<String>> entry : ASPECT_TERMS.entrySet()) {
            if (entry.getValue().contains(lemma)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The values are mutable ArrayList copies, so terms can be added at run time.
     */
    public static final HashMap<Aspect, ArrayList<String>> ASPECT_TERMS =
            new HashMap<>();
    static {
        ASPECT_TERMS.put(Aspect.Initiation, new ArrayList<>(Arrays.asList("begin", "become", "start",
                "commence", "set out", "set about", "lead off", "originate", "initiate", "enter", "enroll")));

        ASPECT_TERMS.put(Aspect.Reinitiation, new ArrayList<>(Arrays.asList("restart", "reinitiate",
                "return", "resume", "reignite")));

        ASPECT_TERMS.put(Aspect.Termination, new ArrayList<>(Arrays.asList("abandon", "block", "break off",
                "call off", "cancel", "cease", "discharge", "discontinue", "dismiss", "drop out", "end",
                "expel", "give up", "halt", "interrupt", "lay off", "leave", "lose", "quit", "resign",
                "retire", "stop", "suspend", "terminate", "wind up")));

        ASPECT_TERMS.put(Aspect.Culmination, new ArrayList<>(Arrays.asList("finish", "complete",
                "end up")));

        ASPECT_TERMS.put(Aspect.Continuation, new ArrayList<>(Arrays.asList("continue", "keep on",
                "go on", "proceed", "progress", "go along", "carry on", "remain", "uphold", "bear on",
                "persist", "persevere")));
    }
}
