package org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframNodeFactory;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphResultMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphSynchronizationMessage;
import org.neo4j.graphdb.Label;

/**
 * A factory which produces nodes compatible with ANANSIONZ. 
 * <p>
 * <strong> CRITICAL: All implementations of this factory must
 * provide a no-argument constructor for Gson to be able to 
 * construct the factory from a String in JSON format.
 * 
 *
 */
public class AnansiNodeFactory implements ZeframNodeFactory<AnansiNode> 
{
    @Override
    public AnansiNode create(long id) 
    {
        return new AnansiNode(id);
    }

    @Override
    public AnansiNode create(long id, List<Label> labels, Map<Enum, Object> properties) 
    {
        return new AnansiNode(id, labels, properties);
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
        return AnansiNode.class;
    }
    
    //
    // Both this TokenType & constructor are needed
    // to allow Gson to deserialize the message.
    //
    private static final TypeToken<GraphSynchronizationMessage<AnansiNode, AnansiRelationship>> GSYNC_TOKEN = new TypeToken<GraphSynchronizationMessage<AnansiNode, AnansiRelationship>>(){};
    private static final TypeToken<GraphResultMessage<AnansiNode, AnansiRelationship>> GRES_TOKEN = new TypeToken<GraphResultMessage<AnansiNode, AnansiRelationship>>(){};
}
