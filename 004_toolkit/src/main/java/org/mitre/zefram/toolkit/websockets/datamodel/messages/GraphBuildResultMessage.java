package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * This message is sent back upstream by the server to report the results of a build request. It contains the number of
 * nodes and relationships added
 */
public class GraphBuildResultMessage extends GraphMessage {

    public GraphBuildResultMessage(int nodesAdded, int relsAdded) {
        action = WebSocketSchema.MessageType.GraphBuildResult;
        this.nodesAdded = nodesAdded;
        this.relsAdded = relsAdded;
    }

    public int nodesAdded;
    public int relsAdded;

}
