/*
 * Derives dates and temporal relations for linguistic events in one document's graph and writes
 * them back. analyze finds the document's sections through a websocket properties query. For each
 * section it pulls an offline subgraph into a local Neo4j database, runs performTemporalAnalysis,
 * synchronizes, refetches the same subgraph, and runs a second pass of offset marking and
 * narrative temporal flow before synchronizing again. performTemporalAnalysis flattens events and
 * their temporals into one property map per event-temporal pair, and a fixed sequence of steps
 * turns those maps into shared instance collections of dates, durations, synchronizations and
 * relations, which the writer applies and which are then cleared. Each message names the previous
 * message's transaction group as its dependency, and configure must succeed before analyze.
 */
package org.mitre.anansi.temporalanalyzer;

import static org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.EntityLabel.Temporal;
import static org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType.DataSource;
import static org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType.DocumentSection;
import static org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType.Sentence;
import static org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType.Contains;
import static org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType.EventRelation;
import static org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType.OccursOn;
import jakarta.websocket.DeploymentException;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.DependencyRelation;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.NamedEntity;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.PartOfSpeech;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.VerbTime;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.DocumentType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.EntityLabel;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.TemporalRelationship;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNodeFactory;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationshipFactory;
import org.mitre.anansi.anansionztoolkit.linguistics.EventAspect.Aspect;
import org.mitre.anansi.anansionztoolkit.linguistics.EventAspect;
import org.mitre.anansi.anansionztoolkit.linguistics.TemporalExpressions.Offset;
import org.mitre.anansi.anansionztoolkit.linguistics.TemporalExpressions;
import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction;
import org.mitre.zefram.toolkit.graphdatamodel.QueriedGraphProperties;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.mitre.zefram.toolkit.websockets.client.WebSocketCqlClient;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphParameterizedWriteMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphPropertiesQueryMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphQueryMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphSynchronizationMessage;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;

/**
 * Holds the connections for one run plus many collections that the analysis steps share. Those
 * collections describe only the section being analysed and are emptied at the end of
 * performTemporalAnalysis, so one instance can process sections one after another.
 */
public class TemporalAnalyzer {
    /**
     * Stays null until analyze opens a client to WEBSOCKET_SERVER_URI, unless the public
     * constructor supplied one; a supplied client is not shut down by analyze.
     */
    private WebSocketCqlClient<AnansiNode, AnansiRelationship> websocketClient = null;
    /**
     * Non-null only when startupNeo4j created an embedded database for this instance. analyze
     * checks it at the end to decide whether to shut down the database, delete its files and close
     * the websocket client.
     */
    private DatabaseManagementService graphDbms = null;
    private GraphDatabaseService graphDb = null;
    /**
     * Offline copy of the current section's subgraph, replaced by each fetch in analyze. Most
     * helper methods read this field directly instead of taking the graph as a parameter, so it
     * must be set before they run.
     */
    private OfflineGraph<AnansiNode, AnansiRelationship> graph;
    /**
     * Assigned only by verifyProperties on the command-line configure path; analyze reads it only
     * when no websocket client was injected.
     */
    private static URI WEBSOCKET_SERVER_URI;

    /**
     * Boolean.parseBoolean yields false for an unset property, so by default main ends the JVM
     * after a successful run.
     */
    private static final boolean DONT_EXIT = Boolean.parseBoolean(System.getProperty("dont_exit"));
    /**
     * Copied onto every query, synchronization and write message; null when the system property is
     * absent.
     */
    private static final String NEO4J_ROUTING_LABEL = System.getProperty("neo4j_routing_label");

    private static final Logger LOG = LogManager.getLogger(TemporalAnalyzer.class);
    /**
     * Levels are sampled once when the class loads, so changing the logger level later does not
     * switch these guards.
     */
    private static final boolean DEBUG = LOG.isDebugEnabled();
    private static final boolean TRACE = LOG.isTraceEnabled();
    /**
     * Needs both trace logging and the supertrace property; only verifyProperties reads it, to
     * announce that mode.
     */
    private static final boolean SUPERTRACE = TRACE && Boolean.parseBoolean(System.getProperty("supertrace"));

    /**
     * Entry point: configure from the arguments, analyze, and exit. Any Throwable is logged with
     * its stack trace and ends the JVM with code -101 through exitJvm. That includes the
     * IllegalStateException analyze throws when configuration failed.
     */
    public static void main(final String[] args) {
        TemporalAnalyzer temporalAnalyzer = new TemporalAnalyzer();
        try {
            if (TRACE) LOG.trace("Running temporal analysis!");
            // The boolean result is not checked here; analyze itself refuses to run while
            // isConfigured is false.
            temporalAnalyzer.configure(args);
            temporalAnalyzer.analyze();
        } catch (Throwable t) {
            LOG.fatal("Error running " + TemporalAnalyzer.class.getSimpleName() + ". Exiting with return code -101");
            // The stack trace is rendered into a string so that it reaches the log rather than
            // standard error.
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
            // exitJvm calls System.exit, so control does not continue past the catch block after a
            // failure.
            exitJvm(-101);
        }
        // With dont_exit=true, main returns normally and leaves the JVM to whatever hosts it.
        if (DONT_EXIT) return;
        LOG.info("Graphing is complete. Exiting with return code 0");
        exitJvm(0);
    }

    /**
     * Used only by main. It leaves the client and database null so analyze creates both and later
     * shuts them down.
     */
    private TemporalAnalyzer() {
    }

    /**
     * For callers that own the connections: analyze uses the given client and database and,
     * because graphDbms stays null, leaves both open afterwards. The raw-typed client is assigned
     * unchecked to the generically typed field. configure(File, ...) must still be called before
     * analyze.
     */
    public TemporalAnalyzer(WebSocketCqlClient websocketClient, GraphDatabaseService graphDb) {
        this.websocketClient = websocketClient;
        this.graphDb = graphDb;
    }

    /**
     * Transaction group of the last message sent. Each new message names it as its dependency and
     * then replaces it, forming one chain whose last link analyze returns.
     */
    private String dependentTransaction = null;
    private File jsonDirectory;
    private GraphSchema.DataDomain dataDomain;
    private GraphSchema.DocumentType documentType;
    private String documentCollection;
    /**
     * Set by either configure method; analyze throws IllegalStateException while it is false.
     */
    private boolean isConfigured = false;

    /**
     * Processes every section of one document. It resolves the file name, opens connections if
     * needed and lists the sections with their sentences. Then, per section, it runs the first
     * analysis pass, synchronizes, refetches and runs the second pass. Returns the transaction
     * group of the last synchronization, or of the section query when no section was found.
     */
    public String analyze() {
        if (!isConfigured) {
            LOG.error("This TemporalAnalyzer is not properly configured.");
            throw new IllegalStateException("There are errors with the properties and/or arguments provided to the TemporalAnalyzer. Please check the logs for details.");
        }
        String filename;
        // The document file name comes from the first entry listFiles returns, whose order is not
        // specified, by joining its first three dot-separated parts: "a.b.c.json" becomes "a.b.c".
        // The directory must hold a file whose name has three or more parts, or an
        // ArrayIndexOutOfBoundsException ends the run.
        String[] jsonFilenameSplit = jsonDirectory.listFiles()[0].getName().split("\\.");
        StringBuilder filenameBuilder = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            filenameBuilder.append(jsonFilenameSplit[i]).append(".");
        }
        // Drops the dot appended after the third part.
        filenameBuilder.setLength(filenameBuilder.length() - 1);
        filename = filenameBuilder.toString();
        // Opens the client lazily, only when none was injected. Connection failures are rethrown
        // as IllegalStateException, so main exits with -101.
        if (websocketClient == null) {
            try {
                websocketClient = new WebSocketCqlClient<>(WEBSOCKET_SERVER_URI, new AnansiNodeFactory(), new AnansiRelationshipFactory());
                LOG.info("Opened websocket connection to " + WEBSOCKET_SERVER_URI);
            } catch (DeploymentException | IOException e) {
                LOG.fatal(String.format("Error establishing web socket connection to server at '%s'. Shutting down...", WEBSOCKET_SERVER_URI));
                throw new IllegalStateException(String.format("Error establishing web socket connection to server at '%s'. Shutting down...", WEBSOCKET_SERVER_URI));
            }
        }
        // An injected database is used as is; otherwise a throwaway embedded one is created under
        // the temp directory.
        if (graphDb == null) startupNeo4j();
        // Matches Client <-ReportsOn- DataSource (by collection, document type and file name)
        // -Contains-> DocumentSection (by data domain and file name) -Contains-> Sentence. It
        // returns one row per sentence: the internal ids of the client, data source and section,
        // plus the sentence's SentenceId property.
        String cql = "MATCH(c:" + NodeType.Client + ")<-[:" + RelationshipType.ReportsOn + "]-(d:" + NodeType.DataSource + "{" +
                Property.DocumentCollection + ": $" + Property.DocumentCollection + ", " + Property.DocumentType + ": $" + Property.DocumentType + ", " + Property.Filename + ": $" + Property.Filename + "})" +
                "-[:" + RelationshipType.Contains + "]->(ds:" + NodeType.DocumentSection + "{" +
                Property.DataDomain + ": $" + Property.DataDomain + ", " + Property.Filename + ": $" + Property.Filename + "})" +
                "-[:" + RelationshipType.Contains + "]->(s:" + NodeType.Sentence + ") RETURN ID(c) AS clientNodeId, ID(d) AS dataSourceNodeId, " +
                "ID(ds) as documentSectionNodeId, s." + Property.SentenceId + " as " + Property.SentenceId;
        // Parameter names are the enum names, matching the $-placeholders built from the same
        // Property constants in the query text.
        Map<String, Object> cqlProperties = new HashMap<>();
        cqlProperties.put(Property.DocumentCollection.name(), documentCollection);
        cqlProperties.put(Property.DocumentType.name(), documentType.name());
        cqlProperties.put(Property.DataDomain.name(), dataDomain.name());
        cqlProperties.put(Property.Filename.name(), filename);
        GraphPropertiesQueryMessage pqMessage = new GraphPropertiesQueryMessage(cql, cqlProperties);
        pqMessage.routingLabel = NEO4J_ROUTING_LABEL;
        // A dependency handed over through configure, from a previous caller, applies to this
        // first message.
        if (dependentTransaction != null) pqMessage.dependentTransaction = dependentTransaction;
        // From here on every message depends on the one sent before it.
        dependentTransaction = pqMessage.transactionGroup;
        // Blocks until the rows are returned; each row lists values in the order of the names
        // passed to getGraphProperties below.
        QueriedGraphProperties graphProperties = websocketClient.getGraphProperties(pqMessage);
        // Maps each section node id to {clientNodeId, dataSourceNodeId, SentenceId -> HashSet of
        // sentence ids}. Rows for the same section fold into one entry.
        HashMap<Long, HashMap<String, Object>> documentSections = new HashMap<>();
        for (ArrayList<Object> props: graphProperties.getGraphProperties("clientNodeId", "dataSourceNodeId", "documentSectionNodeId", Property.SentenceId.name())) {
            // The values are cast to long, so the properties result must hold them as Long.
            long documentSectionNodeId = (long)props.get(2);
            // putIfAbsent keeps the client and data source from the first row seen for a section;
            // later rows only add sentence ids.
            documentSections.putIfAbsent(documentSectionNodeId, new HashMap<>());
            documentSections.get(documentSectionNodeId).putIfAbsent("clientNodeId", props.get(0));
            documentSections.get(documentSectionNodeId).putIfAbsent("dataSourceNodeId", props.get(1));
            documentSections.get(documentSectionNodeId).putIfAbsent(Property.SentenceId.name(), new HashSet<Long>());
            HashSet<Long> sentenceNodeIds = (HashSet<Long>)documentSections.get(documentSectionNodeId).get(Property.SentenceId.name());
            sentenceNodeIds.add((long)props.get(3));
        }
        if (TRACE) LOG.trace("Pulled " + documentSections.size() + " data sources from the gate.");
        // Gathers node ids step by step: client, data source, section, the listed sentences, and
        // their Terms and Clauses. It then optionally adds the data source's OccursOn temporal and
        // the subsumed terms, entities, cTakes nodes, linguistic events and arguments with those
        // sentence ids. It returns all these nodes and every relationship between two of them.
        // Terms and Clauses use plain MATCH, so a section whose sentences have none of either
        // yields no row.
        cql = "MATCH(c) WHERE ID(c) = $clientNodeId WITH COLLECT(ID(c)) AS nodeIds " +
                "MATCH(d) WHERE ID(d) = $dataSourceNodeId WITH nodeIds + COLLECT(ID(d)) AS nodeIds " +
                "MATCH(ds) WHERE ID(ds) = $documentSectionNodeId WITH nodeIds + COLLECT(ID(ds)) AS nodeIds " +
                "MATCH(s:" + NodeType.Sentence + ") WHERE s." + Property.SentenceId + " IN $sentenceIds WITH nodeIds + COLLECT(ID(s)) AS nodeIds " +
                "MATCH(t:" + NodeType.Term + ") WHERE t." + Property.SentenceId + " IN $sentenceIds WITH nodeIds + COLLECT(ID(t)) AS nodeIds " +
                "MATCH(c:" + NodeType.Clause + ") WHERE c." + Property.SentenceId + " IN $sentenceIds WITH nodeIds + COLLECT(ID(c)) AS nodeIds " +
                "OPTIONAL MATCH(d)-[:" + RelationshipType.OccursOn + "]->(docDate:" + EntityLabel.Temporal + ") WHERE ID(d) = $dataSourceNodeId WITH nodeIds + COLLECT(ID(docDate)) AS nodeIds " +
                "OPTIONAL MATCH(e:" + NodeType.SubsumedTerm + ") WHERE e." + Property.SentenceId + " IN $sentenceIds WITH nodeIds + COLLECT(ID(e)) AS nodeIds " +
                "OPTIONAL MATCH(e:" + NodeType.Entity + ") WHERE e." + Property.SentenceId + " IN $sentenceIds WITH nodeIds + COLLECT(ID(e)) AS nodeIds " +
                "OPTIONAL MATCH(ct:" + NodeType.cTakes + ") WHERE ct." + Property.SentenceId + " IN $sentenceIds WITH nodeIds + COLLECT(ID(ct)) AS nodeIds " +
                "OPTIONAL MATCH(l:" + NodeType.LinguisticEvent + ") WHERE l." + Property.SentenceId + " IN $sentenceIds WITH nodeIds + COLLECT(ID(l)) AS nodeIds " +
                "OPTIONAL MATCH(a:" + NodeType.Argument + ") WHERE a." + Property.SentenceId + " IN $sentenceIds WITH nodeIds + COLLECT(ID(a)) AS nodeIds " +
                "MATCH(n) WHERE ID(n) IN nodeIds WITH COLLECT(n) AS nodes, nodeIds " +
                "MATCH(a)-[r]->(b) " +
                "WHERE ID(a) IN nodeIds AND ID(b) IN nodeIds " +
                "RETURN nodes, COLLECT(r) AS rels";
        // Each section is analysed on its own; performTemporalAnalysis empties the working
        // collections before the next iteration.
        for (Map.Entry<Long, HashMap<String, Object>> entry: documentSections.entrySet()) {
            if (TRACE) LOG.trace("Fetching graph for documentSection node " + entry.getKey());
            cqlProperties.clear();
            cqlProperties.put("clientNodeId", entry.getValue().get("clientNodeId"));
            cqlProperties.put("dataSourceNodeId", entry.getValue().get("dataSourceNodeId"));
            cqlProperties.put("documentSectionNodeId", entry.getKey());
            // The sentence ids are copied from the HashSet into a primitive long array for the
            // $sentenceIds parameter. index starts at -1 because it is incremented before each
            // write.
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
            // Pulls the section subgraph into the embedded database as an offline graph that the
            // analysis edits locally.
            graph = websocketClient.getOfflineGraph(qMessage, graphDb, new AnansiNodeFactory(), new AnansiRelationshipFactory());
            if (TRACE) LOG.trace("Got graph for data source node " + entry.getKey() + ": " + graph);
            // First pass: dates, durations and relations from normalized temporal expressions,
            // written into the offline graph.
            performTemporalAnalysis(graph);
            // The synchronization message carries its own transaction group, which becomes the
            // dependency of the refetch below.
            GraphSynchronizationMessage sMessage = graph.synchronizeToOnlineGraph();
            sMessage.routingLabel = NEO4J_ROUTING_LABEL;
            dependentTransaction = sMessage.transactionGroup;
            websocketClient.synchronizeToOnlineGraph(sMessage);
            // The offline copy is emptied and fetched again, so the second pass sees the
            // properties and relationships the first pass just synchronized.
            graph.clearOfflineGraph();
            qMessage = new GraphQueryMessage(cql, cqlProperties);
            qMessage.routingLabel = NEO4J_ROUTING_LABEL;
            qMessage.dependentTransaction = dependentTransaction;
            graph = websocketClient.getOfflineGraph(qMessage, graphDb, new AnansiNodeFactory(), new AnansiRelationshipFactory());
            if (TRACE) LOG.trace("Got graph for data source node " + entry.getKey() + ": " + graph);
            // Second pass order: TemporalOffset marks on nominal events, on temporals and on
            // verbal events come first. performTemporalFlow reads the temporals' TemporalOffset
            // and the StartDate and EndDate the first pass wrote.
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
        // Only resources this instance created are released; injected ones are left to their
        // owner.
        if (graphDbms != null) {
            shutdownNeo4j();
            websocketClient.shutdown();
        }
        return dependentTransaction;
    }

    // maps event node ID to the date of its document
    private final Map<Long, LocalDate> documentDates = new HashMap<Long, LocalDate>();
    // A list of the event and temporal properties needed for recording analysis to graph
    // Each element of this List is one Map containing properties for one event and at most one temporal
    private final ArrayList<Map<String,Object>> eventTemporalPropertiesCollection = new ArrayList<>();
    // maps event node ID to its date data
    private final Map<Long,String> setEventData = new HashMap<Long,String>();
    // List of event node IDs that start at the present (document date) time
    private final ArrayList<Long> eventsStartingAtPresent = new ArrayList<>();
    // List of event node IDs that end at the present (document date) time
    private final ArrayList<Long> eventsEndingAtPresent = new ArrayList<>();
    // Map of event node IDs with their start date
    private final Map<Long, LocalDate> eventStartDates = new HashMap<Long, LocalDate>();
    // Map of event node IDs with their end dates
    private final Map<Long, LocalDate> eventEndDates = new HashMap<Long, LocalDate>();
    // Map of event ID to its start date and its duration
    private final Map<Long, Pair<LocalDate, String>> eventStartAndDurations = new HashMap<Long, Pair<LocalDate, String>>();
    // List of pairs of event ID's with the relationship between them
    private final ArrayList<Pair<Pair<Long, Long>, TemporalRelationship>> eventRelations = new ArrayList<Pair<Pair<Long, Long>, TemporalRelationship>>();
    // List of pairs of event ID's that are linked with a temporal relationship
    private final ArrayList<Pair<Pair<Long, Long>, TemporalRelationship>> eventTemporalRelations = new ArrayList<Pair<Pair<Long, Long>, TemporalRelationship>>();
    // List of pairs of event ID's that are linked with a relationship
        // and a duration
    private final ArrayList<Pair<Pair<Long, Long>, Pair<TemporalRelationship,String>>> eventRelationsWithDuration =
        new ArrayList<Pair<Pair<Long, Long>, Pair<TemporalRelationship,String>>>();
    // Maps a temporal/event id to its TemporalRelationship to the document date/time
    private final Map<Long, TemporalRelationship> documentTlinks = new HashMap<Long, TemporalRelationship>();
    // Maps a temporal/event id to its duration
    private final Map<Long, String> eventDurations = new HashMap<Long, String>();
    // List of event node ID pairs whose start dates are synchronized
    private final ArrayList<Pair<Long,Long>> synchronizedStartDates = new ArrayList<Pair<Long,Long>>();
    // List of event node ID pairs whose end dates are synchronized
    private final ArrayList<Pair<Long,Long>> synchronizedEndDates = new ArrayList<Pair<Long,Long>>();
    // List of event pairs <id,id> where the end date of the first event is tied to the start date of the second
    private final ArrayList<Pair<Long,Long>> synchronizedEndStartDates = new ArrayList<Pair<Long,Long>>();
    // List of event pairs <id,id> where the start date of the first event is tied to the end date of the second
    private final ArrayList<Pair<Long,Long>> synchronizedStartEndDates = new ArrayList<Pair<Long,Long>>();
	
    /**
     * Runs the first pass over one section's offline graph. It walks data source, section,
     * sentence and LinguisticEvent nodes, recording document dates, client birth dates and
     * clause-linked events. Each event, with each of its OccursOn temporals, is flattened into
     * eventTemporalPropertiesCollection. It then runs the analysis steps in a fixed order, writes
     * the results and clears every working collection.
     */
    private void performTemporalAnalysis(OfflineGraph<AnansiNode, AnansiRelationship> graph) {

        // First, collect all events from the graph.
        ArrayList<AnansiNode> eventNodes = new ArrayList<AnansiNode>();
        // Maps an event id to the birth date of a linked client. It is filled from the CQL query
        // first and may be overwritten by a subject argument's client below.
        Map<Long,LocalDate> eventClientDobs = new HashMap<Long,LocalDate>();
        // Maps an event id to a list of (related event id, enhanced++ label such as
        // "advcl_after"); makeIntrasententialRelations consumes it.
        Map<Long,ArrayList<Pair<Long,String>>> eventClauseRels = new HashMap<>();

        // Walk data source -> document section -> sentence -> event
        for (AnansiNode dataSourceNode: graph.getNodes(NodeType.DataSource)) {
            for (final AnansiRelationship dRel :
                    graph.getRelationships(dataSourceNode, RelationshipType.Contains,
                    Direction.Outgoing, NodeType.DocumentSection)) {
                AnansiNode documentSectionNode = graph.getNode(dRel.getEndNodeId());
                for (final AnansiRelationship rel :
                     graph.getRelationships(documentSectionNode, RelationshipType.Contains,
                     Direction.Outgoing, NodeType.Sentence)) {
                    AnansiNode sentenceNode = graph.getNode(rel.getEndNodeId());
                    
                    if (TRACE) LOG.trace("Found sentence " + sentenceNode.getId() + " of document section " + documentSectionNode.getId() + " " + sentenceNode.getText());
                
                    // Get all EVENT nodes connected to this sentence
                    for (final AnansiRelationship sentRel :
                            graph.getRelationships(sentenceNode, RelationshipType.Contains,
                            Direction.Outgoing, NodeType.LinguisticEvent)) {
                        // An event contained by more than one sentence is visited, and listed,
                        // once per sentence.
                        AnansiNode eventNode = graph.getNode(sentRel.getEndNodeId());

                        // Add the event node to the list
                        eventNodes.add(eventNode);
                        
                        if (TRACE) LOG.trace("\tFound event node " + eventNode);
                        
                        // Get the date of the document and associate it with the event node.
                        // For Chronos documents the date is taken from the DocumentSection node,
                        // otherwise from the DataSource node.
                        documentDates.put(eventNode.getId(),
                            (this.documentType == DocumentType.Chronos)?
                                ((LocalDate)documentSectionNode.getProperty(GraphSchema.Property.DocumentDate)) :
                                ((LocalDate)dataSourceNode.getProperty(GraphSchema.Property.DocumentDate))
                        );
                        
                        // Now grab the DOB of the client, if there is one: the client of an
                        // argument with a semantic role on this event or on an event related to it.
                        String cql = "MATCH(c:" + NodeType.Client + ")<-[:" + RelationshipType.IsClient + "]-" +
                                "(a:" + NodeType.Argument + ")" +
                                "-[:" + RelationshipType.SemanticRole + "]->" +
                                "(m:" + NodeType.LinguisticEvent + ")" +
                                "-[r]-" +
                                "(l:" + NodeType.LinguisticEvent + ")" +
                                " WHERE(ID(m) = $eventNodeId OR ID(l) = $eventNodeId) AND TYPE(r) IN " + 
                                "[\"" + GraphSchema.RelationshipType.EventRelation + "\", " + 
                                       "\"" + GraphSchema.RelationshipType.SemanticRole + "\"]" +
                                " RETURN c." + Property.dateOfBirth + " AS " + Property.dateOfBirth;
                            
                        // Parameter for the query above, which runs against the offline graph, not
                        // the online one.
                        Map<String, Object> props = new HashMap<>();
                        props.put("eventNodeId", eventNode.getId());

                        // Execute the query and find the "dateOfBirth" in the results
                        for (Map<String,Object> gProperty : graph.getProperties(cql, props)) {
                            // The first row with a non-null birth date wins and the loop stops
                            // there.
                            if (gProperty.get(Property.dateOfBirth.name()) != null) {
                                LocalDate clientDob = (LocalDate)gProperty.get(Property.dateOfBirth.name());
                                eventClientDobs.put(eventNode.getId(), clientDob);
                                if (TRACE) LOG.trace("\t\tGot client DOB " + clientDob);
                                break;
                            }
                        }

                        // Also look at incoming semantic-role links to this event and find
                        // the subject of that role. If there's a client related to that node, it's
                        // the DOB we want.
                        for (final AnansiRelationship eRel : graph.getRelationships(eventNode, RelationshipType.SemanticRole,
                                Direction.Incoming)) {
                            if (TRACE) LOG.trace("\t\tEvent has argument " + graph.getNode(eRel.getStartNodeId()));
                            // Only incoming SemanticRole links whose SyntacticCategory text equals
                            // SUBJECT qualify.
                            if (eRel.hasProperty(Property.SyntacticCategory) && eRel.getProperty(Property.SyntacticCategory).toString().equals(Annotations.SyntacticCategory.SUBJECT.name())) {
                                // This is a subject
                                AnansiNode subjectNode = graph.getNode(eRel.getStartNodeId());
                                if (TRACE) LOG.trace("\t\tIts a subject!");
                                // If the subject has a related client node, then take its
                                // DOB property.
                                if (graph.hasRelationship(subjectNode, RelationshipType.IsClient, Direction.Outgoing)) {
                                    // Only the subject's first outgoing IsClient link is followed.
                                    AnansiNode clientNode = graph.getNode(graph.getFirstRelationship(subjectNode, RelationshipType.IsClient, Direction.Outgoing).getEndNodeId());
                                    if (TRACE) LOG.trace("\t\tIts the client!!");
                                    if (clientNode.hasProperty(Property.dateOfBirth)) {
                                        // Replaces any date found by the query, and a later
                                        // subject with a birth date replaces an earlier one.
                                        eventClientDobs.put(eventNode.getId(), (LocalDate)clientNode.getProperty(Property.dateOfBirth));  
                                        if (TRACE) LOG.trace("\t\tGot client " + clientNode.getProperty(Property.clientKey).toString() + " dob: " + clientNode.getProperty(Property.dateOfBirth));
                                    }
                                }
                            }
                        }

                        // For each clause containing the event, this follows the clause's outgoing
                        // ClauseRelation links that carry an enhanced++ label to the events inside
                        // the child clause.
                        for (final AnansiRelationship eRel : graph.getRelationships(eventNode, RelationshipType.Contains,
                                Direction.Incoming, NodeType.Clause)) {
                            AnansiNode clauseNode = graph.getNode(eRel.getStartNodeId());
                            if (TRACE) LOG.trace("\t\tThis event is in clause " + clauseNode);
                            for (final AnansiRelationship cRel : graph.getRelationships(clauseNode, RelationshipType.ClauseRelation,
                                    Direction.Outgoing)) {
                                // Is this clause relationship from enhanced++ dependencies?
                                if (cRel.hasProperty(Property.EnhancedPlusPlusDependency))
                                {
                                    // If so, get the child clause node.
                                    AnansiNode relatedClauseNode = graph.getNode(cRel.getEndNodeId());
                                    if (TRACE) LOG.trace("\t\t\tIts related to clause " + relatedClauseNode );
                                    // And grab the child's event node.
                                    for (final AnansiRelationship ccRel : graph.getRelationships(relatedClauseNode, RelationshipType.Contains,
                                            Direction.Outgoing, NodeType.LinguisticEvent)) {
                                        // Add it to the map eventClauseRels.
                                        eventClauseRels.putIfAbsent(eventNode.getId(), new ArrayList<>());
                                        // Stores the raw enhanced++ label;
                                        // makeIntrasententialRelations later strips its dependency
                                        // prefix to get the connecting word.
                                        eventClauseRels.get(eventNode.getId()).add(new Pair(ccRel.getEndNodeId(), cRel.getProperty(Property.EnhancedPlusPlusDependency).toString()));
                                        if (TRACE) LOG.trace("\t\t\tAdded related event " + ccRel.getEndNodeId() + " with rel " + cRel.getProperty(Property.EnhancedPlusPlusDependency));
                                    }
                                }
                            }
                        }                        
                    }
                }
            }
        }

        // Sort the events
        Collections.sort(eventNodes);

        // The count includes repeats of events reached through several sentences.
        if (TRACE) LOG.trace("Found " + eventNodes.size() + " events in this document section.");

        // Now for each event, see if there's an OccursOn temporal relation. If so,
        // add all of these to a map. Also, count how many total are found.
        Map<AnansiNode,ArrayList<AnansiNode>> temporalNodes = new HashMap<AnansiNode,ArrayList<AnansiNode>>();
        // Used only for the trace summary.
        int temporalNodeCount = 0;
        for (AnansiNode eventNode: eventNodes) {
            for (final AnansiRelationship rel : graph.getRelationships(eventNode,
                     RelationshipType.OccursOn,Direction.Outgoing, GraphSchema.EntityLabel.Temporal)) {
                AnansiNode temporalNode = graph.getNode(rel.getEndNodeId());
                // Keyed by the node object, so each event gets one list however many OccursOn
                // temporals it has.
                if (!temporalNodes.containsKey(eventNode)) {
                    temporalNodes.put(eventNode, new ArrayList<AnansiNode>());
                }
                temporalNodes.get(eventNode).add(temporalNode);
                temporalNodeCount++;
                if (TRACE) LOG.trace("Found temporal node " + temporalNode + " for event node " + eventNode);
            }
            
            if (TRACE) LOG.trace("Found " + ((temporalNodes.containsKey(eventNode))?temporalNodes.get(eventNode).size():0) + " temporals for event " + eventNode.getId());
        }
            
        if (TRACE) LOG.trace("Total of " + temporalNodeCount + " total temporals for all " + eventNodes.size() + " events.");
        
        // Now we have a list of all the temporal nodes associated with each event
        // and a map that associates each event node with the list of temporal nodes.
        // Iterate through all the events and collect a map of properties for each
        // event and each of its temporal nodes.
        for (AnansiNode eventNode: eventNodes) {
            // An event with no temporal still gets one map, without "tId". Later steps use the
            // presence of "tId" to tell the two kinds apart.
            if (!temporalNodes.containsKey(eventNode)) {
                // This means this event has no temporal node.
                Map<String, Object> eventProperties = new HashMap<>();
                eventProperties.put("eventNodeId", eventNode.getId());
                // eventBegin here, and sentenceBegin below, hold whatever type the Begin property
                // has, whereas the other branch stores sentenceBegin as a long. findLinkedEvent
                // and makeEventLinksToDocumentTemporal accept Integer or Long;
                // findLinkedEventWithYear casts straight to long.
                eventProperties.put("eventBegin", eventNode.getProperty(GraphSchema.Property.Begin));
                if(eventNode.hasProperty(GraphSchema.Property.EventAspect))
                {
                    eventProperties.put(GraphSchema.Property.EventAspect.name(), eventNode.getProperty(GraphSchema.Property.EventAspect));
                }
                if(eventNode.hasProperty(GraphSchema.Property.VerbTime))
                {
                    eventProperties.put(GraphSchema.Property.VerbTime.name(), eventNode.getProperty(GraphSchema.Property.VerbTime));
                }
                // If there is a DOB, grab it.
                if (eventClientDobs.containsKey(eventNode.getId())) {
                    eventProperties.put(Property.dateOfBirth.name(), eventClientDobs.get(eventNode.getId()));
                }
                // If this event has related events, grab them.
                if (eventClauseRels.containsKey(eventNode.getId()) && !eventClauseRels.get(eventNode.getId()).isEmpty()) {
                    // The map stores the same list object, so every map of one event shares it.
                    eventProperties.put("relatedEvent", eventClauseRels.get(eventNode.getId()));
                }
                // If there is an event type, add it.
                if (eventNode.hasProperty(GraphSchema.Property.EventType)) {
                    eventProperties.put(GraphSchema.Property.EventType.name(), eventNode.getProperty(GraphSchema.Property.EventType));
                }
                
                
                // Get the containing sentence and add its beginning offset.
                for (final AnansiRelationship sentRel :
                        graph.getRelationships(eventNode, RelationshipType.Contains,
                        Direction.Incoming, NodeType.Sentence)) {
                        // Only the first containing sentence is used; with none, the map gets no
                        // sentenceBegin entry.
                        AnansiNode sentenceNode = graph.getNode(sentRel.getStartNodeId());
                        eventProperties.put("sentenceBegin", sentenceNode.getProperty(GraphSchema.Property.Begin));
                    break;
                }
                eventTemporalPropertiesCollection.add(eventProperties);
            } else {
                // Sort the array of temporal nodes for this event
                Collections.sort(temporalNodes.get(eventNode));
                // Even if this event has a temporal node, it may not have eType or eAspect.
                // The other event properties I'll take from the temporal node.
                long sentenceBegin = -1;
                // Get the sentence begin offset (assuming there is one).
                // We only need one.
                for (final AnansiRelationship sentRel :
                        graph.getRelationships(eventNode, RelationshipType.Contains,
                        Direction.Incoming, NodeType.Sentence)) {
                        // sentenceBegin stays -1 when the event has no containing sentence.
                        AnansiNode sentenceNode = graph.getNode(sentRel.getStartNodeId());
                        sentenceBegin = sentenceNode.getBegin();
                    break;
                }

                // Event properties are copied into every map, so an event with three temporals
                // contributes three maps that differ only in their temporal fields. Several later
                // steps therefore visit the same event more than once.
                for (AnansiNode temporalNode: temporalNodes.get(eventNode)) {
                    Map<String, Object> eventProperties = new HashMap<>();
                    eventProperties.put("eventNodeId", eventNode.getId());
                    eventProperties.put("eventBegin", eventNode.getProperty(GraphSchema.Property.Begin));
                    eventProperties.put("sentenceBegin", sentenceBegin);
                    if (eventNode.hasProperty(GraphSchema.Property.EventType)) {
                        eventProperties.put(GraphSchema.Property.EventType.name(), eventNode.getProperty(GraphSchema.Property.EventType));
                    }
                    if(eventNode.hasProperty(GraphSchema.Property.EventAspect))
                    {
                        eventProperties.put(GraphSchema.Property.EventAspect.name(), eventNode.getProperty(GraphSchema.Property.EventAspect));
                    }
                    if(eventNode.hasProperty(GraphSchema.Property.VerbTime))
                    {
                        eventProperties.put(GraphSchema.Property.VerbTime.name(), eventNode.getProperty(GraphSchema.Property.VerbTime));
                    }
                    if (temporalNode.hasProperty(GraphSchema.Property.NormalizedNER)) {
                        eventProperties.put(GraphSchema.Property.NormalizedNER.name(), temporalNode.getProperty(GraphSchema.Property.NormalizedNER));
                    }
                    if (temporalNode.hasProperty(GraphSchema.Property.TemporalAdverb)) {
                        eventProperties.put(GraphSchema.Property.TemporalAdverb.name(), temporalNode.getProperty(GraphSchema.Property.TemporalAdverb));
                    }
                    if (temporalNode.hasProperty(GraphSchema.Property.Text)) {
                        eventProperties.put(GraphSchema.Property.Text.name(), temporalNode.getProperty(GraphSchema.Property.Text));
                    }
                    if (temporalNode.hasProperty(GraphSchema.Property.NamedEntity)) {
                        eventProperties.put(GraphSchema.Property.NamedEntity.name(), temporalNode.getProperty(GraphSchema.Property.NamedEntity));
                    }                    
                    // "tId" marks the map as an event-temporal pair. It is the temporal node id
                    // used for OccursOn links and for temporal-to-temporal relations.
                    eventProperties.put("tId",temporalNode.getId());
                    eventProperties.put("temporalBegin", temporalNode.getProperty(GraphSchema.Property.Begin));
                    // If there is a DOB, grab it.
                    if (eventClientDobs.containsKey(eventNode.getId())) {
                        eventProperties.put(Property.dateOfBirth.name(), eventClientDobs.get(eventNode.getId()));
                    }
                    // If this event has related events, grab them.
                    if (eventClauseRels.containsKey(eventNode.getId()) && !eventClauseRels.get(eventNode.getId()).isEmpty()) {
                        eventProperties.put("relatedEvent", eventClauseRels.get(eventNode.getId()));
                    }
                    
                    // eventProperties only has information for one temporal node associated
                    // with this event, so add it to the collection of all the event
                    // and temporal properties used by the later steps
                    this.eventTemporalPropertiesCollection.add(eventProperties);
                }
            }
        }
        if (TRACE) {
            LOG.trace("Here is the content of eventTemporalPropertiesCollection("+this.eventTemporalPropertiesCollection.size()+
                    " elements):");
            for (Map<String,Object> eventTemporalProperties : this.eventTemporalPropertiesCollection) {
                LOG.trace(eventTemporalProperties);
            }
        }
        

        // Now go through the list of event properties and see what we can determine
        // about their temporal ordering.
        fillInTemporalInfo();
        // The order matters. fillInTemporalInfo has already rewritten the NormalizedNER values
        // this step parses. This step fills the date maps and some relations, and
        // makeRelationsBetweenEvents adds clause-based relations. linkTimes turns relations into
        // date synchronizations; useDurationsToMakeEndDates reads starts resolved through them,
        // and the last step only adds document links still absent.
        addTimesToEvents();
        makeRelationsBetweenEvents();
        // Must follow both relation producers, because it reads eventRelations and
        // eventRelationsWithDuration as they stand at this point.
        linkTimes();
        useDurationsToMakeEndDates();
        // Uses putIfAbsent, so document links already set by addTimesToEvents take precedence over
        // verb-time defaults.
        makeEventLinksToDocumentTemporal();
        
        // Fill documentTlinks with the temporal nodes whose normalized value refers to
        // the present, past or future, and their relationship to the document date.
        for (Map<String,Object> eventTemporalProperties : this.eventTemporalPropertiesCollection) {

            // Keys added here are temporal node ids, not event ids, so documentTlinks holds both
            // kinds. put replaces any earlier link for the same id.
            if (eventTemporalProperties.containsKey("tId") && eventTemporalProperties.containsKey(GraphSchema.Property.NormalizedNER.name())) {
                long temporalNodeId = (long)(eventTemporalProperties.get("tId"));
                String normalizedNer = eventTemporalProperties.get(GraphSchema.Property.NormalizedNER.name()).toString();
                // The tests are ordered, so a value containing both PRESENT_REF and PAST_REF gets
                // IS_INCLUDED.
                if (normalizedNer.contains("PRESENT_REF")) {
                    documentTlinks.put(temporalNodeId,  TemporalRelationship.IS_INCLUDED);
                    if (TRACE) LOG.trace("Added temporal "+temporalNodeId+" WITH A PRESENT_REF to documentTlinks with "
                             + "IS_INCLUDED");
                } else if (normalizedNer.contains("PAST_REF")) {
                    documentTlinks.put(temporalNodeId, TemporalRelationship.BEFORE);
                    if (TRACE) LOG.trace("Added temporal "+temporalNodeId+" WITH A PAST_REF to documentTlinks with "
                             + "BEFORE");
                } else if (normalizedNer.contains("FUTURE_REF")) {
                    documentTlinks.put(temporalNodeId, TemporalRelationship.AFTER);
                    if (TRACE) LOG.trace("Added temporal "+temporalNodeId+" WITH A FUTURE_REF to documentTlinks with "
                             + "AFTER");
                }
            }
        }

        // Runs after the document links and after linkTimes, so the temporal-to-temporal relations
        // it adds reach the writer but play no part in date synchronization.
        linkTemporalsToOneAnother();
  
        // Write the results of the analysis to the graph
        writeTemporalAnalysisToGraph();
        
        // Empty the working structures for the next run
        
        // clear the map of document dates
        documentDates.clear();
        
        // These fields live on the instance and are reused for the next section, so everything
        // filled during this run is emptied here before analyze moves on.
        setEventData.clear();
        
        eventStartAndDurations.clear();
        
        // Reset list of event nodes that start and end at the present (document date) time
        eventsStartingAtPresent.clear();
        eventsEndingAtPresent.clear();
        
        // Reset the maps of event node ID's to their start and end dates.
        eventStartDates.clear();
        eventEndDates.clear();
        eventStartAndDurations.clear();
        
        // Reset the list of related event IDs
        eventRelations.clear();
        
        // Reset the list of event IDs that have a temporal relation
        eventTemporalRelations.clear();
        
        // Reset the list of event IDs that have a relation with a duration
        eventRelationsWithDuration.clear();
        
        // Remove all links between a temporal/event and the document date
        documentTlinks.clear();
        
        // Reset the map of event nodes with temporal durations
        eventDurations.clear();
        
        // Reset the list of event pairs with synchronized start dates
        synchronizedStartDates.clear();
        
        // Reset the list of event pairs with synchronized end dates
        synchronizedEndDates.clear();
        
        // Reset the list of start-to-end synchronized event pairs
        synchronizedStartEndDates.clear();
        
        // Reset the list of end-to-start synchronized event pairs
        synchronizedEndStartDates.clear();
        
        // Clear the array that held the temporal info
        eventTemporalPropertiesCollection.clear();
    }

    /**
     * Marks Temporal nodes with a TemporalOffset. For each temporal it collects its terms,
     * expanding compound and subsumed terms to the compound's parts, and takes the first adjective
     * or adverb whose lemma TemporalExpressions maps to an Offset. A temporal that is not DATE is
     * also relabelled as a DATE timex, with "OFFSET " or "OFFSET -" put before its NormalizedNER.
     * If no term yields an offset, the adverb "during" alone gives Earlier.
     */
    private void applyTemporalOffsetsToTemporals() {

        if (DEBUG) LOG.debug("Applying temporal offsets to event temporals...");

        // The label lets the term loop move to the next temporal as soon as one offset is applied,
        // so at most one term counts per temporal.
        temporalIterator:
        for (AnansiNode temporal : graph.getNodes(EntityLabel.Temporal)) {
            // Created per temporal, so values from the previous temporal do not carry over into
            // this one.
            Map<Enum, Object> props = new HashMap<>();

            // Collect the terms that make up this temporal, expanding compound and subsumed terms
            HashSet<AnansiNode> terms = new HashSet<>();
            // Terms point at the temporal through ElementOf; the HashSet drops terms reached
            // through more than one path.
            for (AnansiRelationship rel : graph.getRelationships(temporal, RelationshipType.ElementOf, Direction.Incoming)) {

                AnansiNode term = graph.getNode(rel.getStartNodeId());

                if (term.hasLabel(NodeType.CompoundTerm)) {
                    for (AnansiRelationship r : graph.getRelationships(term, RelationshipType.Contains, Direction.Outgoing))
                        terms.add(graph.getNode(r.getEndNodeId()));
                } else if (term.hasLabel(NodeType.SubsumedTerm)) {

                    // A subsumed term is replaced by all parts of the compound term that contains
                    // it, found through its first incoming Contains from a CompoundTerm.
                    AnansiNode compoundTerm = graph.getNode(
                            graph.getFirstRelationship(
                                    term,
                                    RelationshipType.Contains,
                                    Direction.Incoming,
                                    NodeType.CompoundTerm
                            ).getStartNodeId()
                    );

                    for (AnansiRelationship r : graph.getRelationships(compoundTerm, RelationshipType.Contains, Direction.Outgoing))
                        terms.add(graph.getNode(r.getEndNodeId()));
                } else {
                    terms.add(term);
                }
            }

            for (AnansiNode term : terms) {

                // Only adjectives and the adverb tags RB, RBR and RBS are checked for an offset
                // word.
                if (!(PartOfSpeech.IsAdjective(term) || term.getPoS() == PartOfSpeech.RB || term.getPoS() == PartOfSpeech.RBR || term.getPoS() == PartOfSpeech.RBS))
                    continue;

                Offset offset = TemporalExpressions.FindOffsetFromLemma(term.getLemma());

                if (offset == null)
                    continue;

                if (TRACE) LOG.trace("\t\tThe lemma of " + term + " is " + offset);
                props.put(Property.TemporalOffset, offset.name());

                // Example: a non-DATE temporal with NormalizedNER "P2D" and an Earlier term
                // becomes DATE, with NormalizedNER and TimexText both "OFFSET -P2D"; with Later
                // they become "OFFSET P2D". A temporal already typed DATE keeps its NormalizedNER
                // and only gains TemporalOffset.
                if (temporal.getNamedEntity() != NamedEntity.DATE) {
                    // Make this effectively a DATE timex
                    props.put(Property.NamedEntity, NamedEntity.DATE.toString());
                    props.put(Property.TimexType, NamedEntity.DATE.toString());

                    if (temporal.hasProperty(Property.NormalizedNER)) {
                        // Put the offset in front of the existing normalizedNER
                        props.put(
                                Property.NormalizedNER,
                                "OFFSET " + (offset == Offset.Earlier ? "-" : "") + temporal.getProperty(Property.NormalizedNER).toString()
                        );
                        props.put(
                                Property.TimexText,
                                "OFFSET " + (offset == Offset.Earlier ? "-" : "") + temporal.getProperty(Property.NormalizedNER).toString()
                        );
                    }
                }

                // Writes to the offline graph only; analyze synchronizes after the second pass.
                graph.setNodeProperties(temporal, props);
                if (TRACE) LOG.trace("\t\tApplied temporal offset " + offset + " to temporal " + temporal);
                continue temporalIterator;
            }

            // Reached only when no term produced an offset.
            if (temporal.hasProperty(Property.TemporalAdverb)) {
                switch (temporal.getProperty(Property.TemporalAdverb).toString()) {
                    // Only "during" is handled; any other adverb leaves the temporal without an
                    // offset.
                    case "during":
                        props.put(Property.TemporalOffset, Offset.Earlier.name());
                        graph.setNodeProperties(temporal, props);
                        if (TRACE) LOG.trace("\t\tApplied temporal offset Earlier to temporal " + temporal);
                        break;
                }
            }
        }
    }

    /**
     * Marks nominal events (VerbTime Nominal) with a TemporalOffset taken from an adjective in the
     * term that predicates the event, checking each part of a compound term. Every qualifying
     * adjective writes the property again, so the last one found wins.
     */
    private void applyTemporalOffsetsToNominals() {

        if (DEBUG) LOG.debug("Applying temporal offsets to nominal events...");

        // Shared across all events. It only ever holds the TemporalOffset key, whose value is
        // replaced before each write.
        Map<Enum, Object> props = new HashMap<>();

        for (AnansiNode event : graph.getNodes(NodeType.LinguisticEvent)) {

            if (event.hasProperty(Property.VerbTime) && event.getProperty(Property.VerbTime).toString().equals(VerbTime.Nominal.name())) {

                if (TRACE) LOG.trace("\tChecking nominal event " + event + " for temporal offset...");

                // Predicating terms point at the event through incoming EventPredicate
                // relationships.
                for (AnansiRelationship rel : graph.getRelationships(event, RelationshipType.EventPredicate, Direction.Incoming)) {

                    AnansiNode term = graph.getNode(rel.getStartNodeId());
                    if (term.hasLabel(NodeType.CompoundTerm)) {
                        for (AnansiRelationship r : graph.getRelationships(term, RelationshipType.Contains, Direction.Outgoing)) {

                            AnansiNode subTerm = graph.getNode(r.getEndNodeId());

                            // Inside a compound, only adjective parts with an offset lemma count;
                            // other parts are skipped.
                            if (!PartOfSpeech.IsAdjective(subTerm))
                                continue;

                            Offset offset = TemporalExpressions.FindOffsetFromLemma(subTerm.getLemma());

                            if (offset == null)
                                continue;

                            if (TRACE) LOG.trace("\t\tThe lemma of subterm " + subTerm + " is " + offset);
                            props.put(Property.TemporalOffset, offset.name());
                            graph.setNodeProperties(event, props);
                        }
                    } else if (!PartOfSpeech.IsAdjective(term))
                        continue;
                    else {
                        // A plain term must itself be an adjective whose lemma maps to an offset.
                        Offset offset = TemporalExpressions.FindOffsetFromLemma(term.getLemma());

                        if (offset == null)
                            continue;

                        if (TRACE) LOG.trace("\t\tThe lemma of " + term + " is " + offset);
                        props.put(Property.TemporalOffset, offset.name());
                        graph.setNodeProperties(event, props);
                    }
                }
            }
        }
    }

    /**
     * Finds an offset for an event or term. A node with incoming EventPredicate links recurses
     * into each predicating term and returns the first offset found. A node without such links
     * checks its advmod dependents for a lemma TemporalExpressions maps to an Offset. Returns null
     * when nothing matches.
     */
    private Offset findTemporalOffset(AnansiNode node) {
        if (graph.hasRelationship(node, RelationshipType.EventPredicate, Direction.Incoming)) {
            for (AnansiRelationship rel : graph.getRelationships(node, RelationshipType.EventPredicate, Direction.Incoming)) {
                AnansiNode subNode = graph.getNode(rel.getStartNodeId());
                Offset offset = findTemporalOffset(subNode);
                if (offset != null)
                    return offset;
            }
        } else {
            // Only Governs links tagged advmod are checked, in relationship order; the first
            // adverb with a known lemma decides.
            for (AnansiRelationship rel : graph.getRelationships(node, RelationshipType.Governs, Direction.Outgoing)) {
                if (rel.isDependency(DependencyRelation.advmod)) {
                    AnansiNode adverb = graph.getNode(rel.getEndNodeId());
                    Offset offset = TemporalExpressions.FindOffsetFromLemma(adverb.getLemma());
                    if (offset != null)
                        return offset;
                }
            }
        }

        return null;
    }

    /**
     * Marks every LinguisticEvent that is not nominal, including events with no VerbTime at all,
     * with the offset findTemporalOffset returns.
     */
    private void applyTemporalOffsetsToEvents() {

        if (DEBUG) LOG.debug("Applying temporal offsets to verbal events...");

        Map<Enum, Object> props = new HashMap<>();

        for (AnansiNode event : graph.getNodes(NodeType.LinguisticEvent)) {

            // Nominal events are handled by applyTemporalOffsetsToNominals instead.
            if (event.hasProperty(Property.VerbTime) && event.getProperty(Property.VerbTime).toString().equals(VerbTime.Nominal.name()))
                continue;

            if (TRACE) LOG.trace("\tChecking verbal event " + event);

            Offset offset = findTemporalOffset(event);

            if (offset == null)
                continue;

            if (TRACE) LOG.trace("\t\tEvent " + event + " has an offset of " + offset + "!");

            props.put(Property.TemporalOffset, offset.name());
            graph.setNodeProperties(event, props);
        }
    }

    /**
     * Decides whether a normalized value is relative to a reference date, so performTemporalFlow
     * resolves it against the moving baseline. "XXXX-WE", "OFFSET P1D", "NEXT_IMMEDIATE P1W",
     * "THIS P1D" and "P3D" count as referential. "PXD", "P1X" and "2013-05-01" do not. Any value
     * starting with "T" counts.
     */
    private boolean isReferential(String normalizedNer) {
        return normalizedNer.startsWith("X") ||
                normalizedNer.startsWith("OFFSET") ||
                normalizedNer.startsWith("NEXT") ||
                normalizedNer.startsWith("T") ||
                (normalizedNer.startsWith("P") && !normalizedNer.startsWith("PX") && !normalizedNer.endsWith("X"));
    }

    /**
     * Resolves one normalized value into start and end dates relative to the current baseline. An
     * "A INTERSECT B" value takes its dates from the first part; the second part is resolved only
     * for tracing. The event's aspect then removes one side: Initiation and Reinitiation keep only
     * the start, Culmination and Termination keep only the end.
     */
    private Pair<LocalDate, LocalDate> determineTemporalReference(
            Offset offset, Aspect eventAspect, VerbTime verbTime, LocalDate tref,
            VerbTime referenceVerbTime, LocalDate referenceStartDate, LocalDate referenceEndDate,
            Pair<String, String> normalizedNer
    ) {
        if (TRACE) LOG.trace("Calculating reference dates from " + referenceStartDate + "/" + referenceEndDate + " and " + normalizedNer + (offset == null ? "" : " and offset " + offset));
        // Only the normalized value of the pair is used; the preposition in the second slot does
        // not affect the result.
        String ner = normalizedNer.getFirst();

        Pair<LocalDate, LocalDate> newDates = null;

        // Example: "XXXX-WXX-5 INTERSECT P1D" splits into "XXXX-WXX-5" and "P1D"; the whitespace
        // around INTERSECT is part of the separator.
        boolean isIntersection = ner.contains("INTERSECT");
        String[] intersection = ner.split("\\s+INTERSECT\\s+");

        if (isIntersection) {
            if (TRACE) LOG.trace("This NER is an intersection of " + intersection[0] + " and " + intersection[1]);

            // Resolve the happening portion against the reference dates
            if (TRACE) LOG.trace("\tI believe this happened on " + intersection[0] + " and lasted " + intersection[1]);
            // The happening part is resolved against the baseline, with the baseline's verb time.
            newDates = resolveNer(tref, referenceStartDate, referenceEndDate, referenceVerbTime, intersection[0], offset, verbTime);
            if (TRACE) LOG.trace("\tHappening resolved to " + newDates.getFirst() + " through " + newDates.getSecond());

            // The duration portion is resolved relative to the happening dates, but only logged
            Pair<LocalDate, LocalDate> duration = resolveNer(tref, newDates.getFirst(), newDates.getSecond(), verbTime, intersection[1], offset, verbTime);
            if (TRACE) LOG.trace("\tIf I process the duration portion, I get " + duration.getFirst() + " to " + duration.getSecond());
        } else {
            newDates = resolveNer(tref, referenceStartDate, referenceEndDate, referenceVerbTime, ner, offset, verbTime);
            if (TRACE) LOG.trace("\tReference resolved to " + newDates.getFirst() + "/" + newDates.getSecond());
        }

        // Without an aspect both dates are returned unchanged.
        if (eventAspect == null)
            return newDates;

        // Example: an Initiation event resolved to 2020-03-07/2020-03-09 returns 2020-03-07/null.
        // performTemporalFlow turns that into a one-day baseline starting 2020-03-07.
        switch (eventAspect) {
            case Initiation:
            case Reinitiation:
                newDates.setSecond(null);
                break;
            case Culmination:
            case Termination:
                newDates.setFirst(null);
                break;
            default:
                // Leave the references unchanged
        }

        return newDates;
    }

	/**
	 * Computes a start and end date for the given named temporal expression, relative to the
	 * reference dates, the reference verb time and the verb time of the event.
	 * 
	 * @param tref the temporal reference date
	 * @param referenceStartDate start date of the reference
	 * @param referenceEndDate end date of the reference
	 * @param referenceVerbTime verb time of the reference event
	 * @param ner the named temporal expression
	 * @param offset the offset direction, may be null
	 * @param verbTime verb time of this event
	 * @return the start and end dates
	 */
	private Pair<LocalDate,LocalDate> resolveNer(LocalDate tref, LocalDate referenceStartDate, LocalDate referenceEndDate, VerbTime referenceVerbTime, String ner, Offset offset, VerbTime verbTime) {
		// The baseline is a half-open range, so the day before its end is the last referenced day:
		// 2020-03-10/2020-03-11 gives 2020-03-10. referenceEndDate must be non-null.
		LocalDate derivedDate = referenceEndDate.minusDays(1); // We are sort of ignoring reference start date from here out, may need to reevaluate
		if (TRACE) {
			LOG.trace("\tThe derived date is initialized to " + derivedDate);
		}
		// Length in days of the result for the "XXXX-" forms: 2 for a weekend, 1 otherwise.
		int duration = 1;
		final Pair<LocalDate,LocalDate> newDates = new Pair<LocalDate,LocalDate>( null, null);
		// Check for eval type
		if(ner.startsWith("XXXX-")) {
			if (TRACE) {
				LOG.trace("\tThe year is referential, using the reference year of " + referenceEndDate.getYear());
			}
			ner = ner.substring("XXXX-".length());
			// Weekend: step back or forward to Saturday. The weekday counter starts from
			// referenceStartDate's day, while the date starts from the day before
			// referenceEndDate; the two agree for a one-day baseline.
			if (ner.equals("WE")) {
				duration = 2;
				DayOfWeek dayOfWeek = referenceStartDate.getDayOfWeek();
				// Backward when the offset is Earlier, or when there is no offset and either verb
				// time is missing or this event's verb time ordinal is not above the baseline's.
				// Example: baseline Wednesday 2020-03-11 steps back four days to Saturday
				// 2020-03-07, giving 2020-03-07/2020-03-09.
				if (offset == Offset.Earlier || (offset == null && (verbTime == null || referenceVerbTime == null || verbTime.ordinal() <= referenceVerbTime.ordinal()))) {
					if (TRACE) {
						LOG.trace("\tRefers to the weekend prior to the date in question.");
					}
					while(dayOfWeek != DayOfWeek.SATURDAY) {
						dayOfWeek = dayOfWeek.minus(1);
						derivedDate = derivedDate.minusDays(1);
					}
					if (TRACE) {
						LOG.trace("\t" + derivedDate + " is the prior " + dayOfWeek);
					}
				} else {
					if (TRACE) {
						LOG.trace("\tRefers to the weekend following the date in question.");
					}
					// Forward to the next Saturday: Wednesday 2020-03-11 becomes 2020-03-14,
					// giving 2020-03-14/2020-03-16.
					while(dayOfWeek != DayOfWeek.SATURDAY) {
						dayOfWeek = dayOfWeek.plus(1);
						derivedDate = derivedDate.plusDays(1);
					}
					if (TRACE) {
						LOG.trace("\t" + derivedDate + " is the following " + dayOfWeek);
					}
				}
			} else if (ner.startsWith("WXX-")) {
				if (TRACE) {
					LOG.trace("\tRefers to a day of the week.");
				}
				Offset internalOffset = null;
				ner = ner.substring("WXX-".length());
				// If these refer to day of week and time of day
				if(ner.endsWith("TNI") || ner.endsWith("TMO")) {
					internalOffset = ner.endsWith("TMO") ? Offset.Earlier : Offset.Later;
					if (TRACE) {
						LOG.trace("This is referring to a time period on a day, setting internal offset as " + internalOffset);
					}
					ner = ner.substring(0, ner.length() - 3);
				}
				// A trailing " OFFSET" part such as "1 OFFSET -P1W" is cut, leaving "1". A minus
				// sign in the cut part sets internalOffset to Earlier, otherwise to Later.
				if (ner.contains("OFFSET")) {
					final String nerOffset = ner.substring(ner.indexOf(" OFFSET"));
					ner = ner.substring(0, ner.indexOf(" OFFSET"));
					if (TRACE) {
						LOG.trace("\tThe day of the week ner is " + ner);
					}
					internalOffset = nerOffset.contains("-") ? Offset.Earlier : Offset.Later;
					if (TRACE) {
						LOG.trace("\tIts " + internalOffset);
					}
				}
				// Only the first character is read as the day number, through DayOfWeek.of.
				final int dayOfWeek = Integer.parseInt(ner.substring(0,1));
				final DayOfWeek theDay = DayOfWeek.of(dayOfWeek);
				// True when VerbTime.isBefore reports this event's verb time as earlier than the
				// baseline's.
				boolean isMorePast = VerbTime.isBefore(referenceVerbTime, verbTime);
				if(isMorePast && TRACE) {
					LOG.trace("\tThis event has an earlier verbtime than the reference event.");
				}
				// If the verb time for this event is after the reference event, it can't
				// also be in the past
				if(!isMorePast) {
					isMorePast = true; // Assume more past
					// then check it
					LocalDate refTest = referenceEndDate;
					if (TRACE) {
						LOG.trace("\tInitializing ref test to " + refTest + " and tref is " + tref + " and seeking " + theDay);
					}
					// When verb times alone do not place the event earlier, the day is taken as
					// past unless it falls between the baseline end and the document date.
					// Example: baseline end Wednesday 2020-03-11, document date Saturday
					// 2020-03-14, seeking Friday. Friday 2020-03-13 lies in that gap, so the next
					// Friday is used. tref must be non-null here.
					while(refTest.isBefore(tref)) {
						if (TRACE) {
							LOG.trace("\ttrefTest is " + refTest.getDayOfWeek() + " " + refTest);
						}
						if(refTest.getDayOfWeek() == theDay) {
							isMorePast = false;
							if (TRACE) {
								LOG.trace("I tested and " + theDay + " can be " + refTest + " which is after the reference date and before the tref, so thats what I'm going with.");
							}
							break;
						}
						refTest = refTest.plusDays(1);
					}
				}
				// Prior walks back from the last baseline day to the weekday; next walks forward.
				// With last day Tuesday 2020-03-10, the prior Friday is 2020-03-06 and the next
				// Friday is 2020-03-13.
				if (offset == Offset.Earlier || isMorePast) {
					while(derivedDate.getDayOfWeek() != theDay) {
						derivedDate = derivedDate.minusDays(1);
					}
					if (TRACE) {
						LOG.trace("\t" + derivedDate + " is the prior " + theDay);
					}
				} else {
					while(derivedDate.getDayOfWeek() != theDay) {
						derivedDate = derivedDate.plusDays(1);
					}
					if (TRACE) {
						LOG.trace("\t" + derivedDate + " is the next " + theDay);
					}
				}
			} else if (ner.length() == 2 && Character.isDigit(ner.charAt(0)) && Character.isDigit(ner.charAt(1))) {
				// Two-digit month, as in "XXXX-07".
				final int month = Integer.parseInt(ner);
				if (TRACE) {
					LOG.trace("This refers to month " + month);
				}
				// Only the backward-leaning case moves the date: it steps back month by month,
				// keeping the day of month, until the month matches. From 2020-03-10 and month 07
				// that takes eight steps, to 2019-07-10. Otherwise the last baseline day is kept.
				if (offset == Offset.Earlier || (offset == null && (verbTime == null || referenceVerbTime == null || verbTime.ordinal() <= referenceVerbTime.ordinal()))) {
					if (TRACE) {
						LOG.trace("\tRefers to a prior date");
					}
					while(derivedDate.getMonthValue() != month) {
						derivedDate = derivedDate.minusMonths(1);
					}
					if (TRACE) {
						LOG.trace("Setting derived date to " + derivedDate);
					}
				}
			}
			// Any other "XXXX-" form leaves derivedDate at the last baseline day, giving a one-day
			// range.
			newDates.setFirst(derivedDate);
			newDates.setSecond(derivedDate.plusDays(duration));
		} else if (ner.startsWith("NEXT_IMMEDIATE P") && !ner.startsWith("NEXT_IMMEDIATE PX")) {
			// Handles "NEXT_IMMEDIATE P<n><unit>". The last character is the unit and the rest the
			// count, so "NEXT_IMMEDIATE P2W" gives count 2 and unit W. The count must be a plain
			// integer for units W, M, Y and D, or parseInt throws.
			ner = ner.substring("NEXT_IMMEDIATE P".length());
			final String timeUnit = ner.substring(ner.length()-1);
			if (TRACE) {
				LOG.trace("Found a time unit of " + timeUnit);
			}
			ner = ner.substring(0,ner.length() - 1);
			if (TRACE) {
				LOG.trace("There are " + ner + " of them!");
			}
			// Start defaults to the last baseline day; the four known units replace it with
			// referenceEndDate.
			newDates.setFirst(derivedDate);
			final int timeQuantity;
			LocalDate endDate;
			// The second date is referenceEndDate moved by the count, backward with an Earlier
			// offset. With end 2020-03-11 and "P2W" the pair is 2020-03-11/2020-03-25, or
			// 2020-03-11/2020-02-26 when Earlier.
			switch(timeUnit) {
			case "W":
				timeQuantity = Integer.parseInt(ner);
				newDates.setFirst(referenceEndDate);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusWeeks(timeQuantity);
				} else {
					endDate = referenceEndDate.plusWeeks(timeQuantity);
				}
				break;
			case "M":
				timeQuantity = Integer.parseInt(ner);
				newDates.setFirst(referenceEndDate);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusMonths(timeQuantity);
				} else {
					endDate = referenceEndDate.plusMonths(timeQuantity);
				}
				break;
			case "Y":
				timeQuantity = Integer.parseInt(ner);
				newDates.setFirst(referenceEndDate);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusYears(timeQuantity);
				} else {
					endDate = referenceEndDate.plusYears(timeQuantity);
				}
				break;
			case "D": 
				timeQuantity = Integer.parseInt(ner);
				newDates.setFirst(referenceEndDate);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusDays(timeQuantity);
				} else {
					endDate = referenceEndDate.plusDays(timeQuantity);
				}
				break;
			// Other units, such as hours, keep the baseline end as the second date.
			default:
				if (TRACE) {
					LOG.trace("\tThis reference is probably in temporal units smaller than days, not yet adjusting in those units.");
				}
				endDate = referenceEndDate;
				break;
			}
			newDates.setSecond(endDate);
		} else if (ner.startsWith("P") && !ner.startsWith("PT") && !ner.startsWith("PX") && !ner.contains("/")) {
			// Handles a plain duration "P<n><unit>" that is not a time duration ("PT"), an unknown
			// amount ("PX") or a range ("/"). "P3D" with baseline end 2020-03-11 and no offset
			// gives 2020-03-11/2020-03-14.
			ner = ner.substring(1);
			final String timeUnit = ner.substring(ner.length()-1);
			if (TRACE) {
				LOG.trace("Found a time unit of " + timeUnit);
			}
			ner = ner.substring(0,ner.length() - 1);
			if (TRACE) {
				LOG.trace("There are " + ner + " of them!");
			}
			newDates.setFirst(derivedDate);
			final int timeQuantity;
			LocalDate endDate;
			switch(timeUnit) {
			case "W":
				timeQuantity = Integer.parseInt(ner);
				newDates.setFirst(referenceEndDate);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusWeeks(timeQuantity);
				} else {
					endDate = referenceEndDate.plusWeeks(timeQuantity);
				}
				break;
			case "M":
				timeQuantity = Integer.parseInt(ner);
				newDates.setFirst(referenceEndDate);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusMonths(timeQuantity);
				} else {
					endDate = referenceEndDate.plusMonths(timeQuantity);
				}
				break;
			case "Y":
				timeQuantity = Integer.parseInt(ner);
				newDates.setFirst(referenceEndDate);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusYears(timeQuantity);
				} else {
					endDate = referenceEndDate.plusYears(timeQuantity);
				}
				break;
			case "D": 
				timeQuantity = Integer.parseInt(ner);
				newDates.setFirst(referenceEndDate);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusDays(timeQuantity);
				} else {
					endDate = referenceEndDate.plusDays(timeQuantity);
				}
				break;
			default:
				if (TRACE) {
					LOG.trace("\tThis reference is probably in temporal units smaller than days, not yet adjusting in those units.");
				}
				endDate = referenceEndDate;
				break;
			}
			newDates.setSecond(endDate);
		} else if (ner.startsWith("OFFSET P") && !ner.startsWith("OFFSET PT") && !ner.startsWith("OFFSET PX")) {
			// Handles "OFFSET P<n><unit>", as written by applyTemporalOffsetsToTemporals for Later
			// offsets. "OFFSET P1M" with end 2020-03-11 gives 2020-03-11/2020-04-11. Start begins
			// as referenceStartDate and is kept only for units other than W, M, Y and D.
			ner = ner.substring("OFFSET P".length());
			final String timeUnit = ner.substring(ner.length()-1);
			if (TRACE) {
				LOG.trace("\tFound a time unit of " + timeUnit);
			}
			ner = ner.substring(0,ner.length() - 1);
			if (TRACE) {
				LOG.trace("\tThere are " + ner + " of them!");
			}
			newDates.setFirst(referenceStartDate);
			final int timeQuantity;
			LocalDate endDate;
			switch(timeUnit) {
			case "W":
				newDates.setFirst(referenceEndDate);
				timeQuantity = Integer.parseInt(ner);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusWeeks(timeQuantity);
				} else {
					endDate = referenceEndDate.plusWeeks(timeQuantity);
				}
				break;
			case "M":
				newDates.setFirst(referenceEndDate);
				timeQuantity = Integer.parseInt(ner);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusMonths(timeQuantity);
				} else {
					endDate = referenceEndDate.plusMonths(timeQuantity);
				}
				break;
			case "Y":
				newDates.setFirst(referenceEndDate);
				timeQuantity = Integer.parseInt(ner);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusYears(timeQuantity);
				} else {
					endDate = referenceEndDate.plusYears(timeQuantity);
				}
				break;
			case "D": 
				newDates.setFirst(referenceEndDate);
				timeQuantity = Integer.parseInt(ner);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusDays(timeQuantity);
				} else {
					endDate = referenceEndDate.plusDays(timeQuantity);
				}
				break;
			default:
				if (TRACE) {
					LOG.trace("\tThis reference is probably in temporal units smaller than days, not yet adjusting in those units.");
				}
				endDate = referenceEndDate;
				break;
			}
			newDates.setSecond(endDate);
		} else if (ner.endsWith("NI") || ner.endsWith("MO")) {
			// Values ending in "NI" or "MO" return the baseline unchanged. Values carrying the
			// "XXXX-" prefix were already handled by the first branch.
			if (TRACE) {
				LOG.trace("\tThis seems to be referring to the morning or night. We will treat it as the same day as the date referenced."); 
			}
			return new Pair<LocalDate,LocalDate>(referenceStartDate,referenceEndDate);
		} else {
			// Every other form, such as "THIS P1D", gives the last baseline day through the
			// baseline end.
			if (TRACE) {
				LOG.trace("\tThis reference is probably in temporal units smaller than days, not yet adjusting in those units.");
			}
			newDates.setFirst(derivedDate);
			newDates.setSecond(referenceEndDate);
		}
		return newDates;
	}

    /////// Temporal Flow ///////
    /**
     * Processes the temporal flow through the narrative.
     */
    private void performTemporalFlow() {

        // Walks events in sorted order while a baseline date range, starting as the document date,
        // follows the narrative. Events that already have dates move the baseline. Events without
        // dates but with a referential normalized value get dates from determineTemporalReference,
        // which then move the baseline. A separate sentence baseline keeps the furthest range
        // reached and is restored whenever the walk enters a new sentence.
        if(DEBUG) LOG.debug("Performing temporal flow through narrative...");

        // Fetch the original document that may be associated with this event set
        AnansiNode dataSource = graph.getNodes(GraphSchema.NodeType.DataSource).isEmpty() ? null : graph.getNodes(GraphSchema.NodeType.DataSource).get(0);
        LocalDate documentDate = dataSource == null ? null : (LocalDate)dataSource.getProperty(GraphSchema.Property.DocumentDate);

        // Instantiate this to the document date
        if(TRACE) LOG.trace("The initial reference date is the document date for this event set, which is " + documentDate);
        // tref stays fixed at the document date for the whole walk; only the baseline moves.
        LocalDate tref = documentDate;

        // Order events
        ArrayList<AnansiNode> events = graph.getNodes(GraphSchema.NodeType.LinguisticEvent);
        // The natural ordering of AnansiNode decides the narrative order the baseline follows.
        Collections.sort(events);

        // Initially, set the reference date to the document date for this narrative
        LocalDate referenceStartDate = documentDate;
        // A single day D is the half-open range D to D+1.
        LocalDate referenceEndDate = documentDate == null ? null : documentDate.plusDays(1);

        // Furthest baseline seen so far; null until the first event sets dates.
        LocalDate sentenceReferenceStartDate = null;
        LocalDate sentenceReferenceEndDate = null;

        Map<Enum,Object> props = new HashMap<>();

        // Track the reference verb time so referential dates, etc. can be sorted out
        Annotations.VerbTime referenceVerbTime = null;
        // -1 means no sentence has been seen yet.
        long lastSentenceNodeId = -1;

        // Define the relationship direction
        Direction d = Direction.Outgoing;

        for(int i = 0; i < events.size(); i++) {

            AnansiNode event = events.get(i);

            // If we have moved sentences, reset our date baseline
            if(graph.hasRelationship(event, RelationshipType.Contains, Direction.Incoming, NodeType.Sentence)) {

                // The first event inside a sentence only records that sentence; no baseline reset
                // happens yet.
                if(lastSentenceNodeId == -1) {

                    // Get the actual sentence node ID
                    lastSentenceNodeId = graph.getFirstRelationship(event, RelationshipType.Contains, Direction.Incoming, NodeType.Sentence).getStartNodeId();

                } else if(graph.hasRelationship(event, RelationshipType.Contains, Direction.Incoming, NodeType.Sentence)) {

                    // For later events, a change of containing sentence triggers the reset below.
                    long sentenceNodeId = graph.getFirstRelationship(event, RelationshipType.Contains, Direction.Incoming, NodeType.Sentence).getStartNodeId();

                    // If this has changed sentences, we can reset the baseline date
                    if(sentenceNodeId != lastSentenceNodeId) {

                        // Set this to our last sentence start/end date for now
                        lastSentenceNodeId = sentenceNodeId;
                        // Entering another sentence restores the sentence baseline, so narrower
                        // moves made by the previous sentence's later events do not carry over.
                        if(sentenceReferenceStartDate != null && sentenceReferenceEndDate != null) {

                            referenceStartDate = sentenceReferenceStartDate;
                            referenceEndDate = sentenceReferenceEndDate;
                        }
                    }
                }
            }

            if(TRACE) LOG.trace("Current temporal baseline is " + referenceStartDate + " to " + referenceEndDate + " and reference VerbTime is " + referenceVerbTime);

            // Check if temporal adjustment is necessary
            TemporalExpressions.Offset offset = null;

            if(TRACE) LOG.trace("Checking for temporal offset info on event " + event);
            // The first OccursOn target that carries a TemporalOffset decides the offset for this
            // event.
            for(AnansiRelationship r : graph.getRelationships(event, RelationshipType.OccursOn, d)) {

                AnansiNode temporal = graph.getNode(r.getEndNodeId());

                if(TRACE) LOG.trace("\tFound temporal " + temporal);

                if(!temporal.hasProperty(GraphSchema.Property.TemporalOffset)) continue;

                // valueOf needs the stored text to be an Offset constant name; the apply methods
                // write it with offset.name(), so it round-trips.
                offset = TemporalExpressions.Offset.valueOf(temporal.getProperty(GraphSchema.Property.TemporalOffset).toString());
                if(TRACE) LOG.trace("\tGot offset: " + offset);
                break;
            }

            // Enum parsing throws IllegalArgumentException for text that is not a constant name.
            EventAspect.Aspect eventAspect = event.hasProperty(GraphSchema.Property.EventAspect) ? EventAspect.Aspect.valueOf(event.getProperty(GraphSchema.Property.EventAspect).toString()) : null;
            LocalDate startDate = event.hasProperty(GraphSchema.Property.StartDate) ? (LocalDate)event.getProperty(GraphSchema.Property.StartDate) : null;
            LocalDate endDate = event.hasProperty(GraphSchema.Property.EndDate) ? (LocalDate)event.getProperty(GraphSchema.Property.EndDate) : null;

            Annotations.VerbTime verbTime = event.hasProperty(GraphSchema.Property.VerbTime) ? Annotations.VerbTime.valueOf(event.getProperty(GraphSchema.Property.VerbTime).toString()) : null;
            // Collects (normalized value, preposition) pairs from every OccursOn target of the
            // event.
            ArrayList<Pair<String,String>> normalizedNers = new ArrayList<>();

            //check for normalized ner
            for(AnansiRelationship rel : graph.getRelationships(event, RelationshipType.OccursOn, d)) {
                AnansiNode temporal = graph.getNode(rel.getEndNodeId());

                if(TRACE) LOG.trace("\tChecking temporal " + temporal);

                String normalizedNer = temporal.hasProperty(GraphSchema.Property.NormalizedNER) ? temporal.getProperty(GraphSchema.Property.NormalizedNER).toString() : null;
                // The preposition on the OccursOn link travels with the value, but
                // determineTemporalReference ignores it.
                String preposition = rel.hasProperty(GraphSchema.Property.Preposition) ? rel.getProperty(GraphSchema.Property.Preposition).toString() : null;

                if(normalizedNer != null) {

                    if(TRACE) LOG.trace("\tNormalized ner is " + normalizedNer);

                    // The morning and night defaults are written to the temporal node. This
                    // event's offset was already read above, so the write affects later events
                    // that occur on the same temporal.
                    if(normalizedNer.endsWith("MO")) {

                        if(TRACE) LOG.trace("This is a morning reference, setting offset as earlier.");

                        // this is a morning time. default offset is earlier.
                        props.clear();
                        props.put(GraphSchema.Property.TemporalOffset, TemporalExpressions.Offset.Earlier.name());
                        graph.setNodeProperties(temporal, props);
                        props.clear();

                    } else if(normalizedNer.endsWith("NI")) {

                        if(TRACE) LOG.trace("This is a night reference, setting offset as later.");

                        // If there is an explicit night reference, default offset is later.
                        props.clear();
                        props.put(GraphSchema.Property.TemporalOffset, TemporalExpressions.Offset.Later.name());
                        graph.setNodeProperties(temporal, props);
                        props.clear();
                    }

                    // Raw Pair of (normalized value, preposition or null).
                    normalizedNers.add(new Pair(normalizedNer,preposition));
                }
            }

            // Without any normalized NER so far, fall back to the temporal entities this event occurs on
            if(normalizedNers.isEmpty()) {
                // The fallback is limited to Temporal-labelled targets and stores no preposition.
                for(AnansiRelationship rel : graph.getRelationships(event, RelationshipType.OccursOn, d, EntityLabel.Temporal)) {
                    AnansiNode temporal = graph.getNode(rel.getEndNodeId());
                    String normalizedNer = temporal.hasProperty(GraphSchema.Property.NormalizedNER) ?
                            temporal.getProperty(GraphSchema.Property.NormalizedNER).toString() : null;
                    if(normalizedNer != null) {
                        normalizedNers.add(new Pair<>(normalizedNer, null));
                    }
                }
            }

            if(TRACE) LOG.trace("Event " + event + " " + (startDate == null ? "has no start date " : "starts on " + startDate + " ") + (startDate != null && endDate != null ? "and " : "") + (endDate == null ? "no end date" : "ends on " + endDate) + (verbTime != null ? " with verbtime " + verbTime : "") + (!normalizedNers.isEmpty() ? " and normalized ner(s) " + normalizedNers : ""));

            // If we still do not have a start or end date, check normalized NER
            if(startDate == null && endDate == null) {
                // Dates are derived only for events that have neither a start nor an end yet.
                if(!normalizedNers.isEmpty()) {

                    for(Pair<String,String> normalizedNer : normalizedNers) {

                        // The first referential value that yields a date is applied and the loop
                        // stops; non-referential values are skipped.
                        if(isReferential(normalizedNer.getFirst())) {

                            if(TRACE) LOG.trace("\t\t" + normalizedNer.getFirst() + " " + normalizedNer.getSecond() + " is referential!");

                            Pair<LocalDate,LocalDate> dates = determineTemporalReference(offset, eventAspect, verbTime, tref, referenceVerbTime, referenceStartDate, referenceEndDate, normalizedNer);
                            // Both sides null means nothing usable, so the next value is tried.
                            if(dates.getFirst() == null && dates.getSecond() == null) continue;

                            if(TRACE) LOG.trace("Assigning " + (dates.getFirst() == null ? "" : " start date " + dates.getFirst()) + ((dates.getFirst() != null && dates.getSecond() != null) ? " and " : "") + (dates.getSecond() == null ? "" : " end date " + dates.getSecond()) + " to " + event);

                            props.clear();

                            // The baseline follows the new dates. A missing end becomes start plus
                            // one day and a missing start becomes end minus one day, so both
                            // baseline bounds stay set.
                            if(dates.getFirst() != null) {
                                referenceStartDate = dates.getFirst();
                                if(dates.getSecond() == null) referenceEndDate = referenceStartDate.plusDays(1);
                                props.put(GraphSchema.Property.StartDate, dates.getFirst());
                            }
                            if(dates.getSecond() != null) {
                                referenceEndDate = dates.getSecond();
                                if(dates.getFirst() == null) referenceStartDate = referenceEndDate.minusDays(1);
                                props.put(GraphSchema.Property.EndDate, dates.getSecond());
                            }

                            // Set the ends first in case either is empty
                            if(sentenceReferenceEndDate != null && referenceEndDate != null && referenceEndDate.isAfter(sentenceReferenceEndDate)) {

                                // Only reset the baseline if we actually have an end date
                                sentenceReferenceEndDate = referenceEndDate;
                                if(referenceStartDate != null) sentenceReferenceStartDate = referenceStartDate;

                            } else if(sentenceReferenceStartDate != null && referenceStartDate != null && referenceStartDate.isAfter(sentenceReferenceStartDate)) {

                                // Only reset the baseline if we actually have a start date
                                sentenceReferenceStartDate = referenceStartDate;
                                if(referenceEndDate != null) sentenceReferenceEndDate = referenceEndDate;
                            }

                            // The first dated event initializes the sentence baseline. After that
                            // it only moves forward: it takes the current baseline when that ends
                            // later, or else when it starts later.
                            if(sentenceReferenceEndDate == null && referenceEndDate != null) {
                                sentenceReferenceEndDate = referenceEndDate;
                                if(referenceStartDate != null) sentenceReferenceStartDate = referenceStartDate;
                            }

                            if(sentenceReferenceStartDate == null && referenceStartDate != null) {
                                sentenceReferenceStartDate = referenceStartDate;
                                if(referenceEndDate != null) sentenceReferenceEndDate = referenceEndDate;
                            }

                            // Only the resolved sides are written; any existing value on the other
                            // side is left in place.
                            graph.setNodeProperties(event, props);

                            if(TRACE) LOG.trace("\tBaseline is now " + referenceStartDate + "/" + referenceEndDate);

                            // The baseline verb time changes only when this event has one, so
                            // events without a verb time keep the previous comparison basis.
                            if(verbTime != null) {
                                referenceVerbTime = verbTime;
                                if(TRACE) LOG.trace("\tBaseline VerbTime is now " + verbTime);
                            }

                            // One referential value per event is enough.
                            break;

                        } else if(normalizedNer.getFirst().startsWith("REF_") && TRACE) LOG.trace("This ner is a reference to some established time of " + normalizedNer.getFirst());
                    }
                }
            } else {

                if(TRACE) LOG.trace("\tThis event is temporally resolved.");

                // If this event is temporally resolved, change our reference to the newly identified temporal values
                if(startDate != null) {

                    // An already dated event resets the baseline to its own dates; start
                    // 2013-05-01 with no end gives 2013-05-01/2013-05-02.
                    referenceStartDate = startDate;
                    if(endDate == null) referenceEndDate = startDate.plusDays(1);
                    if(TRACE) LOG.trace("\tBaseline is now " + startDate + "/" + endDate);
                }
                if(endDate != null) {

                    referenceEndDate = endDate;
                    if(startDate == null) referenceStartDate = endDate.minusDays(1);
                    if(TRACE) LOG.trace("\tBaseline is now " + startDate + "/" + endDate);
                }
                if(verbTime != null) {
                    referenceVerbTime = verbTime;
                    if(TRACE) LOG.trace("\tBaseline VerbTime is now " + verbTime);
                }

                // Set the ends first in case either is empty
                if(sentenceReferenceEndDate != null && referenceEndDate != null && referenceEndDate.isAfter(sentenceReferenceEndDate)) {

                    // Only reset the baseline if we actually have an end date
                    sentenceReferenceEndDate = referenceEndDate;
                    if(referenceStartDate != null) sentenceReferenceStartDate = referenceStartDate;

                } else if(sentenceReferenceStartDate != null && referenceStartDate != null && referenceStartDate.isAfter(sentenceReferenceStartDate)) {

                    // Only reset the baseline if we actually have a start date
                    sentenceReferenceStartDate = referenceStartDate;
                    if(referenceEndDate != null) sentenceReferenceEndDate = referenceEndDate;
                }

                // If we didn't find either, set these as the latest start/end dates
                if(sentenceReferenceEndDate == null && referenceEndDate != null) {
                    sentenceReferenceEndDate = referenceEndDate;
                    if(referenceStartDate != null) sentenceReferenceStartDate = referenceStartDate;
                }

                if(sentenceReferenceStartDate == null && referenceStartDate != null) {
                    sentenceReferenceStartDate = referenceStartDate;
                    if(referenceEndDate != null) sentenceReferenceEndDate = referenceEndDate;
                }
            }
        }
    }

	/**
	 * Matches values that begin with a calendar date: a four-digit year, "XX" plus two digits, or
	 * three digits plus "X", then up to two "-NN" parts and any number of "/date" parts. find()
	 * needs only a prefix, so "2013-05", "XX13", "201X", "2010/2013" and "2013-05 OFFSET P1M" all
	 * match.
	 */
	private static final Pattern P = Pattern.compile("^(\\d{4}|XX\\d{2}|\\d{3}X)(-\\d{2}){0,2}(\\/(\\d{4}|XX\\d{2}|\\d{3}X)(-\\d{2}){0,2})*");	

	/**
	 * Fills in missing temporal information based on linked events.
	 */
	private void fillInTemporalInfo() {

		// "XX" plus two digits at the start marks a two-digit year; the pivot below turns 00 to 21
		// into 20xx and the rest into 19xx.
		Pattern prefixPattern = Pattern.compile("^XX\\d{2}");
		Pattern suffixPattern = Pattern.compile("\\d{3}X\\b");
		// Rewrites the NormalizedNER of event-temporal maps in place, completing years and
		// resolving references to neighbouring events; addTimesToEvents and later steps read the
		// rewritten values.
		for (Map<String, Object> eventTemporalProperties : eventTemporalPropertiesCollection) {

			if (eventTemporalProperties.containsKey("tId")
					&& eventTemporalProperties.containsKey(GraphSchema.Property.NormalizedNER.name())) {

				String normalizedNer = eventTemporalProperties.get(GraphSchema.Property.NormalizedNER.name()).toString();
				// Text is read unconditionally, so every map with a NormalizedNER must also have
				// Text, or a NullPointerException ends the run.
				String text = eventTemporalProperties.get(GraphSchema.Property.Text.name()).toString().toLowerCase();
				Matcher m = prefixPattern.matcher(normalizedNer);
				Matcher n = suffixPattern.matcher(normalizedNer);
				// Example: "XX15-06" becomes "2015-06" and "XX98" becomes "1998".
				if (m.find()) {
					if (normalizedNer.startsWith("XX") && (Integer.parseInt(normalizedNer.substring(2, 4)) < 22)) {
						normalizedNer = "20" + normalizedNer.substring(2);
					} else if (normalizedNer.startsWith("XX")) {
						normalizedNer = "19" + normalizedNer.substring(2);
					} else {
						continue;
					}

					eventTemporalProperties.put(GraphSchema.Property.NormalizedNER.name(), normalizedNer);
				}

				// Compute specific date from a previous year that was found.
				if (normalizedNer.startsWith("XXXX")) {
					// The unknown year is borrowed from the nearest preceding year-anchored
					// temporal, so "XXXX-07-04" after "2013-05" becomes "2013-07-04". The local
					// variable keeps the old text, so the checks below in this iteration still see
					// "XXXX".
					Map<String, Object> relatedEventTemporalProperties = findLinkedEventWithYear(eventTemporalProperties);
					if (relatedEventTemporalProperties != null) {
						String year = ((String)relatedEventTemporalProperties.get(GraphSchema.Property.NormalizedNER.name())).substring(0, 4);
						String newNer = year + normalizedNer.substring(4);
						eventTemporalProperties.put(GraphSchema.Property.NormalizedNER.name(), newNer);
					}
				}

				// Replace OFFSET information retrieved from a previous year.
				if (text.contains("later") && normalizedNer.startsWith("OFFSET") && !normalizedNer.contains("-")) {
					// A forward offset described as "later", such as "OFFSET P2Y", is anchored to
					// the nearest preceding year-anchored temporal.
					Map<String, Object> relatedEventTemporalProperties = findLinkedEventWithYear(eventTemporalProperties);
					if (relatedEventTemporalProperties != null) {
						if (normalizedNer.contains("/")) {
							normalizedNer = normalizedNer.substring(0, normalizedNer.indexOf("/"));
						}
						normalizedNer = normalizedNer.replace("<", "").replace(">", "").replace("=", "");
						// substring(7) drops "OFFSET ". Example: "P2Y" after "2013" reads the bare
						// year as 2013-12-31 and moves two years, so the value becomes
						// "2015-12-31". The pair is also recorded as AFTER with duration "P2Y".
						String[] offsetDate = getOffsetStartAndEndDate(normalizedNer.substring(7), (String)relatedEventTemporalProperties.get(GraphSchema.Property.NormalizedNER.name()));
						eventTemporalProperties.put(GraphSchema.Property.NormalizedNER.name(), offsetDate[0]);
						eventRelationsWithDuration.add(new Pair<Pair<Long,Long>, Pair<GraphSchema.TemporalRelationship, String>>(new Pair<Long, Long>((Long)eventTemporalProperties.get("eventNodeId"), (Long)relatedEventTemporalProperties.get("eventNodeId")), new Pair<GraphSchema.TemporalRelationship, String>(GraphSchema.TemporalRelationship.AFTER, normalizedNer.substring(7))));
						if (TRACE) {
							LOG.trace("Setting Event node "+eventTemporalProperties.get("eventNodeId")+" as relating to event node "+relatedEventTemporalProperties.get("eventNodeId")+" with "+GraphSchema.TemporalRelationship.AFTER);
						}
					}
				}

				if (text.contains("same") || text.contains("that")) {
					// "same" or "that" in the text copies the value of the nearest preceding event
					// that has a temporal, and records the two events as SIMULTANEOUS.
					Map<String, Object> relatedEventTemporalProperties = findLinkedEvent(eventTemporalProperties);
					if (relatedEventTemporalProperties != null) {
						eventTemporalProperties.put(GraphSchema.Property.NormalizedNER.name(), relatedEventTemporalProperties.get(GraphSchema.Property.NormalizedNER.name()));
						eventRelations.add(new Pair<Pair<Long,Long>, GraphSchema.TemporalRelationship>(new Pair<Long, Long>((Long)eventTemporalProperties.get("eventNodeId"), (Long)relatedEventTemporalProperties.get("eventNodeId")), GraphSchema.TemporalRelationship.SIMULTANEOUS));
					}
				}

			}
		}
	}

	/**
	 * Iterates through all temporal nodes in this event set and relates them to one another
	 * by earlier, later, or same date.
	 */
	private void linkTemporalsToOneAnother() {

		if (DEBUG) {
			LOG.debug("Linking temporals...");
		}

		// Each temporal whose value begins with a date is compared with the nearest preceding
		// year-anchored temporal. BEFORE, AFTER or SIMULTANEOUS between the two temporal node ids
		// goes into eventRelations, which the writer turns into EventRelation links. Example:
		// "2013-05" against "2012" compares 2013-05-01 with 2012-01-01 and records AFTER.
		for (Map<String, Object> eventTemporalProperties : eventTemporalPropertiesCollection) {

			if (eventTemporalProperties.containsKey("tId") && eventTemporalProperties.containsKey(GraphSchema.Property.NormalizedNER.name())) {

				long temporalNodeId = (Long)eventTemporalProperties.get("tId");
				String normalizedNer = eventTemporalProperties.get(GraphSchema.Property.NormalizedNER.name()).toString();
				if (TRACE) {
					LOG.trace("Checking on temporal node "+temporalNodeId+" "+normalizedNer);
				}
				Matcher m = P.matcher(normalizedNer);
				if (m.find()) {
					if (TRACE) {
						LOG.trace("\tFound a pattern match: "+normalizedNer.substring(m.start(), m.end()));
					}
					Map<String, Object> relatedEventTemporalProperties = findLinkedEventWithYear(eventTemporalProperties);
					if (relatedEventTemporalProperties != null) {
						Long temporalId2 = (Long)relatedEventTemporalProperties.get("tId");
						// The linked map can carry the same temporal when one temporal belongs to
						// two events; no node is related to itself.
						if (temporalNodeId == temporalId2) {
							continue;
						}
						String normalizedNer2 = relatedEventTemporalProperties.get(GraphSchema.Property.NormalizedNER.name()).toString();
						LocalDateTime temp1 = getTemporalAsDate(normalizedNer);
						LocalDateTime temp2 = getTemporalAsDate(normalizedNer2);
						// Either value may fail to form a date, in which case no relation is
						// recorded.
						if (temp1 != null && temp2 != null) {
							if (TRACE) {
								LOG.trace("\tFound related event! Here are the temporals: "+temp1+"\t"+temp2);
							}

							if (temp1.isBefore(temp2)) {
								eventRelations.add(new Pair<Pair<Long, Long>, GraphSchema.TemporalRelationship>(new Pair<Long, Long>(temporalNodeId, temporalId2), GraphSchema.TemporalRelationship.BEFORE));
								if (TRACE) {
									LOG.trace("Setting Temporal node "+temporalNodeId+" as relating to temporal node "+temporalId2+" with "+GraphSchema.TemporalRelationship.BEFORE);
								}
							} else if (temp1.isAfter(temp2)) {
								eventRelations.add(new Pair<Pair<Long, Long>, GraphSchema.TemporalRelationship>(new Pair<Long, Long>(temporalNodeId, temporalId2), GraphSchema.TemporalRelationship.AFTER));
								if (TRACE) {
									LOG.trace("Setting Temporal node "+temporalNodeId+" as relating to temporal node "+temporalId2+" with "+GraphSchema.TemporalRelationship.AFTER);
								}
							} else {
								eventRelations.add(new Pair<Pair<Long, Long>, GraphSchema.TemporalRelationship>(new Pair<Long, Long>(temporalNodeId, temporalId2), GraphSchema.TemporalRelationship.SIMULTANEOUS));
								if (TRACE) {
									LOG.trace("Setting Temporal node "+temporalNodeId+" as relating to temporal node "+temporalId2+" with "+GraphSchema.TemporalRelationship.SIMULTANEOUS);
								}
							}
						}

					}	
				}
			}
		}
	}

	/**
	 * Turns a normalized value into midnight of its first day, dropping everything from "/" on.
	 * Unknown year digits are filled: "XX13" gives 2013, "XX21" gives 1921, "19XX" gives 1900,
	 * "201X" gives 2010 and "20X5" gives 2005. A missing or unreadable month or day defaults to 1.
	 * An impossible date such as month 13 returns null.
	 */
	private static LocalDateTime getTemporalAsDate(String text) {

		if (text.contains("/")) {
			text = text.substring(0, text.indexOf("/"));
		}

		// Fill in year.
		if (text.startsWith("XX") && (Integer.parseInt(text.substring(2, 4)) < 21)) {
			text = "20" + text.substring(2);
		} else if (text.startsWith("XX")) {
			text = "19" + text.substring(2);
		} else if (text.endsWith("XX")) {
			text = text.substring(0, 2) + "00";
		} else if (text.endsWith("X")) {
			text = text.substring(0, 3) + "0";
		} else if (text.charAt(2) == 'X') {
			text = text.substring(0, 2) + "0" + text.substring(3);
		}

		int year = Integer.parseInt(text.substring(0, 4));
		int month = 1, day = 1;
		// Month is read from characters 5-6 and day from 8-9, as laid out in "2013-05-07".
		if (text.length() > 4) {
			try {
				month = Integer.parseInt(text.substring(5, 7));
			} catch (Exception e) {
				month = 1;
			}
		}
		if (text.length() > 7) {
			try {
				day = Integer.parseInt(text.substring(8, 10));
			} catch (Exception f) {
				day = 1;
			}
		}

		try {
			return LocalDateTime.of(year, month, day, 0, 0);
		} catch (DateTimeException e) {
			return null;
		}
	}

    /**
     * Shared "yyyy-MM-dd" formatter. Dates go through the system default zone to Date and are
     * formatted in that same zone, so the calendar day is kept.
     */
    private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * "P" followed by a digit: a numeric duration such as "P3D" or "P2W".
     */
    private static final Pattern P2 = Pattern.compile("^P\\d");
    /**
     * A year followed by a two-letter season code, such as "2000-WI".
     */
    private static final Pattern P3 = Pattern.compile("^(\\d{4})-([A-Z]){2}");
    private static final Pattern P4 = Pattern.compile("\\*{6}\\d{2}\\/\\d{4}\\/\\*{6}\\d{2}\\/\\d{4}-\\d{2}");
    /**
     * Exactly one date, anchored at both ends: "2013", "2013-05-07", "XX13" or "201X" with nothing
     * after.
     */
    private static final Pattern BASIC_DATE = Pattern.compile("^(\\d{4}|XX\\d{2}|\\d{3}X)(-\\d{2}){0,2}$");
    /**
     * A date followed by " OFFSET", as in "2013-05 OFFSET P1M".
     */
    private static final Pattern P5 = Pattern.compile("^(\\d{4})(-\\d{2}){0,2} OFFSET");
    /**
     * One digit, then "/OFFSET P-" and a digit, as in "1/OFFSET P-12M".
     */
    private static final Pattern P6 = Pattern.compile("^\\d\\/OFFSET P-\\d");
    /**
     * A whole value of the form "****MM/YYYY", such as "****08/2013".
     */
    private static final Pattern P7 = Pattern.compile("^\\*{4}\\d{2}\\/\\d{4}$");
    private static final Pattern P8 = Pattern.compile("\\*{4}\\d{2}\\/\\*{4}\\d{2}\\/\\d{4}$");
    /**
     * "****MMDD/YYYY", such as "****0815/2013".
     */
    private static final Pattern P9 = Pattern.compile("\\*{4}\\d{4}\\/\\d{4}");
    /**
     * An optional "~", one or two digits, "/P" and more digits, as in "30/P40Y"; used for age
     * ranges and other durations.
     */
    private static final Pattern P10 = Pattern.compile("~?\\d{1,2}\\/P\\d{1,2}");
    /**
     * A value starting "(REF,UNKNOWN," with two slash-separated durations, such as
     * "(REF,UNKNOWN,P3M/P6M)".
     */
    private static final Pattern P11 = Pattern.compile("^\\(REF\\,UNKNOWN\\,P\\d{1,2}[MWDY]\\/P\\d{1,2}[MWDY]\\)");
    /**
     * Digits followed by "/PX", as in "3/PXY".
     */
    private static final Pattern P12 = Pattern.compile("\\d{1,2}\\/PX");
    /**
     * "from/YYYY/YYYY", as in "from/2010/2013".
     */
    private static final Pattern P13 = Pattern.compile("from\\/\\d{4}\\/\\d{4}");

    /**
     * Main date-extraction step. For every event-temporal map it classifies the normalized value
     * by trying branches in a fixed order, and records the result in the instance collections.
     * Those are explicit starts and ends, start- and end-at-present lists, start-plus-duration
     * pairs, durations, SET texts, event-temporal relations, event relations and document links.
     * Nothing is written to the graph here.
     */
    private void addTimesToEvents() {

        for (Map<String, Object> eventTemporalProperties : eventTemporalPropertiesCollection) {

            long eventNodeId = (Long) eventTemporalProperties.get("eventNodeId");
            if (TRACE) LOG.trace("Adding times for event " + eventNodeId);

            // Maps without "tId" only reach the continuous-present check at the end of the outer
            // loop.
            boolean hasTemporals = eventTemporalProperties.containsKey("tId");
            if (hasTemporals && TRACE) {
                LOG.trace("\tThis event has one or more temporals!");
            }

            // For each event, iterate over any temporals to find useable times
            int position = -1;
            // The inner scan covers all maps of the current event and runs once for each of that
            // event's maps in the outer loop, so each of an event's temporals is processed as many
            // times as the event has temporals.
            if (hasTemporals) {
                for (Map<String, Object> temporalProperties : eventTemporalPropertiesCollection) {

                    long thisEventNodeId = (Long) temporalProperties.get("eventNodeId");
                    if (thisEventNodeId != eventNodeId) {
                        continue;
                    }

                    // Counts only this event's maps, in collection order, so the first temporal
                    // has position 0.
                    position++;

                    if (TRACE) {
                        LOG.trace("\tLooking at temporal #" + position + ": node " + thisEventNodeId + " " +
                                ((temporalProperties.containsKey(GraphSchema.Property.NormalizedNER.name())) ?
                                        temporalProperties.get(GraphSchema.Property.NormalizedNER.name()).toString() :
                                        "no normalized NER"));
                    }

                    String normalizedNer =
                            (temporalProperties.containsKey(GraphSchema.Property.NormalizedNER.name())) ?
                                    temporalProperties.get(GraphSchema.Property.NormalizedNER.name()).toString() :
                                    null;
                    String temporalAdverb =
                            (temporalProperties.containsKey(GraphSchema.Property.TemporalAdverb.name())) ?
                                    temporalProperties.get(GraphSchema.Property.TemporalAdverb.name()).toString() :
                                    null;
                    String text =
                            (temporalProperties.containsKey(GraphSchema.Property.Text.name())) ?
                                    temporalProperties.get(GraphSchema.Property.Text.name()).toString().toLowerCase() :
                                    null;
                    String namedEntityType =
                            (temporalProperties.containsKey(GraphSchema.Property.NamedEntity.name())) ?
                                    temporalProperties.get(GraphSchema.Property.NamedEntity.name()).toString() :
                                    null;
                    String aspect =
                            (temporalProperties.containsKey(GraphSchema.Property.EventAspect.name())) ?
                                    temporalProperties.get(GraphSchema.Property.EventAspect.name()).toString() :
                                    null;
                    // Every map reaching here has "tId", because the outer check ensured the event
                    // has temporals and all of an event's maps share that shape.
                    long temporalNodeId = (Long) temporalProperties.get("tId");

                    // Initiation or Reinitiation makes only the start apply; Termination or
                    // Culmination makes only the end apply.
                    boolean initiation = aspect != null && (aspect.equals("Initiation") || aspect.equals("Reinitiation"));
                    boolean termination = aspect != null && (aspect.equals("Termination") || aspect.equals("Culmination"));
                    // A SET-typed temporal records its text whatever branch follows.
                    if (text != null && namedEntityType != null && namedEntityType.equals("SET")) {
                        setEventData.put(eventNodeId, text);
                        if (TRACE) {
                            LOG.trace("Event node " + eventNodeId + " has a SET property of " + text);
                        }
                    }

                    // Without a normalized value there is nothing to classify; only the SET text
                    // above may have been recorded.
                    if (normalizedNer == null) {
                        if (TRACE) {
                            LOG.trace("Skipping this temporal");
                        }
                        continue;
                    }

                    // Prepare a set of matchers based on the normalized NER pattern
                    Matcher m = P.matcher(normalizedNer);
                    Matcher m2 = P2.matcher(normalizedNer);
                    Matcher m3 = P3.matcher(normalizedNer);
                    Matcher m4 = P4.matcher(normalizedNer);
                    Matcher m5 = P5.matcher(normalizedNer);
                    Matcher m6 = P6.matcher(normalizedNer);
                    Matcher m7 = P7.matcher(normalizedNer);
                    Matcher m8 = P8.matcher(normalizedNer);
                    Matcher m9 = P9.matcher(normalizedNer);
                    Matcher m10 = P10.matcher(normalizedNer);
                    // find() on m10 runs once and its result is kept, because two branches need it
                    // and a second find() would continue past the first match.
                    final boolean m10Found = m10.find();
                    Matcher m11 = P11.matcher(normalizedNer);
                    Matcher m12 = P12.matcher(normalizedNer);
                    Matcher m13 = P13.matcher(normalizedNer);
                    // Empty strings mean no date was found; several branches test isBlank before
                    // using them.
                    String start = "";
                    String end = "";
                    // Set when the value was split on "/" into a range; setTimeOnEvent then keeps
                    // both bounds even for one-sided adverbs.
                    boolean slashes = false;
                    String[] eventDates = new String[2];

                    // Then handle each various match
                    if (m2.find()) {

                        if (TRACE) LOG.trace("\tMatch on m2");

                        // If the text includes "last " or "previous," use that for a start
                        if (text != null && (text.contains("last ") || text.contains("previous"))) {

                            // "last ..." or "previous ...": the duration is made negative and
                            // measured from the document date; the event starts at the offset
                            // start and ends at the document date. Example: "P3M" with document
                            // date 2020-03-11 becomes "P-3M", giving start 2019-12-11.
                            if (!documentDates.containsKey(eventNodeId)) {
                                continue;
                            }
                            String presentDate = documentDates.get(eventNodeId).toString();

                            // Only the part before a "/" is kept.
                            if (normalizedNer.contains("/")) {
                                normalizedNer = normalizedNer.substring(0, normalizedNer.indexOf("/"));
                            }
                            normalizedNer = "P-" + normalizedNer.substring(1);
                            String[] offsetDate = getOffsetStartAndEndDate(normalizedNer, presentDate);
                            if (offsetDate == null) {
                                continue;
                            }
                            // End-at-present is written later as the event's document date.
                            eventsEndingAtPresent.add(eventNodeId);
                            if (TRACE) LOG.trace("Event node " + eventNodeId + " will end at document date.");
                            eventStartDates.put(eventNodeId, LocalDate.parse(offsetDate[0]));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + LocalDate.parse(offsetDate[0]));
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.IS_INCLUDED));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                            }
                            // The event is linked to the document temporal as ENDED_BY.
                            documentTlinks.put(eventNodeId, GraphSchema.TemporalRelationship.ENDED_BY);
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will have a document tlink of " + GraphSchema.TemporalRelationship.ENDED_BY);
                            }
                            continue;
                        }

                        // If there is a simple duration here, then record that
                        if (text != null && !normalizedNer.contains("_") && namedEntityType != null && !namedEntityType.equals("SET")) {
                            // A numeric duration whose NamedEntity is present and not SET is
                            // stored as the event's Duration and linked DURING. With NamedEntity
                            // absent or SET, the text is stored as SET data instead.
                            eventDurations.put(eventNodeId, text);
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.DURING));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " has a DURATION of " + text);
                            }
                        } else if (text != null) {
                            // Otherwise this is a SET
                            setEventData.put(eventNodeId, text);
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " has a SET of " + text);
                            }
                        }
                    } else if (text != null && text.contains("tomorrow") && normalizedNer.contains("OFFSET P1D")) {

                        // Handle "tomorrow"
                        if (TRACE) {
                            LOG.trace("Match on tomorrow");
                        }
                        // "tomorrow" is the day after the document date: 2020-03-11 gives
                        // 2020-03-12 through 2020-03-13.
                        LocalDate documentDate = documentDates.get(eventNodeId);
                        if (documentDate == null) {
                            continue;
                        }
                        String presentDate = documentDate.toString();
                        String[] offsetDate = getOffsetStartAndEndDate("P1D", presentDate);
                        start = offsetDate[0];
                        end = offsetDate[1];

                        setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                    } else if (m12.find()) {

                        // Handle patterns like "# / PX"
                        eventDurations.put(eventNodeId, text);
                        // An unknown count such as "3/PXY" yields only a duration: its text has
                        // just been stored and no dates are set.
                        if (TRACE) {
                            LOG.trace("Event node " + eventNodeId + " has a DURATION of " + text);
                        }
                    } else if (m3.find()) {

                        // Handle pattern like "2000-WI"
                        if (TRACE) {
                            LOG.trace("Match on m3");
                        }
                        // Season: the first four characters give the year and the code gives the
                        // first month of a three-month span. "2000-WI" gives 2000-12-01 through
                        // 2001-03-01, and "2000-SU" gives 2000-06-01 through 2000-09-01. Unknown
                        // codes skip the temporal.
                        int year = Integer.parseInt(normalizedNer.substring(0, 4));
                        int month;
                        int day = 1;

                        switch (normalizedNer.substring(5, 7)) {
                            case "WI":
                                month = 12;
                                break;
                            case "SP":
                                month = 3;
                                break;
                            case "SU":
                                month = 6;
                                break;
                            case "FA":
                                month = 9;
                                break;
                            default:
                                continue;
                        }

                        LocalDateTime startDate = null;
                        try {
                            startDate = LocalDateTime.of(year, month, day, 0, 0);
                        } catch (DateTimeException e) {
                            if (e.getMessage().contains("leap year")) {
                                startDate = LocalDateTime.of(year, month, 28, 0, 0);
                            }
                        }
                        LocalDateTime endDate = startDate.plusMonths(3);
                        start = DATE_FORMATTER.format(Date.from(startDate.atZone(ZoneId.systemDefault()).toInstant()));
                        end = DATE_FORMATTER.format(Date.from(endDate.atZone(ZoneId.systemDefault()).toInstant()));

                        setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                    } else if (m10Found && (text.contains("old") || text.contains("of age")) && (temporalProperties.containsKey(GraphSchema.Property.dateOfBirth.name()))) {

                        // Match patterns like "1/P2"
                        if (TRACE) {
                            LOG.trace("Match on m10");
                        }
                        // Age range with a birth date. The first number is read before "/" and the
                        // second between "P" and "Y", so the value must contain a "Y". Example:
                        // "30/P40Y" with birth date 1980-06-15 gives age 30 and ten years, so
                        // start 2010-06-15 and end 2021-06-15.
                        int age = Integer.parseInt(normalizedNer.substring(0, normalizedNer.indexOf("/")));
                        int secondAge = Integer.parseInt(normalizedNer.substring(normalizedNer.indexOf("P") + 1, normalizedNer.indexOf("Y")));

                        // Reversed ranges such as "40/P30Y" are swapped to start at the smaller
                        // age.
                        int numYears = secondAge - age;
                        if (numYears < 0) {
                            age = secondAge;
                            numYears *= -1;
                        }

                        // Applied only while the event has no date from an earlier temporal.
                        if (!(eventStartDates.containsKey(eventNodeId) ||
                                eventEndDates.containsKey(eventNodeId) ||
                                eventStartAndDurations.containsKey(eventNodeId) ||
                                eventsStartingAtPresent.contains(eventNodeId) ||
                                eventsEndingAtPresent.contains(eventNodeId)) &&
                                eventTemporalProperties.containsKey(GraphSchema.Property.dateOfBirth.name())) {

                            LocalDate birthdate = (LocalDate) eventTemporalProperties.get(GraphSchema.Property.dateOfBirth.name());
                            LocalDate startDate = birthdate.plusYears(age);
                            LocalDate endDate = startDate.plusYears(numYears + 1);
                            start = startDate.toString();
                            end = endDate.toString();

                            try {
                                setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                            } catch (DateTimeParseException e) {
                                LOG.error("Couldn't set time on event, bad date/time parse: " + e);
                            }
                        }
                    } else if (m10Found && !text.contains("old") && !text.contains("of age")) {
                        // Other patterns that match m10 are a duration
                        if (TRACE) {
                            LOG.trace("m10 duration");
                        }
                        // An m10 match without age words is kept as a duration only.
                        eventDurations.put(eventNodeId, text);
                    } else if (m4.find()) {

                        // Match a month range like ******08/2013/******02/2014-08
                        if (TRACE) {
                            LOG.trace("Match on m4");
                        }
                        int year = 0, month1 = 0, month2 = 0;
                        try {
                            year = Integer.parseInt(normalizedNer.substring(9, 13));
                            month1 = Integer.parseInt(normalizedNer.substring(6, 8));
                            month2 = Integer.parseInt(normalizedNer.substring(20, 22));
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        LocalDateTime startDate = LocalDateTime.of(year, month1, 1, 0, 0);
                        LocalDateTime endDate = LocalDateTime.of(year, month2, 1, 0, 0);
                        endDate = endDate.plusMonths(1);
                        start = DATE_FORMATTER.format(Date.from(startDate.atZone(ZoneId.systemDefault()).toInstant()));
                        end = DATE_FORMATTER.format(Date.from(endDate.atZone(ZoneId.systemDefault()).toInstant()));

                        try {
                            setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                        } catch (DateTimeParseException e) {
                            LOG.error("Couldn't set time on event, bad date/time parse: " + e);
                        }
                    } else if (m7.find()) {

                        // A single month like ****08/2013, spanning that month
                        if (TRACE) {
                            LOG.trace("Match on m7");
                        }
                        // Month at 4-5 and year at 7-10: "****08/2013" gives 2013-08-01 through
                        // 2013-09-01.
                        int year = Integer.parseInt(normalizedNer.substring(7, 11));
                        int month = Integer.parseInt(normalizedNer.substring(4, 6));
                        LocalDateTime startDate = LocalDateTime.of(year, month, 1, 0, 0);
                        LocalDateTime endDate = startDate.plusMonths(1);
                        start = DATE_FORMATTER.format(Date.from(startDate.atZone(ZoneId.systemDefault()).toInstant()));
                        end = DATE_FORMATTER.format(Date.from(endDate.atZone(ZoneId.systemDefault()).toInstant()));

                        setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                    } else if (m8.find()) {

                        // A month range within one year like ****02/****08/2013
                        if (TRACE) {
                            LOG.trace("Match on m8");
                        }
                        int year = Integer.parseInt(normalizedNer.substring(14, 18));
                        int month1 = Integer.parseInt(normalizedNer.substring(4, 6));
                        int month2 = Integer.parseInt(normalizedNer.substring(11, 13));
                        LocalDateTime startDate = LocalDateTime.of(year, month1, 1, 0, 0);
                        LocalDateTime endDate = LocalDateTime.of(year, month2, 1, 0, 0);
                        endDate = endDate.plusMonths(1);

                        start = DATE_FORMATTER.format(Date.from(startDate.atZone(ZoneId.systemDefault()).toInstant()));
                        end = DATE_FORMATTER.format(Date.from(endDate.atZone(ZoneId.systemDefault()).toInstant()));

                        setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                    } else if (m9.find()) {

                        // A month and day like ****0815/2013, spanning one month from that day
                        if (TRACE) {
                            LOG.trace("Match on m9");
                        }
                        // Month at 4-5, day at 6-7, year at 9-12: "****0815/2013" gives 2013-08-15
                        // through 2013-09-15.
                        int year = Integer.parseInt(normalizedNer.substring(9, 13));
                        int month = Integer.parseInt(normalizedNer.substring(4, 6));
                        int day = Integer.parseInt(normalizedNer.substring(6, 8));
                        LocalDateTime startDate = LocalDateTime.of(year, month, day, 0, 0);
                        LocalDateTime endDate = startDate.plusMonths(1);
                        start = DATE_FORMATTER.format(Date.from(startDate.atZone(ZoneId.systemDefault()).toInstant()));
                        end = DATE_FORMATTER.format(Date.from(endDate.atZone(ZoneId.systemDefault()).toInstant()));

                        setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                    } else if (normalizedNer.contains("PRESENT_REF") ||
                            normalizedNer.contains("REF_INTERVIEW") ||
                            normalizedNer.contains("REF_REPORT") ||
                            normalizedNer.startsWith("THIS AF") ||
                            normalizedNer.startsWith("THIS EV") ||
                            normalizedNer.startsWith("THIS MO") ||
                            normalizedNer.startsWith("THIS NI") ||
                            normalizedNer.startsWith("THIS P1D") && text != null && !text.contains("same") ||
                            normalizedNer.startsWith("THIS THIS P1D")) {
                        if (TRACE) {
                            LOG.trace("Found a \"present\" reference: " + normalizedNer);
                        }
                        // Present references. "&&" binds tighter than "||", so the text condition
                        // belongs to the "THIS P1D" test alone. They apply only when the event has
                        // no start or end yet and a document date is known. The event is then tied
                        // to the document date according to adverb and aspect, and its document
                        // link becomes IS_INCLUDED.
                        String startDate = getEventStartDate(eventNodeId);
                        String endDate = getEventEndDate(eventNodeId);

                        if (startDate == null && endDate == null && documentDates.containsKey(eventNodeId)) {
                            setPresentTimeOnEvent(eventNodeId, temporalNodeId, temporalAdverb, initiation, termination);
                            documentTlinks.put(eventNodeId, GraphSchema.TemporalRelationship.IS_INCLUDED);
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will have a document tlink of " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                            }
                        }
                    } else if (normalizedNer.startsWith("NEXT_IMMEDIATE")) {
                        if (TRACE) {
                            LOG.trace("Match on next immediate");
                        }

                        // Trim off the beginning
                        String duration = normalizedNer.substring(15);

                        if (duration.startsWith("NEXT_IMMEDIATE")) {
                            duration = duration.substring(15);
                        }
                        if (duration.startsWith("NEXT") || duration.startsWith("THIS")) {
                            duration = duration.substring(5);
                        }
                        if (duration.startsWith("OFFSET")) {
                            duration = duration.substring(7);
                        }

                        // Weekends, seasons, time-of-day durations and unknown years are not
                        // turned into dates here.
                        if (!duration.equals("WE") &&
                                !duration.equals("FA") &&
                                !duration.startsWith("PT") &&
                                !duration.startsWith("XXXX") &&
                                !duration.equals("SU") &&
                                !duration.equals("WI") &&
                                !duration.equals("SP")) {

                            // Parts of a day count as one day.
                            if (duration.startsWith("NI") ||
                                    duration.startsWith("EV") ||
                                    duration.startsWith("MO") ||
                                    duration.startsWith("AF")) {
                                duration = "P1D";
                            }

                            // Make sure we have a duration
                            if (duration.startsWith("P") && !duration.contains("X")) {

                                // Keeps only the duration before " INTERSECT", and below only the
                                // part before a "/".
                                if (duration.contains("INTERSECT")) {
                                    duration = duration.substring(0, duration.indexOf("INTERSECT") - 1);
                                }

                                if (duration.contains("/")) {
                                    duration = duration.substring(0, duration.indexOf("/"));
                                }

                                // Find an anchor date, if there is one
                                Map<String, Object> relatedEventTemporalProperties = findLinkedEventWithYear(eventTemporalProperties);
                                if (relatedEventTemporalProperties != null) {
                                    if (TRACE) {
                                        LOG.trace("Checking related event temporal properties...");
                                    }
                                    String[] offsetDate = getOffsetStartAndEndDate(duration, (String) relatedEventTemporalProperties.get(GraphSchema.Property.NormalizedNER.name()));
                                    start = offsetDate[0];
                                    end = offsetDate[1];
                                    eventRelations.add(new Pair<>(new Pair<>(eventNodeId,
                                            (Long) relatedEventTemporalProperties.get("eventNodeId")),
                                            GraphSchema.TemporalRelationship.AFTER));
                                    eventRelations.add(new Pair<>(new Pair<>(temporalNodeId,
                                            (Long) relatedEventTemporalProperties.get("tId")),
                                            GraphSchema.TemporalRelationship.AFTER));

                                    // The aspect decides which side is kept. Start only gets
                                    // BEGUN_BY, end only gets ENDED_BY, and both get IS_INCLUDED
                                    // when neither is blank.
                                    if (initiation && !start.isBlank()) {
                                        eventStartDates.put(eventNodeId, LocalDate.parse(start));
                                        if (TRACE) {
                                            LOG.trace("Event node " + eventNodeId + " will start at " + start);
                                        }
                                        eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.BEGUN_BY));
                                        if (TRACE) {
                                            LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                                        }
                                    } else if (termination && !end.isBlank()) {
                                        eventEndDates.put(eventNodeId, LocalDate.parse(end));
                                        if (TRACE) {
                                            LOG.trace("Event node " + eventNodeId + " will end at " + end);
                                        }
                                        eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.ENDED_BY));
                                        if (TRACE) {
                                            LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                                        }
                                    } else if (!start.isBlank() && !end.isBlank()) {
                                        eventStartDates.put(eventNodeId, LocalDate.parse(start));
                                        if (TRACE) {
                                            LOG.trace("Event node " + eventNodeId + " will start at " + start);
                                        }
                                        eventEndDates.put(eventNodeId, LocalDate.parse(end));
                                        if (TRACE) {
                                            LOG.trace("Event node " + eventNodeId + " will end at " + end);
                                        }
                                        eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.IS_INCLUDED));
                                    }
                                }
                            }
                        }
                    } else if (normalizedNer.contains("INTERSECT")) {

                        // Handle an "intersect"
                        if (TRACE) {
                            LOG.trace("Match on intersect");
                        }
                        // Splits "date INTERSECT duration": the space before INTERSECT is dropped
                        // and "+10" skips "INTERSECT ". Example: "2013-05 INTERSECT P2W" gives
                        // date "2013-05" and duration "P2W".
                        String date = normalizedNer.substring(0, normalizedNer.indexOf("INTERSECT") - 1);
                        String duration = normalizedNer.substring(normalizedNer.indexOf("INTERSECT") + 10);
                        try {
                            // A year before 1800 skips the temporal. When the first part is not a
                            // year, the parts are swapped: in "THIS P2W INTERSECT 2013-05" the
                            // year read from "THIS" fails, so the date becomes "2013-05".
                            if (date.startsWith("XX") && Integer.parseInt(date.substring(2, 4)) < 21) {
                                date = "20" + date.substring(2);
                            } else if (date.startsWith("XX")) {
                                date = "19" + date.substring(2);
                            }
                            int year = Integer.parseInt(date.substring(0, 4));
                            if (year < 1800) {
                                continue;
                            }
                        } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
                            String temp = date;
                            date = duration;
                            duration = temp;
                            try {
                                if (date.startsWith("XX") && Integer.parseInt(date.substring(2, 4)) < 21) {
                                    date = "20" + date.substring(2);
                                } else if (date.startsWith("XX")) {
                                    date = "19" + date.substring(2);
                                }
                            } catch (NumberFormatException | StringIndexOutOfBoundsException f) {
                                continue;
                            }
                        }

                        // A single date spans its own unit; "2013-05" gives start 2013-05-01.
                        if (!date.contains("/")) {
                            eventDates = getStartAndEndDate(date);
                            if (eventDates == null) {
                                continue;
                            }
                            start = eventDates[0];
                            end = eventDates[1];
                        } else {
                            // In a range, the first usable part gives the start and any later part
                            // the end; parts starting with "T", "XXXX" or "****" are skipped.
                            String[] dates = date.split("\\/");
                            slashes = true;
                            for (int i = 0; i < dates.length; i++) {
                                if (dates[i].startsWith("T") || dates[i].startsWith("XXXX") || dates[i].startsWith("****")) {
                                    continue;
                                }

                                eventDates = getStartAndEndDate(dates[i]);

                                if (eventDates == null) {
                                    continue;
                                }
                                if (i == 0) {
                                    start = eventDates[0];
                                } else {
                                    end = eventDates[1];
                                }
                            }
                        }

                        // Prefix words are removed from the duration. A parenthesised form keeps
                        // the text between the last comma and ")", so "(REF,UNKNOWN,P3M)" becomes
                        // "P3M".
                        if (!duration.startsWith("P")) {
                            if (duration.startsWith("THIS")) {
                                duration = duration.substring(5);
                            } else if (duration.startsWith("NEXT_IMMEDIATE")) {
                                duration = duration.substring(15);
                            } else if (duration.startsWith("<")) {
                                duration = duration.substring(1);
                            } else if (duration.startsWith("OFFSET")) {
                                duration = duration.substring(7);
                            } else if (duration.startsWith("(")) {
                                duration = duration.substring(duration.lastIndexOf(",", duration.indexOf(")")) + 1, duration.indexOf(")"));
                            }
                        }

                        // Unknown counts become 1, so "PXM" becomes "P1M".
                        if (duration.contains("X")) {
                            duration = duration.replace("X", "1");
                        }
                        if (duration.contains("INTERSECT")) {
                            duration = duration.substring(0, duration.indexOf(" "));
                        }
                        // A range such as "P1M/P2M" keeps the text after its first four
                        // characters, here "P2M".
                        if (duration.contains("/")) {
                            duration = duration.substring(4);
                        }
                        if (duration.contains("/")) {
                            duration = duration.substring(0, duration.indexOf("/"));
                        }
                        if (duration.contains("OFFSET")) {
                            duration = duration.substring(0, duration.indexOf(" "));
                        }
                        if (duration.contains("-#")) {
                            duration = duration.substring(0, duration.indexOf("-"));
                        }
                        if (duration.startsWith("PREV_IMMEDIATE")) {
                            duration = duration.substring(15);
                        }
                        // After clean-up, only a "P" duration is accepted.
                        if (!duration.startsWith("P")) {
                            continue;
                        }

                        // A blank or unreadable start raises DateTimeParseException, a
                        // DateTimeException, and the temporal is skipped.
                        LocalDate d = null;
                        try {
                            d = LocalDate.parse(start);
                        } catch (DateTimeException e) {
                            continue;
                        }

                        // Stored as start plus duration; the writer derives the end date from the
                        // pair.
                        eventStartAndDurations.put(eventNodeId, new Pair<>(d, duration));
                        if (TRACE) {
                            LOG.trace("Event node " + eventNodeId + " will start at " + start + " with a DURATION of " + duration);
                        }
                        eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.IS_INCLUDED));
                        if (TRACE) {
                            LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                        }
                    } else if (normalizedNer.contains("AGE") && temporalProperties.containsKey(GraphSchema.Property.dateOfBirth.name())) {

                        // Handle "AGE"
                        if (TRACE) {
                            LOG.trace("Found an AGE NER!");
                        }
                        // Ages are applied only to events that have no date yet.
                        if (eventStartDates.containsKey(eventNodeId) ||
                                eventEndDates.containsKey(eventNodeId) ||
                                eventStartAndDurations.containsKey(eventNodeId) ||
                                eventsStartingAtPresent.contains(eventNodeId) ||
                                eventsEndingAtPresent.contains(eventNodeId)) {
                            if (TRACE) {
                                LOG.trace("AGE event date has already been set");
                            }
                            continue;
                        }

                        if (!(eventTemporalProperties.containsKey(GraphSchema.Property.dateOfBirth.name()))) {
                            continue;
                        }
                        if (TRACE) {
                            LOG.trace("Birthdate is available");
                        }
                        int startage = 0, endage = 0;

                        // A single age such as "AGE30Y" reads the digits between "AGE" and the
                        // unit letter, giving a one-year span from that birthday. A range such as
                        // "AGE30Y/AGE35Y" gives ages 30 to 35; unreadable parts are skipped.
                        if (!normalizedNer.contains("/")) {
                            int age;
                            try {
                                age = Integer.parseInt(normalizedNer.substring(3, normalizedNer.length() - 1));
                                startage = age;
                                endage = age + 1;
                            } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
                                if (TRACE) {
                                    LOG.trace("AGE did not parse");
                                }
                                continue;
                            }
                        } else {
                            String[] ages = normalizedNer.split("\\/");
                            for (int i = 0; i < ages.length; i++) {
                                int age;
                                try {
                                    age = Integer.parseInt(ages[i].substring(3, ages[i].length() - 1));
                                } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
                                    if (TRACE) {
                                        LOG.trace("AGE did not parse");
                                    }
                                    continue;
                                }
                                if (i == 0) {
                                    startage = age;
                                } else {
                                    endage = age;
                                }
                            }
                        }

                        if (TRACE) {
                            LOG.trace("Start age = " + startage + " and end age = " + endage);
                        }

                        // Zero counts as missing, and a range with only one age becomes a one-year
                        // span.
                        if (startage == 0 && endage == 0) {
                            continue;
                        }
                        if (startage == 0) {
                            startage = endage;
                            endage = startage + 1;
                        }
                        if (endage == 0) {
                            endage = startage + 1;
                        }

                        // Example: birth date 1980-06-15 and "AGE30Y" give 2010-06-15 through
                        // 2011-06-15.
                        LocalDate birthdate = (LocalDate) eventTemporalProperties.get(GraphSchema.Property.dateOfBirth.name());
                        LocalDate startDate = birthdate.plusYears(startage);
                        LocalDate endDate = birthdate.plusYears(endage);
                        start = startDate.toString();
                        end = endDate.toString();

                        try {
                            setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                        } catch (DateTimeParseException e) {
                            LOG.error("Couldn't set time on event, bad date/time parse: " + e);
                        }
                    } else if (normalizedNer.contains("REF_BIRTH") && eventTemporalProperties.containsKey(GraphSchema.Property.dateOfBirth.name())) {

                        // Handle "REF_BIRTH"
                        if (TRACE) {
                            LOG.trace("Match on ref birth");
                        }
                        // A reference to birth covers the first year of life: the birth date
                        // through one year later.
                        LocalDate startDate = (LocalDate) eventTemporalProperties.get(GraphSchema.Property.dateOfBirth.name());
                        LocalDate endDate = startDate.plusYears(1);
                        start = startDate.toString();
                        end = endDate.toString();

                        try {
                            setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                        } catch (DateTimeParseException e) {
                            LOG.error("Couldn't set time on event, bad date/time parse: " + e);
                        }
                    } else if (normalizedNer.startsWith("OFFSET") && normalizedNer.contains("OFFSET P-")) {
                        if (TRACE) {
                            LOG.trace("Match on offset");
                        }

                        if (!documentDates.containsKey(eventNodeId)) {
                            continue;
                        }
                        String presentDate = documentDates.get(eventNodeId).toString();

                        // substring(7) removes "OFFSET ". "OFFSET P-2D" with document date
                        // 2020-03-11 becomes "P-2D", giving 2020-03-09 through 2020-03-10.
                        normalizedNer = normalizedNer.substring(7);

                        if (!normalizedNer.contains("/")) {
                            String[] offsetDate = getOffsetStartAndEndDate(normalizedNer, presentDate);
                            if (offsetDate == null) {
                                continue;
                            }
                            start = offsetDate[0];
                            end = offsetDate[1];
                        } else {
                            // In a range the first part supplies the end and later parts the
                            // start. A part that is PAST_REF, PRESENT_REF, starts with THIS or
                            // XXXX, contains "after" or is shorter than four characters is
                            // replaced by the first part. Parts starting with "*" are skipped.
                            String[] dates = normalizedNer.split("\\/");
                            for (int i = 0; i < dates.length; i++) {
                                String[] offsetDate = new String[0];
                                if (dates[i].startsWith("*")) {
                                    continue;
                                }
                                if (dates[i].equals("PAST_REF") ||
                                        dates[i].contains("after") ||
                                        dates[i].startsWith("THIS") ||
                                        dates[i].startsWith("XXXX") ||
                                        dates[i].equals("PRESENT_REF") ||
                                        dates[i].length() < 4) {
                                    offsetDate = getOffsetStartAndEndDate(dates[0], presentDate);
                                } else {
                                    offsetDate = getOffsetStartAndEndDate(dates[i], presentDate);
                                }
                                if (offsetDate == null) {
                                    continue;
                                }
                                if (i == 0) {
                                    end = offsetDate[1];
                                } else {
                                    start = offsetDate[0];
                                }
                            }
                        }
                        // Same aspect rule as the NEXT_IMMEDIATE branch; nothing is recorded when
                        // the needed side is blank.
                        if (initiation && !start.isBlank()) {
                            eventStartDates.put(eventNodeId, LocalDate.parse(start));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + start);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.BEGUN_BY));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                            }
                        } else if (termination && !end.isBlank()) {
                            eventEndDates.put(eventNodeId, LocalDate.parse(end));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will end at " + end);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.ENDED_BY));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                            }
                        } else if (!start.isBlank() && !end.isBlank()) {
                            eventStartDates.put(eventNodeId, LocalDate.parse(start));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + start);
                            }
                            eventEndDates.put(eventNodeId, LocalDate.parse(end));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will end at " + end);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.IS_INCLUDED));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                            }
                        }
                    } else if (m6.find()) {
                        // Find things like 1/OFFSET P-12M
                        if (TRACE) {
                            LOG.trace("Hit on m6!");
                        }
                        if (!documentDates.containsKey(eventNodeId)) {
                            continue;
                        }
                        String presentDate = documentDates.get(eventNodeId).toString();
                        // substring(9) removes the digit and "/OFFSET ". "1/OFFSET P-12M" with
                        // document date 2020-03-11 becomes "P-12M", giving 2019-03-11 through
                        // 2019-04-11.
                        normalizedNer = normalizedNer.substring(9);

                        String[] offsetDate = getOffsetStartAndEndDate(normalizedNer, presentDate);
                        if (offsetDate == null) {
                            continue;
                        }
                        start = offsetDate[0];
                        end = offsetDate[1];
                        // Both sides come from one offset computation, so the aspect choice here
                        // needs no blank check.
                        if (initiation) {
                            eventStartDates.put(eventNodeId, LocalDate.parse(start));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + start);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.BEGUN_BY));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                            }
                        } else if (termination) {
                            eventEndDates.put(eventNodeId, LocalDate.parse(end));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will end at " + end);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.ENDED_BY));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                            }
                        } else {
                            eventStartDates.put(eventNodeId, LocalDate.parse(start));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + start);
                            }
                            eventEndDates.put(eventNodeId, LocalDate.parse(end));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will end at " + end);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.IS_INCLUDED));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                            }
                        }
                    } else if (normalizedNer.startsWith("THIS P") && normalizedNer.indexOf(" P", 6) > -1) {

                        // Find things that start with "THIS P"
                        if (TRACE) {
                            LOG.trace("Match on this p");
                        }

                        // "THIS P1D" and time-of-day values are skipped. Otherwise the text from
                        // the second " P" on is used, measured from the document date, so "THIS
                        // P1M OFFSET P-1M" becomes "P-1M".
                        if (normalizedNer.startsWith("THIS P1D") || normalizedNer.startsWith("THIS PT")) {
                            continue;
                        }
                        if (!documentDates.containsKey(eventNodeId)) {
                            continue;
                        }
                        String presentDate = documentDates.get(eventNodeId).toString();
                        normalizedNer = normalizedNer.substring(normalizedNer.indexOf(" P", 6) + 1);

                        if (!normalizedNer.contains("/")) {
                            String[] offsetDate = getOffsetStartAndEndDate(normalizedNer, presentDate);
                            if (offsetDate == null) {
                                continue;
                            }
                            start = offsetDate[0];
                            end = offsetDate[1];
                        } else {
                            // Same range handling as in the OFFSET branch, with the first usable
                            // part supplying the end.
                            String[] dates = normalizedNer.split("\\/");
                            for (int i = 0; i < dates.length; i++) {
                                String[] offsetDate = new String[0];
                                if (dates[i].startsWith("*")) {
                                    continue;
                                }
                                if (dates[i].equals("PAST_REF") || dates[i].contains("after") || dates[i].startsWith("THIS") || dates[i].startsWith("XXXX") || dates[i].equals("PRESENT_REF") || dates[i].length() < 4) {
                                    offsetDate = getOffsetStartAndEndDate(dates[0], presentDate);
                                } else {
                                    offsetDate = getOffsetStartAndEndDate(dates[i], presentDate);
                                }
                                if (offsetDate == null) {
                                    continue;
                                }
                                if (i == 0 && offsetDate.length >= 1) {
                                    end = offsetDate[1];
                                } else if (offsetDate.length > 0){
                                    start = offsetDate[0];
                                }
                            }
                        }
                        if (initiation && !start.isBlank()) {
                            eventStartDates.put(eventNodeId, LocalDate.parse(start));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + start);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.BEGUN_BY));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                            }
                        } else if (termination && !end.isBlank()) {
                            eventEndDates.put(eventNodeId, LocalDate.parse(end));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will end at " + end);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.ENDED_BY));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                            }
                        } else if (!start.isBlank() && !end.isBlank()) {
                            eventStartDates.put(eventNodeId, LocalDate.parse(start));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + start);
                            }
                            eventEndDates.put(eventNodeId, LocalDate.parse(end));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will end at " + end);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.IS_INCLUDED));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                            }
                        }
                    } else if (m11.find()) {

                        // Find REF/UNKNOWN events
                        if (TRACE) {
                            LOG.trace("Match on m11");
                        }
                        if (!documentDates.containsKey(eventNodeId)) {
                            continue;
                        }
                        String presentDate = documentDates.get(eventNodeId).toString();
                        // The duration after "/" is made negative and measured from the document
                        // date. "(REF,UNKNOWN,P3M/P6M)" uses "P6M" as "P-6M", so document date
                        // 2020-03-11 gives 2019-09-11 through 2019-10-11.
                        String duration = normalizedNer.substring(normalizedNer.indexOf("/") + 1, normalizedNer.indexOf(")"));
                        duration = "P-" + duration.substring(1);

                        String[] offsetDate = getOffsetStartAndEndDate(duration, presentDate);
                        start = offsetDate[0];
                        end = offsetDate[1];
                        if (initiation && !start.isBlank()) {
                            eventStartDates.put(eventNodeId, LocalDate.parse(start));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + start);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.BEGUN_BY));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                            }
                        } else if (termination && !end.isBlank()) {
                            eventEndDates.put(eventNodeId, LocalDate.parse(end));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will end at " + end);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.ENDED_BY));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                            }
                        } else if (!start.isBlank() && !end.isBlank()) {
                            eventStartDates.put(eventNodeId, LocalDate.parse(start));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + start);
                            }
                            eventEndDates.put(eventNodeId, LocalDate.parse(end));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will end at " + end);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.IS_INCLUDED));
                        }
                    } else if (normalizedNer.startsWith("PREV_IMMEDIATE")) {

                        // Handle "PREV_IMMEDIATE"
                        if (TRACE) {
                            LOG.trace("Match on prev_immediate");
                        }
                        if (!documentDates.containsKey(eventNodeId)) {
                            continue;
                        }
                        String presentDate = documentDates.get(eventNodeId).toString();
                        // substring(15) removes "PREV_IMMEDIATE "; an "OFFSET " word and a
                        // repeated prefix are removed too.
                        normalizedNer = normalizedNer.substring(15);

                        if (normalizedNer.startsWith("OFFSET")) {
                            normalizedNer = normalizedNer.substring(7);
                        }
                        if (normalizedNer.startsWith("PREV_IMMEDIATE")) {
                            normalizedNer = normalizedNer.substring(15);
                        }

                        if (!normalizedNer.equals("WE") &&
                                !normalizedNer.equals("FA") &&
                                !normalizedNer.startsWith("PT") &&
                                !normalizedNer.startsWith("XXXX") &&
                                !normalizedNer.equals("SU") &&
                                !normalizedNer.equals("WI") &&
                                !normalizedNer.equals("SP")) {

                            // With a previous "NI", etc., the offset should be minus a day
                            if (normalizedNer.equals("NI") || normalizedNer.equals("EV") || normalizedNer.equals("MO")) {
                                // A previous night, evening or morning counts as one day back.
                                normalizedNer = "P1D";
                            }

                            if (!normalizedNer.startsWith("P")) {
                                continue;
                            }
                            // The duration is forced backward: "P2W" becomes "P-2W", so document
                            // date 2020-03-11 gives 2020-02-26 through 2020-03-04.
                            if (normalizedNer.charAt(1) != '-') {
                                normalizedNer = "P-" + normalizedNer.substring(1);
                            }
                            if (!normalizedNer.contains("/")) {
                                String[] offsetDate = getOffsetStartAndEndDate(normalizedNer, presentDate);
                                if (offsetDate == null) {
                                    continue;
                                }
                                start = offsetDate[0];
                                end = offsetDate[1];
                            } else {
                                String[] dates = normalizedNer.split("\\/");
                                for (int i = 0; i < dates.length; i++) {
                                    String[] offsetDate = new String[0];
                                    if (dates[i].startsWith("*")) {
                                        continue;
                                    }
                                    if (dates[i].equals("PAST_REF") || dates[i].contains("after") || dates[i].startsWith("THIS") || dates[i].startsWith("XXXX") || dates[i].equals("PRESENT_REF") || (dates[i].length() < 4) || dates[i].contains("during") || dates[i].contains("half")) {
                                        offsetDate = getOffsetStartAndEndDate(dates[0], presentDate);
                                    } else {
                                        offsetDate = getOffsetStartAndEndDate(dates[i], presentDate);
                                    }
                                    if (offsetDate == null) {
                                        continue;
                                    }
                                    // Here the first usable part supplies both dates, and later
                                    // parts replace the start.
                                    if (i == 0) {
                                        if (offsetDate.length >= 1) {
                                            end = offsetDate[1];
                                        }
                                        if (offsetDate.length > 0) {
                                            start = offsetDate[0];
                                        }
                                    } else if (offsetDate.length > 0) {
                                        start = offsetDate[0];
                                    }
                                }
                            }
                            if (initiation && !start.isBlank()) {
                                eventStartDates.put(eventNodeId, LocalDate.parse(start));
                                if (TRACE) {
                                    LOG.trace("Event node " + eventNodeId + " will start at " + start);
                                }
                                eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.BEGUN_BY));
                                if (TRACE) {
                                    LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                                }
                            } else if (termination && !end.isBlank()) {
                                eventEndDates.put(eventNodeId, LocalDate.parse(end));
                                if (TRACE) {
                                    LOG.trace("Event node " + eventNodeId + " will end at " + end);
                                }
                                eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.ENDED_BY));
                                if (TRACE) {
                                    LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                                }
                            } else if (!start.isBlank() && !end.isBlank()) {
                                eventStartDates.put(eventNodeId, LocalDate.parse(start));
                                if (TRACE) {
                                    LOG.trace("Event node " + eventNodeId + " will start at " + start);
                                }
                                eventEndDates.put(eventNodeId, LocalDate.parse(end));
                                if (TRACE) {
                                    LOG.trace("Event node " + eventNodeId + " will end at " + end);
                                }
                                eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.IS_INCLUDED));
                            }
                        }
                    } else if (m5.find() && text != null) {
                        if (TRACE) {
                            LOG.trace("Matched on m5!");
                        }

                        // A date followed by an offset, such as "2013-05 OFFSET P1M". The date
                        // part gives 2013-05-01 through 2013-06-01, and the text is also kept as a
                        // duration. Years before 1800 are skipped.
                        int year = Integer.parseInt(normalizedNer.substring(0, 4));
                        if (year < 1800) {
                            continue;
                        }

                        // indexOf minus one also drops the space before OFFSET.
                        String datePortion = normalizedNer.substring(0, normalizedNer.indexOf("OFFSET") - 1);

                        eventDates = getStartAndEndDate(datePortion);
                        if (eventDates == null) {
                            continue;
                        }

                        try {
                            setTimeOnEvent(eventNodeId, eventDates[0], eventDates[1], temporalAdverb, initiation, termination, slashes, position, temporalNodeId);
                        } catch (DateTimeParseException e) {
                            LOG.error("Couldn't set time on event, bad date/time parse: " + e);
                        }
                        eventDurations.put(eventNodeId, text);
                    } else if (m13.find()) {

                        if (TRACE) {
                            LOG.trace("Match on m13");
                        }
                        // Years at 5-8 and 10-13: "from/2010/2013" gives 2010-01-01 through
                        // 2014-01-01, the end being the end of the last year.
                        eventDates = getStartAndEndDate(normalizedNer.substring(5, 9));
                        start = eventDates[0];
                        eventDates = getStartAndEndDate(normalizedNer.substring(10, 14));
                        end = eventDates[1];

                        setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, slashes, position, temporalNodeId);
                    } else if (m.find()) {
                        if (TRACE) {
                            LOG.trace("Matched on m!");
                        }
                        // Check to see if there are any '/'s

                        if (!normalizedNer.contains("/")) {

                            // Single date: a two-digit year is completed with pivot 21, the value
                            // must then be exactly one date, and its own span is used. "201X"
                            // gives 2010-01-01 through 2020-01-01. A year before 1800 skips the
                            // temporal.
                            if (normalizedNer.startsWith("XX") && Integer.parseInt(normalizedNer.substring(2, 4)) < 21) {
                                normalizedNer = "20" + normalizedNer.substring(2);
                            } else if (normalizedNer.startsWith("XX")) {
                                normalizedNer = "19" + normalizedNer.substring(2);
                            }
                            Matcher basicMatcher = BASIC_DATE.matcher(normalizedNer);
                            if (!basicMatcher.find()) {
                                continue;
                            }

                            eventDates = getStartAndEndDate(normalizedNer);
                            start = eventDates[0];
                            end = eventDates[1];

                            // The decade digit is zeroed only to read the year for the 1800 check.
                            if (normalizedNer.charAt(3) == 'X') {
                              normalizedNer = normalizedNer.substring(0, 3) + "0" + normalizedNer.substring(4);
                            }
                            int year = Integer.parseInt(normalizedNer.substring(0, 4));
                            if (year < 1800) {
                                continue;
                            }
                        } else {
                            // If there are '/'s we need to process each part

                            String[] dates = normalizedNer.split("\\/");
                            slashes = true;
                            for (int i = 0; i < dates.length; i++) {
                                Matcher basicMatcher = BASIC_DATE.matcher(dates[i]);
                                if (!basicMatcher.find()) {
                                    continue; // might not be a basic date in the form (\d+)(-\d+)*
                                }

                                eventDates = getStartAndEndDate(dates[i]);
                                if (eventDates == null) {
                                    continue;
                                }
                                if (i == 0) {
                                    start = eventDates[0];
                                } else {
                                    end = eventDates[1];
                                }
                            }
                        }
                        // A one-sided range borrows the missing side from the last part that
                        // parsed. "2010/XXXX" yields start 2010-01-01 and, from the same part, end
                        // 2011-01-01.
                        if (end.equals("")) {
                            if (eventDates[1] != null) {
                                end = eventDates[1];
                            }
                        }
                        if (start.equals("")) {
                            if (eventDates[0] != null) {
                                start = eventDates[0];
                            }
                        }
                        // Nothing usable in any part skips the temporal.
                        if (start.equals("") && end.equals("")) {
                            continue;
                        }
                        try {
                            setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, slashes, position, temporalNodeId);
                        } catch (DateTimeParseException e) {
                            LOG.error("Couldn't set time on event, bad date/time parse: " + e);
                        }
                    }
                }
            }   // End processing each temporal property

            // A continuous-present event with no end date ends at the document date
            String verbTime =
                    (eventTemporalProperties.containsKey(GraphSchema.Property.VerbTime.name())) ?
                            eventTemporalProperties.get(GraphSchema.Property.VerbTime.name()).toString() :
                            null;

            // A ContinuousPresent event with no known end ends at the document date, with document
            // link ENDED_BY. This check runs once per map, including maps without temporals.
            if (verbTime != null && verbTime.equals(Annotations.VerbTime.ContinuousPresent.name())) {
                String eDate = getEventEndDate(eventNodeId);
                if (eDate == null && documentDates.containsKey(eventNodeId)) {
                    eventsEndingAtPresent.add(eventNodeId);
                    if (TRACE) LOG.trace("Event node " + eventNodeId + " ends at document date.");
                    documentTlinks.put(eventNodeId, GraphSchema.TemporalRelationship.ENDED_BY);
                    if (TRACE) LOG.trace("Relating Event node " + eventNodeId + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                }
            }

        }   // End processing every event

    }

    
          
    
    
    
    
    

    
    
    /**
     * Parameter rows for one batched write, refilled and cleared around each message.
     */
    private final ArrayList<Map<String, Object>> cqlParameters = new ArrayList<>();
    
    /**
     * Scratch property map for the offline branch, cleared before each use.
     */
    private final Map<Enum, Object> properties = new HashMap<>();
    
 
    
        
    /**
     * Records the collected results. With no offline graph it sends one parameterized CQL write
     * per kind of result over the websocket; otherwise it edits the offline graph, which analyze
     * then synchronizes. analyze sets graph before calling performTemporalAnalysis, so runs
     * started by analyze take the offline branch.
     */
    private void writeTemporalAnalysisToGraph() {
            
            StringBuilder summary = new StringBuilder();
            summary.append("Ready to write the following temporal analytic artifacts:\n") 
                    .append("\tEvents with SET property:\t").append(setEventData.size()).append("\n")
                    .append("\tEvents starting at present:\t").append(eventsStartingAtPresent.size()).append("\n")
                    .append("\tEvents ending at present:\t").append(eventsEndingAtPresent.size()).append("\n")
                    .append("\tEvents with start date:\t").append(eventStartDates.size()).append("\n")
                    .append("\tEvents with end date:\t").append(eventEndDates.size()).append("\n")
                    .append("\tEvents with start date and duration:\t").append(eventStartAndDurations.size()).append("\n")
                    .append("\tEvent relations:\t").append(eventRelations.size()).append("\n")
                    .append("\tEvent-Temporal relations:\t").append(eventTemporalRelations.size()).append("\n")
                    .append("\tDocument t-links:\t").append(documentTlinks.size()).append("\n")
                    .append("\tEvents with DURATION property:\t").append(eventDurations.size()).append("\n")
                    .append("\tEvents with synchronized start->start dates:\t").append(synchronizedStartDates.size()).append("\n")
                    .append("\tEvents with synchronized end->end dates:\t").append(synchronizedEndDates.size()).append("\n")
                    .append("\tEvents with synchronized start->end dates:\t").append(synchronizedStartEndDates.size()).append("\n")
                    .append("\tEvents with synchronized end->start dates:\t").append(synchronizedEndStartDates.size());
            LOG.info(summary.toString());
        
            // Create a set property on event nodes
            
        if(graph ==null){   
            // Online branch. Each block fills cqlParameters with one row per result, sends them as
            // one message when there are any, then clears the list.
            cqlParameters.clear();
            if(TRACE){
                LOG.trace("Setting SET property for sets...");
            }

            // Ids are internal node ids, matched with ID().
            String cql = "MATCH(e) WHERE ID(e) = $eventNodeId SET e."+Property.Set+" = $"+Property.Set;
            for (Entry<Long, String> entry : setEventData.entrySet()){
                Map<String, Object> properties = new HashMap<>();
                properties.put("eventNodeId", entry.getKey());
                properties.put(Property.Set.name(), entry.getValue());
                if(TRACE){
                    LOG.trace("\tEvent "+entry.getKey() + " is a set!");
                }

                cqlParameters.add(properties);
    
            }
            if(!cqlParameters.isEmpty()){
                GraphParameterizedWriteMessage wMessage = new GraphParameterizedWriteMessage(cql,cqlParameters);
                wMessage.routingLabel = NEO4J_ROUTING_LABEL;
                websocketClient.writeToGraph(wMessage);
                if(TRACE){
                    LOG.trace("Sent write to graph for "+setEventData.size()+" event sets.");
                }
                cqlParameters.clear();
            }
            
            // Event starting at present
            if(TRACE){
                LOG.trace("Setting event start dates...");
            }
            // Present starts and explicit starts share one query; rows for present starts carry
            // the event's document date.
            cql = "MATCH(event) WHERE ID(event) = $eventNodeId SET event."+Property.StartDate+" = $"+Property.StartDate;
            for (long eventNodeId : eventsStartingAtPresent){
                Map<String, Object> properties = new HashMap<>();
                properties.put("eventNodeId", eventNodeId);
                properties.put(Property.StartDate.name(), documentDates.get(eventNodeId));
                if(TRACE){
                    LOG.trace("\tEvent "+eventNodeId+" has a start date!");
                }

                cqlParameters.add(properties);
    
            }
            
            for (Entry<Long, LocalDate> entry : eventStartDates.entrySet()){
                Map<String, Object> properties = new HashMap<>();
                properties.put("eventNodeId", entry.getKey());
                properties.put(Property.StartDate.name(), entry.getValue());
                if(TRACE){
                    LOG.trace("\tEvent "+entry.getKey()+" has a start date!");
                }

                cqlParameters.add(properties);
    
            }
            if(!cqlParameters.isEmpty()){
                GraphParameterizedWriteMessage wMessage = new GraphParameterizedWriteMessage(cql,cqlParameters);
                wMessage.routingLabel = NEO4J_ROUTING_LABEL;
                websocketClient.writeToGraph(wMessage);
                if(TRACE){
                    LOG.trace("Sent write to graph for "+(eventStartDates.size()+eventsStartingAtPresent.size())+" event start dates.");
                }
                cqlParameters.clear();
            }
            
            // Event ending at present
            if(TRACE){
                LOG.trace("Setting end date on events...");
            }            
            // Same layout as the start dates: present ends first, then explicit ends, in one
            // message.
            cql = "MATCH(event) WHERE ID(event) = $eventNodeId SET event."+Property.EndDate+" = $"+Property.EndDate;
            for (long eventNodeId : eventsEndingAtPresent){
                Map<String, Object> properties = new HashMap<>();
                properties.put("eventNodeId", eventNodeId);
                properties.put(Property.EndDate.name(), documentDates.get(eventNodeId));
                if(TRACE){
                    LOG.trace("\tEvent "+eventNodeId+" has an end date!");
                }

                cqlParameters.add(properties);
    
            }
            
            for (Entry<Long, LocalDate> entry : eventEndDates.entrySet()){
                Map<String, Object> properties = new HashMap<>();
                properties.put("eventNodeId", entry.getKey());
                properties.put(Property.EndDate.name(), entry.getValue());
                if(TRACE){
                    LOG.trace("\tEvent "+entry.getKey()+" has an end date!");
                }

                cqlParameters.add(properties);
    
            }
            if(!cqlParameters.isEmpty()){
                GraphParameterizedWriteMessage wMessage = new GraphParameterizedWriteMessage(cql,cqlParameters);
                wMessage.routingLabel = NEO4J_ROUTING_LABEL;
                websocketClient.writeToGraph(wMessage);
                if(TRACE){
                    LOG.trace("Sent write to graph for "+(eventEndDates.size()+eventsEndingAtPresent.size())+" event end dates.");
                }
                cqlParameters.clear();
            }
            
            // Event with start date and duration
            if(TRACE){
                LOG.trace("Setting start and end dates on events...");
            }
            // Start-plus-duration entries get both dates. The count is the text before the unit
            // letter, plus one: a bare "2Y" would mean 3 years. The stored form "P2W" fails that
            // parse, falls back to 1 and gives start plus 7 days. An unknown unit leaves the end
            // equal to the start.
            cql = "MATCH(event) WHERE ID(event) = $eventNodeId SET event."+Property.StartDate+" = $"+Property.StartDate+", event."+Property.EndDate+" = $"+Property.EndDate;
            for (Entry<Long, Pair<LocalDate,String>> entry : eventStartAndDurations.entrySet()){
                Map<String, Object> properties = new HashMap<>();
                properties.put("eventNodeId", entry.getKey());
                if(TRACE){
                    LOG.trace("\tEvent "+entry.getKey()+" has start and end dates!");
                }

                LocalDate startDate = entry.getValue().getFirst();
                properties.put(Property.StartDate.name(), startDate);

                LocalDate endDate = startDate;
                String timePhrase = entry.getValue().getSecond();
                String duration = timePhrase.substring(timePhrase.length() - 1);
                int length;
                try {
                    length = Integer.parseInt(timePhrase.substring(0, timePhrase.length() - 1)) + 1;
                } catch (NumberFormatException e) {
                    length = 1;
                }
                switch (duration) {
                    case "Y":
                        endDate = startDate.plusYears(length);
                        break;
                    case "M":
                        endDate = startDate.plusMonths(length);
                        break;
                    case "D":
                        endDate = startDate.plusDays(length);
                        break;
                    case "W":
                        endDate = startDate.plusDays(7 * length);
                        break;
                }
                
                properties.put(Property.EndDate.name(), endDate);

                cqlParameters.add(properties);            
            }

            if(!cqlParameters.isEmpty()){
                GraphParameterizedWriteMessage wMessage = new GraphParameterizedWriteMessage(cql,cqlParameters);
                wMessage.routingLabel = NEO4J_ROUTING_LABEL;
                websocketClient.writeToGraph(wMessage);
                if(TRACE){
                    LOG.trace("Sent write to graph for "+eventStartAndDurations.size()+" event start dates & durations.");
                }
                cqlParameters.clear();
            }
            
            // Event with just duration
            if(TRACE){
                LOG.trace("Setting duration on events...");
            }
            // Durations are stored as the original temporal text.
            cql = "MATCH(event) WHERE ID(event) = $eventNodeId SET event."+Property.Duration+" = $"+Property.Duration;
            for (Entry<Long, String> entry : eventDurations.entrySet()){
                Map<String, Object> properties = new HashMap<>();
                properties.put("eventNodeId", entry.getKey());
                properties.put(Property.Duration.name(), entry.getValue());
                if(TRACE){
                    LOG.trace("\tEvent "+entry.getKey()+" has a duration!");
                }
                cqlParameters.add(properties);
    
            }
            if(!cqlParameters.isEmpty()){
                GraphParameterizedWriteMessage wMessage = new GraphParameterizedWriteMessage(cql,cqlParameters);
                wMessage.routingLabel = NEO4J_ROUTING_LABEL;
                websocketClient.writeToGraph(wMessage);
                if(TRACE){
                    LOG.trace("Sent write to graph for "+eventDurations.size()+" event start dates & durations.");
                }
                cqlParameters.clear();
            }
            
            
            // Setup relations between events
            if(TRACE){
                LOG.trace("Setting event relationships between events...");
            }
            // MERGE reuses an EventRelation with the same RelType between the pair, or creates
            // one.
            cql = "MATCH(event1), (event2) WHERE ID(event1) = $eventNode1Id AND ID(event2) = $eventNode2Id "
                    + "MERGE(event1)-[r:" +EventRelation+"{"+Property.RelType+": $"+Property.RelType+"}]->(event2)";
            for (Pair<Pair<Long, Long>, TemporalRelationship> eventRelation : eventRelations){
                Map<String, Object> properties = new HashMap<>();
                properties.put("eventNode1Id", eventRelation.getFirst().getFirst());
                properties.put("eventNode2Id", eventRelation.getFirst().getSecond());
                properties.put(Property.RelType.name(), eventRelation.getSecond().name());

                if(TRACE){
                    LOG.trace("\tEvent relation Rel type "+eventRelation.getSecond()+" between events "+eventRelation.getFirst().getFirst()+" and "+eventRelation.getFirst().getSecond());
                }

                cqlParameters.add(properties);
    
            }
            if(!cqlParameters.isEmpty()){
                GraphParameterizedWriteMessage wMessage = new GraphParameterizedWriteMessage(cql,cqlParameters);
                wMessage.routingLabel = NEO4J_ROUTING_LABEL;
                websocketClient.writeToGraph(wMessage);
                if(TRACE){
                    LOG.trace("Sent write to graph for "+eventRelations.size()+" event relations.");
                }
                cqlParameters.clear();
            }
            
            // Setup relations between events-temporals
            if(TRACE){
                LOG.trace("Setting occurs on between event and temporal...");
            }
            // OccursOn links between events and temporals, merged by RelType.
            cql = "MATCH(event1), (temporal2) WHERE ID(event1) = $eventNode1Id AND ID(temporal2) = $temporalNode2Id "
                    + "MERGE(event1)-[r:" +OccursOn+"{"+Property.RelType+": $"+Property.RelType+"}]->(temporal2)";
            for (Pair<Pair<Long, Long>, TemporalRelationship> eventRelation : eventTemporalRelations){
                Map<String, Object> properties = new HashMap<>();
                properties.put("eventNode1Id", eventRelation.getFirst().getFirst());
                properties.put("temporalNode2Id", eventRelation.getFirst().getSecond());
                properties.put(Property.RelType.name(), eventRelation.getSecond().name());

                if(TRACE){
                    LOG.trace("\tOccurs on Rel type "+eventRelation.getSecond()+" between event "+eventRelation.getFirst().getFirst()+" and temporal "+eventRelation.getFirst().getSecond());
                }

                cqlParameters.add(properties);
    
            }
            if(!cqlParameters.isEmpty()){
                GraphParameterizedWriteMessage wMessage = new GraphParameterizedWriteMessage(cql,cqlParameters);
                wMessage.routingLabel = NEO4J_ROUTING_LABEL;
                websocketClient.writeToGraph(wMessage);
                if(TRACE){
                    LOG.trace("Sent write to graph for "+eventTemporalRelations.size()+" event-temporal relations.");
                }
                cqlParameters.clear();
            }
            
            // Setup relations between events with duration
            if(TRACE){
                LOG.trace("Setting event relation with duration between events...");
            }
            // Relations carrying a duration are merged on both RelType and Duration.
            cql = "MATCH(event1), (event2) WHERE ID(event1) = $eventNode1Id AND ID(event2) = $eventNode2Id "
                    + "MERGE(event1)-[r:" +EventRelation+"{"+Property.RelType+": $"+Property.RelType+", "+Property.Duration+": $"+Property.Duration+"}]->(event2)";
            for (Pair<Pair<Long, Long>, Pair<TemporalRelationship,String>> eventRelation : eventRelationsWithDuration){
                Map<String, Object> properties = new HashMap<>();
                properties.put("eventNode1Id", eventRelation.getFirst().getFirst());
                properties.put("eventNode2Id", eventRelation.getFirst().getSecond());
                properties.put(Property.RelType.name(), eventRelation.getSecond().getFirst().name());
                properties.put(Property.Duration.name(), eventRelation.getSecond().getSecond());
                if(TRACE){
                    LOG.trace("\tRel type "+eventRelation.getSecond().getFirst()+" between events "+eventRelation.getFirst().getFirst()+" and "+eventRelation.getFirst().getSecond());
                }

                cqlParameters.add(properties);
    
            }
            
            if(!cqlParameters.isEmpty()){
                GraphParameterizedWriteMessage wMessage = new GraphParameterizedWriteMessage(cql,cqlParameters);
                wMessage.routingLabel = NEO4J_ROUTING_LABEL;
                websocketClient.writeToGraph(wMessage);
                if(TRACE){
                    LOG.trace("Sent write to graph for "+eventRelationsWithDuration.size()+" event relations with duration.");
                }
                cqlParameters.clear();
            }
            
            // Setup occurs on between events and document
            if(TRACE){
                LOG.trace("Setting occurs on between events and document tlink...");
            }
            // Walks event -> sentence -> section -> data source -> document temporal, and merges
            // an OccursOn from the event to that temporal with the link type.
            cql = "MATCH(event)<-[:"+Contains+"]-(s:"+Sentence+")<-[:"+Contains+"]-(ds:"+DocumentSection+")<-[:"+Contains+"]-(p:"+DataSource+")-["
                    + ":"+OccursOn+"]->(t:"+Temporal+")"
                    + "WHERE ID(event) = $eventNodeId "
                    + "MERGE(event)-[r:" +OccursOn+"{"+Property.RelType+": $"+Property.RelType+"}]->(t)";
            for (Entry<Long, TemporalRelationship> documentTlink : documentTlinks.entrySet()){
                Map<String, Object> properties = new HashMap<>();
                properties.put("eventNodeId", documentTlink.getKey());
                properties.put(Property.RelType.name(), documentTlink.getValue().name());

                if(TRACE){
                    LOG.trace("\tDoc tlink rel from event " + documentTlink.getKey());
                }

                cqlParameters.add(properties);
    
            }
            if(!cqlParameters.isEmpty()){
                GraphParameterizedWriteMessage wMessage = new GraphParameterizedWriteMessage(cql,cqlParameters);
                wMessage.routingLabel = NEO4J_ROUTING_LABEL;
                websocketClient.writeToGraph(wMessage);
                if(TRACE){
                    LOG.trace("Sent write to graph for "+documentTlinks.size()+" document t-links.");
                }
                cqlParameters.clear();
            }
            
            // Synchronized events
            // Setup start date between events
            if(TRACE){
                LOG.trace("Setting synchronized start date between events...");
            }
            // The copy happens inside the database at write time, from ref's stored StartDate.
            cql = "MATCH(ref), (syn) WHERE ID(ref) = $eventNode1Id AND ID(syn) = $eventNode2Id "
                    + "SET syn."+Property.StartDate+" = ref."+Property.StartDate;
            for (Pair<Long,Long> events : synchronizedStartDates){
                Map<String,Object> properties = new HashMap<>();
                properties.put("eventNode1Id", events.getFirst());
                properties.put("eventNode2Id", events.getSecond());
                if(TRACE){
                    LOG.trace("\tStart date between events "+events.getFirst()+" and "+events.getSecond());
                }

                cqlParameters.add(properties);
    
            }
            if(!cqlParameters.isEmpty()){
                GraphParameterizedWriteMessage wMessage = new GraphParameterizedWriteMessage(cql,cqlParameters);
                wMessage.routingLabel = NEO4J_ROUTING_LABEL;
                websocketClient.writeToGraph(wMessage);
                if(TRACE){
                    LOG.trace("Sent write to graph for "+synchronizedStartDates.size()+" synchronizing event start->start.");
                }
                cqlParameters.clear();
            }
            
            // Setup end/end between events
            if(TRACE){
                LOG.trace("Setting sync'ed end/end dates between events...");
            }
            // End-to-end pairs: syn's end takes ref's end.
            cql = "MATCH(ref), (syn) WHERE ID(ref) = $eventNode1Id AND ID(syn) = $eventNode2Id "
                    + "SET syn."+Property.EndDate+" = ref."+Property.EndDate;
            for (Pair<Long,Long> events : synchronizedEndDates){
                Map<String,Object> properties = new HashMap<>();
                properties.put("eventNode1Id", events.getFirst());
                properties.put("eventNode2Id", events.getSecond());
                if(TRACE){
                    LOG.trace("\tSync'ed end/end dates between events "+events.getFirst()+" and "+events.getSecond());
                }

                cqlParameters.add(properties);
    
            }
            if(!cqlParameters.isEmpty()){
                GraphParameterizedWriteMessage wMessage = new GraphParameterizedWriteMessage(cql,cqlParameters);
                wMessage.routingLabel = NEO4J_ROUTING_LABEL;
                websocketClient.writeToGraph(wMessage);
                if(TRACE){
                    LOG.trace("Sent write to graph for "+synchronizedEndDates.size()+" synchronizing event end->end.");
                }
                cqlParameters.clear();
            }
            
            // Setup start/end between events
            if(TRACE){
                LOG.trace("Setting synced start/end dates between events...");
            }
            // synchronizedEndStartDates pairs: syn's start takes ref's end.
            cql = "MATCH(ref), (syn) WHERE ID(ref) = $eventNode1Id AND ID(syn) = $eventNode2Id "
                    + "SET syn."+Property.StartDate+" = ref."+Property.EndDate;
            for (Pair<Long,Long> events : synchronizedEndStartDates){
                Map<String,Object> properties = new HashMap<>();
                properties.put("eventNode1Id", events.getFirst());
                properties.put("eventNode2Id", events.getSecond());
                if(TRACE){
                    LOG.trace("\tSync'ed start/end dates between events "+events.getFirst()+" and "+events.getSecond());
                }

                cqlParameters.add(properties);
    
            }
            if(!cqlParameters.isEmpty()){
                GraphParameterizedWriteMessage wMessage = new GraphParameterizedWriteMessage(cql,cqlParameters);
                wMessage.routingLabel = NEO4J_ROUTING_LABEL;
                websocketClient.writeToGraph(wMessage);
                if(TRACE){
                    LOG.trace("Sent write to graph for "+synchronizedEndStartDates.size()+" synchronizing event end->start.");
                }
                cqlParameters.clear();
            }            
            
            
            // Setup end/start between events
            if(TRACE){
                LOG.trace("Setting sync'ed end/start dates between events...");
            }
            // synchronizedStartEndDates pairs: syn's end takes ref's start.
            cql = "MATCH(ref), (syn) WHERE ID(ref) = $eventNode1Id AND ID(syn) = $eventNode2Id "
                    + "SET syn."+Property.EndDate+" = ref."+Property.StartDate;
            for (Pair<Long,Long> events : synchronizedStartEndDates){
                Map<String,Object> properties = new HashMap<>();
                properties.put("eventNode1Id", events.getFirst());
                properties.put("eventNode2Id", events.getSecond());
                if(TRACE){
                    LOG.trace("\tSynced end/Start date between events "+events.getFirst()+" and "+events.getSecond());
                }
                cqlParameters.add(properties);
    
            }
            if(!cqlParameters.isEmpty()){
                GraphParameterizedWriteMessage wMessage = new GraphParameterizedWriteMessage(cql,cqlParameters);
                wMessage.routingLabel = NEO4J_ROUTING_LABEL;
                websocketClient.writeToGraph(wMessage);
                if(TRACE){
                    LOG.trace("Sent write to graph for "+synchronizedStartEndDates.size()+" synchronizing event start->end.");
                }
                cqlParameters.clear();
            } 
                   
            
        }else{
            // Set event sets in the graph
            
            for (Entry<Long, String> setEvent : setEventData.entrySet()){
                // Offline branch: properties go straight onto the offline graph's nodes and
                // relationships.
                properties.clear();
                properties.put(Property.Set, setEvent.getValue());
                AnansiNode n = graph.getNode(setEvent.getKey());
                graph.setNodeProperties(n, properties);
                
                if(TRACE){
                    LOG.trace("\tEvent "+n+" has a SET property.");
                }
                
            } 

            if(TRACE){
                LOG.trace("Set event start date for "+(eventStartDates.size()+eventsStartingAtPresent.size())+" event nodes.");
            }
            // Explicit starts are written first; present starts below come after and replace them
            // for events in both.
            for (Entry<Long, LocalDate> entry : eventStartDates.entrySet()){
                properties.clear();
                properties.put(Property.StartDate, entry.getValue());
                AnansiNode n = graph.getNode(entry.getKey());
                graph.setNodeProperties(n, properties);
                
                if(TRACE){
                    LOG.trace("\tEvent "+n+" has a start date.");
                }

            }
            // Set event start date
            for (long eventNodeId : eventsStartingAtPresent){
                properties.clear();
                // Present starts use the event's document date.
                properties.put(Property.StartDate, documentDates.get(eventNodeId));
                AnansiNode n = graph.getNode(eventNodeId);
                graph.setNodeProperties(n, properties);
                
                if(TRACE){
                    LOG.trace("\tEvent "+n+" has a start date.");
                }
            }
            
            if(TRACE){
                LOG.trace("Set event start date for "+(eventStartDates.size()+eventsStartingAtPresent.size())+" event nodes.");
            }
            
            // Explicit ends first, then present ends, which replace them for events in both.
            for (Entry<Long, LocalDate> entry : eventEndDates.entrySet()){
                properties.clear();
                properties.put(Property.EndDate, entry.getValue());
                AnansiNode n = graph.getNode(entry.getKey());
                graph.setNodeProperties(n, properties);
                
                if(TRACE){
                    LOG.trace("\tEvent "+n+" has an end date.");
                }
            } 
            // Set event ending at present
            for (long eventNodeId : eventsEndingAtPresent){
                properties.clear();
                properties.put(Property.EndDate, documentDates.get(eventNodeId));
                AnansiNode n = graph.getNode(eventNodeId);
                graph.setNodeProperties(n, properties);
                
                if(TRACE){
                    LOG.trace("\tEvent "+n+" has an end date.");
                }
            }
            if(TRACE){
                LOG.trace("Set event end date for "+(eventEndDates.size()+eventsEndingAtPresent.size())+" event nodes.");
            }
            // Set event with starting date and duration
            for (Entry<Long, Pair<LocalDate,String>> entry : eventStartAndDurations.entrySet()){
                properties.clear();
               
                // Same end computation as in the online branch above.
                LocalDate startDate = entry.getValue().getFirst();
                properties.put(Property.StartDate, startDate);

                LocalDate endDate = startDate;
                String timePhrase = entry.getValue().getSecond();
                String duration = timePhrase.substring(timePhrase.length() - 1);
                int length;
                try {
                    length = Integer.parseInt(timePhrase.substring(0, timePhrase.length() - 1)) + 1;
                } catch (NumberFormatException e) {
                    length = 1;
                }
                switch (duration) {
                    case "Y":
                        endDate = startDate.plusYears(length);
                        break;
                    case "M":
                        endDate = startDate.plusMonths(length);
                        break;
                    case "D":
                        endDate = startDate.plusDays(length);
                        break;
                    case "W":
                        endDate = startDate.plusDays(7 * length);
                        break;
                }

                properties.put(Property.EndDate, endDate);
                AnansiNode n = graph.getNode(entry.getKey());
                graph.setNodeProperties(n, properties);
                
                if(TRACE){
                    LOG.trace("\tEvent "+n+" has an start date and duration.");
                }
            }
            if(TRACE){
                LOG.trace("Set event start date and duration for "+eventStartAndDurations.size()+" event nodes.");
            }
            // Set event with duration
            for (Entry<Long, String> entry : eventDurations.entrySet()){
                properties.clear();
                properties.put(Property.Duration, entry.getValue());
                AnansiNode n = graph.getNode(entry.getKey());
                graph.setNodeProperties(n, properties);
                
                if(TRACE){
                    LOG.trace("\tEvent "+n+" has an event duration.");
                }
            }
            if(TRACE){
                LOG.trace("Set event duration for "+eventDurations.size()+" event nodes.");
            }
            // Set event rel type
            for (Pair<Pair<Long, Long>, TemporalRelationship> eventRelation : eventRelations){
                
                // An existing outgoing EventRelation to the same target gets its RelType replaced;
                // otherwise a new one is created. One relation per ordered pair is kept, and the
                // last type written wins.
                AnansiNode eventNode1 = graph.getNode(eventRelation.getFirst().getFirst());
                boolean hasRel = false;
                for(AnansiRelationship rel: graph.getRelationships(eventNode1, EventRelation, Direction.Outgoing)){
                    if(rel.getEndNodeId() == eventRelation.getFirst().getSecond()){
                        hasRel = true;
                        properties.clear();
                        properties.put(Property.RelType, eventRelation.getSecond().name());
                        graph.setRelationshipProperties(rel, properties);
                        break;
                    }
                }
                if(!hasRel){
                    properties.clear();
                    properties.put(Property.RelType, eventRelation.getSecond().name());
                    graph.createRelationship(eventNode1,EventRelation, eventRelation.getFirst().getSecond(), properties);
                    if(TRACE){
                        LOG.trace("\tEvent rel " + eventRelation.getSecond()+" between "+eventNode1+" and "+eventRelation.getFirst().getSecond());
                    }
                }
                
 
            } 
            if(TRACE){
                LOG.trace("Set event rel type for "+eventRelations.size()+" event pairs.");
            }
            
            // Set occurs on rel type for temporal
            for (Pair<Pair<Long, Long>, TemporalRelationship> eventRelation : eventTemporalRelations){
                
                // Same update-or-create rule for OccursOn links from the event to the temporal.
                AnansiNode eventNode1 = graph.getNode(eventRelation.getFirst().getFirst());
                boolean hasRel = false;
                for(AnansiRelationship rel: graph.getRelationships(eventNode1, OccursOn, Direction.Outgoing)){
                    if(rel.getEndNodeId() == eventRelation.getFirst().getSecond()){
                        hasRel = true;
                        properties.clear();
                        properties.put(Property.RelType, eventRelation.getSecond().name());
                        graph.setRelationshipProperties(rel, properties);
                        break;
                    }
                }
                if(!hasRel){
                    properties.clear();
                    properties.put(Property.RelType, eventRelation.getSecond().name());
                    graph.createRelationship(eventNode1,OccursOn, eventRelation.getFirst().getSecond(), properties);
                    if(TRACE){
                        LOG.trace("\tEvent rel " + eventRelation.getSecond()+" from "+eventNode1+" to "+eventRelation.getFirst().getSecond());
                    }
                }
                
                
 
            } 
            if(TRACE){
                LOG.trace("Set event rel type for "+eventTemporalRelations.size()+" event-temporal pairs.");
            }
            // Set event rel type and duration
            for (Pair<Pair<Long, Long>, Pair<TemporalRelationship,String>> eventRelation : eventRelationsWithDuration){
                
                // Same rule, also setting Duration on the relation.
                AnansiNode eventNode1 = graph.getNode(eventRelation.getFirst().getFirst());
                boolean hasRel = false;
                for(AnansiRelationship rel: graph.getRelationships(eventNode1, EventRelation, Direction.Outgoing)){
                    if(rel.getEndNodeId() == eventRelation.getFirst().getSecond()){
                        hasRel = true;
                        properties.clear();
                        properties.put(Property.RelType, eventRelation.getSecond().getFirst().name());
                        properties.put(Property.Duration, eventRelation.getSecond().getSecond());
                        graph.setRelationshipProperties(rel, properties);
                        break;
                    }
                }
                if(!hasRel){
                    properties.clear();
                    properties.put(Property.RelType, eventRelation.getSecond().getFirst().name());
                    properties.put(Property.Duration, eventRelation.getSecond().getSecond());
                    graph.createRelationship(eventNode1,EventRelation, eventRelation.getFirst().getSecond(), properties);
                    if(TRACE){
                        LOG.trace("\tEvent rel " + eventRelation.getSecond()+" from "+eventNode1+" to "+eventRelation.getFirst().getSecond());
                    }
                }
            
 
            } 
            if(TRACE){
                LOG.trace("Set event rel type and duration for "+eventRelationsWithDuration.size()+" event pairs.");
            }
            
            // Create occurs on rel type between events and temporals
            
            documentTlinkLoop:
            for (Entry<Long, TemporalRelationship> documentTlink : documentTlinks.entrySet()){

                // Find the dataSource node
                AnansiNode eventNode1 = graph.getNode(documentTlink.getKey());
                // Walks event -> sentence -> section -> data source to reach the data source's
                // OccursOn temporals.
                for(AnansiRelationship sentenceRel: graph.getRelationships(eventNode1, Contains, Direction.Incoming, Sentence)){
                    AnansiNode sentenceNode = graph.getNode(sentenceRel.getStartNodeId());
                    for(AnansiRelationship sectionRel: graph.getRelationships(sentenceNode, Contains, Direction.Incoming, DocumentSection)){
                        AnansiNode documentSectionNode = graph.getNode(sectionRel.getStartNodeId());
                        for(AnansiRelationship dataSourceRel: graph.getRelationships(documentSectionNode, Contains, Direction.Incoming, DataSource)){
                            AnansiNode dataSourceNode = graph.getNode(dataSourceRel.getStartNodeId());

                            // Does the node have a temporal?
                            for(AnansiRelationship temporalRel:graph.getRelationships(dataSourceNode, OccursOn, Direction.Outgoing, Temporal)){

                                AnansiNode temporalNode = graph.getNode(temporalRel.getEndNodeId());
                                boolean hasRel = false;
                                // An existing OccursOn from this event to the document temporal
                                // gets the new type.
                                for(AnansiRelationship occursOnRel: graph.getRelationships(temporalNode, OccursOn, Direction.Incoming)){
                                    if(occursOnRel.getStartNodeId() == documentTlink.getKey()){
                                        if(TRACE){
                                            LOG.trace("\tFound an existing occurs on from the event to the doc temporal, updating rel type.");
                                        }
                                        hasRel = true;
                                        properties.clear();
                                        properties.put(Property.RelType, documentTlink.getValue().name());
                                        graph.setRelationshipProperties(occursOnRel, properties);
                                        break;
                                    }
                                }
                                // After creating one new link the walk moves on to the next
                                // document link; updating an existing one continues with the
                                // remaining paths.
                                if(!hasRel){
                                    properties.clear();
                                    properties.put(Property.RelType, documentTlink.getValue().name());
                                    graph.createRelationship(documentTlink.getKey(),OccursOn,temporalNode, properties);
                                    if(TRACE){
                                        LOG.trace("\tCreating new occurs on from event "+documentTlink.getKey()+" to doc with rel type "+documentTlink.getValue());
                                    }
                                    continue documentTlinkLoop;
                                }
                            }
                        }
                    }
                }
            } 
            if(TRACE){
                    LOG.trace("Set event rel type for "+documentTlinks.size()+" event-document-temporals.");
                }

            // Sync start dates between events
            for (Pair<Long,Long> events : synchronizedStartDates){
                // Synchronizations run after the dates above are set, so they copy this run's
                // dates. Pairs are applied in list order, so a copy reads its source as it stands
                // at that moment.
                AnansiNode source = graph.getNode(events.getFirst());
                AnansiNode target = graph.getNode(events.getSecond());
                properties.clear();
                properties.put(Property.StartDate, source.getProperty(Property.StartDate));
                graph.setNodeProperties(target, properties);
            } 
            if(TRACE){
                LOG.trace("Sync'd "+synchronizedStartDates.size()+" start->start dates.");
            }
            // Sync end/end dates between events
            for (Pair<Long,Long> events : synchronizedEndDates){
                // End-to-end pairs: the target's end takes the source's end.
                AnansiNode source = graph.getNode(events.getFirst());
                AnansiNode target = graph.getNode(events.getSecond());
                properties.clear();
                properties.put(Property.EndDate, source.getProperty(Property.EndDate));
                graph.setNodeProperties(target, properties);
            } 
            if(TRACE){
                LOG.trace("Sync'd "+synchronizedEndDates.size()+" end->end dates.");
            }            
            
            // Sync start/end dates between events
            for (Pair<Long,Long> events : synchronizedStartEndDates){
                // Start-to-end pairs: the target's end takes the source's start.
                AnansiNode source = graph.getNode(events.getFirst());
                AnansiNode target = graph.getNode(events.getSecond());
                properties.clear();
                properties.put(Property.EndDate, source.getProperty(Property.StartDate));
                graph.setNodeProperties(target, properties);
            } 
            if(TRACE){
                LOG.trace("Sync'd "+synchronizedStartEndDates.size()+" start->end dates.");
            }
            
            // Sync end/start dates between events
            for (Pair<Long,Long> events : synchronizedEndStartDates){
                // End-to-start pairs: the target's start takes the source's end.
                AnansiNode source = graph.getNode(events.getFirst());
                AnansiNode target = graph.getNode(events.getSecond());
                properties.clear();
                properties.put(Property.StartDate, source.getProperty(Property.EndDate));
                graph.setNodeProperties(target, properties);
            } 
            if(TRACE){
                LOG.trace("Sync'd "+synchronizedEndStartDates.size()+" end->start dates.");
            }            
            
        }
    }
    

    
    /**
     * Makes document temporal relationships
     * Determines the document tlink of each event given the event verb time.
     * Reported past-tense events get an "IBEFORE" document tlink.
     * Distant past events are additionally related by "BEFORE" to the recent past events
     * in the same sentence.
     */
    private void makeEventLinksToDocumentTemporal()
    {
        // Visits every map, so an event with several temporals is handled several times;
        // putIfAbsent makes the first link win, including links set earlier by addTimesToEvents.
        for(var eventTemporalProperties : eventTemporalPropertiesCollection)
        {
            var eventNodeId = (long) eventTemporalProperties.get("eventNodeId");
            
            if (!eventTemporalProperties.containsKey(GraphSchema.Property.VerbTime.name())) continue;     //  if no verb time, then you need no document tlink.
            
            // The stored text must be a VerbTime constant name.
            var verbTime = Annotations.VerbTime.valueOf(eventTemporalProperties.get(GraphSchema.Property.VerbTime.name()).toString());
            var eventType = eventTemporalProperties.containsKey(GraphSchema.Property.EventType.name()) ? eventTemporalProperties.get(GraphSchema.Property.EventType.name()).toString() : null;
            
            if (eventType != null)
            {
                if (eventType.equals(GraphSchema.EventType.Report.name()))                             //  handle special case of reported past-tense events.
                {
                    if (verbTime == Annotations.VerbTime.Past)
                    {
                        if (TRACE) LOG.trace("Event node "+eventNodeId+" is a " + "Past Report, setting its document TLink to "+GraphSchema.TemporalRelationship.IBEFORE);
                        // Reported past events are linked IBEFORE and skip the verb-time defaults
                        // below.
                        documentTlinks.putIfAbsent(eventNodeId, GraphSchema.TemporalRelationship.IBEFORE);
                        continue;
                    }
                }
            }

            //  default cases
            switch(verbTime)
            {
            // A distant past event precedes the document date, and also precedes each RecentPast
            // event in the same sentence, matched by equal sentence start offsets.
            case DistantPast : 
                if (TRACE) LOG.trace("Event node "+eventNodeId+" is distant past so document tlink is "+GraphSchema.TemporalRelationship.BEFORE);
                documentTlinks.putIfAbsent(eventNodeId, GraphSchema.TemporalRelationship.BEFORE);

                //  Also, find all recent past events in the same sentence as the current event.  They will relate to this event by "BEFORE".
                final long currentSentenceBegin = eventTemporalProperties.get("sentenceBegin") instanceof Long ? (long) eventTemporalProperties.get("sentenceBegin") : (int) eventTemporalProperties.get("sentenceBegin");
                // Relations are added per map, so events with several temporals add the same pair
                // more than once.
                for (var properties : eventTemporalPropertiesCollection)
                {
                    final var eventNode2Id = (long) properties.get("eventNodeId");
                    final var thisSentenceBegin = properties.get("sentenceBegin") instanceof Long ? (long) properties.get("sentenceBegin") : (int) properties.get("sentenceBegin");
                    if (thisSentenceBegin != currentSentenceBegin) continue;
                    if (!properties.containsKey(GraphSchema.Property.VerbTime.name())) continue;
                    if (!properties.get(GraphSchema.Property.VerbTime.name()).toString().equals(Annotations.VerbTime.RecentPast.name())) continue;
                    if (TRACE) LOG.trace("Event node "+eventNode2Id+" is in the same sentence as event node "+eventNodeId+" and is "+Annotations.VerbTime.RecentPast+", so creating event rel of "+GraphSchema.TemporalRelationship.BEFORE);
                    eventRelations.add(new Pair(new Pair(eventNodeId,eventNode2Id),GraphSchema.TemporalRelationship.BEFORE));
                }
                break;
            // Future events follow the document date; other verb times get no default link.
            case Future:
                if (TRACE) LOG.trace("Event node "+eventNodeId+" is "+Annotations.VerbTime.Future+" so marking document tlink as "+GraphSchema.TemporalRelationship.AFTER);
                documentTlinks.putIfAbsent(eventNodeId, GraphSchema.TemporalRelationship.AFTER);
                break;
            default:
                break;            
            }
        }
    }
    
    /**
     * Turns the clause links collected in performTemporalAnalysis into event relations. The
     * connecting word is what remains of the enhanced++ label after dependency prefixes are
     * removed: "advcl_after" becomes "after" and records event1 AFTER event2.
     */
    private void makeIntrasententialRelations(Map<String,Object>eventTemporalProperties)
    {
        if (TRACE) LOG.trace("Working with eventTemporalProperties map "+eventTemporalProperties);
        // Maps without related events produce nothing.
        if(!eventTemporalProperties.containsKey("relatedEvent"))
        {
            return;
        }
        
        final ArrayList<Pair<Long,String>> compounds = (ArrayList<Pair<Long,String>>)eventTemporalProperties.get("relatedEvent");
        
        for(var map : compounds)
        {
            final long event1Id = (long) eventTemporalProperties.get("eventNodeId");
            final long event2Id = map.getFirst();
            final var event2 = graph.getNode(event2Id);

            if (TRACE) LOG.trace("event 2 is "+event2); 

            if (event2.hasProperty(GraphSchema.Property.VerbTime)) LOG.trace("Verb time is "+event2.getProperty(GraphSchema.Property.VerbTime));
            // Links to nominal events are skipped.
            if (event2.hasProperty(GraphSchema.Property.VerbTime))
            {
                if (event2.getProperty(GraphSchema.Property.VerbTime).toString().equals(Annotations.VerbTime.Nominal.name()))
                {
                    //too bad, we're not going with nominal links yet.
                    continue;
                }
            }
            
            var compoundBreak = map.getSecond();
            // replace removes the text anywhere in the label, not only at the start;
            // "obl_prior_to" becomes "prior_to".
            compoundBreak = compoundBreak.replace(Annotations.DependencyRelation.advcl+"_","");
            compoundBreak = compoundBreak.replace(Annotations.DependencyRelation.nmod+"_","");
            compoundBreak = compoundBreak.replace(Annotations.DependencyRelation.conj+"_","");
            compoundBreak = compoundBreak.replace(Annotations.DependencyRelation.acl_relcl+"_","");
            compoundBreak = compoundBreak.replace(Annotations.DependencyRelation.obl+"_","");
            
            if (TRACE) LOG.trace("Compound break of \""+compoundBreak+"\" between node "+event1Id+" and  node "+event2Id);
            
            switch(compoundBreak)
            {
            // after, following and because: the governing event comes after the other.
            case "after" : 
            case "following" : 
            case "because" : 
                eventRelations.add(new Pair(new Pair(event1Id,event2Id),GraphSchema.TemporalRelationship.AFTER));
                if (TRACE) LOG.trace("Setting Event node "+event1Id+" as relating to event node "+event2Id+" with "+GraphSchema.TemporalRelationship.AFTER);
                break;
            // when, throughout, but and or: the two events are simultaneous.
            case "when" :
            case "throughout" :
            case "but" :
            case "or" :
                eventRelations.add(new Pair(new Pair(event1Id,event2Id),GraphSchema.TemporalRelationship.SIMULTANEOUS));
                if (TRACE) LOG.trace("Setting Event node "+event1Id+" as relating to event node "+event2Id+" with "+GraphSchema.TemporalRelationship.SIMULTANEOUS);
                break;
            // during, while and as: the governing event is included in the other.
            case "during" :
            case "while" :
            case "as" :
                eventRelations.add(new Pair(new Pair(event1Id,event2Id),GraphSchema.TemporalRelationship.IS_INCLUDED));
                if (TRACE) LOG.trace("Setting Event node "+event1Id+" as relating to event node "+event2Id+" with "+GraphSchema.TemporalRelationship.IS_INCLUDED);
                break;
            // before and prior_to: the governing event comes before the other.
            case "before" :
            case "prior_to" :
                eventRelations.add(new Pair(new Pair(event1Id,event2Id),GraphSchema.TemporalRelationship.BEFORE));
                if (TRACE) LOG.trace("Setting Event node "+event1Id+" as relating to event node "+event2Id+" with "+GraphSchema.TemporalRelationship.BEFORE);
                break;
            // "and" is read as a sequence and recorded with the order reversed, as event2 AFTER
            // event1; a nominal first event skips this link.
            case "and" :
                //  unless the verb time of the first node is nominal, this is a link back
                if (eventTemporalProperties.containsKey(GraphSchema.Property.VerbTime.name()))
                {
                    if (eventTemporalProperties.get(GraphSchema.Property.VerbTime.name()).toString().equals(Annotations.VerbTime.Nominal.name())) continue;
                }
                //  else, go ahead and assign 'AFTER'
                eventRelations.add(new Pair(new Pair(event2Id,event1Id),GraphSchema.TemporalRelationship.AFTER));
                if (TRACE) LOG.trace("Setting Event node "+event2Id+" as relating to event node "+event1Id+" with "+GraphSchema.TemporalRelationship.AFTER);
                break;
            // until: the governing event is ended by the other.
            case "until" :
                eventRelations.add(new Pair(new Pair(event1Id,event2Id),GraphSchema.TemporalRelationship.ENDED_BY));
                if (TRACE) LOG.trace("Setting Event node "+event1Id+" as relating to event node "+event2Id+" with "+GraphSchema.TemporalRelationship.ENDED_BY);
                break;
            // since and upon: the governing event begins the other.
            case "since" : 
            case "upon" : 
                eventRelations.add(new Pair(new Pair(event1Id,event2Id),GraphSchema.TemporalRelationship.BEGINS));
                if (TRACE) LOG.trace("Setting Event node "+event1Id+" as relating to event node "+event2Id+" with "+GraphSchema.TemporalRelationship.BEGINS);
                break;
            default:
                break;
            }
        }
    }
    

    /**
     * find eventNode preceeding the eventNode in argument
     *
     * The below logic tries to find the NEAREST preceeding event within the same sentence,
     * or the last event of the preceding sentence if there is no other preceding event
     * in the same sentence.
     * @param eventTemporalProperties properties of the event to link from
     * @return properties of the linked event, or null if none was found
     */
    private Map<String,Object> findLinkedEvent(Map<String,Object> eventTemporalProperties)
    {        
        // Begin offsets may be Integer or Long, depending on which branch built the map, so both
        // are accepted. Only maps with a temporal count. Example: for an event at offset 50 in the
        // sentence starting at 0, with candidates at 10 and 40, the one at 40 is returned.
        final long sentenceBegin = eventTemporalProperties.get("sentenceBegin") instanceof Long ? (long) eventTemporalProperties.get("sentenceBegin") : (int) eventTemporalProperties.get("sentenceBegin");
        final long eventBegin = eventTemporalProperties.get("eventBegin") instanceof Long ? (long) eventTemporalProperties.get("eventBegin") : (int) eventTemporalProperties.get("eventBegin");
        
        long nearestEventBegin = -1;
        long nearestEventNodeId = -1;
        Map<String,Object> nearestEventMap = null;

        for (var properties : eventTemporalPropertiesCollection)
        {
            final long thisSentenceBegin = properties.get("sentenceBegin") instanceof Long ? (long) properties.get("sentenceBegin") : (int) properties.get("sentenceBegin");

            if (thisSentenceBegin != sentenceBegin) continue;
            
            final long thisEventBegin = properties.get("eventBegin") instanceof Long ? (long) properties.get("eventBegin") : (int) properties.get("eventBegin");
            
            if (thisEventBegin >= eventBegin) continue;    //  if the event doesn't appear before the event being considered, skip it.

            if (!properties.containsKey("tId")) continue;

            // Running maximum: an equal offset lets the later map in collection order replace the
            // earlier one, so for an event with several temporals its last map is returned.
            nearestEventBegin = Long.max(nearestEventBegin,thisEventBegin);

            if (nearestEventBegin == thisEventBegin)
            {
                nearestEventNodeId = (long) properties.get("eventNodeId");
                nearestEventMap = properties;
            }
        }
        
        if (nearestEventNodeId != -1) return nearestEventMap;    //  in THEORY, there should always be an event found within the sentence of the event in question
        
        //  nothing found?  climb up a level of event structure!
        long previousSentenceBegin = -1;
        // The previous sentence is the largest sentence start below the current one, taken over
        // all maps.
        for (var properties : eventTemporalPropertiesCollection)
        {
            final var thisSentenceBegin = properties.get("sentenceBegin") instanceof Long ? (long) properties.get("sentenceBegin") : (int) properties.get("sentenceBegin");
            if (thisSentenceBegin >= sentenceBegin) continue;
            previousSentenceBegin = Long.max(previousSentenceBegin, thisSentenceBegin);
        }
        
        if (previousSentenceBegin == -1) return nearestEventMap;    //  doesn't make sense.  Abort.

        //  operate on the previous sentence.
        for (var properties : eventTemporalPropertiesCollection)
        {
            // In the previous sentence the last event with a temporal is chosen; the result is
            // null when that sentence has none.
            if (!properties.containsKey("tId")) continue;
            
            final var thisSentenceBegin = properties.get("sentenceBegin") instanceof Long ? (long) properties.get("sentenceBegin") : (int) properties.get("sentenceBegin");
            if (thisSentenceBegin != previousSentenceBegin) continue;                
            final long thisEventBegin = properties.get("eventBegin") instanceof Long ? (long) properties.get("eventBegin") : (int) properties.get("eventBegin");
            nearestEventBegin = Long.max(nearestEventBegin, thisEventBegin);
            if (nearestEventBegin == thisEventBegin)
            {
                nearestEventNodeId = (long) properties.get("eventNodeId");
                nearestEventMap = properties;
            }
        }

        //what happens if non present in preceding seentence?  abort!
        return nearestEventMap;
    }
    
    

    /**
     * find eventNode preceeding the eventNode in argument, considering only events
     * whose normalized NER is anchored to a year (begins with "19" or "20")
     *
     * The below logic tries to find the NEAREST preceeding event within the same sentence,
     * or the last event of the preceding sentence if there is no other preceding event
     * in the same sentence.
     * @param eventTemporalProperties properties of the event to link from
     * @return properties of the linked event, or null if none was found
     */
    //  TODO this duplicates the above method.  need to combine this logic and ALSO
    //  perform a date range comparison to make sure the time period does not intersect!
    private Map<String,Object> findLinkedEventWithYear(Map<String,Object> eventTemporalProperties)
    {  
        // Same search as findLinkedEvent, restricted to temporals whose value starts with "19" or
        // "20". It casts begin offsets straight to long, so every map it reads must store them as
        // Long.
        final long sentenceBegin = (long) eventTemporalProperties.get("sentenceBegin") ;
        final long eventBegin = (long) eventTemporalProperties.get("eventBegin");

        if (TRACE) LOG.trace("Looking for event preceeding character index "+eventBegin+" which is in sentence beginning at "+sentenceBegin);

        long nearestEventBegin = -1;
        long nearestEventNodeId = -1;
        Map<String,Object> nearestEventMap = null;

        for (var properties : eventTemporalPropertiesCollection)
        {
            final long thisSentenceBegin = (long) properties.get("sentenceBegin");

            if (thisSentenceBegin != sentenceBegin) continue;
            
            final long thisEventBegin = (long) properties.get("eventBegin");
            
            if (thisEventBegin >= eventBegin) continue;    //  if the event doesn't appear before the event being considered, skip it.

            if (!properties.containsKey("tId")) continue;

            if (!properties.containsKey(GraphSchema.Property.NormalizedNER.name())) continue;

            String normalizedNer = properties.get(GraphSchema.Property.NormalizedNER.name()).toString();

            if (TRACE) LOG.trace("\tHere's an event "+normalizedNer+" that begins at "+thisEventBegin+" as opposed to ref event "+eventBegin);
            
            // A value such as "2015-12-31", written by fillInTemporalInfo, counts as
            // year-anchored.
            if (normalizedNer.startsWith("19") || normalizedNer.startsWith("20"))
            {
                nearestEventBegin = Long.max(nearestEventBegin,thisEventBegin);
            }
            else
            {
                if (TRACE) LOG.trace("\tNot a year-anchored NER!");
                continue;
            }

            if (nearestEventBegin == thisEventBegin)
            {
                nearestEventNodeId = (long) properties.get("eventNodeId");
                nearestEventMap = properties;
            }
        }
    
        if (TRACE) LOG.trace("In current sentence, nearest preceeding event was: "+nearestEventNodeId);
        
        if (nearestEventNodeId != -1) return nearestEventMap;    //  in THEORY, there should always be an event found within the sentence of the event in question
        
        //  nothing found?  climb up a level of event structure!
        long previousSentenceBegin = -1;
        
        if (TRACE) LOG.trace("Looking for a preceeding sentence!");
        
        // The previous sentence is found across all maps; if it has no year-anchored temporal, the
        // result is null.
        for (var properties : eventTemporalPropertiesCollection)
        {
            final var thisSentenceBegin = (long) properties.get("sentenceBegin");
            if (thisSentenceBegin >= sentenceBegin) continue;
            previousSentenceBegin = Long.max(previousSentenceBegin, thisSentenceBegin);
        }
        
        if (TRACE) LOG.trace("\tPreceding sentence begins at "+previousSentenceBegin);
        
        if (previousSentenceBegin == -1) return nearestEventMap;    //  doesn't make sense.  Abort.

        //  operate on the previous sentence.
        for (var properties : eventTemporalPropertiesCollection)
        {
            if (!properties.containsKey("tId")) continue;
            
            if (!properties.containsKey(GraphSchema.Property.NormalizedNER.name())) continue;

            String normalizedNer = properties.get(GraphSchema.Property.NormalizedNER.name()).toString();
            
            if (normalizedNer.startsWith("19") || normalizedNer.startsWith("20"))
            {
                if (TRACE) LOG.trace("\tHow about event with normalized ner "+normalizedNer);
            }
            else
            {
                continue;
            }
            
            final var thisSentenceBegin = (long) properties.get("sentenceBegin");
            if (thisSentenceBegin != previousSentenceBegin) continue;                
            final long thisEventBegin = (long) properties.get("eventBegin");
            nearestEventBegin = Long.max(nearestEventBegin, thisEventBegin);
            // The latest year-anchored temporal in that sentence wins.
            if (nearestEventBegin == thisEventBegin)
            {
                nearestEventMap = properties;
            }
        }
        if (TRACE) LOG.trace("Found nearest event "+nearestEventBegin);
        //what happens if non present in preceding seentence?  abort!
        return nearestEventMap;
    }
    

    /**
     * Makes relations between events in the same sentence.
     */
    private void makeRelationsBetweenEvents()
    {
        // Each map is passed on, so an event with several temporals adds its clause relations once
        // per map.
        for(var eventTemporalProperties : eventTemporalPropertiesCollection)
        {
            makeIntrasententialRelations(eventTemporalProperties);
        }        
    }
    
    /**
     * Given an event node identifier, build a string representing the event's
     * start date.
     * @param eventNodeId the event node identifier
     * @return Canonical START date for the event node, or null if none is known
     */
    private String getEventStartDate(long eventNodeId)
    {
        // Returns the start date as text from the first source that has one: explicit start,
        // start-plus-duration, or the document date for events starting at present. Failing those
        // it follows a start-to-start, then an end-to-start synchronization to the linked event,
        // recursing along the chain. Null when nothing is known.
        String startDate = eventStartDates.containsKey(eventNodeId) ? eventStartDates.get(eventNodeId).toString() :
                         eventStartAndDurations.containsKey(eventNodeId) ? eventStartAndDurations.get(eventNodeId).getFirst().toString() :
                         eventsStartingAtPresent.contains(eventNodeId) && documentDates.containsKey(eventNodeId) && documentDates.get(eventNodeId) != null ? documentDates.get(eventNodeId).toString() : null;

        if (startDate == null)
        {
            //  okay, how about if our event node Id has its start synchronized to another event's start?
            for (var nodeIds : synchronizedStartDates)
            {
                // Only the first pair naming this event as target is followed.
                if (nodeIds.getSecond() == eventNodeId) 
                {
                    startDate = getEventStartDate(nodeIds.getFirst());
                    break;
                }
            }
        }
        
        if (startDate == null)
        {
            //  okay, how about if our event node Id has its start synchronized to another event's END?
            for (var nodeIds : synchronizedEndStartDates)
            {
                if (nodeIds.getSecond() == eventNodeId) 
                {
                    startDate = getEventEndDate(nodeIds.getFirst());
                    break;
                }
            }
        }

        return startDate;
    }
    

	/**
	 * Returns the end date as text: explicit end, then the document date for events ending at
	 * present, then an end-to-end and then a start-to-end synchronization, followed recursively.
	 * Start-plus-duration entries are not consulted. Null when nothing is known.
	 */
	private String getEventEndDate(long eventNodeId) {
		String endDate = null;
		if (eventEndDates.containsKey(eventNodeId)) {
			endDate = eventEndDates.get(eventNodeId).toString();
		}
		if (endDate == null && eventsEndingAtPresent.contains(eventNodeId) && documentDates.containsKey(eventNodeId)
				&& documentDates.get(eventNodeId) != null) {
			endDate = documentDates.get(eventNodeId).toString();
		}
		if (endDate == null) { // If end is synced with something else's end -> use THAT something else's end
			for (Pair<Long, Long> dates : synchronizedEndDates) {
				if (dates.getSecond() == eventNodeId) {
					endDate = getEventEndDate(dates.getFirst());
					break;
				}
			}
		}
		if (endDate == null) { // If end is synced with something else's start -> use THAT something else's start
			for (Pair<Long, Long> dates : synchronizedStartEndDates) {
				if (dates.getSecond() == eventNodeId) {
					endDate = getEventStartDate(dates.getFirst());
					break;
				}
			}
		}
		return endDate;
	}

	/**
	 * Completes events that have a start but no end from a numeric duration temporal of the same
	 * event. Example: start 2020-03-01 and "P2W" give the offset window 2020-03-15 through
	 * 2020-03-22, so the end becomes 2020-03-22. Only durations with a NamedEntity other than SET
	 * and no "_" in the value are used.
	 */
	private void useDurationsToMakeEndDates() {
		if (TRACE) LOG.trace("Starting durations for end dates");
		for (Map<String, Object> eventTemporalProperties : eventTemporalPropertiesCollection) {
			long eventNodeId = (Long) eventTemporalProperties.get("eventNodeId");
			boolean hasTemporals = eventTemporalProperties.containsKey("tId");
			String thisStartDate = getEventStartDate(eventNodeId);
			String thisEndDate = getEventEndDate(eventNodeId);
			if (TRACE)
				LOG.trace(
						"Looking at potential durations on for event " + eventNodeId + " with start date " + thisStartDate
								+ " and end date " + thisEndDate);
			// The start may come through synchronizations queued by linkTimes, which is why this
			// step runs after it.
			if (hasTemporals && thisStartDate != null && thisEndDate == null) {
				if (TRACE) LOG.trace(eventNodeId + " is a candidate event!");
				for (Map<String, Object> temporalProperties : eventTemporalPropertiesCollection) {
					long thisEventNodeId = (Long) temporalProperties.get("eventNodeId");
					if (thisEventNodeId != eventNodeId) continue;
					String normalizedNer = null;
					if (temporalProperties.containsKey(GraphSchema.Property.NormalizedNER.name())) {
						normalizedNer = temporalProperties.get(GraphSchema.Property.NormalizedNER.name()).toString();
					}
					String text = null;
					if (temporalProperties.containsKey(GraphSchema.Property.Text.name())) {
						text = temporalProperties.get(GraphSchema.Property.Text.name()).toString().toLowerCase();
					}
					String namedEntityType = null;
					if (temporalProperties.containsKey(GraphSchema.Property.NamedEntity.name())) {
						namedEntityType = temporalProperties.get(GraphSchema.Property.NamedEntity.name()).toString();
					}
					if (normalizedNer == null) continue;
					if (TRACE) LOG.trace("Found a candidate NER" + normalizedNer);
					// Potential Durations
					// "P" followed by a digit indicates a duration
					Matcher m2 = P2.matcher(normalizedNer);
					if (m2.find()) {
						if (TRACE) LOG.trace("\tMatch on m2 for time setting!");
						if (text != null && !normalizedNer.contains("_") && !(namedEntityType == null)
								&& !namedEntityType.equals("SET")) {
							if (TRACE)
								LOG.trace("Found an event with a start date and a duration, but no end date!: " + thisStartDate + " " + normalizedNer);
							String[] dates = getOffsetStartAndEndDate(normalizedNer, thisStartDate);
							if (TRACE) LOG.trace(dates[0] + " " + dates[1]);
							// Every matching duration map writes again, so the last one wins.
							eventEndDates.put(eventNodeId, LocalDate.parse(dates[1]));
						}
					}
				}
			}
		}
	}

	// Pull out an event's aspect
	private String findEventAspect(long eventNodeId) {
		// Reads the aspect from the event's first map; every map of an event copies the same event
		// aspect, so the first is enough.
		String thisAspect = null;
		for (Map<String, Object> temporalProperties : eventTemporalPropertiesCollection) {
			long thisEventNodeId = (Long) temporalProperties.get("eventNodeId");
			if (thisEventNodeId != eventNodeId) continue;
			if (temporalProperties.containsKey(GraphSchema.Property.EventAspect.name())) {
				thisAspect = temporalProperties.get(GraphSchema.Property.EventAspect.name()).toString();
			}
			break;
		}
		return thisAspect;
	}

	/**
	 * Converts relations into date synchronizations. For each map it takes the first relation in
	 * eventRelations whose first id is the map's event, or else the first such relation in
	 * eventRelationsWithDuration. By relation type it then queues start or end date copies between
	 * the two events, or computes a start from a duration. Only one relation per event is used.
	 */
	private void linkTimes() {

		for (Map<String, Object> eventTemporalProperties : eventTemporalPropertiesCollection) {

			long event1NodeId = (Long) eventTemporalProperties.get("eventNodeId");

			long event2NodeId = -1;
			GraphSchema.TemporalRelationship relType = null;
			String duration = null;

			// Iterate through all relationships to find first and second events
			for (Pair<Pair<Long, Long>, GraphSchema.TemporalRelationship> eventRelation : eventRelations) {
				if (eventRelation.getFirst().getFirst() == event1NodeId) {
					event2NodeId = eventRelation.getFirst().getSecond();
					relType = eventRelation.getSecond();
					break;
				}
			}
			if (event2NodeId == -1) {
				for (Pair<Pair<Long, Long>, Pair<GraphSchema.TemporalRelationship, String>> eventRelation : eventRelationsWithDuration) {
					if (eventRelation.getFirst().getFirst() == event1NodeId) {
						event2NodeId = eventRelation.getFirst().getSecond();
						relType = eventRelation.getSecond().getFirst();
						duration = eventRelation.getSecond().getSecond();
						break;
					}
				}
			}
			// Dates are looked up through synchronizations queued so far, so one queued for an
			// earlier map can feed a later one.
			if (relType != null && event2NodeId != -1) {
				if (TRACE) LOG.trace("Rel type is " + relType);
				String event2StartDate = getEventStartDate(event2NodeId);
				String event2EndDate = getEventEndDate(event2NodeId);
				String event1StartDate = getEventStartDate(event1NodeId);
				String event1EndDate = getEventEndDate(event1NodeId);
				// Use the event aspect to choose which date to synchronize:
				// an initiation or reinitiation does not get its end date synced,
				// a termination or culmination does not get its start date synced.

				String event1Aspect = null;
				String event2Aspect = null;

				// Pull out the first event temporal properties
				event1Aspect = findEventAspect(event1NodeId);

				// Pull out the second event temporal properties
				event2Aspect = findEventAspect(event2NodeId);

				boolean event1Initiation = (event1Aspect != null && (event1Aspect.equals("Initiation") || event1Aspect.equals(
						"Reinitiation")));
				boolean event1Termination = (event1Aspect != null && (event1Aspect.equals("Termination") || event1Aspect.equals("Culmination")));
				boolean event2Initiation = (event2Aspect != null && (event2Aspect.equals("Initiation") || event2Aspect.equals(
						"Reinitiation")));
				boolean event2Termination = (event2Aspect != null && (event2Aspect.equals("Termination") || event2Aspect.equals("Culmination")));

				// Overlapping relations copy the dates the second event has to the first where it
				// lacks them; if the second has none, the first event's dates go the other way. An
				// event that only begins takes no end, and an event that only ends takes no start.
				switch (relType) {
					case SIMULTANEOUS:
					case IS_INCLUDED:
					case INCLUDES:

						if (TRACE) LOG.trace(event1StartDate + " " + event1EndDate + " " + event2StartDate
								+ " " + event2EndDate);

						// If the second event has both dates, sync both.
						if (event2StartDate != null && event2EndDate != null) { // Second has both
							if (event1StartDate == null && !event1Termination) {
								synchronizedStartDates.add(new Pair<>(event2NodeId, event1NodeId));
								if (TRACE) LOG.trace("Synchronizing start date of event node " + event1NodeId
										+ " to start date of event node " + event2NodeId);
							}
							if (event1EndDate == null && !event1Initiation) {
								synchronizedEndDates.add(new Pair<>(event2NodeId, event1NodeId));
								if (TRACE) LOG.trace("Synchronizing end date of event node " + event1NodeId
										+ " to end date of event node " + event2NodeId);
							}

						} else if (event2StartDate != null) { // Second has only start date
							if (event1StartDate == null && !event1Termination) {
								synchronizedStartDates.add(new Pair<>(event2NodeId, event1NodeId));
								if (TRACE) LOG.trace("Synchronizing start date of event node " + event1NodeId
										+ " to start date of event node " + event2NodeId);
							}
						} else if (event2EndDate != null) { // Second has only end date
							// Sync end unless the first event is an initiation
							if (event1EndDate == null && !event1Initiation) {
								synchronizedEndDates.add(new Pair<>(event2NodeId, event1NodeId));
								if (TRACE) LOG.trace("Synchronizing end date of event node " + event1NodeId
										+ " to end date of event node " + event2NodeId);
							}
						} else { // Second has neither date
							// Sync second to first.
							if (event1StartDate != null && event1EndDate != null) { // First has both
								if (event2StartDate == null && !event2Termination) {
									synchronizedStartDates.add(new Pair<>(event1NodeId, event2NodeId));
									if (TRACE) LOG.trace("Synchronizing start date of event node " + event2NodeId
											+ " to start date of event node " + event1NodeId);
								}
								if (event2EndDate == null && !event2Initiation) {
									synchronizedEndDates.add(new Pair<>(event1NodeId, event2NodeId));
									if (TRACE) LOG.trace("Synchronizing end date of event node " + event2NodeId
											+ " to end date of event node " + event1NodeId);
								}
							} else if (event1StartDate != null) { // First has only start date
								if (event2StartDate == null && !event2Termination) {
									synchronizedStartDates.add(new Pair<>(event1NodeId, event2NodeId));
									if (TRACE) LOG.trace("Synchronizing start date of event node " + event2NodeId
											+ " to start date of event node " + event1NodeId);
								}
							} else if (event1EndDate != null) { // First has only end date
								// Sync end unless the second event is an initiation
								if (event2EndDate == null && !event2Initiation) {
									synchronizedEndDates.add(new Pair<>(event1NodeId, event2NodeId));
									if (TRACE) LOG.trace("Synchronizing end date of event node " + event2NodeId
											+ " to end date of event node " + event1NodeId);
								}
							}

						}

						break;

					// The first event ends when the second starts. Its end takes the second's
					// start, or, when the second has no start, the second's start takes the
					// first's end.
					case BEFORE:
					case ENDS:
						// The first event ends before the second
						if (event2StartDate != null) {
							// Synchronize the end of the first event with the start of the second
							if (event1EndDate == null && !event1Initiation) {
								synchronizedStartEndDates.add(new Pair<>(event2NodeId, event1NodeId));
								if (TRACE) LOG.trace("Synchronizing end date of event node " + event1NodeId
										+ " to start date of event node " + event2NodeId);
							}
						} else {
							if (event1EndDate != null && event2StartDate == null && !event2Termination) {
								synchronizedEndStartDates.add(new Pair<>(event1NodeId, event2NodeId));
								if (TRACE) LOG.trace("Synchronizing start date of event node " + event2NodeId
										+ " to end date of event node " + event1NodeId);
							}
						}
						break;
					// AFTER with a duration sets the first event's start to the second event's
					// start plus the duration. Without one, the first's start takes the second's
					// end, or else the second's end takes the first's start.
					case AFTER:
						// Event 1 is after event 2
						if (duration != null) {
							if (event2StartDate != null) {
								LocalDate secondEventStartDate = LocalDate.parse(event2StartDate);
								int year = secondEventStartDate.getYear();
								int month = secondEventStartDate.getMonthValue();
								int day = secondEventStartDate.getDayOfMonth();
								LocalDateTime firstEventStartDate = null;
								try {
									firstEventStartDate = LocalDateTime.of(year, month, day, 0, 0);
								} catch (DateTimeException dte) {
									String errorMsg = dte.getMessage();
									if (errorMsg.contains("leap year")) {
										firstEventStartDate = LocalDateTime.of(year, month, 28, 0, 0);
									}
								}
								int amount = -1;
								// A duration may start with a comparison prefix
								if (duration.startsWith("<")) {
									// Comparison prefixes "<", ">" and "=" are each removed once,
									// in that order.
									duration = duration.substring(1);
								}
								if (duration.startsWith(">")) {
									duration = duration.substring(1);
								}
								if (duration.startsWith("=")) {
									duration = duration.substring(1);
								}

								if (duration.startsWith("PT")) { // Time-of-day duration
									// Synchronize both the start and end of the first with that of the second
									if (event2EndDate != null) {
										// Time-of-day durations ("PT...") copy the second event's
										// dates instead of shifting them.
										if (event1StartDate == null && !event1Termination) {
											synchronizedStartDates.add(new Pair<>(event2NodeId, event1NodeId));
										}
										if (event1EndDate == null && !event1Initiation) {
											synchronizedEndDates.add(new Pair<>(event2NodeId, event1NodeId));
										}
										if (TRACE) LOG.trace("Synchronizing start/end date of event node " + event1NodeId
												+ " to start/end date of event node " + event2NodeId);
									} else { // Second has no end date
										if (event1StartDate == null && !event1Termination) {
											synchronizedStartDates.add(new Pair<>(event2NodeId, event1NodeId));
											if (TRACE) LOG.trace("Synchronizing start date of event node " + event1NodeId
													+ " to start date of event node " + event2NodeId);
										}
									}
									break;
								}
								try {
									// The count lies between "P" and the unit letter: "P2Y" with
									// second start 2013-01-01 sets the first start to 2015-01-01.
									// An unreadable count abandons this relation.
									amount = Integer.parseInt(duration.substring(1, duration.length() - 1));
								} catch (StringIndexOutOfBoundsException | NumberFormatException e) {
									break;
								}
								LocalDateTime secondEventStartDate2;
								switch (duration.charAt(duration.length() - 1)) {
									case 'Y':
										secondEventStartDate2 = firstEventStartDate.plusYears(amount);
										break;
									case 'M':
										secondEventStartDate2 = firstEventStartDate.plusMonths(amount);
										break;
									case 'W':
										secondEventStartDate2 = firstEventStartDate.plusWeeks(amount);
										break;
									case 'D':
										secondEventStartDate2 = firstEventStartDate.plusDays(amount);
										break;
									default:
										secondEventStartDate2 = firstEventStartDate;
										break;
								}
								// Written directly as the start, replacing any start the event
								// already had.
								eventStartDates.put(event1NodeId, secondEventStartDate2.toLocalDate());
								if (TRACE) LOG.trace("Setting event node " + event1NodeId + " start date to "
										+ secondEventStartDate2.toLocalDate());
							}
						} else { // No duration
							if (event2EndDate != null) {
								if (event1StartDate == null && !event1Termination) {
									synchronizedEndStartDates.add(new Pair<>(event2NodeId, event1NodeId));
									if (TRACE) LOG.trace("Synchronizing start date of event node " + event1NodeId
											+ " to end date of event node " + event2NodeId);
								}
							} else {
								if (event1StartDate != null && event2EndDate == null && !event2Initiation) {
									synchronizedStartEndDates.add(new Pair<>(event1NodeId, event2NodeId));
									if (TRACE) LOG.trace("Synchronizing end date of event node " + event2NodeId
											+ " to start date of event node " + event1NodeId);
								}
							}
						}
						break;
					// BEGINS: the two starts are copied in whichever direction has a date.
					case BEGINS:
						// The two events start together
						if (event2StartDate != null) {
							// Synchronize the start of the first with that of the second
							if (event1StartDate == null && !event1Termination) {
								synchronizedStartDates.add(new Pair<>(event2NodeId, event1NodeId));
								if (TRACE) LOG.trace("Synchronizing start date of event node " + event1NodeId
										+ " to start date of event node " + event2NodeId);
							}

						} else if (event1StartDate != null && event2StartDate == null && !event2Termination) {
							synchronizedStartDates.add(new Pair<>(event1NodeId, event2NodeId));
							if (TRACE) LOG.trace("Synchronizing start date of event node " + event2NodeId
									+ " to start date of event node " + event1NodeId);
						}
						break;
				}
			}
		}

	}

    private static String[] getStartAndEndDate(String text) {
        if (TRACE) {
            LOG.trace("Getting start/end date from " + text);
        }
        if (text.isBlank() || text.length() < 4) {
            if (TRACE) {
                LOG.trace("\tBlank or too short!");
            }
            return null;
        }

        boolean decade = false;

        if (text.startsWith("XX") && Integer.parseInt(text.substring(2, 4)) < 21) {
            text = "20" + text.substring(2);
            if (TRACE) {
                LOG.trace("\tCorrecting to " + text);
            }
        } else if (text.startsWith("XX")) {
            text = "19" + text.substring(2);
            if (TRACE) {
                LOG.trace("\tCorrecting to " + text);
            }
        } else if (text.charAt(3) == 'X') {
            text = text.substring(0, 3) + "0" + text.substring(4);
            decade = true;
            if (TRACE) {
                LOG.trace("\tCorrecting to " + text + ". Decade is true!!!");
            }
        }

        int year = -1;
        try {
            if (TRACE) {
                LOG.trace("\tParsing year from " + text.substring(0, 4));
            }
            year = Integer.parseInt(text.substring(0, 4));
        } catch (NumberFormatException e) {
            if (TRACE) {
                LOG.trace("\tThis isn't an integer!");
            }
            return null;
        }
        int month = 1;
        int day = 1;
        if (text.length() > 4) {
            try {
                month = Integer.parseInt(text.substring(5, 7));
            } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
                month = 1;
            }
        }
        if (text.length() > 7) {
            try {
                day = Integer.parseInt(text.substring(8, 10));
            } catch (StringIndexOutOfBoundsException | NumberFormatException f) {
                day = 1;
            }
        }

        LocalDateTime startDate = null;
        try {
            startDate = LocalDateTime.of(year, month, day, 0, 0);
        } catch (DateTimeException e) {
            if (e.getMessage().contains("leap year")) {
                startDate = LocalDateTime.of(year, month, 28, 0, 0);
            }
        }

        if (startDate == null) {
            return null;
        }

        LocalDateTime endDate;
        switch (text.length()) {
            case 4:
                endDate = startDate.plusYears(1);
                break;
            case 7:
                endDate = startDate.plusMonths(1);
                break;
            default:
                endDate = startDate.plusDays(1);
                break;
        }

        if (decade) {
            endDate = startDate.plusYears(10);
        }
        String start = DATE_FORMATTER.format(Date.from(startDate.atZone(ZoneId.systemDefault()).toInstant()));
        String end = DATE_FORMATTER.format(Date.from(endDate.atZone(ZoneId.systemDefault()).toInstant()));
        return new String[]{start, end};
    }

    public static String[] getOffsetStartAndEndDate(String text, String presentDate) {
        if (TRACE) {
            LOG.trace("Getting offset start and end date from " + text + " and " + presentDate);
        }

        String timePhrase;
        if (text.startsWith("P-")) {
            timePhrase = text.substring(2);
        } else {
            timePhrase = text.substring(1);
        }
        if (TRACE) {
            LOG.trace("\tTime phrase is " + timePhrase);
        }

        String duration = timePhrase.substring(timePhrase.length() - 1);
        if (!(duration.equals("D") || duration.equals("M") || duration.equals("Y") || duration.equals("W") || duration.equals("H"))) {
            return getStartAndEndDate(text);
        }

        int length;
        try {
            length = Integer.parseInt(timePhrase.substring(0, timePhrase.length() - 1));
        } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
            length = 1;
        }
        if (TRACE) {
            LOG.trace("\tGot length " + length);
        }

        LocalDate evDate;
        try {
            evDate = LocalDate.parse(presentDate);
            if (TRACE) {
                LOG.trace("\tEv date is " + evDate);
            }
        } catch (DateTimeException e) {
            if (presentDate.length() == 4 && (presentDate.startsWith("19") || presentDate.startsWith("20"))) {
                // This is just a year, not an ISO date.
                evDate = LocalDate.of(Integer.parseInt(presentDate), Month.DECEMBER, 31);
                if (TRACE) {
                    LOG.trace("\tEv date is the year " + presentDate + " so setting to " + evDate);
                }
            } else if (presentDate.length() == 7 && (presentDate.startsWith("19") || presentDate.startsWith("20"))) {
                // This is just a year and month, not an ISO date.
                int year = Integer.parseInt(presentDate.substring(0, 4));
                int month = Integer.parseInt(presentDate.substring(5));
                if (month != 12) {
                    evDate = LocalDate.of(year, month + 1, 1).minusDays(1);
                } else {
                    evDate = LocalDate.of(year, Month.DECEMBER, 31);
                }
                if (TRACE) {
                    LOG.trace("\tEv date is the year " + presentDate + " so setting to " + evDate);
                }
            } else {
                return null;
            }
        }
        LocalDateTime startDate = LocalDateTime.of(evDate.getYear(), evDate.getMonthValue(), evDate.getDayOfMonth(), 0, 0);
        LocalDateTime endDate = null;

        if (text.startsWith("P-")) {
            switch (duration) {
                case "Y":
                    startDate = startDate.minusYears(length);
                    endDate = startDate.plusYears(1);
                    break;
                case "M":
                    startDate = startDate.minusMonths(length);
                    endDate = startDate.plusMonths(1);
                    break;
                case "D":
                    startDate = startDate.minusDays(length);
                    endDate = startDate.plusDays(1);
                    break;
                case "W":
                    startDate = startDate.minusDays(7 * length);
                    endDate = startDate.plusDays(7);
                    break;
                case "H":
                    startDate = startDate.minusDays(1);
                    endDate = startDate.plusDays(1);
                    break;
                default:
                    break;
            }
        } else {
            switch (duration) {
                case "Y":
                    startDate = startDate.plusYears(length);
                    endDate = startDate.plusYears(1);
                    break;
                case "M":
                    startDate = startDate.plusMonths(length);
                    endDate = startDate.plusMonths(1);
                    break;
                case "D":
                    startDate = startDate.plusDays(length);
                    endDate = startDate.plusDays(1);
                    break;
                case "W":
                    startDate = startDate.plusDays(7 * length);
                    endDate = startDate.plusDays(7);
                    break;
                case "H":
                    startDate = startDate.plusDays(1);
                    endDate = startDate.plusDays(1);
                    break;
                default:
                    break;
            }
        }
        if (TRACE) {
            LOG.trace("Got start/end dates " + startDate + " and " + endDate);
        }
        String start = DATE_FORMATTER.format(Date.from(startDate.atZone(ZoneId.systemDefault()).toInstant()));
        String end = DATE_FORMATTER.format(Date.from(endDate.atZone(ZoneId.systemDefault()).toInstant()));
        if (TRACE) {
            LOG.trace("Returning " + start + " and " + end);
        }
        return new String[]{start, end};
    }

    private static boolean setOnlyEndDate(String temporalAdverb) {
        return temporalAdverb != null
                && (temporalAdverb.equals("through")
                || temporalAdverb.equals("until")
                || temporalAdverb.equals("to")
                || temporalAdverb.equals("prior_to"));
    }

    private static boolean setOnlyStartDate(String temporalAdverb) {
        return temporalAdverb != null
                && (temporalAdverb.equals("since")
                || temporalAdverb.equals("from")
                || temporalAdverb.equals("after")
                || temporalAdverb.equals("as_of"));
    }

    private void setTimeOnEvent(Long eventNodeId,
            String start,
            String end,
            String temporalAdverb,
            boolean initiation,
            boolean termination,
            boolean slashes,
            int position,
            long temporalNodeId) throws DateTimeParseException {
        if (setOnlyEndDate(temporalAdverb)) {
            if (slashes) {
                this.eventStartDates.put(eventNodeId, LocalDate.parse(start));
                if (TRACE) {
                    LOG.trace("Setting event node " + eventNodeId + " start date to " + start);
                }
                if (!initiation) {
                    this.eventEndDates.put(eventNodeId, LocalDate.parse(end));
                    if (TRACE) {
                        LOG.trace("Setting event node " + eventNodeId + " end date to " + end);
                    }
                    this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                            GraphSchema.TemporalRelationship.IS_INCLUDED));
                    if (TRACE) {
                        LOG.trace("Relating event node " + eventNodeId
                                + " to temporal node " + temporalNodeId
                                + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                    }
                }
            } else if (!initiation) {
                this.eventEndDates.put(eventNodeId, LocalDate.parse(end));
                if (TRACE) {
                    LOG.trace("Setting event node " + eventNodeId + " end date to " + end);
                }
                this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                        GraphSchema.TemporalRelationship.ENDED_BY));
                if (TRACE) {
                    LOG.trace("Relating event node " + eventNodeId
                            + " to temporal node " + temporalNodeId
                            + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                }
            }
        } else if (setOnlyStartDate(temporalAdverb)) {
            if (slashes) {
                this.eventEndDates.put(eventNodeId, LocalDate.parse(end));
                if (TRACE) {
                    LOG.trace("Setting event node " + eventNodeId + " end date to " + end);
                }
                if (!termination) {
                    this.eventStartDates.put(eventNodeId, LocalDate.parse(start));
                    if (TRACE) {
                        LOG.trace("Setting event node " + eventNodeId + " start date to " + start);
                    }
                    this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                            GraphSchema.TemporalRelationship.IS_INCLUDED));
                    if (TRACE) {
                        LOG.trace("Relating event node " + eventNodeId
                                + " to temporal node " + temporalNodeId
                                + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                    }
                }
            } else if (!termination) {
                this.eventStartDates.put(eventNodeId, LocalDate.parse(start));
                if (TRACE) {
                    LOG.trace("Setting event node " + eventNodeId + " start date to " + start);
                }
                this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                        GraphSchema.TemporalRelationship.BEGUN_BY));
                if (TRACE) {
                    LOG.trace("Relating event node " + eventNodeId
                            + " to temporal node " + temporalNodeId
                            + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                }
            }
        } else {
            if (temporalAdverb == null && position > 0) {
                this.eventEndDates.put(eventNodeId, LocalDate.parse(end));
                if (TRACE) {
                    LOG.trace("Setting event node " + eventNodeId + " end date to " + end);
                }
                this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                        GraphSchema.TemporalRelationship.ENDED_BY));
                if (TRACE) {
                    LOG.trace("Relating event node " + eventNodeId
                            + " to temporal node " + temporalNodeId
                            + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                }
            } else if (initiation) {
                this.eventStartDates.put(eventNodeId, LocalDate.parse(start));
                if (TRACE) {
                    LOG.trace("Setting event node " + eventNodeId + " start date to " + start);
                }
                this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                        GraphSchema.TemporalRelationship.BEGUN_BY));
                if (TRACE) {
                    LOG.trace("Relating event node " + eventNodeId
                            + " to temporal node " + temporalNodeId
                            + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                }

            } else if (termination) {
                this.eventEndDates.put(eventNodeId, LocalDate.parse(end));
                if (TRACE) {
                    LOG.trace("Setting event node " + eventNodeId + " end date to " + end);
                }

                this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                        GraphSchema.TemporalRelationship.ENDED_BY));
                if (TRACE) {
                    LOG.trace("Relating event node " + eventNodeId
                            + " to temporal node " + temporalNodeId
                            + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                }

            } else {
                this.eventStartDates.put(eventNodeId, LocalDate.parse(start));
                if (TRACE) {
                    LOG.trace("Setting event node " + eventNodeId + " start date to " + start);
                }

                this.eventEndDates.put(eventNodeId, LocalDate.parse(end));
                if (TRACE) {
                    LOG.trace("Setting event node " + eventNodeId + " end date to " + end);
                }

                this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                        GraphSchema.TemporalRelationship.IS_INCLUDED));
                if (TRACE) {
                    LOG.trace("Relating event node " + eventNodeId
                            + " to temporal node " + temporalNodeId
                            + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                }

            }
        }
    }

    private void setPresentTimeOnEvent(Long eventNodeId,
            long temporalNodeId,
            String temporalAdverb,
            boolean initiation,
            boolean termination) {
        if (setOnlyEndDate(temporalAdverb)) {
            if (!initiation) {
                this.eventsEndingAtPresent.add(eventNodeId);
                if (TRACE) {
                    LOG.trace("Event node " + eventNodeId + " will end at document date.");
                }

                this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                        GraphSchema.TemporalRelationship.ENDED_BY));
                if (TRACE) {
                    LOG.trace("Relating event node " + eventNodeId
                            + " to temporal node " + temporalNodeId
                            + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                }
            }
        } else if (setOnlyStartDate(temporalAdverb)) {
            if (!termination) {
                this.eventsStartingAtPresent.add(eventNodeId);
                if (TRACE) {
                    LOG.trace("Event node " + eventNodeId + " will start at document date.");
                }

                this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                        GraphSchema.TemporalRelationship.BEGUN_BY));
                if (TRACE) {
                    LOG.trace("Relating event node " + eventNodeId
                            + " to temporal node " + temporalNodeId
                            + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                }
            }
        } else if (initiation) {
            this.eventsStartingAtPresent.add(eventNodeId);
            if (TRACE) {
                LOG.trace("Event node " + eventNodeId + " will start at document date.");
            }

            this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                    GraphSchema.TemporalRelationship.BEGUN_BY));
            if (TRACE) {
                LOG.trace("Relating event node " + eventNodeId
                        + " to temporal node " + temporalNodeId
                        + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
            }
        } else if (termination) {
            this.eventsEndingAtPresent.add(eventNodeId);
            if (TRACE) {
                LOG.trace("Event node " + eventNodeId + " will end at document date.");
            }

            this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                    GraphSchema.TemporalRelationship.ENDED_BY));
            if (TRACE) {
                LOG.trace("Relating event node " + eventNodeId
                        + " to temporal node " + temporalNodeId
                        + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
            }
        } else {
            this.eventsStartingAtPresent.add(eventNodeId);
            if (TRACE) {
                LOG.trace("Event node " + eventNodeId + " will start at document date.");
            }

            this.eventsEndingAtPresent.add(eventNodeId);
            if (TRACE) {
                LOG.trace("Event node " + eventNodeId + " will end at document date.");
            }

            this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                    GraphSchema.TemporalRelationship.IS_INCLUDED));
            if (TRACE) {
                LOG.trace("Relating event node " + eventNodeId
                        + " to temporal node " + temporalNodeId
                        + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
            }
        }
    }

   

        
    private String graphDirectoryFilepath;
    

    private static final File LOG_PATH;
    private static final File TEMP_DIR;

    static {
        LOG_PATH = new File(System.getProperty("log_path"));
        TEMP_DIR = new File(System.getProperty("java.io.tmpdir"));
    }

    private static final String MESSAGING_SERVER_URL = System.getProperty("messaging_server_url");

    private void startupNeo4j() {
        graphDirectoryFilepath = TEMP_DIR.getAbsolutePath() + File.separator + 
                "temporalanalyzer." + Math.abs(new Random().nextInt()) + 
                File.separator + "tmpDb";

        graphDbms = new DatabaseManagementServiceBuilder(new File(graphDirectoryFilepath).toPath())
                .setConfig(GraphDatabaseSettings.read_only_database_default, false)
                .build();
        
        graphDb = graphDbms.database("neo4j");
        LOG.info("Initialized new graph at "+ graphDirectoryFilepath);
    }   
    
    
    private void shutdownNeo4j() {
        graphDbms.shutdown();
        LOG.info("Neo4j embedded graph database shutdown complete.");
        deleteFiles(new File(graphDirectoryFilepath));
    }
    
    
    private static void deleteFiles(File f) {
        try (Stream<Path> paths = Files.walk(f.toPath())) {
            // Deepest paths first, so directories are empty when they are deleted
            paths
                    .sorted(Comparator.reverseOrder())
                    .forEach(sourcePath -> {
                        File file = sourcePath.toFile();
                        file.delete();
                    });
        }
        catch (IOException e) {
            LOG.error("Error deleting contents in "+ f +": "+ e);
        }
    }
    
    
    public boolean configure(File jsonDirectory, GraphSchema.DataDomain dataDomain, GraphSchema.DocumentType documentType, String documentCollection, String dependentTransaction) {
        this.jsonDirectory = jsonDirectory;
        this.dataDomain = dataDomain;
        this.documentCollection = documentCollection;
        this.documentType = documentType;
        this.dependentTransaction = dependentTransaction;
                
        isConfigured = true;
        
        return true;
    }
    
    
    public boolean configure(String[] args) throws IOException {
        boolean propertiesOk = verifyProperties();
        
        if (TRACE) {
            LOG.trace("Received args: "+ Arrays.toString(args));
        }
        
        boolean argsOk = processArgs(args);
        
        isConfigured = (propertiesOk && argsOk);
        return isConfigured;
    }
    
    
    /**
     * Logs the settings and parses the messaging server URI; exits on an invalid URI.
     * @return true
     */
    private boolean verifyProperties() {
        if (SUPERTRACE) {
            LOG.info("Supertrace logging enabled!");
        }
        
        LOG.info("Temp dir: "+ TEMP_DIR);
        
        try {
            WEBSOCKET_SERVER_URI = new URI(MESSAGING_SERVER_URL);
        }
        catch (URISyntaxException e) {
            LOG.fatal("Invalid websocket address provided: "+ e);
            System.err.println("Invalid websocket address provided: "+ e);
            System.exit(-1);
        }    
        
        LOG.info("Messaging server uri: "+ WEBSOCKET_SERVER_URI);
        
        return true;
    }
  
    
    /**
     * Processes input arguments.
     * @param args command-line arguments
     * @return true if arguments are appropriate, false otherwise
     */
    private boolean processArgs(String[] args) {
        if (args.length != 4) {
            String alert = "Incorrect arguments provided! TemporalAnalyzer requires the following arguments:\n" + 
                    "\t<PathToJsonDirectory>\n" + 
                    "\t<DataDomain>\n" + 
                    "\t<DocumentType>\n" + 
                    "\t<DocumentCollection>";

            LOG.fatal(alert);      
            System.exit(-1);
        }

        int argCount = -1;

        ++argCount;
        jsonDirectory = new File(args[argCount]);
        if (!jsonDirectory.exists() || !jsonDirectory.isDirectory() || !jsonDirectory.canRead()) {
            LOG.fatal("Unable to access target json directory "+ jsonDirectory);
            return false;
        }
        
        LOG.info("JSON Directory: "+ jsonDirectory);
        
        try {
            ++argCount;
            dataDomain = GraphSchema.DataDomain.valueOf(args[argCount]);
            LOG.info("Data domain: "+ dataDomain);
        }
        catch (IllegalArgumentException e) {
            LOG.fatal("Invalid data domain supplied.  Must be one of:");
            for (GraphSchema.DataDomain domain : GraphSchema.DataDomain.values()) {
                LOG.fatal("\t"+ domain);
            }
            return false;
        }
          
        try {
            ++argCount;
            documentType = GraphSchema.DocumentType.valueOf(args[argCount]);
            LOG.info("Document type: "+ documentType);
        }
        catch (IllegalArgumentException e) {
            LOG.fatal("Invalid document type supplied.  Must be one of:");
            for (GraphSchema.DocumentType type : GraphSchema.DocumentType.values()) {
                LOG.fatal("\t"+ type);
            }
            return false;
        }
        
        ++argCount;
        documentCollection = args[argCount];
        LOG.info("Data collection: "+ documentCollection);
        
        return true;
    }
    
 

    
    private static void exitJvm(int code) {
        File f = new File(LOG_PATH, "return"+ code);
        try {
            Files.createFile(f.toPath());
        }
        catch (IOException e) {
            
        }
        
        System.exit(code);
    }

    
    
    
    
    
    
   

    
    
    
    
    
    
    
    
    
    

   
    

        
    
    
    

    
}
