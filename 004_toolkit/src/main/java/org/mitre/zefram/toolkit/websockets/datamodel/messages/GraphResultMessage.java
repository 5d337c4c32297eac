/*
 * Returns the outcome of a graph query as a status plus lists of nodes and relationships, typed by
 * N and R so callers can carry subclasses of ZeframNode and ZeframRelationship.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.ArrayList;

import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframNode;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframRelationship;
import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * This message reports the results of a graph query. It contains the returned nodes and relationships
 */
public class GraphResultMessage<N extends ZeframNode, R extends ZeframRelationship> extends GraphMessage {

    /**
     * Leaves status, nodes and rels null for later assignment.
     */
    public GraphResultMessage(){
        action = WebSocketSchema.MessageType.GraphResults;
    }

    /**
     * Keeps the given lists themselves, not copies, and links the reply to its request through
     * responseTo.
     */
    public GraphResultMessage(final WebSocketSchema.Status status,
                              final String responseTo,
                              final ArrayList<N> nodes,
                              final ArrayList<R> rels) {
        action = WebSocketSchema.MessageType.GraphResults;
        this.status = status;
        this.responseTo = responseTo;
        this.nodes = nodes;
        this.rels = rels;
    }

    public WebSocketSchema.Status status;
    public ArrayList<N> nodes;
    public ArrayList<R> rels;

}
