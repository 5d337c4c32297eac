/*
 * Mirrors the start-graphing message but presets the StopGraphing action, with the same optional
 * received-message id and argument map.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.HashMap;
import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

public class StopGraphingMessage extends Message{

    public StopGraphingMessage(){
        this.action=WebSocketSchema.MessageType.StopGraphing;
    }
    
    /**
     * Both constructors set action; only this one sets receivedMessageId, which otherwise stays
     * null.
     */
    public StopGraphingMessage(String receivedMessageId){
        this.action=WebSocketSchema.MessageType.StopGraphing;
        this.receivedMessageId=receivedMessageId;
    }

    public String receivedMessageId=null;
    public Map<String, String> arguments=new HashMap<>();

}
