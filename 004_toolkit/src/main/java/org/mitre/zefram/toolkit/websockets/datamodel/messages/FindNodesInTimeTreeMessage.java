/*
 * Asks for time-tree nodes matching a parameter map; both constructors set producesResponse to
 * true, so a reply is awaited.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * Requests nodes from the time tree matching the given parameters
 */
public class FindNodesInTimeTreeMessage extends GraphMessage {

    public FindNodesInTimeTreeMessage() {
        action = WebSocketSchema.MessageType.FindNodesInTimeTree;
        producesResponse = true;
    }

    public FindNodesInTimeTreeMessage(final Map<String, Object> timeTreeParameters) {
        action = WebSocketSchema.MessageType.FindNodesInTimeTree;
        this.timeTreeParameters = timeTreeParameters;
        producesResponse = true;
    }

    /**
     * Stays null under the no-argument constructor until assigned; the given map is stored as is,
     * not copied.
     */
    public Map<String, Object> timeTreeParameters = null;
}
