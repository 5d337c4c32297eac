/*
 * Builds relationship objects of type R from an id, a Neo4j type and both endpoint ids, with
 * optional enum-keyed properties, and reports its reflective types.
 */
package org.mitre.zefram.toolkit.graphdatamodel.graphobjects;

import java.lang.reflect.Type;
import java.util.Map;

import org.neo4j.graphdb.RelationshipType;

public interface ZeframRelationshipFactory<R> {
    R create(long id, RelationshipType type, long startNodeId, long endNodeId);
    R create(long id, RelationshipType type, long startNodeId, long endNodeId, Map<Enum, Object> properties);
    Type getSyncType();
    Type getResultType();
    Class getImplementingClass();
}
