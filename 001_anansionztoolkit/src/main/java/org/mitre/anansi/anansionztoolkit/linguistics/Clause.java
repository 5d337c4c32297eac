/*
 * Builds, once at class load, a list of dependency-relation names taken from
 * Annotations.DependencyRelation: relative, complement, adverbial and subject clause relations,
 * four conjunction relations with parataxis, and temporal or causal nominal modifiers. Entries are
 * enum constant names stored as strings, so they match other name() values by string equality.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.ArrayList;

import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;

public class Clause {

    /**
     * Order follows the add calls, with every advcl_ variant placed between advcl and csubj.
     */
    public static final ArrayList<String> clauseDeps;

    static {
        clauseDeps = new ArrayList<>();

        clauseDeps.add(Annotations.DependencyRelation.acl_relcl.name());
        clauseDeps.add(Annotations.DependencyRelation.ccomp.name());
        clauseDeps.add(Annotations.DependencyRelation.advcl.name());
        // Adds each constant whose name starts with "advcl_", in enum declaration order, so new
        // variants join without editing this block; plain advcl lacks the underscore and is not
        // added twice.
        for (Annotations.DependencyRelation dep : Annotations.DependencyRelation.values()) {
            if (dep.name().startsWith("advcl_")) {
                clauseDeps.add(dep.name());
            }
        }
        clauseDeps.add(Annotations.DependencyRelation.csubj.name());

        // Only these four conj_ relations are listed; any other conj_ constant is left out.
        clauseDeps.add(Annotations.DependencyRelation.conj_and.name());
        clauseDeps.add(Annotations.DependencyRelation.conj_but.name());
        clauseDeps.add(Annotations.DependencyRelation.conj_or.name());
        clauseDeps.add(Annotations.DependencyRelation.conj_nor.name());
        clauseDeps.add(Annotations.DependencyRelation.parataxis.name());

        // Nominal modifiers marked by temporal or causal prepositions, mirroring words in
        // CompoundBreaks.
        clauseDeps.add(Annotations.DependencyRelation.nmod_before.name());
        clauseDeps.add(Annotations.DependencyRelation.nmod_after.name());
        clauseDeps.add(Annotations.DependencyRelation.nmod_during.name());
        clauseDeps.add(Annotations.DependencyRelation.nmod_due_to.name());
        clauseDeps.add(Annotations.DependencyRelation.nmod_following.name());
        clauseDeps.add(Annotations.DependencyRelation.nmod_since.name());
        clauseDeps.add(Annotations.DependencyRelation.nmod_when.name());
        clauseDeps.add(Annotations.DependencyRelation.nmod_throughout.name());
        clauseDeps.add(Annotations.DependencyRelation.nmod_until.name());
        clauseDeps.add(Annotations.DependencyRelation.nmod_while.name());

        clauseDeps.add(Annotations.DependencyRelation.nmod_prior_to.name());
        clauseDeps.add(Annotations.DependencyRelation.nmod_upon.name());
    }
}
