/*
 * Gives GateStandIn both documents' Cypher files and serves its graph on a free local port,
 * reached through a WebSocket client. A separate embedded database serves as the offline database.
 * Both programs run once per document before any test. Each test then reads the gate's database
 * directly with Cypher, and SentenceId ranges tell the documents' sentences apart (below 10, 11 to
 * 13, and 14). All tests only read the one shared graph, so their order does not matter.
 */
package org.mitre.anansi.timemlgrapher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.DataDomain;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.DocumentType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNodeFactory;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationshipFactory;
import org.mitre.anansi.temporalanalyzer.TemporalAnalyzer;
import org.mitre.zefram.gatestandin.GateStandIn;
import org.mitre.zefram.toolkit.websockets.client.WebSocketCqlClient;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphPropertiesQueryMessage;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;

/** Runs TemporalAnalyzer, then TimeMlGrapher on the example document and on the sub-events document through the gate stand-in. */
class ExampleDocumentTest {

    /**
     * Paths are relative to the working directory: the example sits beside this module, the
     * sub-events document in its test resources.
     */
    private static final File EXAMPLE = new File("../example");
    private static final File SUBEVENTS = new File("src/test/resources/subevents");
    /**
     * Set up once in runBothProgramsOnBothDocuments and released in stop.
     */
    private static GateStandIn gate;
    private static WebSocketCqlClient<AnansiNode, AnansiRelationship> client;
    private static DatabaseManagementService offlineDbms;

    @BeforeAll
    static void runBothProgramsOnBothDocuments(@TempDir Path tempDir) throws Exception {
        // Binding port 0 lets the system pick a free port. The socket is closed at once so the
        // gate can take that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        gate = new GateStandIn(port, tempDir.resolve("gate").toFile(), List.of(new File(EXAMPLE, "demo.cypher").toPath(), new File(SUBEVENTS, "subevents.cypher").toPath()));
        client = new WebSocketCqlClient<>(new URI("ws://localhost:" + port), new AnansiNodeFactory(), new AnansiRelationshipFactory());
        // The offline database lives in its own folder, apart from the gate's.
        offlineDbms = new DatabaseManagementServiceBuilder(tempDir.resolve("offline")).build();
        // A walk that never ends fails here instead of hanging the build.
        assertTimeoutPreemptively(Duration.ofMinutes(2), () -> runBothPrograms(new File(EXAMPLE, "json")));
        // The sub-events document runs second, against the same gate graph and offline database.
        assertTimeoutPreemptively(Duration.ofMinutes(2), () -> runBothPrograms(new File(SUBEVENTS, "json")));
        // The gate serves messages in order: once this answers, the synchronizations before it are written.
        client.getGraphProperties(new GraphPropertiesQueryMessage("RETURN 1 AS done", new HashMap<>()));
    }

    private static void runBothPrograms(File json) throws Exception {
        // Each document gets a new analyzer and a new grapher, both on the shared client and
        // offline database.
        TemporalAnalyzer analyzer = new TemporalAnalyzer(client, offlineDbms.database("neo4j"));
        analyzer.configure(json, DataDomain.PhysicalCondition, DocumentType.PsychEval, "demo", null);
        // The transaction group returned by analyze goes into the grapher's configure; the
        // analyzer's configure takes null in that place.
        String transactionGroup = analyzer.analyze();
        TimeMlGrapher grapher = new TimeMlGrapher(client, offlineDbms.database("neo4j"));
        grapher.configure(json, DataDomain.PhysicalCondition, DocumentType.PsychEval, "demo", transactionGroup);
        grapher.graphTimeml();
    }

    @AfterAll
    static void stop() {
        // The client is shut down before the gate it talks to.
        client.shutdown();
        offlineDbms.shutdown();
        gate.stop();
    }

    private static List<Map<String, Object>> query(String cql) {
        // Reads the gate's database directly, not through the client, and collects every row as a
        // map from column name to value.
        return gate.getGraphDb().executeTransactionally(cql, Map.of(), result -> result.stream().toList());
    }

    @Test
    void eventsGetTheirDates() {
        // Only example events with a StartDate are listed, by start date; 'discharged' starts two
        // days after 'admitted', matching the P2D duration checked below.
        assertEquals(List.of(
                        Map.of("e", "admitted", "start", LocalDate.of(2021, 3, 8), "end", LocalDate.of(2021, 3, 9)),
                        Map.of("e", "discharged", "start", LocalDate.of(2021, 3, 10), "end", LocalDate.of(2021, 3, 11))),
                query("MATCH (e:LinguisticEvent) WHERE e.StartDate IS NOT NULL AND e.SentenceId < 10 "
                        + "RETURN e.Text AS e, e.StartDate AS start, e.EndDate AS end ORDER BY start"));
        // 'taking' ends on 2021-03-12, the date of the 'March 12, 2021' temporal checked in the
        // next test.
        assertEquals(List.of(Map.of("end", LocalDate.of(2021, 3, 12))),
                query("MATCH (e:LinguisticEvent {Text: 'taking'}) RETURN e.EndDate AS end"));
        // The relation runs from the later event to the earlier one.
        assertEquals(List.of(Map.of("rel", "AFTER", "duration", "P2D")),
                query("MATCH (:LinguisticEvent {Text: 'discharged'})-[r:EventRelation]->(:LinguisticEvent {Text: 'admitted'}) "
                        + "RETURN r.RelType AS rel, r.Duration AS duration"));
    }

    @Test
    void timeMlGraphLinksTheEvents() {
        // Each example event appears once among the TimeMLEvent instances; texts are sorted and
        // collected so one list comparison covers them all.
        assertEquals(List.of(Map.of("events", List.of("admitted", "began", "call", "discharged", "plans", "taking", "walking"))),
                query("MATCH (t:TimeMLEvent)-[:InstanceOf]->(e) WHERE e.SentenceId < 10 WITH e.Text AS text ORDER BY text RETURN COLLECT(text) AS events"));
        // The TimeMLTemporal with eventId TREF references 'March 12, 2021' and holds it in ISO
        // form.
        assertEquals(List.of(Map.of("value", "2021-03-12")), query("MATCH (t:TimeMLTemporal {eventId: 'TREF'})-[:References]->(:Temporal {Text: 'March 12, 2021'}) RETURN t.value AS value"));
        assertEquals(List.of(Map.of("link", "began ALINK Initiation walking"), Map.of("link", "plans SLINK Modal call")),
                query("MATCH (a:TimeMLEvent)-[r:ALINK|SLINK]->(b:TimeMLEvent)-[:InstanceOf]->(e) WHERE e.SentenceId < 10 "
                        + "RETURN a.Text + ' ' + type(r) + ' ' + r.RelType + ' ' + b.Text AS link ORDER BY link"));
        // Three events link by TLINK to that temporal: 'call' after it, while 'plans' and 'taking'
        // are included in it.
        assertEquals(List.of(Map.of("link", "call AFTER"), Map.of("link", "plans IS_INCLUDED"), Map.of("link", "taking IS_INCLUDED")),
                query("MATCH (a:TimeMLEvent)-[r:TLINK]->(:TimeMLTemporal {eventId: 'TREF'})-[:References]->(:Temporal {Text: 'March 12, 2021'}) "
                        + "RETURN a.Text + ' ' + r.RelType AS link ORDER BY link"));
    }

    @Test
    void compoundEventsAndSharedTemporalsAreGraphedOnce() {
        // Each event of sentences 11 to 13 appears exactly once in the sorted list.
        assertEquals(List.of(Map.of("events", List.of("begin", "find", "fined", "jailed", "paying", "quit", "tried", "wants"))),
                query("MATCH (t:TimeMLEvent)-[:InstanceOf]->(e) WHERE 10 < e.SentenceId < 14 WITH e.Text AS text ORDER BY text RETURN COLLECT(text) AS events"));
        // 'wants' reaches the temporal 'next month' through its TimeMLTemporal instance.
        assertEquals(List.of(Map.of("rel", "IS_INCLUDED")),
                query("MATCH (:TimeMLEvent {Text: 'wants'})-[r:TLINK]->(:TimeMLTemporal)-[:InstanceOf]->(:Temporal {Text: 'next month'}) "
                        + "RETURN r.RelType AS rel"));
        // One row means exactly one TimeMLTemporal has the value 2019-05-02, and both 'fined' and
        // 'jailed' link to it. OPTIONAL MATCH keeps the temporal even with no linked event, which
        // would show as an empty list.
        assertEquals(List.of(Map.of("events", List.of("fined", "jailed"))),
                query("MATCH (t:TimeMLTemporal {value: '2019-05-02'}) OPTIONAL MATCH (e:TimeMLEvent)-[:TLINK]->(t) "
                        + "WITH t, e.Text AS text ORDER BY text WITH t, COLLECT(text) AS events RETURN events"));
    }

    /**
     * In sentence 14, 'call' lies after the date 'November 20, 2020' and 'lost' before it.
     */
    @Test
    void pastPerfectAndFutureEventsLinkToTheDocumentDate() {
        // 'lost' also occurs on an offset whose later part is open ('OFFSET P-2W/*'): the analysis goes on past it
        assertEquals(List.of(Map.of("link", "call AFTER"), Map.of("link", "lost BEFORE")),
                query("MATCH (e:LinguisticEvent)-[r:OccursOn]->(:Temporal {Text: 'November 20, 2020'}) WHERE e.SentenceId = 14 "
                        + "RETURN e.Text + ' ' + r.RelType AS link ORDER BY link"));
    }

    @Test
    void aspectualAndCognitiveEventsLinkTheLeadOfANestedCompound() {
        // 'forgot' links to 'wanted' by SLINK Factive, and 'stopped' links to 'wanting' by ALINK
        // Termination.
        assertEquals(List.of(Map.of("link", "forgot SLINK Factive wanted"), Map.of("link", "stopped ALINK Termination wanting")),
                query("MATCH (a:TimeMLEvent)-[r:ALINK|SLINK]->(b:TimeMLEvent) WHERE a.Text IN ['stopped', 'forgot'] "
                        + "RETURN a.Text + ' ' + type(r) + ' ' + r.RelType + ' ' + b.Text AS link ORDER BY link"));
    }

    @Test
    void aFailedRequestIsAnsweredNotAwaitedForever() {
        // An invalid query makes getGraphProperties return null within 30 seconds instead of
        // blocking.
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> client.getGraphProperties(new GraphPropertiesQueryMessage("NOT CYPHER", new HashMap<>()))));
    }
}
