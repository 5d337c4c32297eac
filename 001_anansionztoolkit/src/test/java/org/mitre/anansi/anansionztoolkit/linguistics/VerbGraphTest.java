/*
 * Tests verb-group Cypher queries against an embedded Neo4j database, and the rewiring of verb
 * particles on an offline graph. One database serves the whole class; it is started in a temporary
 * directory before the tests and shut down after them. Each query test writes its own nodes and
 * never deletes them, so a query may also see data from other tests and must single out what it
 * checks. The particle test builds a ten-word sentence in memory as nodes with Follows and Governs
 * relationships. It wraps them in an OfflineGraph over the same database.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Aspect;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.DependencyRelation;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Tense;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Voice;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNodeFactory;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationshipFactory;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;

class VerbGraphTest {

    /**
     * Shared by all tests; built in startNeo4j and shut down in stopNeo4j.
     */
    private static DatabaseManagementService dbms;
    private static GraphDatabaseService graphDb;

    @BeforeAll
    static void startNeo4j(@TempDir Path dir) {
        // The @TempDir parameter of a static @BeforeAll method gives one directory for the whole
        // class.
        dbms = new DatabaseManagementServiceBuilder(dir).build();
        // 'neo4j' is the default database name of an embedded Neo4j server.
        graphDb = dbms.database("neo4j");
    }

    @AfterAll
    static void stopNeo4j() {
        dbms.shutdown();
    }

    @Test
    void pastPerfectGroupFindsHadLeftOut() {
        // 'left' governs 'had' as aux and 'out' as compound_prt. 'gone' is a second past
        // participle in the sentence with no aux, and it does not come back.
        graphDb.executeTransactionally("CREATE (s:Sentence)-[:Contains]->(a:Term {Text: 'left', PartOfSpeech: 'VBN'}), "
                + "(a)-[:Governs {EnhancedPlusPlusDependency: 'aux'}]->(:Term {Text: 'had', Lemma: 'have', PartOfSpeech: 'VBD'}), "
                + "(a)-[:Governs {EnhancedPlusPlusDependency: 'compound_prt'}]->(:Term {Text: 'out', PartOfSpeech: 'RP'}), "
                + "(s)-[:Contains]->(:Term {Text: 'gone', PartOfSpeech: 'VBN'})");
        // The component count narrows the choice among groupings that share voice, tense and
        // aspect; orElseThrow fails the test if none matches.
        TensedVerbGroup pastPerfect = VerbGroupings.VERB_GROUPINGS.stream()
                .filter(g -> g.voice == Voice.Active && g.tense == Tense.Past && g.aspect == Aspect.Perfective && g.components.size() == 2)
                .findFirst().orElseThrow();

        // From the expected row, the query binds 'left' to a, 'had' to b and 'out' to x; each row
        // is joined as 'b a x'.
        List<String> found = graphDb.executeTransactionally(VerbGroupings.BuildCqlForVerbGroups(pastPerfect), Map.of(),
                result -> result.stream().map(row -> ((org.neo4j.graphdb.Node) row.get("b")).getProperty("Text") + " "
                        + ((org.neo4j.graphdb.Node) row.get("a")).getProperty("Text") + " "
                        + ((org.neo4j.graphdb.Node) row.get("x")).getProperty("Text")).toList());

        assertEquals(List.of("had left out"), found);
    }

    @Test
    void aPluralPresentCopulaHasNoAspect() {
        // An adjective with the present plural copula 'are' attached through cop.
        graphDb.executeTransactionally("CREATE (:Sentence)-[:Contains]->(a:Term {Text: 'happy', PartOfSpeech: 'JJ'}), "
                + "(a)-[:Governs {EnhancedPlusPlusDependency: 'cop'}]->(:Term {Text: 'are', Lemma: 'be', PartOfSpeech: 'VBP'})");

        // Runs every grouping's query and keeps the aspect of each grouping that returns 'happy'
        // as a. The assertion demands exactly one such grouping, with aspect None.
        List<Aspect> aspects = VerbGroupings.VERB_GROUPINGS.stream()
                .filter(g -> graphDb.executeTransactionally(VerbGroupings.BuildCqlForVerbGroups(g), Map.of(),
                        result -> result.stream().anyMatch(row -> "happy".equals(((org.neo4j.graphdb.Node) row.get("a")).getProperty("Text")))))
                .map(g -> g.aspect).toList();

        assertEquals(List.of(Aspect.None), aspects);
    }

    @Test
    void aParticleOfTheVerbStopsTheSearchForIt() {
        // "He picked up the book and looked up the word": whether the parser hung the first 'up' on 'picked'
        // as compound:prt or as advmod, rewiring 'picked' leaves the second 'up' to 'looked'.
        for (DependencyRelation firstUp : List.of(DependencyRelation.compound_prt, DependencyRelation.advmod)) {
            // Node ids run from 1 in word order: 2 is 'picked', 3 the first 'up', 7 'looked' and 8
            // the second 'up'.
            OfflineGraph<AnansiNode, AnansiRelationship> graph = pickedUpLookedUp(firstUp);
            AnansiNode picked = graph.getNode(graph.getOfflineNodeId(2));

            VerbParticles.rewireVerbPhrase(graph, picked);

            // In the built graph each 'up' has one incoming Governs relationship, so the first one
            // found is its governor.
            AnansiRelationship firstUpRel = graph.getFirstRelationship(graph.getNode(graph.getOfflineNodeId(3)), RelationshipType.Governs, Direction.Incoming);
            AnansiRelationship secondUpRel = graph.getFirstRelationship(graph.getNode(graph.getOfflineNodeId(8)), RelationshipType.Governs, Direction.Incoming);
            // Whichever relation the first 'up' started with, after rewiring it hangs on 'picked'
            // as compound_prt.
            assertEquals(picked.getId(), firstUpRel.getStartNodeId());
            assertTrue(firstUpRel.isDependency(DependencyRelation.compound_prt));
            assertEquals(graph.getOfflineNodeId(7), secondUpRel.getStartNodeId(), "'looked' keeps its particle when the first was " + firstUp);
            // Clears this graph before the next round builds a new one.
            graph.clearOfflineGraph();
        }
    }

    /**
     * Builds 'He picked up the book and looked up the word' with node i+1 for word i. Begin counts
     * each word's length plus one space, so 'picked' starts at 3 and the first 'up' at 10.
     */
    private static OfflineGraph<AnansiNode, AnansiRelationship> pickedUpLookedUp(DependencyRelation firstUp) {
        String[][] words = {{"He", "he", "PRP"}, {"picked", "pick", "VBD"}, {"up", "up", "RP"}, {"the", "the", "DT"},
                {"book", "book", "NN"}, {"and", "and", "CC"}, {"looked", "look", "VBD"}, {"up", "up", "RP"},
                {"the", "the", "DT"}, {"word", "word", "NN"}};
        List<AnansiNode> nodes = new ArrayList<>();
        List<AnansiRelationship> rels = new ArrayList<>();
        int begin = 0;
        for (int i = 0; i < words.length; i++) {
            AnansiNode term = new AnansiNode(i + 1);
            term.addLabel(NodeType.Term);
            term.setProperty(Property.Text, words[i][0]);
            term.setProperty(Property.Lemma, words[i][1]);
            term.setProperty(Property.PartOfSpeech, words[i][2]);
            term.setProperty(Property.Begin, (long) begin);
            begin += words[i][0].length() + 1;
            nodes.add(term);
            // Follows relationship 100+i runs from node i+1 to node i, in the same start-then-end
            // order the Governs relationships use below.
            if (i > 0) rels.add(new AnansiRelationship(100 + i, RelationshipType.Follows, i + 1, i));
        }
        // Each pair is governor then dependent, matched by index with dependencies. 'picked'
        // governs 'He', 'up', 'book' and 'looked', and 'looked' governs 'and', 'up' and 'word'.
        // 'book' and 'word' each govern a 'the'.
        long[][] governs = {{2, 1}, {2, 3}, {2, 5}, {5, 4}, {2, 7}, {7, 6}, {7, 8}, {7, 10}, {10, 9}};
        // Only the second entry varies with firstUp; the second 'up' is compound_prt of 'looked'
        // in every round.
        DependencyRelation[] dependencies = {DependencyRelation.nsubj, firstUp, DependencyRelation.dobj, DependencyRelation.det,
                DependencyRelation.conj, DependencyRelation.cc, DependencyRelation.compound_prt, DependencyRelation.dobj, DependencyRelation.det};
        for (int i = 0; i < governs.length; i++) {
            AnansiRelationship rel = new AnansiRelationship(200 + i, RelationshipType.Governs, governs[i][0], governs[i][1]);
            // Stored under Dependency as the enum's name, for example 'compound_prt'.
            rel.setProperty(Property.Dependency, dependencies[i].name());
            rels.add(rel);
        }
        return new OfflineGraph<>(graphDb, new AnansiNodeFactory(), new AnansiRelationshipFactory(), nodes, rels);
    }
}
