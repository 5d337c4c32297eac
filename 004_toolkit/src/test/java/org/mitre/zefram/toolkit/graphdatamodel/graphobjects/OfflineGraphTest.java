/*
 * Exercises OfflineGraph over embedded Neo4j stores: the journal of offline edits and the
 * synchronization message built from it, clearing and merging again, moving a relationship onto an
 * equal one, a failing subgraph query, writing a subgraph's edits back to its source, tying dated
 * nodes into a time tree, and journaling transactions committed straight to the store. Most tests
 * build the three-node graph from abc() over one store that the whole class shares, and clear it
 * at the end so the next test starts from nothing.
 */
package org.mitre.zefram.toolkit.graphdatamodel.graphobjects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphSynchronizationMessage;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.QueryExecutionException;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;

class OfflineGraphTest {

    private static final Label PERSON = Label.label("Person");
    private static final RelationshipType KNOWS = RelationshipType.withName("Knows");
    private static DatabaseManagementService dbms;
    /**
     * A second store, so that a subgraph keeps its own copy apart from the source graph's store.
     */
    private static DatabaseManagementService subgraphDbms;
    private static GraphDatabaseService graphDb;

    /**
     * JUnit hands this static method one temporary folder for the whole class; the two stores live
     * in separate subfolders of it and are started once, before any test runs.
     */
    @BeforeAll
    static void startNeo4j(@TempDir Path dir) {
        dbms = new DatabaseManagementServiceBuilder(dir.resolve("graph")).build();
        subgraphDbms = new DatabaseManagementServiceBuilder(dir.resolve("subgraph")).build();
        // neo4j is the default database name of an embedded Neo4j server.
        graphDb = dbms.database("neo4j");
        System.setProperty("periodic_commit", "1");
    }

    /**
     * Both stores stay open across all tests and are shut down only after the last one.
     */
    @AfterAll
    static void stopNeo4j() {
        dbms.shutdown();
        subgraphDbms.shutdown();
    }

    // Online nodes 10 (a), 11 (b), 12 (c); online rels 20 a->b, 21 b->c.
    private static OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> abc() {
        ConcreteZeframNodeFactory nodes = new ConcreteZeframNodeFactory();
        ConcreteZeframRelationshipFactory rels = new ConcreteZeframRelationshipFactory();
        List<ConcreteZeframNode> people = new ArrayList<>();
        for (String name : List.of("a", "b", "c")) {
            // 10 + people.size() is read before the add, so a, b and c get online ids 10, 11 and
            // 12 in that order, matching the two relationships built below.
            people.add(nodes.create(10 + people.size(), List.of(PERSON), Map.of(Property.name, name)));
        }
        return new OfflineGraph<>(graphDb, nodes, rels, people,
                List.of(rels.create(20, KNOWS, 10, 11), rels.create(21, KNOWS, 11, 12)));
    }

    /**
     * A HashMap rather than Map.of, because Map.of rejects a null value and one test passes null
     * to remove a property.
     */
    private static Map<Enum, Object> props(Enum key, Object value) {
        Map<Enum, Object> props = new HashMap<>();
        props.put(key, value);
        return props;
    }

    /**
     * Sorted so that assertions do not depend on the order in which the graph returns its nodes.
     */
    private static List<Object> names(List<ConcreteZeframNode> nodes) {
        return nodes.stream().map(n -> n.getProperty("name")).sorted().map(Object.class::cast).toList();
    }

    @Test
    void editsBecomeOneSynchronizationMessage() {
        OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> graph = abc();
        // Nodes are read by offline id, so a's online id 10 is translated first.
        ConcreteZeframNode a = graph.getNode(graph.getOfflineNodeId(10));
        long d = graph.createNode(new Label[]{PERSON}, props(Property.name, "d"));
        graph.createRelationship(d, KNOWS, a);
        graph.setNodeProperties(a, props(Property.value, 3L));
        // a's only outgoing Knows relationship is online relationship 20 to b, because the new one
        // from d points into a; this is the relationship expected in relsToUpdate.
        graph.setRelationshipProperties(graph.getFirstRelationship(a, KNOWS, GraphSchema.Direction.Outgoing), props(Property.value, 2020L));
        // Detach-deleting c (online 12) also removes relationship 21 from b to c, which is why 21
        // is expected among the deleted relationships although it is never deleted by name.
        graph.detachDeleteNode(graph.getNode(graph.getOfflineNodeId(12)));

        GraphSynchronizationMessage<ConcreteZeframNode, ConcreteZeframRelationship> sync = graph.synchronizeToOnlineGraph();

        assertEquals(1, sync.nodesToCreate.size());
        // The created node keeps the offline id that createNode returned.
        assertEquals(d, sync.nodesToCreate.get(0).getId());
        assertEquals("d", sync.nodesToCreate.get(0).getProperty("name"));
        assertEquals(1, sync.relsToCreate.size());
        // a node created offline is named by -1 * its offline id, a tracked one by its online id
        assertEquals(-d, sync.relsToCreate.get(0).getStartNodeId());
        assertEquals(10, sync.relsToCreate.get(0).getEndNodeId());
        assertEquals(1, sync.nodesToUpdate.size());
        assertEquals(10, sync.nodesToUpdate.get(0).getId());
        assertEquals(3L, sync.nodesToUpdate.get(0).getProperty("value"));
        // Compared as ids, so only relationship 20 qualifies; the new relationship from d belongs
        // in relsToCreate, not here.
        assertEquals(List.of(20L), sync.relsToUpdate.stream().map(ConcreteZeframRelationship::getId).toList());
        assertEquals(List.of(12L), sync.nodesToDelete);
        assertEquals(List.of(21L), sync.relsToDelete);
        // the journal is emptied by the synchronization, the graph keeps what it holds
        assertTrue(graph.synchronizeToOnlineGraph().nodesToUpdate.isEmpty());
        assertEquals(List.of("a", "b", "d"), names(graph.getNodes()));
        // Two relationships remain: 20 from a to b, and the new one from d to a.
        assertEquals(2, graph.getRelationships().size());
        // Cleared because the next test builds abc() again over the same shared store.
        graph.clearOfflineGraph();
    }

    /**
     * Uses a new store in its own folder, so the offline nodes get the first ids that store hands
     * out rather than ids that come after earlier tests' data.
     */
    @Test
    void nodesCreatedInAFreshDatabaseAreNamedApartFromOnlineNodes(@TempDir Path dir) {
        DatabaseManagementService fresh = new DatabaseManagementServiceBuilder(dir).build();
        try {
            OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> graph = new OfflineGraph<>(fresh.database("neo4j"),
                    new ConcreteZeframNodeFactory(), new ConcreteZeframRelationshipFactory(), List.of(), List.of());
            long d = graph.createNode(new Label[]{PERSON}, props(Property.name, "d"));
            // Both ends are created offline, so the message must name both of them by negative
            // values.
            graph.createRelationship(d, KNOWS, graph.createNode(new Label[]{PERSON}, props(Property.name, "e")));

            ConcreteZeframRelationship created = graph.synchronizeToOnlineGraph().relsToCreate.get(0);

            // -1 * offline id, never an online id such as 0
            assertTrue(created.getStartNodeId() < 0 && created.getEndNodeId() < 0);
        } finally {
            // The fresh store is shut down even when an assertion fails, so it does not stay open
            // for the rest of the run.
            fresh.shutdown();
        }
    }

    @Test
    void aClearedGraphIsEmptyAndTakesItsNodesAgain() {
        OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> graph = abc();
        graph.clearOfflineGraph();
        assertTrue(graph.isEmpty());
        assertTrue(graph.getNodes().isEmpty());

        // Online id 10 was held before the clear; merging it again must add the node rather than
        // treat it as already known.
        graph.merge(List.of(new ConcreteZeframNodeFactory().create(10, List.of(PERSON), Map.of(Property.name, "a"))), List.of());

        assertFalse(graph.isEmpty());
        assertEquals(List.of("a"), names(graph.getNodes()));
        graph.clearOfflineGraph();
    }

    @Test
    void aRelMovedOntoAnEqualRelBecomesThatRel() {
        OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> graph = abc();
        ConcreteZeframNode a = graph.getNode(graph.getOfflineNodeId(10));
        long c = graph.getOfflineNodeId(12);
        // Value 1 differs from the value that rel 20 is given below, so this relationship does not
        // match it.
        graph.createRelationship(a, KNOWS, c, props(Property.value, 1L));
        // Same start, type and end, with value 2, as rel 20 will have once its end moves to c;
        // this id is the expected result.
        long equal = graph.createRelationship(a, KNOWS, c, props(Property.value, 2L));
        ConcreteZeframRelationship toB = graph.getFirstRelationship(a, KNOWS, GraphSchema.Direction.Outgoing);
        graph.setRelationshipProperties(toB, props(Property.value, 2L));
        // Read back by id so that toB carries the value just set before it is compared.
        toB = graph.getRelationship(toB.getId());

        // Moving toB's end onto c makes it equal to the value-2 relationship, and
        // updateRelationshipEndNode is expected to return that relationship's id instead of
        // keeping a third relationship.
        assertEquals(equal, graph.updateRelationshipEndNode(toB, c));
        // Two remain from a: the value-1 and value-2 relationships to c. Three would mean the
        // moved relationship was kept alongside its equal.
        assertEquals(2, graph.getRelationships(a, KNOWS, GraphSchema.Direction.Outgoing).size());
        graph.clearOfflineGraph();
    }

    @Test
    void aFailingSubgraphQueryIsThrownToItsCaller() {
        OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> graph = abc();
        // The Cypher lacks a closing parenthesis, so Neo4j rejects it; the test expects that
        // QueryExecutionException to reach the caller, not a wrapping exception or an empty
        // subgraph.
        assertThrows(QueryExecutionException.class, () -> graph.getSubgraph("MATCH (n RETURN n", List.of(new HashMap<>())));
        graph.clearOfflineGraph();
    }

    @Test
    void subgraphChangesReachItsSource() {
        OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> source = abc();
        // The subgraph is filled from the source by this query, run with a's offline id as $a, and
        // holds its copy in the second store: a, the relationship from a to b, and b.
        OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> subgraph = new OfflineGraph<>(new ConcreteZeframNodeFactory(),
                new ConcreteZeframRelationshipFactory(), source, subgraphDbms.database("neo4j"),
                "MATCH (n)-[r]->(m) WHERE ID(n) = $a RETURN n, r, m", new HashMap<>(Map.of("a", source.getOfflineNodeId(10))));
        ConcreteZeframNode subA = subgraph.getNodes(PERSON).stream().filter(n -> "a".equals(n.getProperty("name"))).findFirst().orElseThrow();
        subgraph.setNodeProperties(subA, props(Property.value, 5L));
        // e exists only in the subgraph until the synchronization below creates it in the source.
        long e = subgraph.createNode(new Label[]{PERSON}, props(Property.name, "e"));
        subgraph.createRelationship(subA, KNOWS, e);

        // Writes the subgraph's edits into the source graph: a's new value, node e and the
        // relationship from a to e.
        subgraph.synchronizeToSourceGraph();

        ConcreteZeframNode a = source.getNode(source.getOfflineNodeId(10));
        assertEquals(5L, a.getProperty("value"));
        // Names of the nodes that a points to by Knows, sorted: b from abc() and e from the
        // subgraph.
        List<Object> known = source.getRelationships(a, KNOWS, GraphSchema.Direction.Outgoing).stream()
                .map(r -> source.getNode(r.getEndNodeId()).getProperty("name")).sorted().map(Object.class::cast).toList();
        assertEquals(List.of("b", "e"), known);

        // a node created here and synced is the same source node at the next sync; a removed property goes too
        subgraph.setNodeProperties(subgraph.getNode(e), props(Property.value, 6L));
        subgraph.setNodeProperties(subA, props(Property.value, null));
        subgraph.synchronizeToSourceGraph();

        assertFalse(source.getNode(source.getOfflineNodeId(10)).hasProperty(Property.value));
        assertEquals(List.of(6L), source.getNodes(PERSON).stream().filter(n -> "e".equals(n.getProperty("name")))
                .map(n -> n.getProperty("value")).toList());
        subgraph.clearOfflineGraph();
        source.clearOfflineGraph();
    }

    @Test
    void datedNodesAreTiedToTheTimeTree() {
        OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> graph = abc();
        // The tree is built in the same store the offline graph uses, which is why the Cypher
        // below can read it through graphDb directly.
        TimeTree timeTree = new TimeTree(graph, "root");
        ArrayList<Map<String, Object>> parameterSet = new ArrayList<>();
        // Each pair is an online node id and its date. a's later date is listed first, so the
        // First and Next checks below show that days are ordered by date, not by order of
        // insertion.
        for (Object[] nodeDate : new Object[][]{{10L, LocalDate.of(2021, 3, 10)}, {11L, LocalDate.of(2021, 3, 8)}}) {
            Map<String, Object> parameters = new HashMap<>();
            // nodeId takes the offline id, not the online one.
            parameters.put("nodeId", graph.getOfflineNodeId((long) nodeDate[0]));
            parameters.put(GraphSchema.TimeTreeAttributes.Date.name(), nodeDate[1]);
            parameters.put(GraphSchema.TimeTreeAttributes.Rel.name(), "OccursOn");
            parameterSet.add(parameters);
        }

        // The task is expected to report success by returning true.
        assertTrue(new TieNodesToTimeTree("test", timeTree, parameterSet).call());

        // Each tied node is expected to hang from a full Year, Month, Day, Hour, Minute, Second
        // path under the root, even though the dates carry no time of day.
        List<Map<String, Object>> tied = graphDb.executeTransactionally(
                "MATCH (root:TimeTreeRoot)-[:Child]->(y:Year)-[:Child]->(m:Month)-[:Child]->(d:Day)-[:Child]->(:Hour)"
                        + "-[:Child]->(:Minute)-[:Child]->(:Second)<-[:OccursOn]-(n:Person) "
                        + "RETURN n.name AS name, y.value AS year, m.value AS month, d.value AS day ORDER BY day",
                Map.of(), result -> result.stream().toList());
        // Year, month and day are compared with Integers, so the tree must store these values as
        // ints; Long values would not be equal.
        assertEquals(List.of(Map.of("name", "b", "year", 2021, "month", 3, "day", 8),
                Map.of("name", "a", "year", 2021, "month", 3, "day", 10)), tied);
        // In March the First day is the 8th, whose Next is the 10th, which is also the Last.
        assertEquals(List.of(Map.of("first", 8, "next", 10, "last", 10)), graphDb.executeTransactionally(
                "MATCH (m:Month)-[:First]->(f:Day)-[:Next]->(n:Day), (m)-[:Last]->(l:Day) RETURN f.value AS first, n.value AS next, l.value AS last",
                Map.of(), result -> result.stream().toList()));

        // a task that allows several connections ties a tied node again
        Map<String, Object> again = new HashMap<>();
        again.put("nodeId", graph.getOfflineNodeId(10L));
        again.put(GraphSchema.TimeTreeAttributes.Date.name(), LocalDate.of(2021, 4, 1));
        again.put(GraphSchema.TimeTreeAttributes.Rel.name(), "OccursOn");
        new TimeTreeTask(graph, "root", new ArrayList<>(List.of(again)), true).run();
        // count() returns a long, hence 2L: a keeps its March 10 second and also gains an April 1
        // second.
        assertEquals(List.of(Map.of("seconds", 2L)), graphDb.executeTransactionally(
                "MATCH (:Person {name: 'a'})-[:OccursOn]->(s:Second) RETURN count(s) AS seconds", Map.of(), result -> result.stream().toList()));
        graph.clearOfflineGraph();
    }

    @Test
    void committedTransactionIsJournaledUnderItsRoutingLabel() {
        OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> graph = new OfflineGraph<>(graphDb,
                new ConcreteZeframNodeFactory(), new ConcreteZeframRelationshipFactory(), List.of(), List.of());
        // A committed transaction is routed to graph when it carries the routing value reports.
        TransactionEventHandler handler = new TransactionEventHandler(Map.of("reports", graph));
        // Registered on the shared server only around this transaction and removed in finally, so
        // commits from other tests never reach it.
        dbms.registerTransactionEventListener("neo4j", handler);
        try (Transaction tx = graphDb.beginTx()) {
            // This SyncNode carries the routing value that names which offline graph receives the
            // transaction.
            tx.createNode(GraphSchema.NodeType.SyncNode).setProperty(Property.internalRoutingLabel.name(), "reports");
            tx.createNode(PERSON).setProperty("name", "z");
            tx.commit();
        } finally {
            dbms.unregisterTransactionEventListener("neo4j", handler);
        }

        GraphSynchronizationMessage<ConcreteZeframNode, ConcreteZeframRelationship> sync = graph.synchronizeToOnlineGraph();

        // One node, not two: only z is expected in the journal, without the SyncNode that routed
        // it.
        assertEquals(1, sync.nodesToCreate.size());
        assertEquals("z", sync.nodesToCreate.get(0).getProperty("name"));
    }
}
