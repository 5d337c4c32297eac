package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.ArrayList;
import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * This message is sent back upstream by the client to ask for a set of properties from the graph, they're
 * returned in a graph properties result message
 */
public class GraphPropertiesQueryMessage extends GraphMessage {


    public GraphPropertiesQueryMessage() {
        action = WebSocketSchema.MessageType.GetGraphProperties;
        producesResponse = true;
    }

    public GraphPropertiesQueryMessage(String cql, ArrayList<Map<String, Object>> parameterSet) {
        action = WebSocketSchema.MessageType.GetGraphProperties;
        producesResponse = true;
        this.cql = cql;
        this.parameterSet = parameterSet;
    }

    public GraphPropertiesQueryMessage(String cql, Map<String,Object> parameters) {
        action = WebSocketSchema.MessageType.GetGraphProperties;
        producesResponse = true;
        this.cql = cql;
        ArrayList<Map<String,Object>> cqlParameters = new ArrayList<>();
        cqlParameters.add(parameters);
        parameterSet = cqlParameters;
    }

    public String cql;
    public ArrayList<Map<String,Object>> parameterSet;

}
