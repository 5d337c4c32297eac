package org.mitre.zefram.toolkit.graphdatamodel.graphobjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.Label;

/**
 * This is the concrete, implementing class for a {@link ZeframNode}'s interface
 * definition. Instances are created with {@link ConcreteZeframNodeFactory}.
 *
 */
public class ConcreteZeframNode implements ZeframNode
{
    public ConcreteZeframNode(long id)
    {
        this.id = id;
    }

    protected ConcreteZeframNode(
            long id,
            Map<String, Object> properties,
            List<String> labels)
    {
        this.id = id;
        this.labels.addAll(labels);
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            this.properties.put(property.getKey(), property.getValue());
        }
    }

    public ConcreteZeframNode(
            long id, List<Label> labels, Map<Enum, Object> properties)
    {
        this.id = id;
        for (Label label : labels) {
            this.labels.add(label.name());
        }
        for (Map.Entry<Enum, Object> property : properties.entrySet()) {
            this.properties.put(property.getKey().name(), property.getValue());
        }
    }

    /**
     * The ID for this node.
     *
     * @return
     */
    @Override
    public long getId()
    {
        return id;
    }

    /**
     * Does this node have the requested property?
     *
     * @param key
     * @return
     */
    @Override
    public boolean hasProperty(Enum key)
    {
        return properties.containsKey(key.name());
    }

    /**
     * Get a property of this node.
     * 
     * @param key
     * @return
     */
    @Override
    public Object getProperty(String key)
    {
        return properties.get(key);
    }

    /**
     * Get a property of this node.
     * 
     * @param key
     * @return
     */
    @Override
    public Object getProperty(Enum key)
    {
        return properties.get(key.name());
    }

    /**
     * Set a property on this node.
     * 
     * @param key
     * @param value
     */
    @Override
    public void setProperty(Enum key, Object value)
    {
        properties.put(key.name(), value);
    }

    /**
     * Remove a property from this node.
     * 
     * @param key
     */
    @Override
    public void removeProperty(Enum key)
    {
        properties.remove(key.name());
    }

    /**
     * Remove a property from this node.
     * 
     * @param key
     */
    @Override
    public void removeProperty(String key)
    {
        properties.remove(key);
    }

    /**
     * @return a new Map (a shallow copy) of this node's properties.
     */
    @Override
    public Map<String, Object> getProperties()
    {
        return new HashMap<>(properties);
    }

    /**
     * Retrieves the requested property values for this node.
     *
     * @param enumClass The list of Enum classes to search for matching
     * properties.
     * @return a Map of the properties remaining in this object, retrieved from
     * the Enum classes passed in.
     */
    @Override
    public Map<Enum, Object> getProperties(Class ... enumClass)
    {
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

    /**
     * Set a property.
     * 
     * @param key
     * @param value
     * @see ConcreteZeframNode#setProperty(Enum, Object)
     */
    @Override
    public void setProperty(String key, Object value)
    {
        properties.put(key, value);
    }

    /**
     * Set multiple properties with a single call. Implementations are
     * encouraged to preserve the atomicity of property updates by overriding
     * this method and providing said functionality.
     *
     * @param properties A map where the keys are property names and the values
     * are property values to apply to this node.
     */
    @Override
    public void setProperties(Map<Enum, Object> properties)
    {
        for (Map.Entry<Enum, Object> property : properties.entrySet()) {
            this.properties.put(property.getKey().name(), property.getValue());
        }
    }

    /**
     * Is this node labeled with the requested label?
     * 
     * @param label
     * @return
     */
    @Override
    public boolean hasLabel(Label label)
    {
        return labels.contains(label.name());
    }

    /**
     * Get all the labels on this node.
     * 
     * @return
     */
    @Override
    public List<Label> getLabels()
    {
        List<Label> results = new ArrayList<>();
        for (String label : labels) {
            results.add(Label.label(label));
        }
        return results;
    }

    /**
     * Assign all the provided labels to this node, clearing any labels that
     * previously existed.
     * 
     * @param labels
     * @see ConcreteZeframNode#addLabels(java.util.List)
     * @see ConcreteZeframNode#addLabel(org.neo4j.graphdb.Label) 
     */
    @Override
    public void setLabels(List<Label> labels)
    {
        this.labels.clear();
        for (Label label : labels) {
            this.labels.add(label.name());
        }
    }

    /**
     * Label this node.
     * 
     * @param label
     */
    @Override
    public void addLabel(Label label)
    {
        labels.add(label.name());
    }

    /**
     * Label this node.
     * 
     * @param label
     */
    @Override
    public void addLabels(Label ... label)
    {
        for (Label l : label) {
            labels.add(l.name());
        }
    }

    /**
     * Assign these labels to this node.
     * 
     * @param labels
     */
    @Override
    public void addLabels(List<Label> labels)
    {
        for (Label l : labels) {
            this.labels.add(l.name());
        }
    }

    /**
     * Remove the requested label from this node.
     * 
     * @param label
     */
    @Override
    public void removeLabel(Label label)
    {
        labels.remove(label.name());
    }

    /**
     * Use this convenient hashcode algorithm for hashable maps and lists.
     * @return 
     */
    @Override
    public int hashCode()
    {
        return (int) id;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        try {
            ConcreteZeframNode other = (ConcreteZeframNode) obj;
            return other.id == id;
        } catch (ClassCastException cce) {
            return false;
        }
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        str.append("Node ")
                .append(id)
                .append(" ")
                .append(labels);
        return str.toString();
    }

    private final long id;
    private final HashSet<String> labels = new HashSet<>();
    private final Map<String, Object> properties = new HashMap<>();
}
