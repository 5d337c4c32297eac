package org.mitre.anansi.temporalanalyzer;

import jakarta.websocket.DeploymentException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.EntityLabel;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNodeFactory;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationshipFactory;
import org.mitre.zefram.toolkit.graphdatamodel.QueriedGraphProperties;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.mitre.zefram.toolkit.websockets.client.WebSocketCqlClient;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphPropertiesQueryMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphQueryMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphSynchronizationMessage;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.graphdb.GraphDatabaseService;

public class TemporalAnalyzer {
    private WebSocketCqlClient<AnansiNode, AnansiRelationship> websocketClient = null;
    private DatabaseManagementService graphDbms = null;
    private GraphDatabaseService graphDb = null;
    private OfflineGraph<AnansiNode, AnansiRelationship> graph;
    private static URI WEBSOCKET_SERVER_URI;

    private static final boolean DONT_EXIT = Boolean.parseBoolean(System.getProperty("dont_exit"));
    private static final String NEO4J_ROUTING_LABEL = System.getProperty("neo4j_routing_label");

    private static final Logger LOG = LogManager.getLogger(TemporalAnalyzer.class);
    private static final boolean DEBUG = LOG.isDebugEnabled();
    private static final boolean TRACE = LOG.isTraceEnabled();
    private static final boolean SUPERTRACE = TRACE && Boolean.parseBoolean(System.getProperty("supertrace"));

    public static void main(final String[] args) {
        TemporalAnalyzer temporalAnalyzer = new TemporalAnalyzer();
        try {
            if (TRACE) LOG.trace("Running temporal analysis!");
            temporalAnalyzer.configure(args);
            temporalAnalyzer.analyze();
        } catch (Throwable t) {
            LOG.fatal("Error running " + TemporalAnalyzer.class.getSimpleName() + ". Exiting with return code -101");
            StringWriter stringWriter = new StringWriter();
            try (PrintWriter printWriter = new PrintWriter(stringWriter)) {
                t.printStackTrace(printWriter);
            }
            try {
                stringWriter.close();
            } catch (IOException e) {
                // closing a StringWriter has no effect; nothing to handle
            }
            LOG.error(stringWriter.toString());
            exitJvm(-101);
        }
        if (DONT_EXIT) return;
        LOG.info("Graphing is complete. Exiting with return code 0");
        exitJvm(0);
    }

    private TemporalAnalyzer() {
    }

    public TemporalAnalyzer(WebSocketCqlClient websocketClient, GraphDatabaseService graphDb) {
        this.websocketClient = websocketClient;
        this.graphDb = graphDb;
    }

    private String dependentTransaction = null;
    private File jsonDirectory;
    private GraphSchema.DataDomain dataDomain;
    private GraphSchema.DocumentType documentType;
    private String documentCollection;
    private boolean isConfigured = false;

    public String analyze() {
        if (!isConfigured) {
            LOG.error("This TemporalAnalyzer is not properly configured.");
            throw new IllegalStateException("There are errors with the properties and/or arguments provided to the TemporalAnalyzer. Please check the logs for details.");
        }
        String filename;
        String[] jsonFilenameSplit = jsonDirectory.listFiles()[0].getName().split("\\.");
        StringBuilder filenameBuilder = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            filenameBuilder.append(jsonFilenameSplit[i]).append(".");
        }
        filenameBuilder.setLength(filenameBuilder.length() - 1);
        filename = filenameBuilder.toString();
        if (websocketClient == null) {
            try {
                websocketClient = new WebSocketCqlClient<>(WEBSOCKET_SERVER_URI, new AnansiNodeFactory(), new AnansiRelationshipFactory());
                LOG.info("Opened websocket connection to " + WEBSOCKET_SERVER_URI);
            } catch (DeploymentException | IOException e) {
                LOG.fatal(String.format("Error establishing web socket connection to server at '%s'. Shutting down...", WEBSOCKET_SERVER_URI));
                throw new IllegalStateException(String.format("Error establishing web socket connection to server at '%s'. Shutting down...", WEBSOCKET_SERVER_URI));
            }
        }
        if (graphDb == null) startupNeo4j();
        String cql = "MATCH(c:" + NodeType.Client + ")<-[:" + RelationshipType.ReportsOn + "]-(d:" + NodeType.DataSource + "{" +
                Property.DocumentCollection + ": $" + Property.DocumentCollection + ", " + Property.DocumentType + ": $" + Property.DocumentType + ", " + Property.Filename + ": $" + Property.Filename + "})" +
                "-[:" + RelationshipType.Contains + "]->(ds:" + NodeType.DocumentSection + "{" +
                Property.DataDomain + ": $" + Property.DataDomain + ", " + Property.Filename + ": $" + Property.Filename + "})" +
                "-[:" + RelationshipType.Contains + "]->(s:" + NodeType.Sentence + ") RETURN ID(c) AS clientNodeId, ID(d) AS dataSourceNodeId, " +
                "ID(ds) as documentSectionNodeId, s." + Property.SentenceId + " as " + Property.SentenceId;
        Map<String, Object> cqlProperties = new HashMap<>();
        cqlProperties.put(Property.DocumentCollection.name(), documentCollection);
        cqlProperties.put(Property.DocumentType.name(), documentType.name());
        cqlProperties.put(Property.DataDomain.name(), dataDomain.name());
        cqlProperties.put(Property.Filename.name(), filename);
        GraphPropertiesQueryMessage pqMessage = new GraphPropertiesQueryMessage(cql, cqlProperties);
        pqMessage.routingLabel = NEO4J_ROUTING_LABEL;
        if (dependentTransaction != null) pqMessage.dependentTransaction = dependentTransaction;
        dependentTransaction = pqMessage.transactionGroup;
        QueriedGraphProperties graphProperties = websocketClient.getGraphProperties(pqMessage);
        HashMap<Long, HashMap<String, Object>> documentSections = new HashMap<>();
        for (ArrayList<Object> props: graphProperties.getGraphProperties(new String[]{"clientNodeId", "dataSourceNodeId", "documentSectionNodeId", Property.SentenceId.name()})) {
            long documentSectionNodeId = (long)props.get(2);
            documentSections.putIfAbsent(documentSectionNodeId, new HashMap<>());
            documentSections.get(documentSectionNodeId).putIfAbsent("clientNodeId", (long)props.get(0));
            documentSections.get(documentSectionNodeId).putIfAbsent("dataSourceNodeId", (long)props.get(1));
            documentSections.get(documentSectionNodeId).putIfAbsent(Property.SentenceId.name(), new HashSet<Long>());
            HashSet<Long> sentenceNodeIds = (HashSet<Long>)documentSections.get(documentSectionNodeId).get(Property.SentenceId.name());
            sentenceNodeIds.add((long)props.get(3));
        }
        if (TRACE) LOG.trace("Pulled " + documentSections.size() + " data sources from the gate.");
        cql = "MATCH(c) WHERE ID(c) = $clientNodeId WITH COLLECT(ID(c)) AS nodeIds " +
                "MATCH(d) WHERE ID(d) = $dataSourceNodeId WITH nodeIds + COLLECT(ID(d)) AS nodeIds " +
                "MATCH(ds) WHERE ID(ds) = $documentSectionNodeId WITH nodeIds + COLLECT(ID(ds)) AS nodeIds " +
                "MATCH(s:" + NodeType.Sentence + ") WHERE s." + Property.SentenceId + " IN $sentenceIds WITH nodeIds + COLLECT(ID(s)) AS nodeIds " +
                "MATCH(t:" + NodeType.Term + ") WHERE t." + Property.SentenceId + " IN $sentenceIds WITH nodeIds + COLLECT(ID(t)) AS nodeIds " +
                "MATCH(c:" + NodeType.Clause + ") WHERE c." + Property.SentenceId + " IN $sentenceIds WITH nodeIds + COLLECT(ID(c)) AS nodeIds " +
                "OPTIONAL MATCH(d)-[:" + RelationshipType.OccursOn + "]->(docDate:" + EntityLabel.Temporal + ") WITH nodeIds + COLLECT(ID(docDate)) AS nodeIds " +
                "OPTIONAL MATCH(e:" + NodeType.SubsumedTerm + ") WHERE e." + Property.SentenceId + " IN $sentenceIds WITH nodeIds + COLLECT(ID(e)) AS nodeIds " +
                "OPTIONAL MATCH(e:" + NodeType.Entity + ") WHERE e." + Property.SentenceId + " IN $sentenceIds WITH nodeIds + COLLECT(ID(e)) AS nodeIds " +
                "OPTIONAL MATCH(ct:" + NodeType.cTakes + ") WHERE ct." + Property.SentenceId + " IN $sentenceIds WITH nodeIds + COLLECT(ID(ct)) AS nodeIds " +
                "OPTIONAL MATCH(l:" + NodeType.LinguisticEvent + ") WHERE l." + Property.SentenceId + " IN $sentenceIds WITH nodeIds + COLLECT(ID(l)) AS nodeIds " +
                "OPTIONAL MATCH(a:" + NodeType.Argument + ") WHERE a." + Property.SentenceId + " IN $sentenceIds WITH nodeIds + COLLECT(ID(a)) AS nodeIds " +
                "MATCH(n) WHERE ID(n) IN nodeIds WITH COLLECT(n) AS nodes, nodeIds " +
                "MATCH(a)-[r]->(b) " +
                "WHERE ID(a) IN nodeIds AND ID(b) IN nodeIds " +
                "RETURN nodes, COLLECT(r) AS rels";
        for (Map.Entry<Long, HashMap<String, Object>> entry: documentSections.entrySet()) {
            if (TRACE) LOG.trace("Fetching graph for documentSection node " + entry.getKey());
            cqlProperties.clear();
            cqlProperties.put("clientNodeId", entry.getValue().get("clientNodeId"));
            cqlProperties.put("dataSourceNodeId", entry.getValue().get("dataSourceNodeId"));
            cqlProperties.put("documentSectionNodeId", entry.getKey());
            long[] sentenceIds = new long[((HashSet<Long>)entry.getValue().get(Property.SentenceId.name())).size()];
            int index = -1;
            HashSet<Long> sentenceIdSet = (HashSet<Long>)entry.getValue().get(Property.SentenceId.name());
            for (long sentenceId: sentenceIdSet) {
                index++;
                sentenceIds[index] = sentenceId;
            }
            cqlProperties.put("sentenceIds", sentenceIds);
            GraphQueryMessage qMessage = new GraphQueryMessage(cql, cqlProperties);
            qMessage.routingLabel = NEO4J_ROUTING_LABEL;
            qMessage.dependentTransaction = dependentTransaction;
            graph = websocketClient.getOfflineGraph(qMessage, graphDb, new AnansiNodeFactory(), new AnansiRelationshipFactory());
            if (TRACE) LOG.trace("Got graph for data source node " + entry.getKey() + ": " + graph);
            performTemporalAnalysis(graph);
            GraphSynchronizationMessage sMessage = graph.synchronizeToOnlineGraph();
            sMessage.routingLabel = NEO4J_ROUTING_LABEL;
            dependentTransaction = sMessage.transactionGroup;
            websocketClient.synchronizeToOnlineGraph(sMessage);
            graph.clearOfflineGraph();
            qMessage = new GraphQueryMessage(cql, cqlProperties);
            qMessage.routingLabel = NEO4J_ROUTING_LABEL;
            qMessage.dependentTransaction = dependentTransaction;
            graph = websocketClient.getOfflineGraph(qMessage, graphDb, new AnansiNodeFactory(), new AnansiRelationshipFactory());
            if (TRACE) LOG.trace("Got graph for data source node " + entry.getKey() + ": " + graph);
            applyTemporalOffsetsToNominals();
            applyTemporalOffsetsToTemporals();
            applyTemporalOffsetsToEvents();
            performTemporalFlow();
            sMessage = graph.synchronizeToOnlineGraph();
            sMessage.routingLabel = NEO4J_ROUTING_LABEL;
            dependentTransaction = sMessage.transactionGroup;
            websocketClient.synchronizeToOnlineGraph(sMessage);
            graph.clearOfflineGraph();
        }
        if (graphDbms != null) {
            shutdownNeo4j();
            websocketClient.shutdown();
        }
        return dependentTransaction;
    }

}
