package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

public class UnsubscribeMessage extends Message{

    public UnsubscribeMessage(){
        this.action=WebSocketSchema.MessageType.Unsubscribe;
    }
    
    public UnsubscribeMessage(String hostname){
        this.hostname=hostname;
        this.action=WebSocketSchema.MessageType.Unsubscribe;
    }
    
    public String hostname=null;
    /**
     * Use the routing label to create a data channel for the given subscriber.
     * The subscriber can use this channel to subscribe to or unsubscribe from
     * certain data streams.
     */
    public String subscriberId=null;
    
    public String subscriptionChannel = null;
    public Map<String, Object> subscriptionScope = null;

}
