package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * If set from the client to the server, tells the server to pause messaging
 * until a ResumeMessage is received.  If set from the server to the client,
 * tells the client that the server is preparing to pause messages, and is
 * giving the client a chance to catch up if needed.
 */
public class PauseMessage extends Message{

    public PauseMessage() {
        this.action=WebSocketSchema.MessageType.MessagingPause;
    }


}
