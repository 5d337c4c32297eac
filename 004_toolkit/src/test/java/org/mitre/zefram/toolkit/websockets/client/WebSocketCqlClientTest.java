/*
 * Runs WebSocketCqlClient against the toolkit's WebSocketServer on a free localhost port to check
 * how requests and replies travel. The tests cover graphing requests answered from an offline
 * graph, paged property results that end early, replies reaching the caller that waits for them,
 * requests held during a pause, reconnection after a restart during a pause, a client with no
 * server, and which connection the server signals. Most tests start a server whose daemon thread
 * answers each properties query through a reply function, wait with await for the state they need,
 * and in finally shut the client down and stop the server.
 */
package org.mitre.zefram.toolkit.websockets.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.graphdatamodel.QueriedGraphProperties;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframNode;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframNodeFactory;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframRelationship;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframRelationshipFactory;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema.Status;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphParameterizedWriteMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphPropertiesQueryMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphPropertiesResultMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphQueryMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphResultMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.Message;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.PauseMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.ResumeMessage;
import org.mitre.zefram.toolkit.websockets.server.WebSocketServer;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.RelationshipType;

class WebSocketCqlClientTest {

    private final ConcreteZeframNodeFactory nodes = new ConcreteZeframNodeFactory();
    private final ConcreteZeframRelationshipFactory rels = new ConcreteZeframRelationshipFactory();

    /**
     * Port 0 lets the operating system pick a free port; the socket is closed on return so the
     * test server can bind that port.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Checks up to 200 times, 50 ms apart (about ten seconds in all), then asserts the condition,
     * so a test fails rather than waiting forever.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * One result pair, made of an empty parameter map and a single row with value 7, so the
     * client's getRowCount gives 1.
     */
    private static ArrayList<Pair<Map<String, Object>, ArrayList<Map<String, Object>>>> oneRow() {
        ArrayList<Pair<Map<String, Object>, ArrayList<Map<String, Object>>>> resultSet = new ArrayList<>();
        resultSet.add(new Pair<>(Map.of(), new ArrayList<>(List.of(Map.of("value", 7L)))));
        return resultSet;
    }

    // A server that answers each data request, one at a time, with what the reply function makes of it.
    private WebSocketServer<ConcreteZeframNode, ConcreteZeframRelationship> server(int port, Function<GraphPropertiesQueryMessage, Message> reply) {
        WebSocketServer<ConcreteZeframNode, ConcreteZeframRelationship> server = new WebSocketServer<>(() -> { }, port, nodes, rels);
        // Lets a server bind the port again right after an earlier server on it has stopped.
        server.setReuseAddr(true);
        server.start();
        Thread answering = new Thread(() -> {
            while (true) {
                // A null from the inbox is taken as empty and polled again after 5 ms; any message
                // that is not a properties query is dropped unanswered.
                Message request = server.getNextMessageFromInbox();
                if (request instanceof GraphPropertiesQueryMessage query) {
                    server.sendMessage(reply.apply(query));
                } else if (request == null) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        // A daemon thread, so this endless loop, which stops only when interrupted while sleeping,
        // does not keep the test JVM alive.
        answering.setDaemon(true);
        answering.start();
        return server;
    }

    private WebSocketServer<ConcreteZeframNode, ConcreteZeframRelationship> oneRowServer(int port) {
        // The reply carries the request's id as responseTo, so it answers that particular request.
        return server(port, query -> new GraphPropertiesResultMessage(Status.Success, query.requestId, oneRow()));
    }

    private static GraphPropertiesQueryMessage query() {
        // The text is never run; the test servers answer from their reply function.
        return new GraphPropertiesQueryMessage("RETURN 7 AS value", new HashMap<>());
    }

    @Test
    void graphingRequestsAreAnsweredFromTheOfflineGraph(@TempDir Path dir) throws Exception {
        int port = freePort();
        // A server is started for the client to connect to, but no thread answers its inbox, so
        // every reply in this test has to come from the offline graph.
        WebSocketServer<ConcreteZeframNode, ConcreteZeframRelationship> server = new WebSocketServer<>(() -> { }, port, nodes, rels);
        server.start();
        DatabaseManagementService dbms = new DatabaseManagementServiceBuilder(dir).build();
        // Online nodes 1 (a) and 2 (b), joined by relationship 3 from a to b, held in this test's
        // own store.
        OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> graph = new OfflineGraph<>(dbms.database("neo4j"), nodes, rels,
                List.of(nodes.create(1, List.of(Label.label("Person")), Map.of(Property.name, "a")),
                        nodes.create(2, List.of(Label.label("Person")), Map.of(Property.name, "b"))),
                List.of(rels.create(3, RelationshipType.withName("Knows"), 1, 2)));
        WebSocketCqlClient<ConcreteZeframNode, ConcreteZeframRelationship> client =
                new WebSocketCqlClient<>(new URI("ws://localhost:" + port), graph, nodes, rels);
        try {
            // The whole match comes back as a subgraph of both nodes and their one relationship.
            GraphResultMessage<ConcreteZeframNode, ConcreteZeframRelationship> subgraph = (GraphResultMessage) client.processGraphingRequest(
                    new GraphQueryMessage("MATCH (n:Person)-[r:Knows]->(m) RETURN n, r, m", new HashMap<>()));
            assertEquals(List.of("a", "b"), subgraph.nodes.stream().map(n -> n.getProperty("name")).sorted().toList());
            assertEquals(1, subgraph.rels.size());

            GraphParameterizedWriteMessage write = new GraphParameterizedWriteMessage(
                    "MATCH (n:Person {name: $name}) SET n.value = $value", new HashMap<>(Map.of("name", "b", "value", 7L)));
            // A write produces no reply message, so null is expected; the next query checks its
            // effect.
            assertNull(client.processGraphingRequest(write));

            GraphPropertiesQueryMessage query = new GraphPropertiesQueryMessage(
                    "MATCH (n:Person {name: $name}) RETURN n.value AS value", new HashMap<>(Map.of("name", "b")));
            // Reads back the 7 written above, which shows that the write reached the offline
            // graph.
            GraphPropertiesResultMessage properties = (GraphPropertiesResultMessage) client.processGraphingRequest(query);
            assertEquals(query.requestId, properties.responseTo);
            assertEquals(List.of(Map.of("value", 7L)), properties.resultSet.get(0).getSecond());
        } finally {
            client.shutdown();
            server.stop(1000);
            dbms.shutdown();
        }
    }

    @Test
    void pagesEndWhenTheReplyIsNoPage() throws Exception {
        int port = freePort();
        // The first properties query gets a one-row result built with true. Any follow-up request
        // whose Cypher begins with fetchPaginatedResult gets a NoData graph result instead of
        // another properties page, and the client must stop asking there.
        WebSocketServer<ConcreteZeframNode, ConcreteZeframRelationship> server = server(port, query -> query.cql.startsWith("fetchPaginatedResult")
                ? new GraphResultMessage<>(Status.NoData, query.requestId, new ArrayList<>(), new ArrayList<>())
                : new GraphPropertiesResultMessage(Status.Success, true, query.requestId, oneRow()));
        WebSocketCqlClient<ConcreteZeframNode, ConcreteZeframRelationship> client = new WebSocketCqlClient<>(new URI("ws://localhost:" + port), nodes, rels);
        try {
            // Runs in another thread and is aborted after 20 seconds, so a client that keeps
            // asking for pages fails the test instead of hanging.
            Pair<QueriedGraphProperties, Boolean> result = assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> client.getGraphProperties(query(), false));
            // Only the first page's single row is kept.
            assertEquals(1, result.getFirst().getRowCount());
        } finally {
            client.shutdown();
            server.stop(1000);
        }
    }

    @Test
    void aResponseGoesToItsWaiterNotToTheInbox() throws Exception {
        int port = freePort();
        WebSocketServer<ConcreteZeframNode, ConcreteZeframRelationship> server = oneRowServer(port);
        WebSocketCqlClient<ConcreteZeframNode, ConcreteZeframRelationship> client = new WebSocketCqlClient<>(new URI("ws://localhost:" + port), nodes, rels);
        // Reads the client's inbox at the same time as the request below; the reply must still go
        // to getGraphProperties and not be taken by this reader.
        Thread inboxReader = new Thread(() -> client.getNextMessageFromInbox());
        inboxReader.setDaemon(true);
        try {
            inboxReader.start();
            // Gives the reader time to start reading before the request is sent.
            Thread.sleep(200);
            assertEquals(1, client.getGraphProperties(query()).getRowCount());
        } finally {
            inboxReader.interrupt();
            client.shutdown();
            server.stop(1000);
        }
    }

    @Test
    void aRequestHeldWhilePausedIsAnsweredAfterTheResume() throws Exception {
        int port = freePort();
        WebSocketServer<ConcreteZeframNode, ConcreteZeframRelationship> server = oneRowServer(port);
        WebSocketCqlClient<ConcreteZeframNode, ConcreteZeframRelationship> client = new WebSocketCqlClient<>(new URI("ws://localhost:" + port), nodes, rels);
        try {
            // Waits until the client is connected, so that the pause has a connection to reach.
            await(server::hasClient);
            server.sendMessage(new PauseMessage());
            await(client::isPaused);
            // Asked on another thread, because the call is expected not to return while the client
            // is paused.
            CompletableFuture<QueriedGraphProperties> answer = CompletableFuture.supplyAsync(() -> client.getGraphProperties(query()));
            // Half a second with no answer shows the request was held, rather than lost or
            // answered.
            Thread.sleep(500);
            assertFalse(answer.isDone());
            server.sendMessage(new ResumeMessage());
            // The held request is expected to be answered within 20 seconds of the resume.
            assertEquals(1, answer.get(20, TimeUnit.SECONDS).getRowCount());
        } finally {
            client.shutdown();
            server.stop(1000);
        }
    }

    @Test
    void aRebootWhilePausedReconnectsOnce() throws Exception {
        int port = freePort();
        // The first server counts its connections into a counter the test ignores; only the
        // restarted server's count is checked.
        WebSocketServer<ConcreteZeframNode, ConcreteZeframRelationship> server = countingServer(port, new AtomicInteger());
        WebSocketCqlClient<ConcreteZeframNode, ConcreteZeframRelationship> client = new WebSocketCqlClient<>(
                new URI("ws://localhost:" + port), false, 0, 1, 2, -1, 1 << 20, nodes, rels);
        AtomicInteger reopened = new AtomicInteger();
        try {
            await(server::hasClient);
            server.sendMessage(new PauseMessage());
            await(client::isPaused);
            // The server goes away while the client is paused, and a new server is started on the
            // same port.
            server.stop(1000);
            server = countingServer(port, reopened);
            // Waits for both connections to come back, then three more seconds so that any further
            // attempt would show up in the count.
            await(() -> reopened.get() >= 2);
            Thread.sleep(3000);
            assertEquals(2, reopened.get(), "one signalling and one data connection");
        } finally {
            // server now names the restarted server, which sends the resume so the client can
            // leave the pause before it shuts down.
            server.sendMessage(new ResumeMessage());
            await(() -> !client.isPaused());
            client.shutdown();
            server.stop(1000);
        }
    }

    private WebSocketServer<ConcreteZeframNode, ConcreteZeframRelationship> countingServer(int port, AtomicInteger opened) {
        // Counts every opened connection, then hands it to the usual handling.
        WebSocketServer<ConcreteZeframNode, ConcreteZeframRelationship> server = new WebSocketServer<>(() -> { }, port, nodes, rels) {
            @Override
            public void onOpen(WebSocket connection, ClientHandshake handshake) {
                opened.incrementAndGet();
                super.onOpen(connection, handshake);
            }
        };
        // Lets the restarted server bind the port that the stopped one held.
        server.setReuseAddr(true);
        server.start();
        return server;
    }

    @Test
    void aClientThatCouldNotConnectSendsNothing() throws Exception {
        // Nothing listens on the free port, so the connection fails.
        WebSocketCqlClient<ConcreteZeframNode, ConcreteZeframRelationship> client =
                new WebSocketCqlClient<>(new URI("ws://localhost:" + freePort()), "test", nodes, rels);
        assertFalse(client.isOpen());
        // Writing through a client that is not open is expected to return quietly rather than
        // throw.
        assertDoesNotThrow(() -> client.writeToGraph(new GraphParameterizedWriteMessage("RETURN 1", new HashMap<>())));
    }

    @Test
    void theServerSignalsTheOpenSignallingConnectionOnly() throws Exception {
        int port = freePort();
        WebSocketServer<ConcreteZeframNode, ConcreteZeframRelationship> server = new WebSocketServer<>(() -> { }, port, nodes, rels);
        // no client yet
        assertDoesNotThrow(() -> server.sendMessage(new PauseMessage()));
        server.start();
        BlockingQueue<String> signalled = new LinkedBlockingQueue<>();
        // Connected first, this raw client is expected to be taken as the signalling connection;
        // the second is the data connection.
        WebSocketClient signalling = rawClient(port, signalled);
        WebSocketClient data = rawClient(port, new LinkedBlockingQueue<>());
        try {
            assertTrue(signalling.connectBlocking(10, TimeUnit.SECONDS));
            assertTrue(data.connectBlocking(10, TimeUnit.SECONDS));
            await(server::hasClient);
            // The data connection closes, and the pause must still go to the signalling connection
            // that stays open; the 200 ms give the server time to see the close.
            data.closeBlocking();
            Thread.sleep(200);

            server.sendMessage(new PauseMessage());

            String message;
            // Skips any other message until one whose text contains MessagingPause; poll gives
            // null after 10 silent seconds, which fails the assertion.
            do {
                message = signalled.poll(10, TimeUnit.SECONDS);
            } while (message != null && !message.contains("MessagingPause"));
            assertTrue(message != null, "the signalling connection gets the pause");
        } finally {
            signalling.closeBlocking();
            server.stop(1000);
        }
    }

    /**
     * A bare client that keeps every text message it receives and ignores open, close and errors,
     * so the test sees exactly what the server sends.
     */
    private static WebSocketClient rawClient(int port, BlockingQueue<String> received) throws Exception {
        return new WebSocketClient(new URI("ws://localhost:" + port)) {
            @Override
            public void onOpen(ServerHandshake handshake) { }

            @Override
            public void onMessage(String message) {
                received.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) { }

            @Override
            public void onError(Exception e) { }
        };
    }
}
