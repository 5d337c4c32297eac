/*
 * Builds ConcreteZeframNode instances for the generic ZeframNodeFactory contract, and tells
 * callers which concrete types to use when reading messages. The two create overloads differ only
 * in whether labels and enum-keyed properties are applied after construction. getSyncType and
 * getResultType hand out parameterized types that are captured once in static Gson TypeToken
 * constants.
 */
package org.mitre.zefram.toolkit.graphdatamodel.graphobjects;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphResultMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphSynchronizationMessage;
import org.neo4j.graphdb.Label;

/**
 * A factory for creating {@link ConcreteZeframNode}s.
 *
 */
public class ConcreteZeframNodeFactory
        implements ZeframNodeFactory<ConcreteZeframNode>
{
    @Override
    public ConcreteZeframNode create(long id)
    {
        return new ConcreteZeframNode(id);
    }

    @Override
    public ConcreteZeframNode create(long id, List<Label> labels,
            Map<Enum, Object> properties)
    {
        // Labels are set first, then each map entry is copied across by its enum key; an empty map
        // yields a node that has labels only.
        ConcreteZeframNode node = new ConcreteZeframNode(id);
        node.setLabels(labels);
        for (Map.Entry<Enum, Object> property : properties.entrySet()) {
            node.setProperty(property.getKey(), property.getValue());
        }
        return node;
    }

    @Override
    public Type getSyncType()
    {
        return GSYNC_TOKEN.getType();
    }

    @Override
    public Type getResultType()
    {
        return GRES_TOKEN.getType();
    }

    @Override
    public Class getImplementingClass()
    {
        return ConcreteZeframNode.class;
    }
    /**
     * The anonymous TypeToken subclass keeps the full generic type at run time, so Gson can
     * deserialize a message whose node and relationship types are both the concrete classes.
     */
    private static final TypeToken<
            GraphSynchronizationMessage<ConcreteZeframNode,
            ConcreteZeframRelationship>> GSYNC_TOKEN
            = new TypeToken<
                    GraphSynchronizationMessage<ConcreteZeframNode,
                    ConcreteZeframRelationship>>()
            {
            };
    private static final TypeToken<
            GraphResultMessage<ConcreteZeframNode,
            ConcreteZeframRelationship>> GRES_TOKEN
            = new TypeToken<
                    GraphResultMessage<ConcreteZeframNode,
                    ConcreteZeframRelationship>>()
            {
            };
}
