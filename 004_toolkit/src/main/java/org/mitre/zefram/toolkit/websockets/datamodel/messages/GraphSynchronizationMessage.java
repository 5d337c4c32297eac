/*
 * Carries a batch of graph changes for the receiving store: nodes and relationships to create or
 * update, ids of nodes and relationships to delete, and per-label constraint property names.
 * Constraints are kept privately as label names mapped to string sets, so the constructors and
 * setConstraints turn Label keys into names and getConstraints rebuilds Label objects with
 * Label.label. Deletes travel as Long ids while creates and updates carry whole N and R objects.
 */
package org.mitre.zefram.toolkit.websockets.datamodel.messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframNode;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframRelationship;
import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;
import org.neo4j.graphdb.Label;

/**
 * This message is submitted by the client uphill and is used to synchronize the down-hill store with the up-hill store.
 * It contains a collection of nodes and relationships that should be added, updated or deleted in the down-hill store
 */
public class GraphSynchronizationMessage<N extends ZeframNode,R extends ZeframRelationship> extends GraphMessage {

    /**
     * Leaves every list null and constraints as the empty map from its field initializer.
     */
    public GraphSynchronizationMessage() {
        action = WebSocketSchema.MessageType.SynchronizeGraph;
    }

    /**
     * Replaces constraints with a fresh empty map, so no constraints travel with this message.
     */
    public GraphSynchronizationMessage(ArrayList<N> nodesToCreate,
                                       ArrayList<N> nodesToUpdate,
                                       ArrayList<Long> nodesToDelete,

                                       ArrayList<R> relsToCreate,
                                       ArrayList<R> relsToUpdate,
                                       ArrayList<Long> relsToDelete){
        action = WebSocketSchema.MessageType.SynchronizeGraph;
        this.nodesToCreate = nodesToCreate;
        this.nodesToUpdate = nodesToUpdate;
        this.nodesToDelete = nodesToDelete;

        this.relsToCreate = relsToCreate;
        this.relsToUpdate = relsToUpdate;
        this.relsToDelete = relsToDelete;
        this.constraints = new HashMap<>();
    }

    /**
     * Field initializers run before this body, so constraints is already an empty map when the
     * loop fills it; a null constraints argument throws NullPointerException at entrySet.
     */
    public GraphSynchronizationMessage(ArrayList<N> nodesToCreate,
                                       ArrayList<N> nodesToUpdate,
                                       ArrayList<Long> nodesToDelete,

                                       ArrayList<R> relsToCreate,
                                       ArrayList<R> relsToUpdate,
                                       ArrayList<Long> relsToDelete,
                                       HashMap<Label, HashSet<Enum>>constraints){
        action = WebSocketSchema.MessageType.SynchronizeGraph;
        this.nodesToCreate = nodesToCreate;
        this.nodesToUpdate = nodesToUpdate;
        this.nodesToDelete = nodesToDelete;

        this.relsToCreate = relsToCreate;
        this.relsToUpdate = relsToUpdate;
        this.relsToDelete = relsToDelete;
        // Turns each Label key into its name and each enum value into name(), e.g. Person -> {ID,
        // EMAIL} becomes "Person" -> {"ID", "EMAIL"}.
        for(Map.Entry<Label, HashSet<Enum>> constraint: constraints.entrySet()){
            HashSet<String> constraintSet = new HashSet<String>();
            for(Enum e: constraint.getValue()){
                constraintSet.add(e.name());
            }
            this.constraints.put(constraint.getKey().name(), constraintSet);
        }
    }

    public ArrayList<N> nodesToCreate;
    public ArrayList<N> nodesToUpdate;
    public ArrayList<Long> nodesToDelete;

    public ArrayList<R> relsToCreate;
    public ArrayList<R> relsToUpdate;
    public ArrayList<Long> relsToDelete;

    /**
     * Builds a new map on each call, but the value sets are the stored ones, so editing a returned
     * set changes this message's constraints.
     */
    public HashMap<Label, HashSet<String>> getConstraints(){

        HashMap<Label, HashSet<String>> constraintsToReturn = new HashMap<>();
        for(Map.Entry<String, HashSet<String>> constraint: this.constraints.entrySet()){
            constraintsToReturn.put(Label.label(constraint.getKey()), constraint.getValue());
        }
        return constraintsToReturn;
    }

    /**
     * Copies each property set and puts it under the label name; entries for other labels stay,
     * while a label already present is overwritten.
     */
    public void setConstraints( HashMap<Label, HashSet<String>> constraints){
        for(Map.Entry<Label, HashSet<String>> constraint: constraints.entrySet()){
            HashSet<String> constraintSet = new HashSet<String>();
            for(String property: constraint.getValue()){
                constraintSet.add(property);
            }
            this.constraints.put(constraint.getKey().name(), constraintSet);
        }
    }

    private HashMap<String, HashSet<String>> constraints = new HashMap<>();
}
