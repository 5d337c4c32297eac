/*
 * Maps lowercase event nouns to GraphSchema.EventType values, filled once when the class loads.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.HashMap;

import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;

public class DeverbalNoun {

    /**
     * Keys are exact lowercase strings, so another casing or an unlisted word gets null from get.
     * Several nouns share one type: "divorce" and "separation" both give Divorce, and "treatment"
     * and "hospitalization" both give Treatment.
     */
    public static final HashMap<String, GraphSchema.EventType> DEVERBAL_NOUNS = new HashMap<>();
    static {
        DEVERBAL_NOUNS.put("employment", GraphSchema.EventType.Employment);
        DEVERBAL_NOUNS.put("treatment", GraphSchema.EventType.Treatment);
        DEVERBAL_NOUNS.put("diagnosis", GraphSchema.EventType.Diagnose);
        DEVERBAL_NOUNS.put("prescription", GraphSchema.EventType.Prescribe);
        DEVERBAL_NOUNS.put("graduation", GraphSchema.EventType.Graduation);
        DEVERBAL_NOUNS.put("death", GraphSchema.EventType.Death);
        DEVERBAL_NOUNS.put("divorce", GraphSchema.EventType.Divorce);
        DEVERBAL_NOUNS.put("separation", GraphSchema.EventType.Divorce);
        DEVERBAL_NOUNS.put("marriage", GraphSchema.EventType.Marriage);
        DEVERBAL_NOUNS.put("hospitalization", GraphSchema.EventType.Treatment);
    }
}
