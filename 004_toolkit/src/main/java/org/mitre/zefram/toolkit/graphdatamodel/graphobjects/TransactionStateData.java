/*
 * Condenses a Neo4j TransactionData change set into six sets of node and relationship IDs
 * (created, updated, deleted), plus a routing label read from any created SyncNode node. The
 * constructor does all the work, with one pass per change category: deletions first, then
 * creations, then property and label changes. That order lets later passes consult the sets that
 * earlier passes filled. Callers read the public sets and routingLabel afterwards, and toString
 * reports only counts. When the trace switch is on, each recorded change is also logged.
 */
package org.mitre.zefram.toolkit.graphdatamodel.graphobjects;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.event.LabelEntry;
import org.neo4j.graphdb.event.PropertyEntry;
import org.neo4j.graphdb.event.TransactionData;

public class TransactionStateData {
    /**
     * The logger is obtained for TransactionEventHandler, so output appears under that class's
     * logger category rather than this one's.
     */
    private static final Logger LOG = LogManager.getLogger(TransactionEventHandler.class);
    /**
     * Evaluated once at class load. It needs trace level enabled and "supertrace" set to true as a
     * system property or environment variable; Boolean.parseBoolean treats null or any text other
     * than "true" (case-insensitive) as false.
     */
    private static final boolean TRACE = LOG.isTraceEnabled() && (Boolean.parseBoolean(System.getProperty("supertrace")) || Boolean.parseBoolean(System.getenv("supertrace")));

    public TransactionStateData(TransactionData data, GraphDatabaseService graphDb) {
        // One builder is reused for every trace line and cleared with setLength(0) before each
        // use.
        StringBuilder str = new StringBuilder();
        // Node deletions are collected first so the creation trace can tell when a node was
        // created and deleted in the same transaction.
        for (Iterator<Node> it = data.deletedNodes().iterator(); it.hasNext(); ) {
            Node n = it.next();
            deletedNodeIds.add(n.getId());
            if (TRACE) {
                str.setLength(0);
                str.append(" - Deleted node ").append(n.getId());
                LOG.trace(str.toString());
            }
        }
        for (Iterator<Node> it = data.createdNodes().iterator(); it.hasNext(); ) {
            Node n = it.next();
            // SyncNode nodes are not counted as created; they only supply the routing label. If
            // several are created in one transaction, the last one iterated sets the label.
            if (n.hasLabel(GraphSchema.NodeType.SyncNode)) {
                routingLabel = n.getProperty(GraphSchema.Property.internalRoutingLabel.name()).toString();
                continue;
            }
            // Created IDs include nodes that were also deleted within this same transaction.
            createdNodeIds.add(n.getId());
            if (TRACE) {
                str.setLength(0);
                str.append(" - Created node ").append(n.getId());
                // For a node that was created and then deleted, the trace prints only its ID and
                // leaves out labels and properties.
                if (!deletedNodeIds.contains(n.getId())) {
                    for (Label l : n.getLabels()) str.append(" :").append(l.name());
                    str.append("\t").append(n.getAllProperties());
                }
                LOG.trace(str.toString());
            }
        }
        // Update passes run after createdNodeIds is complete, so a node created in this
        // transaction never lands in updatedNodeIds. For example, creating node 5 and setting a
        // property on it yields created={5} and updated={}.
        for (Iterator<PropertyEntry<Node>> it = data.assignedNodeProperties().iterator(); it.hasNext();) {
            PropertyEntry<Node> prop = it.next();
            if (data.isDeleted(prop.entity()) || createdNodeIds.contains(prop.entity().getId())) continue;
            // Property writes on SyncNode nodes are ignored.
            if (prop.entity().hasLabel(GraphSchema.NodeType.SyncNode)) continue;
            updatedNodeIds.add(prop.entity().getId());
            if (TRACE) {
                str.setLength(0);
                str.append(" - Updated node ").append(prop.entity().getId());
                for (Label l : prop.entity().getLabels()) str.append(" :").append(l.name());
                str.append("\t").append(prop.entity().getAllProperties());
                LOG.trace(str.toString());
            }
        }
        for (Iterator<LabelEntry> it = data.assignedLabels().iterator(); it.hasNext();) {
            LabelEntry l = it.next();
            // This test checks for SyncNode and for creation but not for deletion. The trace below
            // uses deletedNodeIds to avoid reading a deleted node's labels and properties.
            if (l.node().hasLabel(GraphSchema.NodeType.SyncNode) || createdNodeIds.contains(l.node().getId())) continue;
            updatedNodeIds.add(l.node().getId());
            if (TRACE) {
                str.setLength(0);
                str.append(" - Updated node ").append(l.node().getId());
                if (!deletedNodeIds.contains(l.node().getId())) {
                    for (Label label : l.node().getLabels()) str.append(" :").append(label.name());
                    str.append("\t").append(l.node().getAllProperties());
                }
                LOG.trace(str.toString());
            }
        }
        // Removed properties are skipped for deleted and created nodes. Unlike the assignment
        // pass, there is no SyncNode test here.
        for (Iterator<PropertyEntry<Node>> it = data.removedNodeProperties().iterator(); it.hasNext();) {
            PropertyEntry<Node> prop = it.next();
            if ((data.isDeleted(prop.entity())) || createdNodeIds.contains(prop.entity().getId())) continue;
            updatedNodeIds.add(prop.entity().getId());
            if (TRACE) {
                str.setLength(0);
                str.append(" - Updated node ").append(prop.entity().getId());
                for (Label l : prop.entity().getLabels()) str.append(" :").append(l.name());
                str.append("\t").append(prop.entity().getAllProperties());
                LOG.trace(str.toString());
            }
        }
        // Label removals follow the same deleted/created filter as property removals.
        for (Iterator<LabelEntry> it = data.removedLabels().iterator(); it.hasNext();) {
            LabelEntry l = it.next();
            if (data.isDeleted(l.node()) || createdNodeIds.contains(l.node().getId())) continue;
            updatedNodeIds.add(l.node().getId());
            if (TRACE) {
                str.setLength(0);
                str.append(" - Updated node ").append(l.node().getId());
                for (Label label : l.node().getLabels()) str.append(" :").append(label.name());
                str.append("\t").append(l.node().getAllProperties());
                LOG.trace(str.toString());
            }
        }
        // Relationship deletions come first, for the same reason as node deletions.
        for (Iterator<Relationship> it = data.deletedRelationships().iterator(); it.hasNext();) {
            Relationship r = it.next();
            deletedRelIds.add(r.getId());
            if (TRACE) {
                str.setLength(0);
                str.append(" - Deleted rel ").append(r.getId());
                LOG.trace(str.toString());
            }
        }
        // Every created relationship is recorded, even one also deleted in this transaction. For
        // such a relationship the trace omits its type, endpoints and properties.
        for (Iterator<Relationship> it = data.createdRelationships().iterator(); it.hasNext(); ) {
            Relationship r = it.next();
            createdRelIds.add(r.getId());
            if (TRACE) {
                str.setLength(0);
                str.append(" - Created rel ").append(r.getId());
                if (!deletedRelIds.contains(r.getId())) {
                    str.append(" ").append(r.getType().name());
                    str.append(" (").append(r.getStartNodeId()).append(")->(").append(r.getEndNodeId()).append(")");
                    str.append("\t").append(r.getAllProperties());
                }
                LOG.trace(str.toString());
            }
        }
        // Property changes count as updates only for relationships neither deleted nor created in
        // this transaction. Because the target is a HashSet, an ID is kept once even if several of
        // its properties change.
        for (Iterator<PropertyEntry<Relationship>> it = data.assignedRelationshipProperties().iterator(); it.hasNext();) {
            PropertyEntry<Relationship> r = it.next();
            if (data.isDeleted(r.entity()) || createdRelIds.contains(r.entity().getId())) continue;
            updatedRelIds.add(r.entity().getId());
            if (TRACE) {
                str.setLength(0);
                str.append(" - Updated rel ").append(r.entity().getId());
                str.append(" ").append(r.entity().getType().name());
                str.append(" (").append(r.entity().getStartNodeId()).append(")->(").append(r.entity().getEndNodeId()).append(")");
                str.append("\t").append(r.entity().getAllProperties());
                LOG.trace(str.toString());
            }
        }
        for (Iterator<PropertyEntry<Relationship>> it = data.removedRelationshipProperties().iterator(); it.hasNext();) {
            PropertyEntry<Relationship> r = it.next();
            if (data.isDeleted(r.entity()) || createdRelIds.contains(r.entity().getId())) continue;
            updatedRelIds.add(r.entity().getId());
            if (TRACE) {
                str.setLength(0);
                str.append(" - Updated rel ").append(r.entity().getId());
                str.append(" ").append(r.entity().getType().name());
                str.append(" (").append(r.entity().getStartNodeId()).append(")->(").append(r.entity().getEndNodeId()).append(")");
                str.append("\t").append(r.entity().getAllProperties());
                LOG.trace(str.toString());
            }
        }
    }

    @Override
    public String toString() {
        // When all six sets are empty, a fixed message is returned; routingLabel is not
        // considered.
        if (createdNodeIds.isEmpty() && updatedNodeIds.isEmpty() && deletedNodeIds.isEmpty() && createdRelIds.isEmpty() && updatedRelIds.isEmpty() && deletedRelIds.isEmpty()) return "No transaction state data captured.";
        StringBuilder str = new StringBuilder();
        str.append("Captured transaction data:\n");
        // A line is printed only for each non-empty set, showing its size. For example, 2 created
        // nodes and 1 deleted relationship give the header plus two lines.
        if (!createdNodeIds.isEmpty()) str.append("\tCreated nodes: ").append(createdNodeIds.size()).append("\n");
        if (!updatedNodeIds.isEmpty()) str.append("\tUpdated nodes: ").append(updatedNodeIds.size()).append("\n");
        if (!deletedNodeIds.isEmpty()) str.append("\tDeleted nodes: ").append(deletedNodeIds.size()).append("\n");
        if (!createdRelIds.isEmpty()) str.append("\tCreated rels: ").append(createdRelIds.size()).append("\n");
        if (!updatedRelIds.isEmpty()) str.append("\tUpdated rels: ").append(updatedRelIds.size()).append("\n");
        if (!deletedRelIds.isEmpty()) str.append("\tDeleted rels: ").append(deletedRelIds.size()).append("\n");
        return str.toString();
    }

    /**
     * Stays null unless a created node carries the SyncNode label.
     */
    public String routingLabel = null;
    /**
     * Field initializers run before the constructor body, so these sets exist when the constructor
     * fills them even though they are declared below it. The references are final, but callers can
     * still change the contents.
     */
    public final HashSet<Long> createdNodeIds = new HashSet<>();
    public final HashSet<Long> updatedNodeIds = new HashSet<>();
    public final HashSet<Long> deletedNodeIds = new HashSet<>();

    /**
     * Relationship sets follow the same created/updated/deleted rules as the node sets, with no
     * SyncNode exclusion.
     */
    public final HashSet<Long> createdRelIds = new HashSet<>();
    public final HashSet<Long> updatedRelIds = new HashSet<>();
    public final HashSet<Long> deletedRelIds = new HashSet<>();
}
