package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * Used to determine whether a collection of similar applications are still online/responsive
 */
public class ApplicationCheckMessage extends Message{

    public final String applicationLabel;

    public ApplicationCheckMessage(String applicationLabel) {
        action = WebSocketSchema.MessageType.ApplicationCheck;
        this.applicationLabel = applicationLabel;
        producesResponse = true;
    }
}
