package org.mitre.anansi.temporalanalyzer;
import static org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.EntityLabel.Temporal;
import static org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType.DataSource;
import static org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType.DocumentSection;
import static org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType.Sentence;
import static org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType.Contains;
import static org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType.EventRelation;
import static org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType.OccursOn;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.TemporalRelationship;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.mitre.zefram.toolkit.websockets.client.WebSocketCqlClient;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphParameterizedWriteMessage;
import org.neo4j.graphdb.Label;

public class TemporalAnalyzer {
    
    private static final Logger LOG = LogManager.getLogger(TemporalAnalyzer.class);
    private static final boolean TRACE = LOG.isTraceEnabled();   
          
    private WebSocketCqlClient<AnansiNode, AnansiRelationship> websocketClient = null;
    
    private OfflineGraph<AnansiNode, AnansiRelationship> graph;
    
    /**
     * May run either under an offline context (in which case writes parameterized cql to a message
     * that is sent to the core via a websocket, or under a direct-graph context (in which case it
     * writes directly to the attached graph object)
     */
    private final Map<Long,LocalDate> documentDates = new HashMap<>();
    private final Map<Long,String> setEventData = new HashMap<>();
    private final ArrayList<Long> eventsStartingAtPresent = new ArrayList<>();
    private final ArrayList<Long> eventsEndingAtPresent = new ArrayList<>();
    private final Map<Long, LocalDate> eventStartDates = new HashMap<>();
    private final Map<Long, LocalDate> eventEndDates = new HashMap<>();
    
    private final Map<Long, Pair<LocalDate,String>> eventStartAndDurations = new HashMap<>();
    
    private final ArrayList<Pair<Pair<Long,Long>,TemporalRelationship>> eventRelations = new ArrayList<>();
    
    private final ArrayList<Pair<Pair<Long,Long>,TemporalRelationship>> eventTemporalRelations = new ArrayList<>();
    private final ArrayList<Pair<Pair<Long,Long>,Pair<TemporalRelationship,String>>> eventRelationsWithDuration = new ArrayList<>();

    private final Map<Long, TemporalRelationship> documentTlinks = new HashMap<>();

    private final Map<Long, String> eventDurations = new HashMap<>();
    
    private final ArrayList<Pair<Long,Long>> synchronizedStartDates = new ArrayList<>();
    private final ArrayList<Pair<Long,Long>> synchronizedEndDates = new ArrayList<>();
    private final ArrayList<Pair<Long,Long>> synchronizedEndStartDates = new ArrayList<>();
    private final ArrayList<Pair<Long,Long>> synchronizedStartEndDates = new ArrayList<>();
    
    private final ArrayList<Map<String, Object>> cqlParameters = new ArrayList<>();
    
    private final Map<Enum, Object> properties = new HashMap<>();
    
    private static final String NEO4J_ROUTING_LABEL = System.getProperty("neo4j_routing_label");
 
    
        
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
            cqlParameters.clear();
            if(TRACE){
                LOG.trace("Setting SET property for sets...");
            }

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
                properties.clear();
                properties.put(Property.Set, setEvent.getValue());
                AnansiNode n = graph.getNode(setEvent.getKey().longValue());
                graph.setNodeProperties(n, properties);
                
                if(TRACE){
                    LOG.trace("\tEvent "+n+" has a SET property.");
                }
                
            } 

            if(TRACE){
                LOG.trace("Set event start date for "+(eventStartDates.size()+eventsStartingAtPresent.size())+" event nodes.");
            }
            for (Entry<Long, LocalDate> entry : eventStartDates.entrySet()){
                properties.clear();
                properties.put(Property.StartDate, entry.getValue());
                AnansiNode n = graph.getNode(entry.getKey().longValue());
                graph.setNodeProperties(n, properties);
                
                if(TRACE){
                    LOG.trace("\tEvent "+n+" has a start date.");
                }

            }
            // Set event start date
            for (long eventNodeId : eventsStartingAtPresent){
                properties.clear();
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
            
            for (Entry<Long, LocalDate> entry : eventEndDates.entrySet()){
                properties.clear();
                properties.put(Property.EndDate, entry.getValue());
                AnansiNode n = graph.getNode(entry.getKey().longValue());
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
                AnansiNode n = graph.getNode(entry.getKey().longValue());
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
                AnansiNode n = graph.getNode(entry.getKey().longValue());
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
                
                AnansiNode eventNode1 = graph.getNode(eventRelation.getFirst().getFirst());
                boolean hasRel = false;
                for(AnansiRelationship rel: graph.getRelationships(eventNode1, EventRelation, Direction.Outgoing, new Label[0])){
                    if(rel.getEndNodeId() == eventRelation.getFirst().getSecond().longValue()){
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
                    graph.createRelationship(eventNode1,EventRelation, eventRelation.getFirst().getSecond().longValue(), properties);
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
                
                AnansiNode eventNode1 = graph.getNode(eventRelation.getFirst().getFirst());
                boolean hasRel = false;
                for(AnansiRelationship rel: graph.getRelationships(eventNode1, OccursOn, Direction.Outgoing, new Label[0])){
                    if(rel.getEndNodeId() == eventRelation.getFirst().getSecond().longValue()){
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
                    graph.createRelationship(eventNode1,OccursOn, eventRelation.getFirst().getSecond().longValue(), properties);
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
                
                AnansiNode eventNode1 = graph.getNode(eventRelation.getFirst().getFirst());
                boolean hasRel = false;
                for(AnansiRelationship rel: graph.getRelationships(eventNode1, EventRelation, Direction.Outgoing, new Label[0])){
                    if(rel.getEndNodeId() == eventRelation.getFirst().getSecond().longValue()){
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
                    graph.createRelationship(eventNode1,EventRelation, eventRelation.getFirst().getSecond().longValue(), properties);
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
                AnansiNode eventNode1 = graph.getNode(documentTlink.getKey().longValue());
                for(AnansiRelationship sentenceRel: graph.getRelationships(eventNode1, Contains, Direction.Incoming, new Label[]{Sentence})){
                    AnansiNode sentenceNode = graph.getNode(sentenceRel.getStartNodeId());
                    for(AnansiRelationship sectionRel: graph.getRelationships(sentenceNode, Contains, Direction.Incoming, new Label[]{DocumentSection})){
                        AnansiNode documentSectionNode = graph.getNode(sectionRel.getStartNodeId());
                        for(AnansiRelationship dataSourceRel: graph.getRelationships(documentSectionNode, Contains, Direction.Incoming, new Label[]{DataSource})){
                            AnansiNode dataSourceNode = graph.getNode(dataSourceRel.getStartNodeId());

                            // Does the node have a temporal?
                            for(AnansiRelationship temporalRel:graph.getRelationships(dataSourceNode, OccursOn, Direction.Outgoing, new Label[]{Temporal})){

                                AnansiNode temporalNode = graph.getNode(temporalRel.getEndNodeId());
                                boolean hasRel = false;
                                for(AnansiRelationship occursOnRel: graph.getRelationships(temporalNode, OccursOn, Direction.Incoming, new Label[0])){
                                    if(occursOnRel.getStartNodeId() == documentTlink.getKey().longValue()){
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
                                if(!hasRel){
                                    properties.clear();
                                    properties.put(Property.RelType, documentTlink.getValue().name());
                                    graph.createRelationship(documentTlink.getKey().longValue(),OccursOn,temporalNode, properties);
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
    
}
