package org.mitre.anansi.anansionztoolkit.graphdatamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.DependencyRelation;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.linguistics.EventAspect;

class RelationshipsAndTokensTest {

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
        assertNull(rel(RelationshipType.Governs, Property.RelType, "AFTER").getRelType());

        assertEquals(Annotations.Predicate.Intentional, rel(RelationshipType.EventPredicate, Property.Predicate, "Intentional").getPredicateRelType());
        assertNull(rel(RelationshipType.EventPredicate, Property.Predicate, "Sideways").getPredicateRelType());

        AnansiRelationship governs = rel(RelationshipType.Governs, Property.Dependency, "nsubj");
        governs.setProperty(Property.EnhancedPlusPlusDependency, "nsubj:pass");
        assertTrue(governs.isDependency(DependencyRelation.dobj, DependencyRelation.nsubjpass));
        assertTrue(governs.isDependency(DependencyRelation.nsubj));
        assertFalse(governs.isDependency(DependencyRelation.dobj));
        assertFalse(rel(RelationshipType.Follows, Property.Dependency, "nsubj").isDependency(DependencyRelation.nsubj));
    }
}
