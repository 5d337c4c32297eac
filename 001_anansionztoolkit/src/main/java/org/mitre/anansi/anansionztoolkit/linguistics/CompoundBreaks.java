/*
 * Lists connective words and phrases and precomputes each one's tokens in a map keyed by the
 * phrase itself.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompoundBreaks {

    public static final List<String> COMPOUND_BREAKS =
            List.of("before", "during", "following",
                    "since", "throughout", "until",
                    "when", "while", "because",
                    "after", "prior to", "due to",
                    "upon", "along with", "as a result of",
                    "according to", "relating to", "in order to",
                    "although", "in addition to");

    /**
     * Filled after COMPOUND_BREAKS is set, since static initializers run in textual order; "as a
     * result of" maps to four tokens, "because" to one.
     */
    public static final Map<String, String[]> COMPOUND_BREAK_TOKENS = new HashMap<>();
    static {
        for (String compoundBreak : COMPOUND_BREAKS) {
            COMPOUND_BREAK_TOKENS.put(compoundBreak, compoundBreak.split(" "));
        }
    }
}
