/*
 * Carries the reply to an application request as a response type and a free-form body map.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * Reports the success or failure of an application specific message
 */
public class ApplicationResponseMessage extends Message {

    /**
     * Sets action to ApplicationResponse and leaves producesResponse untouched; responseBody is
     * final while responseType stays mutable.
     */
    public ApplicationResponseMessage(String responseType, final Map<String, Object> responseBody) {
        action = WebSocketSchema.MessageType.ApplicationResponse;
        this.responseType = responseType;
        this.responseBody = responseBody;
    }

    public String responseType;
    public final Map<String, Object> responseBody;
}
