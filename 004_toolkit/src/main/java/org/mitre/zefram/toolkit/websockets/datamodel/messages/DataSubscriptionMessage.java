/*
 * Carries a data string pushed to a subscriber, with the sender's hostname and the subscriber id
 * held in public fields.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * Pushes data out to a subscriber
 */
public class DataSubscriptionMessage extends Message{

    /**
     * Leaves hostname, subscriberId and data null; callers assign them afterward.
     */
    public DataSubscriptionMessage() {
        action = WebSocketSchema.MessageType.DataSubscription;
    }

    public DataSubscriptionMessage(final String hostname) {
        this.hostname = hostname;
        action = WebSocketSchema.MessageType.DataSubscription;
    }

    public String hostname;
    public String subscriberId;
    public String data;
}
