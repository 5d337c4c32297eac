package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.ArrayList;
import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;

public class TieNodesToTimeTreeMessage extends GraphMessage {
    
    public TieNodesToTimeTreeMessage(){
        this.action=WebSocketSchema.MessageType.TieNodesToTimeTree;
    }
    
    public TieNodesToTimeTreeMessage(ArrayList<Map<String, Object>> timeTreeParameters){
        this.action=WebSocketSchema.MessageType.TieNodesToTimeTree;
        this.timeTreeParameters = timeTreeParameters;
    }
    
    /**
     * This is a map that details the parent nodes of the nodes to be liberated,
     * as well as the property list by which they are selected.  For example,
     * if 6 of the Interval_2h nodes were created before having a 1-hour parent,
     * and the earliest of those 6 nodes has a time start of 1:05 with a duration
     * of 2 hours, then there is a 2-hour interval from 1:05 to 3:05 that needs
     * a parent.  This would occur if the user were to request a 1-hour interval
     * (the default) to split into, so the parameters sent back should be something
     * like:
     * TimeStart: 1:05
     * Duration: 1
     * 
     * The record would then reflect that some processor (not involving the
     * websocket) would check for 1-hr nodes whose timeStart > 1:05, and tie
     * them to the nearest node to them
     */
    public ArrayList<Map<String, Object>> timeTreeParameters=null;
}
