/*
 * Asks for a time chain to be followed from a parameter map; both constructors set
 * producesResponse to true so the sender expects a reply.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * Requests that a time chain be followed using the given time tree parameters
 */
public class FollowTimeChainMessage extends GraphMessage {

    public FollowTimeChainMessage() {
        action = WebSocketSchema.MessageType.FollowTimeChain;
        producesResponse = true;
    }

    public FollowTimeChainMessage(final Map<String, Object> timeTreeParameters) {
        action = WebSocketSchema.MessageType.FollowTimeChain;
        this.timeTreeParameters = timeTreeParameters;
        producesResponse = true;
    }

    /**
     * Remains null under the no-argument constructor; the map passed in is kept by reference, not
     * copied.
     */
    public Map<String, Object> timeTreeParameters = null;
}
