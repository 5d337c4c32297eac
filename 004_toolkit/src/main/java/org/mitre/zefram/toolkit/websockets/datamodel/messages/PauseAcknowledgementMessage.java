package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * This message is sent from the client to the server to indicate that the
 * client is ready for the server to pause messaging.
 */
public class PauseAcknowledgementMessage extends Message{
    
    public PauseAcknowledgementMessage(){
        this.action=WebSocketSchema.MessageType.MessagingPauseAcknowledgement;
    }
}
