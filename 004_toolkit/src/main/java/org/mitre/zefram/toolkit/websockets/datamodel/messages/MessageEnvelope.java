/*
 * Pairs a Message with its body string; both public fields start null.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

public class MessageEnvelope {

    public MessageEnvelope(){
    }
    
    public MessageEnvelope(Message message, String messageBody){
        this.message=message;
        this.messageBody=messageBody;
    }
    
    
    @Override
    public String toString(){
        // Fails with NullPointerException if message is still null.
        return this.message.toString();
    }
    
    public Message message=null;
    public String messageBody=null;

}
