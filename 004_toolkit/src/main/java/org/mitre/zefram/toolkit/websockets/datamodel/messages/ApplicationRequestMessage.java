/*
 * Wraps an application-defined request type and a free-form body map in an ApplicationRequest
 * message.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * An application specific message
 */
public class ApplicationRequestMessage extends Message {

    /**
     * Sets producesResponse to true so a reply is expected; both fields are final and are assigned
     * only here.
     */
    public ApplicationRequestMessage(final String requestType, final Map<String, Object> requestBody) {
        action = WebSocketSchema.MessageType.ApplicationRequest;
        this.requestType = requestType;
        this.requestBody = requestBody;
        producesResponse = true;
    }

    public final String requestType;
    public final Map<String, Object> requestBody;


}
