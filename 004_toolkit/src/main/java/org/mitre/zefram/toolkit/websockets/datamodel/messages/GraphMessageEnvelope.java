package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.io.Serializable;

/**
 * Wraps a graph message together with its message body
 */
public class GraphMessageEnvelope implements Serializable{
    /**
     * Create an empty Envelope
     */
    public GraphMessageEnvelope() {}

    /**
     * Used to create a message envelope
     * @param message The message that gets put in the envelope
     * @param messageBody The body
     */
    public GraphMessageEnvelope(final GraphMessage message, final String messageBody) {
        this.message = message;
        this.messageBody = messageBody;
    }

    @Override
    public String toString(){
        return message.toString();
    }

    /**
     * The Graph message this envelope refers to
     */
    public GraphMessage message;
    /** The serialized string form of the message
     */
    public String messageBody;
}
