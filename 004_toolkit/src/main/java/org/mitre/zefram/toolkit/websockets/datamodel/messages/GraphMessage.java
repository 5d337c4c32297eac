/*
 * Extends Message with transaction-routing fields for graph requests and a readable one-line
 * summary of them.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.UUID;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

public class GraphMessage extends Message {
    @Override
    public String toString(){
        // Optional parts appear only when set: serialized false adds "unserialized ", and a null
        // transactionGroup or dependentTransaction drops its clause.
        return "Session " + webSocketClientId + " " + ((!serialized)?"unserialized ":"") + action + " message "+
                    ((transactionGroup != null)?" tx group "+transactionGroup+" ":"")+
                    "tx #" + transactionSequenceNumber +
                    " msg " + requestId +
                    ((dependentTransaction != null)?" dependent on tx group "+dependentTransaction:"");
    }

    public WebSocketSchema.QueueLabel queueLabel = WebSocketSchema.QueueLabel.Default;
    public String dependentTransaction = null;
    public boolean clearDependency = false;
    /**
     * Each new message starts in its own random transaction group unless a caller replaces it.
     */
    public String transactionGroup = UUID.randomUUID().toString();
    public int transactionSequenceNumber = 1;
    public boolean serialized = true;

}
