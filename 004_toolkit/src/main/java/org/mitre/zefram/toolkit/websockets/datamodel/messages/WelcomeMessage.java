package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

/**
 * A welcome message is sent when a websocket is opened.  The client should
 * take note of any settings mentioned in this message and configure
 * appropriately.
 */
public class WelcomeMessage extends Message {

    public WelcomeMessage() {
        this.action=WebSocketSchema.MessageType.Welcome;
    }
    
    public WelcomeMessage(String hostname){
        this.hostname=hostname;
        this.action=WebSocketSchema.MessageType.Welcome;
    }
    
    public String hostname=null;
    
    /**
     * Where establishing an encrypted connection, the secret can be disclosed
     * to the client in the string format
     */
    public String secret=null;
    
}
