package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * This message is sent on the signaling channel and is a request to the user
 * to unpause the subscription channel.
 */
public class ResumeRequestMessage extends Message {

    public ResumeRequestMessage(){
        this.action=WebSocketSchema.MessageType.ResumeRequest;
    }
}
