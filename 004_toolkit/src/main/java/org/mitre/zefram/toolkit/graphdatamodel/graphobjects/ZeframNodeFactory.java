/*
 * Builds node objects of type N from an id, optionally with labels and enum-keyed properties, and
 * reports its reflective types.
 */
package org.mitre.zefram.toolkit.graphdatamodel.graphobjects;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.Label;

public interface ZeframNodeFactory<N> {
    N create(long id);
    N create(long id, List<Label> labels, Map<Enum, Object> properties);

    Type getSyncType();
    Type getResultType();
    Class getImplementingClass();
}
