/*
 * Journals each committed Neo4j transaction into an offline graph. beforeCommit runs while the
 * transaction is still open and builds a TransactionStateData from its change set. afterCommit
 * then replays that snapshot's node and relationship ids into the OfflineGraph named by its
 * routing label. afterRollback does nothing, so only committed changes are journaled.
 */
package org.mitre.zefram.toolkit.graphdatamodel.graphobjects;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.event.TransactionData;
import org.neo4j.graphdb.event.TransactionEventListener;

public class TransactionEventHandler implements TransactionEventListener<TransactionStateData> {
    private static final Logger LOG = LogManager.getLogger(TransactionEventHandler.class);
    /**
     * Computed once at class load: tracing needs both trace logging and the system property
     * supertrace set to true, and changing either later has no effect.
     */
    private static final boolean TRACE = LOG.isTraceEnabled()  && (Boolean.parseBoolean(System.getProperty("supertrace")));
    /**
     * Keyed by routing label; the map passed in is stored as given, so the caller shares it.
     */
    private final Map<String, OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship>> graph;

    public TransactionEventHandler(Map<String, OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship>> graph) {
        LOG.info("Neo4j change trigger activated!");
        this.graph = graph;
    }

    @Override
    public TransactionStateData beforeCommit(TransactionData data, Transaction tx, GraphDatabaseService graphDb) throws Exception {
        return new TransactionStateData(data, graphDb);
    }

    @Override
    public void afterCommit(TransactionData data, TransactionStateData stateData, GraphDatabaseService graphDb) {
        // A snapshot with no routing label has no target graph, so nothing from that transaction
        // is journaled.
        if (stateData.routingLabel == null) return;
        // Deletes, then creates, then updates are journaled, first for nodes and then for
        // relationships.
        for (long nodeId : stateData.deletedNodeIds) graph.get(stateData.routingLabel).journalNode(OfflineGraph.ChangeType.Delete, nodeId);
        for (long nodeId : stateData.createdNodeIds) graph.get(stateData.routingLabel).journalNode(OfflineGraph.ChangeType.Create, nodeId);
        for (long nodeId : stateData.updatedNodeIds) graph.get(stateData.routingLabel).journalNode(OfflineGraph.ChangeType.Update, nodeId);

        for (long relId : stateData.deletedRelIds) graph.get(stateData.routingLabel).journalRel(OfflineGraph.ChangeType.Delete, relId);
        for (long relId : stateData.createdRelIds) graph.get(stateData.routingLabel).journalRel(OfflineGraph.ChangeType.Create, relId);
        for (long relId : stateData.updatedRelIds) graph.get(stateData.routingLabel).journalRel(OfflineGraph.ChangeType.Update, relId);
        // The string concatenation, including the snapshot's toString, runs only when TRACE is
        // true.
        if (TRACE) LOG.trace("Journaled " + stateData.toString() + " to " + stateData.routingLabel);
    }

    @Override
    public void afterRollback(TransactionData data, TransactionStateData stateData, GraphDatabaseService graphDb) {}
}
