/*
 * Builds an AnnounceServer message that carries a routing label together with a server's type,
 * status and channel, all set through the single constructor and exposed as public fields.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * Announces a server has changed type, status or channel
 */
public class AnnounceServerMessage extends Message{

    /**
     * Sets the inherited action so receivers can tell this message apart from the other kinds.
     */
    public AnnounceServerMessage(String routingLabel, WebSocketSchema.ServerType type, WebSocketSchema.Status status, WebSocketSchema.Channel channel) {
        action = WebSocketSchema.MessageType.AnnounceServer;
        this.routingLabel = routingLabel;
        this.type = type;
        this.status = status;
        this.channel = channel;
    }

    public WebSocketSchema.ServerType type;
    public WebSocketSchema.Status status;
    public WebSocketSchema.Channel channel;
}
