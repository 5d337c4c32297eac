package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.ArrayList;
import java.util.Map;

import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * This message is submitted by the client uphill and is used to request that queries be run in the temporal graph
 */
public class GraphBuildMessage extends GraphMessage {

    public GraphBuildMessage(ArrayList<Pair<String, ArrayList<Map<String, Object>>>> queries) {
        action = WebSocketSchema.MessageType.GraphBuild;
        producesResponse = true;
        this.queries = queries;
    }

    public ArrayList<Pair<String, ArrayList<Map<String, Object>>>> queries;

}
