/*
 * Holds one graph relationship as plain values: its id, its type stored as a name string, the ids
 * of its two endpoint nodes and a string-keyed property map. Enum keys from callers become their
 * constant names on the way in, and getProperties(Class...) maps names back to enum constants on
 * the way out. Because of this, the string and enum setters write to the same entries. Identity
 * for equals and hashCode rests on the id alone.
 */
package org.mitre.zefram.toolkit.graphdatamodel.graphobjects;

import java.util.HashMap;
import java.util.Map;

import org.neo4j.graphdb.RelationshipType;

/**
 * The concrete, implementing class for a {@link ZeframRelationship}.
 *
 */
public class ConcreteZeframRelationship implements ZeframRelationship
{
    public ConcreteZeframRelationship(
            long id,
            RelationshipType type,
            long startNodeId,
            long endNodeId)
    {
        this.id = id;
        this.type = type.name();
        this.startNodeId = startNodeId;
        this.endNodeId = endNodeId;
    }

    public ConcreteZeframRelationship(
            long id,
            RelationshipType type,
            long startNodeId,
            long endNodeId,
            Map<Enum, Object> properties)
    {
        this.id = id;
        this.type = type.name();
        this.startNodeId = startNodeId;
        this.endNodeId = endNodeId;
        for (Map.Entry<Enum, Object> property : properties.entrySet()) {
            this.properties.put(property.getKey().name(), property.getValue());
        }
    }

    /**
     * Takes string keys as they stand. The map sits before the node ids because a Map<String,
     * Object> and a Map<Enum, Object> in the same position would erase to the same signature as
     * the public constructor.
     */
    protected ConcreteZeframRelationship(
            long id,
            RelationshipType type,
            Map<String, Object> properties,
            long startNodeId,
            long endNodeId)
    {
        this.id = id;
        this.type = type.name();
        this.startNodeId = startNodeId;
        this.endNodeId = endNodeId;
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            this.properties.put(property.getKey(), property.getValue());
        }
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public long getStartNodeId()
    {
        return startNodeId;
    }

    @Override
    public long getEndNodeId()
    {
        return endNodeId;
    }

    @Override
    public boolean isType(RelationshipType type)
    {
        return this.type.equals(type.name());
    }

    @Override
    public RelationshipType getType()
    {
        return RelationshipType.withName(type);
    }

    @Override
    public boolean hasProperty(Enum key)
    {
        return properties.containsKey(key.name());
    }

    @Override
    public Object getProperty(Enum key)
    {
        return properties.get(key.name());
    }

    @Override
    public Map<String, Object> getProperties()
    {
        // Returns a new map, so adding or removing entries in the result leaves this
        // relationship's properties untouched.
        return new HashMap<>(properties);
    }

    @Override
    public Map<Enum, Object> getProperties(Class... enumClass)
    {
        // Each stored name is tried against the enum classes in the given order, and the first
        // class with a matching constant wins. For key "WEIGHT", with class A lacking it and class
        // B having it, the entry comes back under B.WEIGHT. Names that match no class are left
        // out.
        Map<Enum, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            for (Class thisEnumClass : enumClass) {
                try {
                    result.put(Enum.valueOf(thisEnumClass, property.getKey()),
                            property.getValue());
                    break;
                } catch (IllegalArgumentException e) {
                }
            }
        }
        return result;
    }

    @Override
    public void setProperty(String key, Object value)
    {
        properties.put(key, value);
    }

    @Override
    public void setProperty(Enum key, Object value)
    {
        properties.put(key.name(), value);
    }

    @Override
    public void setProperties(
            Map<Enum, Object> properties)
    {
        for (Map.Entry<Enum, Object> property : properties.entrySet()) {
            this.properties.put(property.getKey().name(), property.getValue());
        }
    }

    @Override
    public void clearProperties()
    {
        this.properties.clear();
    }

    @Override
    public Long getOtherNodeId(long nodeId)
    {
        // Returns null when the node is neither endpoint. With start 5 and end 9, passing 5 gives
        // 9 and passing 7 gives null; a self-loop returns its own node id.
        if (startNodeId != nodeId && endNodeId != nodeId) {
            return null;
        }
        return startNodeId == nodeId ? endNodeId : startNodeId;
    }

    @Override
    public Long getOtherNodeId(ZeframNode node)
    {
        return getOtherNodeId(node.getId());
    }

    @Override
    public int hashCode()
    {
        // Truncates the id to its low 32 bits; relationships that are equal by id still share a
        // hash code.
        return (int) id;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        try {
            // An argument of another class makes the cast throw, which is reported as not equal;
            // type, endpoints and properties are not compared.
            ConcreteZeframRelationship other = (ConcreteZeframRelationship) obj;
            return other.id == id;
        } catch (ClassCastException cce) {
            return false;
        }
    }

    @Override
    public String toString()
    {
        return "Rel " + id + "\t("
                + startNodeId + ") --[:" + type + "]-> (" + endNodeId + ")";
    }

    private final long id;
    private final String type;
    private final long startNodeId;
    private final long endNodeId;
    private final Map<String, Object> properties = new HashMap<>();
}
