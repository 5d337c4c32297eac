package org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframRelationshipFactory;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphResultMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphSynchronizationMessage;
import org.neo4j.graphdb.RelationshipType;

/**
 * A factory which produces relationships compatible with ANANSIONZ. 
 * <p>
 * <strong> CRITICAL: All implementations of this factory must
 * provide a no-argument constructor for Gson to be able to 
 * construct the factory from a String in JSON format.
 * 
 *
 */
public class AnansiRelationshipFactory implements ZeframRelationshipFactory<AnansiRelationship>
{   
    @Override
    public AnansiRelationship create(long id, RelationshipType type, 
            long startNodeId, long endNodeId) 
    {
        return new AnansiRelationship(id, type, startNodeId, endNodeId);
    }

    @Override
    public AnansiRelationship create(long id, RelationshipType type,
            long startNodeId, long endNodeId, Map<Enum, Object> properties) 
    {
        return new AnansiRelationship(id, type, startNodeId, endNodeId, properties);
    }
    
    public Type getSyncType() 
    {
        return this.GSYNC_TOKEN.getType();
    }

    public Type getResultType() 
    {
        return this.GRES_TOKEN.getType();
    }

    public Class getImplementingClass() 
    {
        return AnansiRelationship.class;
    }
    
    //
    // Both this TokenType & constructor are needed
    // to allow Gson to deserialize the message.
    //
    private static final TypeToken<GraphSynchronizationMessage<AnansiNode, AnansiRelationship>> GSYNC_TOKEN = new TypeToken<GraphSynchronizationMessage<AnansiNode, AnansiRelationship>>(){};
    private static final TypeToken<GraphResultMessage<AnansiNode, AnansiRelationship>> GRES_TOKEN = new TypeToken<GraphResultMessage<AnansiNode, AnansiRelationship>>(){};

}
