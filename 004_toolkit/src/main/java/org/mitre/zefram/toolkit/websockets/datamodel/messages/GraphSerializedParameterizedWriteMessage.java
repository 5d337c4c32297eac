/*
 * Carries a cql statement with a list of parameter maps under the
 * GraphSerializedParameterizedWrite action and, unlike the sibling write messages, exposes getters
 * and setters for both fields.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.ArrayList;
import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

public class GraphSerializedParameterizedWriteMessage extends GraphMessage {

    public GraphSerializedParameterizedWriteMessage() {
        action = WebSocketSchema.MessageType.GraphSerializedParameterizedWrite;
    }

    public GraphSerializedParameterizedWriteMessage(String cql, ArrayList<Map<String, Object>> parameters) {
        action = WebSocketSchema.MessageType.GraphSerializedParameterizedWrite;
        this.cql = cql;
        this.parameters = parameters;
    }

    /**
     * Wraps the single map in a new one-element list, so {id: 3} is sent as [{id: 3}].
     */
    public GraphSerializedParameterizedWriteMessage(String cql, Map<String, Object> parameters) {
        action = WebSocketSchema.MessageType.GraphSerializedParameterizedWrite;
        this.cql = cql;
        ArrayList<Map<String,Object>> cqlParameters = new ArrayList<>();
        cqlParameters.add(parameters);
        this.parameters = cqlParameters;
    }

    public String cql;
    public ArrayList<Map<String, Object>> parameters;

    /**
     * Replaces the list reference outright; no copy is made, so later changes to the caller's list
     * show through.
     */
    public void setParameters(ArrayList<Map<String, Object>> parameters) {
        this.parameters = parameters;
    }

    public void setCql(String cql) {
        this.cql = cql;
    }

    public ArrayList<Map<String, Object>> getParameters() {
        return parameters;
    }

    public String getCql() {
        return cql;
    }
}
