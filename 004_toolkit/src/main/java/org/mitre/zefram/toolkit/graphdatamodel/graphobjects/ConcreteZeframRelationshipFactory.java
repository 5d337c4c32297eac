/*
 * Builds ConcreteZeframRelationship instances for the generic ZeframRelationshipFactory contract
 * and reports the concrete message types to deserialize into. The overload that takes properties
 * builds a bare relationship first, then copies the enum-keyed properties onto it by name. The
 * sync and result types are the same parameterized types the node factory returns, since both are
 * keyed on the concrete node and relationship classes together.
 */
package org.mitre.zefram.toolkit.graphdatamodel.graphobjects;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphResultMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphSynchronizationMessage;
import org.neo4j.graphdb.RelationshipType;

/**
 * A factory for creating {@link ConcreteZeframRelationship}s.
 *
 */
public class ConcreteZeframRelationshipFactory
        implements ZeframRelationshipFactory<ConcreteZeframRelationship>
{
    @Override
    public ConcreteZeframRelationship create(
            long id,
            RelationshipType type,
            long startNodeId,
            long endNodeId)
    {
        return new ConcreteZeframRelationship(id, type, startNodeId, endNodeId);
    }

    @Override
    public ConcreteZeframRelationship create(
            long id,
            RelationshipType type,
            long startNodeId,
            long endNodeId,
            Map<Enum, Object> properties)
    {
        // Gives the same outcome as the five-argument constructor: each enum key is stored under
        // its constant name, and an empty map leaves no properties.
        ConcreteZeframRelationship rel
                = new ConcreteZeframRelationship(id, type, startNodeId,
                endNodeId);
        rel.setProperties(properties);
        return rel;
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
        return ConcreteZeframRelationship.class;
    }
    /**
     * Captured once in static anonymous TypeToken subclasses, so the generic arguments survive
     * erasure and getType can hand them to Gson.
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
