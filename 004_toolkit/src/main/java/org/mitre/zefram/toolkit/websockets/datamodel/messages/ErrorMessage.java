/*
 * Reports a message that could not be processed, pairing the id it answers with an error code and
 * a description.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * A top level message error for messages that were unable to be processed
 */
public class ErrorMessage extends Message{

    /**
     * Both constructors set action and status to Error, so a newly built ErrorMessage always
     * starts with status Error; this one leaves errorCode, errorDesc and responseTo unset.
     */
    public ErrorMessage() {
        action = WebSocketSchema.MessageType.Error;
        status = WebSocketSchema.Status.Error;
    }

    public ErrorMessage(String responseTo, WebSocketSchema.MessageValue errorCode, String errorDesc){
        action = WebSocketSchema.MessageType.Error;
        this.status = WebSocketSchema.Status.Error;
        this.responseTo = responseTo;
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    public WebSocketSchema.Status status;
    public WebSocketSchema.MessageValue errorCode;
    public String errorDesc;
}
