package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.io.Serializable;
import java.util.UUID;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

public class Message implements Serializable {

    /**
     * Prints the message in the form "requestId --> responseTo", leaving out
     * the arrow part when the message is not a response.
     * @return the request id, followed by the id it responds to, if any
     */
    @Override
    public String toString(){
        return this.requestId + ((this.responseTo!=null) ? " --> " + this.responseTo : "");
    }
    
    public String webSocketClientId = null;
    public String requestId = UUID.randomUUID().toString();
    public String responseTo = null;
    public WebSocketSchema.MessageType action = null;
    public String routingLabel = "default";
    public boolean producesResponse = false;
}
