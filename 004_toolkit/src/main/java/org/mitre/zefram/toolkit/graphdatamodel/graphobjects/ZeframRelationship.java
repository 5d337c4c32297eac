/*
 * Describes a graph relationship with a long id, a Neo4j type, start and end node ids and String
 * or Enum keyed properties. getOtherNodeId takes one endpoint, as an id or a node, and returns a
 * Long.
 */
package org.mitre.zefram.toolkit.graphdatamodel.graphobjects;

import java.util.Map;

import org.neo4j.graphdb.RelationshipType;

public interface ZeframRelationship {
    long getId();

    long getStartNodeId();
    long getEndNodeId();

    boolean isType(RelationshipType type);
    RelationshipType getType();

    boolean hasProperty(Enum key);
    Object getProperty(Enum key);

    Map<String, Object> getProperties();
    Map<Enum, Object> getProperties(Class... types);

    void setProperty(String key, Object value);
    void setProperty(Enum key, Object value);
    void setProperties(Map<Enum, Object> properties);

    Long getOtherNodeId(long nodeId);
    Long getOtherNodeId(ZeframNode node);

    void clearProperties();
}
