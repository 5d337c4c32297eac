/*
 * Carries the reply to a properties query: each entry of resultSet pairs one parameter map with
 * the rows that map returned. Status and responseTo tie the reply to its request, and isPaginated
 * is an extra flag that defaults to false.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.ArrayList;
import java.util.Map;

import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * This message is sent back upstream by the server to report the results of a properties query request. It contains
 * each parameter set paired with its returned rows.
 */
public class GraphPropertiesResultMessage extends GraphMessage {

    public GraphPropertiesResultMessage() {
        action = WebSocketSchema.MessageType.GraphPropertiesResult;
    }

    /**
     * Leaves isPaginated at its false default.
     */
    public GraphPropertiesResultMessage(final WebSocketSchema.Status status,
                                        final String responseTo,
                                        final ArrayList<Pair<Map<String, Object>, ArrayList<Map<String, Object>>>> resultSet) {
        action = WebSocketSchema.MessageType.GraphPropertiesResult;
        this.status = status;
        this.responseTo = responseTo;
        this.resultSet = resultSet;
    }

    /**
     * Same as the three-argument form but also sets isPaginated.
     */
    public GraphPropertiesResultMessage(final WebSocketSchema.Status status,
                                        final boolean isPaginated,
                                        final String responseTo,
                                        final ArrayList<Pair<Map<String, Object>, ArrayList<Map<String, Object>>>> resultSet) {
        action = WebSocketSchema.MessageType.GraphPropertiesResult;
        this.isPaginated = isPaginated;
        this.status = status;
        this.responseTo = responseTo;
        this.resultSet = resultSet;
    }


    public boolean isPaginated = false;
    public WebSocketSchema.Status status;
    /**
     * For example, parameters {id: 1} that return two rows give one Pair whose first part is {id:
     * 1} and whose second part is a two-element list of row maps.
     */
    public ArrayList<Pair<Map<String, Object>, ArrayList<Map<String, Object>>>> resultSet;
}
