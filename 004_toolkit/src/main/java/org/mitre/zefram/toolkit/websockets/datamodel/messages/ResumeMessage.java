/*
 * A Message whose action is preset to MessagingResume on construction; it adds no fields.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

public class ResumeMessage extends Message {

    public ResumeMessage() {
        this.action=WebSocketSchema.MessageType.MessagingResume;
    }
        
}
