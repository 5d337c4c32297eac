/*
 * Carries a cql write statement with a list of parameter maps under the GraphParameterizedWrite
 * action; no constructor here sets producesResponse, unlike the write-and-return variant.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.ArrayList;
import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

public class GraphParameterizedWriteMessage extends GraphMessage {

    /**
     * Leaves both cql and parameters null.
     */
    public GraphParameterizedWriteMessage() {
        action = WebSocketSchema.MessageType.GraphParameterizedWrite;
    }

    /**
     * Starts with an empty, mutable parameter list rather than null, for a statement that needs no
     * parameters.
     */
    public GraphParameterizedWriteMessage(final String cql) {
        action = WebSocketSchema.MessageType.GraphParameterizedWrite;
        this.cql = cql;
        this.parameters = new ArrayList<Map<String, Object>>();
    }

    public GraphParameterizedWriteMessage(String cql, ArrayList<Map<String, Object>> parameters) {
        action = WebSocketSchema.MessageType.GraphParameterizedWrite;
        this.cql = cql;
        this.parameters = parameters;
    }

    /**
     * Wraps the single map in a new one-element list, e.g. {name: "x"} becomes [{name: "x"}].
     */
    public GraphParameterizedWriteMessage(String cql, Map<String, Object> parameters) {
        action = WebSocketSchema.MessageType.GraphParameterizedWrite;
        this.cql = cql;
        ArrayList<Map<String,Object>> cqlParameters = new ArrayList<>();
        cqlParameters.add(parameters);
        this.parameters = cqlParameters;
    }

    public String cql;
    public ArrayList<Map<String, Object>> parameters;
}
