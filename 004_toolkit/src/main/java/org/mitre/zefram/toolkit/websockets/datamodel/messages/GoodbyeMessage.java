package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * Sends notice that this client is shutting down
 */
public class GoodbyeMessage extends Message {

    public GoodbyeMessage() {
        action = WebSocketSchema.MessageType.Goodbye;
        producesResponse = true;
    }
}
