/*
 * Describes a graph node with a long id, properties that can be read or written by String or Enum
 * key, and a list of Neo4j labels that can be replaced, extended or reduced.
 */
package org.mitre.zefram.toolkit.graphdatamodel.graphobjects;

import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.Label;

public interface ZeframNode {
    long getId();
    boolean hasProperty(Enum key);
    Object getProperty(String key);
    Object getProperty(Enum key);
    void setProperty(Enum key, Object value);
    void removeProperty(Enum key);
    void removeProperty(String key);
    Map<String, Object> getProperties();
    Map<Enum, Object> getProperties(Class... types);
    void setProperty(String key, Object value);
    void setProperties(Map<Enum, Object> value);
    boolean hasLabel(Label label);
    List<Label> getLabels();
    void setLabels(List<Label> labels);
    void addLabel(Label label);
    void addLabels(Label... labels);
    void addLabels(List<Label> labels);
    void removeLabel(Label label);
    int hashCode();
}
