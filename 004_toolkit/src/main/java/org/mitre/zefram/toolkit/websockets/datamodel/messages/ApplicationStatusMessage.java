package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * Reports out on the current number of application instances running and information about their current state
 */
public class ApplicationStatusMessage extends Message{
    public ApplicationStatusMessage(WebSocketSchema.Status status, int instances) {
        action = WebSocketSchema.MessageType.ApplicationStatus;
        this.status = status;
        this.instances = instances;
    }

    public final WebSocketSchema.Status status;
    public final int instances;
}
