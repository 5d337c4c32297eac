/*
 * Carries a cql write statement with a list of parameter maps and expects data back: every
 * constructor sets producesResponse to true, unlike GraphParameterizedWriteMessage.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.ArrayList;
import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

public class GraphParameterizedWriteAndReturnMessage extends GraphMessage {

    public GraphParameterizedWriteAndReturnMessage() {
        action = WebSocketSchema.MessageType.GraphParameterizedWriteAndReturn;
        producesResponse = true;
    }

    public GraphParameterizedWriteAndReturnMessage(String cql, ArrayList<Map<String, Object>> parameters) {
        action = WebSocketSchema.MessageType.GraphParameterizedWriteAndReturn;
        producesResponse = true;
        this.cql = cql;
        this.parameters = parameters;
    }

    /**
     * Wraps the single parameter map in a new one-element list, so {id: 7} becomes [{id: 7}] and
     * readers always see a list.
     */
    public GraphParameterizedWriteAndReturnMessage(String cql, Map<String, Object> parameters) {
        action = WebSocketSchema.MessageType.GraphParameterizedWriteAndReturn;
        producesResponse = true;
        this.cql = cql;
        ArrayList<Map<String,Object>> cqlParameters = new ArrayList<>();
        cqlParameters.add(parameters);
        this.parameters= cqlParameters;
    }

    public String cql;
    /**
     * Null after the no-argument constructor; otherwise the caller's list or the one-element
     * wrapper.
     */
    public ArrayList<Map<String, Object>> parameters;
}
