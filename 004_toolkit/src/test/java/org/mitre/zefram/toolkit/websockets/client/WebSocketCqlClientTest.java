package org.mitre.zefram.toolkit.websockets.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframNode;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframNodeFactory;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframRelationship;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframRelationshipFactory;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphParameterizedWriteMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphPropertiesQueryMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphPropertiesResultMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphQueryMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphResultMessage;
import org.mitre.zefram.toolkit.websockets.server.WebSocketServer;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.RelationshipType;

class WebSocketCqlClientTest {

    @Test
    void graphingRequestsAreAnsweredFromTheOfflineGraph(@TempDir Path dir) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ConcreteZeframNodeFactory nodes = new ConcreteZeframNodeFactory();
        ConcreteZeframRelationshipFactory rels = new ConcreteZeframRelationshipFactory();
        WebSocketServer<ConcreteZeframNode, ConcreteZeframRelationship> server = new WebSocketServer<>(() -> { }, port, nodes, rels);
        server.start();
        DatabaseManagementService dbms = new DatabaseManagementServiceBuilder(dir).build();
        OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> graph = new OfflineGraph<>(dbms.database("neo4j"), nodes, rels,
                List.of(nodes.create(1, List.of(Label.label("Person")), Map.of(Property.name, "a")),
                        nodes.create(2, List.of(Label.label("Person")), Map.of(Property.name, "b"))),
                List.of(rels.create(3, RelationshipType.withName("Knows"), 1, 2)));
        WebSocketCqlClient<ConcreteZeframNode, ConcreteZeframRelationship> client =
                new WebSocketCqlClient<>(new URI("ws://localhost:" + port), graph, nodes, rels);
        try {
            GraphResultMessage<ConcreteZeframNode, ConcreteZeframRelationship> subgraph = (GraphResultMessage) client.processGraphingRequest(
                    new GraphQueryMessage("MATCH (n:Person)-[r:Knows]->(m) RETURN n, r, m", new HashMap<>()));
            assertEquals(List.of("a", "b"), subgraph.nodes.stream().map(n -> n.getProperty("name")).sorted().toList());
            assertEquals(1, subgraph.rels.size());

            GraphParameterizedWriteMessage write = new GraphParameterizedWriteMessage(
                    "MATCH (n:Person {name: $name}) SET n.value = $value", new HashMap<>(Map.of("name", "b", "value", 7L)));
            assertNull(client.processGraphingRequest(write));

            GraphPropertiesQueryMessage query = new GraphPropertiesQueryMessage(
                    "MATCH (n:Person {name: $name}) RETURN n.value AS value", new HashMap<>(Map.of("name", "b")));
            GraphPropertiesResultMessage properties = (GraphPropertiesResultMessage) client.processGraphingRequest(query);
            assertEquals(query.requestId, properties.responseTo);
            assertEquals(List.of(Map.of("value", 7L)), properties.resultSet.get(0).getSecond());
        } finally {
            client.shutdown();
            server.stop(1000);
            dbms.shutdown();
        }
    }
}
