/*
 * Runs an embedded Neo4j behind the toolkit's WebSocketServer and answers requests from a worker
 * thread that polls the inbox every 5 ms while it is empty and skips signalling messages. Graph
 * queries gather each node and relationship from the results, including those inside lists, once
 * per id, and add both ends of every relationship. Synchronization runs in one transaction, in the
 * order relationship deletes, node deletes with their relationships, node creates, node updates,
 * relationship creates and relationship updates, mapping negative ids to the nodes created in that
 * message. Null, map and list property values are logged and not stored.
 */
package org.mitre.zefram.gatestandin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframNode;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframNodeFactory;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframRelationship;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframRelationshipFactory;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.mitre.zefram.toolkit.websockets.datamodel.MessageMapper;
import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.ErrorMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphParameterizedWriteMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphPropertiesQueryMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphPropertiesResultMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphQueryMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphResultMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphSynchronizationMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.Message;
import org.mitre.zefram.toolkit.websockets.server.ServerHost;
import org.mitre.zefram.toolkit.websockets.server.WebSocketServer;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

/**
 * Stand-in for the gate, the messaging server in front of the online Neo4j, which is not in this repository.
 * It serves one client at a time on localhost, over the toolkit's WebSocketServer, from an embedded Neo4j:
 * GraphPropertiesQuery, QueryGraph, SynchronizeGraph and GraphParameterizedWrite, one message at a time in
 * arrival order. Any other request, or one whose Cypher fails, is answered with an ErrorMessage.
 * <p>
 * Usage: GateStandIn &lt;port&gt; &lt;databaseFolder&gt; [cypherFile ...]; each file's statements, separated by
 * a ';' at the end of a line, are run at start.
 */
public class GateStandIn implements ServerHost {

    private static final Logger LOG = LogManager.getLogger(GateStandIn.class);

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: GateStandIn <port> <databaseFolder> [cypherFile ...]");
            System.exit(-1);
        }
        List<Path> cypherFiles = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            cypherFiles.add(Path.of(args[i]));
        }
        GateStandIn gate = new GateStandIn(Integer.parseInt(args[0]), new File(args[1]), cypherFiles);
        Runtime.getRuntime().addShutdownHook(new Thread(gate::stop));
    }

    public GateStandIn(int port, File databaseFolder, List<Path> cypherFiles) throws IOException {
        dbms = new DatabaseManagementServiceBuilder(databaseFolder.toPath()).build();
        graphDb = dbms.database("neo4j");
        for (Path cypherFile : cypherFiles) {
            for (String statement : Files.readString(cypherFile).split(";\\s*(\\n|$)")) {
                if (statement.isBlank()) continue;
                graphDb.executeTransactionally(statement);
            }
            LOG.info("Loaded " + cypherFile);
        }
        // OfflineGraph runs property queries and parameterized writes on any GraphDatabaseService.
        database = new OfflineGraph<>(graphDb, nodeFactory, relFactory, Collections.emptyList(), Collections.emptyList());
        server = new WebSocketServer<>(this, port, nodeFactory, relFactory);
        server.setReuseAddr(true);
        server.start();
        worker = new Thread(this::serve, "gate-stand-in");
        worker.start();
        LOG.info("Gate stand-in listening on ws://localhost:" + port + " over " + databaseFolder);
    }

    public GraphDatabaseService getGraphDb() {
        return graphDb;
    }

    public void stop() {
        running = false;
        try {
            server.stop(1000);
            worker.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        dbms.shutdown();
    }

    @Override
    public void resetServer() {
        LOG.warn("The websocket server reported an error; it stays up for the next client.");
    }

    private void serve() {
        while (running) {
            Message message = server.getNextMessageFromInbox();
            if (message == null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            // Pings and pause handshakes carry no request.
            if (MessageMapper.SIGNALLING_MESSAGE_TYPES.contains(message.action)) continue;
            try {
                Message reply = handle(message);
                if (reply != null) server.sendMessage(reply);
            } catch (RuntimeException e) {
                LOG.error("Could not serve " + message.action + " " + message.requestId + ": " + e.getMessage());
                server.sendMessage(new ErrorMessage(message.requestId, WebSocketSchema.MessageValue.error, String.valueOf(e.getMessage())));
            }
        }
    }

    private Message handle(Message message) {
        if (message instanceof GraphPropertiesQueryMessage query) {
            ArrayList<Map<String, Object>> parameterSet = query.parameterSet == null ? new ArrayList<>() : query.parameterSet;
            ArrayList<Pair<Map<String, Object>, ArrayList<Map<String, Object>>>> resultSet = database.getProperties(query.cql, parameterSet);
            int rows = 0;
            for (Pair<Map<String, Object>, ArrayList<Map<String, Object>>> result : resultSet) {
                rows += result.getSecond().size();
                LOG.info("Properties query for " + show(result.getFirst()) + " returned " + show(result.getSecond()));
            }
            return new GraphPropertiesResultMessage(rows == 0 ? WebSocketSchema.Status.NoData : WebSocketSchema.Status.Success,
                    false, query.requestId, resultSet);
        } else if (message instanceof GraphQueryMessage query) {
            return queryGraph(query);
        } else if (message instanceof GraphSynchronizationMessage<?, ?> sync) {
            synchronize((GraphSynchronizationMessage<ConcreteZeframNode, ConcreteZeframRelationship>) sync);
            return null;
        } else if (message instanceof GraphParameterizedWriteMessage write) {
            ArrayList<Map<String, Object>> parameters = write.parameters == null ? new ArrayList<>() : write.parameters;
            database.execute(write.cql, parameters);
            LOG.info("Ran write " + write.cql + " for " + parameters.size() + " parameter maps");
            return null;
        }
        throw new UnsupportedOperationException("The gate stand-in does not handle " + message.action + " messages");
    }

    private GraphResultMessage<ConcreteZeframNode, ConcreteZeframRelationship> queryGraph(GraphQueryMessage query) {
        Map<Long, ConcreteZeframNode> nodes = new LinkedHashMap<>();
        Map<Long, ConcreteZeframRelationship> rels = new LinkedHashMap<>();
        List<Map<String, Object>> parameters = query.parameters == null || query.parameters.isEmpty()
                ? List.of(new HashMap<>()) : query.parameters;
        try (Transaction tx = graphDb.beginTx()) {
            for (Map<String, Object> params : parameters) {
                try (Result result = tx.execute(query.cql, params)) {
                    while (result.hasNext()) {
                        for (Object value : result.next().values()) {
                            collect(value, nodes, rels);
                        }
                    }
                }
            }
            for (ConcreteZeframRelationship rel : new ArrayList<>(rels.values())) {
                collect(tx.getNodeById(rel.getStartNodeId()), nodes, rels);
                collect(tx.getNodeById(rel.getEndNodeId()), nodes, rels);
            }
        }
        LOG.info("Graph query returned " + nodes.size() + " nodes and " + rels.size() + " relationships");
        return new GraphResultMessage<>(nodes.isEmpty() ? WebSocketSchema.Status.NoData : WebSocketSchema.Status.Success,
                query.requestId, new ArrayList<>(nodes.values()), new ArrayList<>(rels.values()));
    }

    private void collect(Object value, Map<Long, ConcreteZeframNode> nodes, Map<Long, ConcreteZeframRelationship> rels) {
        if (value instanceof Node node && !nodes.containsKey(node.getId())) {
            ConcreteZeframNode jsonNode = nodeFactory.create(node.getId());
            for (Label label : node.getLabels()) {
                jsonNode.addLabel(label);
            }
            node.getAllProperties().forEach(jsonNode::setProperty);
            nodes.put(node.getId(), jsonNode);
        } else if (value instanceof Relationship rel && !rels.containsKey(rel.getId())) {
            ConcreteZeframRelationship jsonRel = relFactory.create(rel.getId(), rel.getType(), rel.getStartNodeId(), rel.getEndNodeId());
            rel.getAllProperties().forEach(jsonRel::setProperty);
            rels.put(rel.getId(), jsonRel);
        } else if (value instanceof Iterable<?> list) {
            for (Object element : list) {
                collect(element, nodes, rels);
            }
        }
    }

    private void synchronize(GraphSynchronizationMessage<ConcreteZeframNode, ConcreteZeframRelationship> sync) {
        Map<Long, Long> createdNodeIds = new HashMap<>();
        try (Transaction tx = graphDb.beginTx()) {
            for (long relId : orEmpty(sync.relsToDelete)) {
                tx.getRelationshipById(relId).delete();
                LOG.info("Deleted relationship " + relId);
            }
            for (long nodeId : orEmpty(sync.nodesToDelete)) {
                Node node = tx.getNodeById(nodeId);
                node.getRelationships().forEach(Relationship::delete);
                node.delete();
                LOG.info("Deleted node " + nodeId);
            }
            for (ConcreteZeframNode created : orEmpty(sync.nodesToCreate)) {
                Node node = tx.createNode(created.getLabels().toArray(new Label[0]));
                setProperties(node, created.getProperties());
                createdNodeIds.put(created.getId(), node.getId());
                LOG.info("Created node " + node.getId() + " " + created.getLabels() + " " + show(node.getAllProperties()));
            }
            for (ConcreteZeframNode updated : orEmpty(sync.nodesToUpdate)) {
                Node node = tx.getNodeById(updated.getId());
                for (Label label : node.getLabels()) {
                    if (!updated.hasLabel(label)) node.removeLabel(label);
                }
                for (Label label : updated.getLabels()) {
                    node.addLabel(label);
                }
                setProperties(node, updated.getProperties());
                LOG.info("Updated node " + node.getId() + " " + updated.getLabels() + " " + show(updated.getProperties()));
            }
            for (ConcreteZeframRelationship created : orEmpty(sync.relsToCreate)) {
                Node start = tx.getNodeById(onlineId(created.getStartNodeId(), createdNodeIds));
                Node end = tx.getNodeById(onlineId(created.getEndNodeId(), createdNodeIds));
                Relationship rel = start.createRelationshipTo(end, created.getType());
                setProperties(rel, created.getProperties());
                LOG.info("Created relationship " + rel.getId() + " (" + start.getId() + ")-[:" + rel.getType().name() + " "
                        + show(rel.getAllProperties()) + "]->(" + end.getId() + ")");
            }
            for (ConcreteZeframRelationship updated : orEmpty(sync.relsToUpdate)) {
                Relationship rel = tx.getRelationshipById(updated.getId());
                setProperties(rel, updated.getProperties());
                LOG.info("Updated relationship " + rel.getId() + " :" + rel.getType().name() + " " + show(updated.getProperties()));
            }
            tx.commit();
        }
    }

    // A negative id names a node created in the same message by -1 * its offline id.
    private static long onlineId(long id, Map<Long, Long> createdNodeIds) {
        return id < 0 ? createdNodeIds.get(-id) : id;
    }

    private static void setProperties(org.neo4j.graphdb.Entity entity, Map<String, Object> properties) {
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            Object value = property.getValue();
            if (value == null || value instanceof Map || value instanceof List) {
                LOG.warn("Skipped property " + property.getKey() + " that Neo4j cannot store: " + value);
                continue;
            }
            entity.setProperty(property.getKey(), value);
        }
    }

    // Arrays, lists and maps as their contents, for the log.
    private static String show(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringJoiner joiner = new StringJoiner(", ", "{", "}");
            map.forEach((key, element) -> joiner.add(key + "=" + show(element)));
            return joiner.toString();
        }
        StringJoiner joiner = new StringJoiner(", ", "[", "]");
        if (value instanceof Iterable<?> list) {
            list.forEach(element -> joiner.add(show(element)));
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                joiner.add(show(Array.get(value, i)));
            }
        } else {
            return String.valueOf(value);
        }
        return joiner.toString();
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? List.of() : list;
    }

    private final ConcreteZeframNodeFactory nodeFactory = new ConcreteZeframNodeFactory();
    private final ConcreteZeframRelationshipFactory relFactory = new ConcreteZeframRelationshipFactory();
    private final DatabaseManagementService dbms;
    private final GraphDatabaseService graphDb;
    private final OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> database;
    private final WebSocketServer<ConcreteZeframNode, ConcreteZeframRelationship> server;
    private final Thread worker;
    private volatile boolean running = true;
}
