/*
 * Checks how relationships turn string properties into enum values, and how nodes sort. getRelType
 * reads RelType into a different enum for SLINK, EventRelation and ALINK relationships.
 * isDependency accepts several relations and tests them against both dependency properties. The
 * sort test mixes clause and non-clause nodes in one list.
 */
package org.mitre.anansi.anansionztoolkit.graphdatamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.DependencyRelation;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.linguistics.EventAspect;

class RelationshipsAndTokensTest {

    /**
     * Relationship 1 runs from node 2 to node 3 and has one string property; the ids play no part
     * in the checks.
     */
    private static AnansiRelationship rel(RelationshipType type, Property key, String value) {
        AnansiRelationship rel = new AnansiRelationship(1, type, 2, 3);
        rel.setProperty(key, value);
        return rel;
    }

    @Test
    void relationshipTypesAreReadFromTheirProperties() {
        assertEquals(GraphSchema.SubordinateRelationship.Modal, rel(RelationshipType.SLINK, Property.RelType, "Modal").getRelType());
        assertEquals(GraphSchema.TemporalRelationship.AFTER, rel(RelationshipType.EventRelation, Property.RelType, "AFTER").getRelType());
        assertEquals(EventAspect.Aspect.Initiation, rel(RelationshipType.ALINK, Property.RelType, "Initiation").getRelType());
        // The same RelType string on a Governs relationship yields null, so the enum read depends
        // on the relationship type.
        assertNull(rel(RelationshipType.Governs, Property.RelType, "AFTER").getRelType());

        assertEquals(Annotations.Predicate.Intentional, rel(RelationshipType.EventPredicate, Property.Predicate, "Intentional").getPredicateRelType());
        // A name that no Predicate value has gives null rather than an exception.
        assertNull(rel(RelationshipType.EventPredicate, Property.Predicate, "Sideways").getPredicateRelType());

        AnansiRelationship governs = rel(RelationshipType.Governs, Property.Dependency, "nsubj");
        governs.setProperty(Property.EnhancedPlusPlusDependency, "nsubj:pass");
        // A match on either argument is enough, and either property counts: 'nsubj:pass' in
        // EnhancedPlusPlusDependency matches nsubjpass while Dependency holds 'nsubj'.
        assertTrue(governs.isDependency(DependencyRelation.dobj, DependencyRelation.nsubjpass));
        assertTrue(governs.isDependency(DependencyRelation.nsubj));
        assertFalse(governs.isDependency(DependencyRelation.dobj));
        // A Follows relationship with the same Dependency value is not reported as a dependency.
        assertFalse(rel(RelationshipType.Follows, Property.Dependency, "nsubj").isDependency(DependencyRelation.nsubj));
    }

    @Test
    void clausesSortByPredicatePositionAmongOtherNodes() {
        AnansiNode early = node(1, 0, 10L, true);
        AnansiNode word = node(2, 5, null, false);
        AnansiNode late = node(3, 20, 2L, true);
        List<AnansiNode> nodes = new ArrayList<>(List.of(early, word, late));

        // The clauses compare by PredicatePosition and the plain node by Begin, on one scale.
        // 'late' (2) comes before 'word' (5), which comes before 'early' (10), while Begin alone
        // would give the reverse order.
        Collections.sort(nodes);

        assertEquals(List.of(late, word, early), nodes);
    }

    /**
     * PredicatePosition is set only when given and the Clause label only when asked for, so 'word'
     * has neither.
     */
    private static AnansiNode node(long id, long begin, Long predicatePosition, boolean clause) {
        AnansiNode node = new AnansiNode(id);
        node.setProperty(Property.Begin, begin);
        if (predicatePosition != null) node.setProperty(Property.PredicatePosition, predicatePosition);
        if (clause) node.addLabel(NodeType.Clause);
        return node;
    }
}
