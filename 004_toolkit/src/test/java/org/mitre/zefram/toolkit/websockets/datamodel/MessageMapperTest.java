/*
 * Round-trips one GraphPropertiesResultMessage through MessageMapper's MapToJson and MapToMessage,
 * and checks that the request id, the Pair of parameter map and rows, and the values inside keep
 * their Java types. The message holds a LocalDate and a long, and that is the case the test
 * guards: the received maps must equal the sent ones, so the date has to come back as a LocalDate
 * and 7L as a Long, not as a string or an Integer.
 */
package org.mitre.zefram.toolkit.websockets.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframNode;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframNodeFactory;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframRelationship;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframRelationshipFactory;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphPropertiesResultMessage;

class MessageMapperTest {

    @Test
    void propertiesResultWithPairsAndDatesSurvivesJson() {
        MessageMapper<ConcreteZeframNode, ConcreteZeframRelationship> mapper =
                new MessageMapper<>(new ConcreteZeframNodeFactory(), new ConcreteZeframRelationshipFactory());
        ArrayList<Pair<Map<String, Object>, ArrayList<Map<String, Object>>>> resultSet = new ArrayList<>();
        resultSet.add(new Pair<>(Map.of("nodeId", 7L),
                new ArrayList<>(List.of(Map.of("date", LocalDate.of(2021, 3, 8), "name", "admitted")))));
        // r1 is the id this message answers, and it must come back as responseTo.
        GraphPropertiesResultMessage sent = new GraphPropertiesResultMessage(WebSocketSchema.Status.Success, false, "r1", resultSet);

        GraphPropertiesResultMessage received = (GraphPropertiesResultMessage) mapper.MapToMessage(mapper.MapToJson(sent));

        assertEquals("r1", received.responseTo);
        assertEquals(1, received.resultSet.size());
        assertEquals(Map.of("nodeId", 7L), received.resultSet.get(0).getFirst());
        assertEquals(List.of(Map.of("date", LocalDate.of(2021, 3, 8), "name", "admitted")), received.resultSet.get(0).getSecond());
    }
}
