/*
 * Keeps a shared table of negation words, filled once by a static initializer when the class
 * loads.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.ArrayList;
import java.util.Arrays;

/***
 * List of common negation terms
 */
public class Negations
{
    /**
     * Each entry is a list of strings that currently holds one word; the outer list and inner
     * lists are ArrayLists that callers can change.
     */
    public static final ArrayList<ArrayList<String>> NEGATION_TERMS = new ArrayList<>();
    static
    {
        NEGATION_TERMS.add(new ArrayList<>(Arrays.asList("unable")));
        NEGATION_TERMS.add(new ArrayList<>(Arrays.asList("stop")));
        NEGATION_TERMS.add(new ArrayList<>(Arrays.asList("disclaimed")));
        NEGATION_TERMS.add(new ArrayList<>(Arrays.asList("unaware")));
        NEGATION_TERMS.add(new ArrayList<>(Arrays.asList("denied")));
    }
}
