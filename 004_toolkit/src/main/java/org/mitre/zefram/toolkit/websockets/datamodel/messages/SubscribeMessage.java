package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

public class SubscribeMessage extends Message {

    public SubscribeMessage(){
        this.action=WebSocketSchema.MessageType.Subscribe;
    }
    
    public SubscribeMessage(String hostname){
        this.hostname=hostname;
        this.action=WebSocketSchema.MessageType.Subscribe;
    }
    
    public String hostname = null;
    
    /**
     * Use the routing label to create a data channel for the given subscriber.
     * The subscriber can use this channel to subscribe to or unsubscribe from
     * certain data streams.
     */
    public String subscriberId=null;
    
    public String subscriptionChannel = null;
    public Map<String, Object> subscriptionScope = null;
}
