/*
 * A Message preset to the StartGraphing action, optionally carrying the id of a received message
 * and string arguments.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.HashMap;
import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

public class StartGraphingMessage extends Message{

    public StartGraphingMessage(){
        this.action=WebSocketSchema.MessageType.StartGraphing;
    }
    
    public StartGraphingMessage(String receivedMessageId){
        this.action=WebSocketSchema.MessageType.StartGraphing;
        this.receivedMessageId=receivedMessageId;
    }

    public String receivedMessageId=null;
    /**
     * Starts as an empty map, not null, so callers can add entries directly.
     */
    public Map<String, String> arguments=new HashMap<>();
}
