/*
 * Classifies lemmas into intent categories (intended actions, intended states and achievements)
 * using the fixed INTENT_TERMS table. One method returns every distinct term, one returns the
 * first category whose list holds a lemma, and one tests a lemma against a named category. All
 * three rely on the static block having filled the map at class initialisation. Lookup also
 * depends on the map's insertion order, because one term is filed under two categories.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventIntent {

    public static enum Intent {
        PositiveIAction, AspirationalIAction, NegativeIAction,
        PositiveIState, AnticipatoryIState, NegativeIState,
        Achievement
    }

    public static String[] GetTextWhereClauseArray() {
        HashSet<String> strings = new HashSet<>();
        for (List<String> intentStrings : INTENT_TERMS.values()) {
            strings.addAll(intentStrings);
        }
        return strings.toArray(new String[strings.size()]);
    }

    /**
     * The map is a LinkedHashMap, so entries are scanned in the order the static block put them:
     * PositiveIAction, AspirationalIAction, NegativeIAction, Achievement, then the three state
     * categories. "offer" sits in both AspirationalIAction and Achievement, and the scan reaches
     * AspirationalIAction first and returns it. Matching is exact and case-sensitive, and no match
     * gives null.
     */
    public static Intent FindIntentFromLemma(String lemma) {
        for (Map.Entry<Intent, List<String>> entry : INTENT_TERMS.entrySet()) {
            if (entry.getValue().contains(lemma)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * All seven categories have entries, so get returns a list for any non-null intent.
     * IsIntent("offer", Achievement) is true even though FindIntentFromLemma("offer") reports
     * AspirationalIAction.
     */
    public static boolean IsIntent(String lemma, Intent intent) {
        return INTENT_TERMS.get(intent).contains(lemma);
    }

    /**
     * Declared as HashMap but built as LinkedHashMap. Reordering the put calls below changes which
     * category wins for a shared term such as "offer".
     */
    public static final HashMap<Intent, List<String>> INTENT_TERMS =
            new LinkedHashMap<>();
    static {
        INTENT_TERMS.put(Intent.PositiveIAction,
                List.of("accept", "delve", "force", "help", "investigate", "investigation", "keep", "look", "manage"));

        INTENT_TERMS.put(Intent.AspirationalIAction,
                List.of("agree", "allege", "appoint", "approve", "ask", "assure", "attempt", "authorize", "await", "beg", "choose", "claim",
                        "command", "consent", "decide", "declare", "give consent", "intend", "look at", "name", "nominate", "offer", "order",
                        "persuade", "proclaim", "promise", "propose", "push", "pursue", "recommend", "refer", "request", "scramble", "seek",
                        "seek out", "struggle", "suggest", "swear", "try", "urge", "vow"));

        INTENT_TERMS.put(Intent.NegativeIAction,
                List.of("avert", "avoid", "ban", "banish", "bar", "barricade", "block", "block off", "cancel", "close", "close off", "constrain",
                        "decline", "defer", "delay", "eliminate", "exclude", "fail", "fake", "forbid", "forestall", "guard from", "head off", "hinder",
                        "impede", "interdict", "jam", "keep from", "miss", "neglect", "obstruct", "obturate", "pass up", "postpone", "prevent", "prohibit",
                        "refuse", "reject", "set back", "shy away from", "turn down", "ward off"));

        INTENT_TERMS.put(Intent.Achievement,
                List.of("acquire", "establish", "find", "gain", "hold", "locate", "maintain", "obtain", "offer", "procure",
                        "receive", "regain", "remove", "secure", "take", "undertake"));

        INTENT_TERMS.put(Intent.PositiveIState,
                List.of("appear", "be enable", "be encourage", "be help", "be prepared", "be ready", "be sure", "feel", "hate", "like", "love",
                        "lust", "seem"));

        INTENT_TERMS.put(Intent.AnticipatoryIState,
                List.of("allow", "anticipate", "aspire", "assume", "be able", "be available", "be afraid", "be allowed", "be conceivable",
                        "be eager", "be likely", "be required", "believe", "consider", "crave", "demand", "desire", "doubt", "dread", "dream",
                        "expect", "fear", "hope", "imagine", "look forward", "motivate", "need", "plan", "ponder", "predict", "require",
                        "suppose", "suspect", "think", "want", "wish", "wonder", "worry"));

        INTENT_TERMS.put(Intent.NegativeIState,
                List.of("be unable"));

    }
}
