/*
 * Checks how query results are gathered. QueriedGraphProperties merges pages of per-query rows,
 * matched by query position. GraphWriteResults pulls new object ids out of a write result after it
 * has gone through JSON and back.
 */
package org.mitre.zefram.toolkit.graphdatamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframNode;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframNodeFactory;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframRelationship;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframRelationshipFactory;
import org.mitre.zefram.toolkit.websockets.datamodel.MessageMapper;
import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema.Status;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphPropertiesResultMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphWriteResultMessage;

class GraphResultsTest {

    /**
     * Each query's rows are paired with a key map holding that query's index q, counted from 0 as
     * a long.
     */
    private static GraphPropertiesResultMessage page(List<List<Map<String, Object>>> rowsPerQuery) {
        ArrayList<Pair<Map<String, Object>, ArrayList<Map<String, Object>>>> resultSet = new ArrayList<>();
        for (List<Map<String, Object>> rows : rowsPerQuery) {
            resultSet.add(new Pair<>(Map.of("q", (long) resultSet.size()), new ArrayList<>(rows)));
        }
        return new GraphPropertiesResultMessage(Status.Success, "r", resultSet);
    }

    @Test
    void pagesOfPropertiesJoinTheirQueries() {
        // The first page has query 0 with one row and an empty query 1, so there are two queries
        // and one row.
        QueriedGraphProperties properties = new QueriedGraphProperties(page(List.of(List.of(Map.of("a", 1L)), List.of())));
        assertEquals(2, properties.getQueryCount());
        assertEquals(1, properties.getRowCount());

        // the next page's first query adds rows to the first query; a third query is new
        properties.appendGraphProperties(page(List.of(List.of(Map.of("a", 2L)), List.of(), List.of(Map.of("a", 3L, "b", 4L)))));

        // Now there are three queries and three rows: a=2 joined query 0, and the row with a=3 and
        // b=4 started query 2.
        assertEquals(3, properties.getQueryCount());
        assertEquals(3, properties.getRowCount());
        assertFalse(properties.isEmpty());
        // Columns are read by name in each row, with null where a row lacks one; rows come in
        // query order, 1 and 2 from query 0, then 3 and 4 from query 2.
        assertEquals(List.of(Arrays.asList(1L, null), Arrays.asList(2L, null), List.of(3L, 4L)), properties.getGraphProperties("a", "b"));
    }

    @Test
    void newIdsAreFoundAlsoInsideNestedResults() {
        MessageMapper<ConcreteZeframNode, ConcreteZeframRelationship> mapper =
                new MessageMapper<>(new ConcreteZeframNodeFactory(), new ConcreteZeframRelationshipFactory());
        ArrayList<Map<String, Object>> resultSet = new ArrayList<>(List.of(Map.of("nodeId", 5L), Map.of("row", Map.of("nodeId", 6L))));
        // Round-trips the message through JSON, so the ids are read from the decoded form.
        GraphWriteResultMessage received = (GraphWriteResultMessage) mapper.MapToMessage(
                mapper.MapToJson(new GraphWriteResultMessage(Status.Success, "r", resultSet)));

        // The second id sits in a map under 'row' and is still found; the result holds one id list
        // per result row.
        assertEquals(List.of(List.of(5L), List.of(6L)), new GraphWriteResults(received).getNewGraphObjectIds("nodeId"));
    }
}
