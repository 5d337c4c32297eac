package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.ArrayList;
import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * This message is sent back upstream by the client to ask for a set of nodes and relationships from the graph, they're
 * returned in a graph results message
 */
public class GraphQueryMessage extends GraphMessage {

    public GraphQueryMessage() {
        action = WebSocketSchema.MessageType.QueryGraph;
        producesResponse = true;
    }

    public GraphQueryMessage(String cql, ArrayList<Map<String, Object>> parameters) {
        action = WebSocketSchema.MessageType.QueryGraph;
        producesResponse = true;
        this.cql = cql;
        this.parameters = parameters;
    }

    public GraphQueryMessage(String cql, Map<String, Object> parameters) {
        action = WebSocketSchema.MessageType.QueryGraph;
        producesResponse = true;
        this.cql = cql;
        ArrayList<Map<String,Object>> cqlParameters = new ArrayList<>();
        cqlParameters.add(parameters);
        this.parameters = cqlParameters;
    }

    public String cql;
    public ArrayList<Map<String, Object>> parameters;

}
