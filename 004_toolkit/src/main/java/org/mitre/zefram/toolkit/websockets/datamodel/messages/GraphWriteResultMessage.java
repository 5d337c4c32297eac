/*
 * Reports the result of a graph write as a status, the id it answers through responseTo and a list
 * of result row maps; unlike most reply messages here, its fields are private behind getters and
 * setters.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.ArrayList;
import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

public class GraphWriteResultMessage extends GraphMessage{

    /**
     * Leaves status and resultSet null until set.
     */
    public GraphWriteResultMessage() {
        action = WebSocketSchema.MessageType.GraphWriteResultMessage;
    }

    public GraphWriteResultMessage(final WebSocketSchema.Status status,
                              final String responseTo,
                              final ArrayList<Map<String,Object>> resultSet) {
        action = WebSocketSchema.MessageType.GraphWriteResultMessage;
        this.status = status;
        this.responseTo = responseTo;
        this.resultSet = resultSet;
    }

    private WebSocketSchema.Status status;
    private ArrayList<Map<String,Object>> resultSet;

    public WebSocketSchema.Status getStatus() {
        return status;
    }

    /**
     * Returns the stored list itself, so changes by the caller alter this message.
     */
    public ArrayList<Map<String, Object>> getResultSet() {
        return resultSet;
    }

    public void setStatus(WebSocketSchema.Status status) {
        this.status = status;
    }

    public void setResultSet(ArrayList<Map<String, Object>> resultSet) {
        this.resultSet = resultSet;
    }
}
