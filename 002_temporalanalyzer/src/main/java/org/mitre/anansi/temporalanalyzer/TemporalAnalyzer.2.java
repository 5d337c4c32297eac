package org.mitre.anansi.temporalanalyzer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.DocumentType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.TemporalRelationship;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.neo4j.graphdb.Label;

public class TemporalAnalyzer {
    private static final Logger LOG = LogManager.getLogger(TemporalAnalyzer.class);
    private static final boolean TRACE = LOG.isTraceEnabled();

    private DocumentType documentType;
    private OfflineGraph<AnansiNode, AnansiRelationship> graph;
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
	
    private void performTemporalAnalysis(OfflineGraph<AnansiNode, AnansiRelationship> graph) {

        // First, collect all events from the graph.
        ArrayList<AnansiNode> eventNodes = new ArrayList<AnansiNode>();
        Map<Long,LocalDate> eventClientDobs = new HashMap<Long,LocalDate>();
        Map<Long,ArrayList<Pair<Long,String>>> eventClauseRels = new HashMap<>();

        // Walk data source -> document section -> sentence -> event
        for (AnansiNode dataSourceNode: graph.getNodes(NodeType.DataSource)) {
            for (final AnansiRelationship dRel :
                    graph.getRelationships(dataSourceNode, RelationshipType.Contains,
                    Direction.Outgoing, NodeType.DocumentSection)) {
                AnansiNode documentSectionNode = graph.<AnansiNode>getNode(dRel.getEndNodeId());
                for (final AnansiRelationship rel :
                     graph.getRelationships(documentSectionNode, RelationshipType.Contains,
                     Direction.Outgoing, NodeType.Sentence)) {
                    AnansiNode sentenceNode = graph.<AnansiNode>getNode(rel.getEndNodeId());
                    
                    if (TRACE) LOG.trace("Found sentence " + sentenceNode.getId() + " of document section " + documentSectionNode.getId() + " " + sentenceNode.getText());
                
                    // Get all EVENT nodes connected to this sentence
                    for (final AnansiRelationship sentRel :
                            graph.getRelationships(sentenceNode, RelationshipType.Contains,
                            Direction.Outgoing, NodeType.LinguisticEvent)) {
                        AnansiNode eventNode = graph.<AnansiNode>getNode(sentRel.getEndNodeId());

                        // Add the event node to the list
                        eventNodes.add(eventNode);
                        
                        if (TRACE) LOG.trace("\tFound event node " + eventNode);
                        
                        // Get the date of the document and associate it with the event node.
                        // For Chronos documents the date is taken from the DocumentSection node,
                        // otherwise from the DataSource node.
                        documentDates.put(eventNode.getId(),
                            (this.documentType == DocumentType.Chronos)?
                                ((LocalDate)documentSectionNode.<LocalDate>getProperty(GraphSchema.Property.DocumentDate)) :
                                ((LocalDate)dataSourceNode.<LocalDate>getProperty(GraphSchema.Property.DocumentDate))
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
                            
                        Map<String, Object> props = new HashMap<>();
                        props.put("eventNodeId", eventNode.getId());

                        // Execute the query and find the "dateOfBirth" in the results
                        for (Map<String,Object> gProperty : graph.getProperties(cql, props)) {
                            if (gProperty.containsKey(Property.dateOfBirth.name())) {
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
                            if (eRel.hasProperty(Property.SyntacticCategory) && eRel.getProperty(Property.SyntacticCategory).toString().equals(Annotations.SyntacticCategory.SUBJECT.name())) {
                                // This is a subject
                                AnansiNode subjectNode = graph.<AnansiNode>getNode(eRel.getStartNodeId());
                                if (TRACE) LOG.trace("\t\tIts a subject!");
                                // If the subject has a related client node, then take its
                                // DOB property.
                                if (graph.hasRelationship(subjectNode, RelationshipType.IsClient, Direction.Outgoing)) {
                                    AnansiNode clientNode = graph.<AnansiNode>getNode(graph.<AnansiRelationship>getFirstRelationship(subjectNode, RelationshipType.IsClient, Direction.Outgoing).getEndNodeId());
                                    if (TRACE) LOG.trace("\t\tIts the client!!");
                                    if (clientNode.hasProperty(Property.dateOfBirth)) {
                                        eventClientDobs.put(eventNode.getId(), clientNode.<LocalDate>getProperty(Property.dateOfBirth));  
                                        if (TRACE) LOG.trace("\t\tGot client " + clientNode.getProperty(Property.clientKey).toString() + " dob: " + clientNode.<LocalDate>getProperty(Property.dateOfBirth));
                                    }
                                }
                            }
                        }

                        for (final AnansiRelationship eRel : graph.getRelationships(eventNode, RelationshipType.Contains,
                                Direction.Incoming, NodeType.Clause)) {
                            AnansiNode clauseNode = graph.<AnansiNode>getNode(eRel.getStartNodeId());
                            if (TRACE) LOG.trace("\t\tThis event is in clause " + clauseNode);
                            for (final AnansiRelationship cRel : graph.getRelationships(clauseNode, RelationshipType.ClauseRelation,
                                    Direction.Outgoing)) {
                                // Is this clause relationship from enhanced++ dependencies?
                                if (cRel.hasProperty(Property.EnhancedPlusPlusDependency))
                                {
                                    // If so, get the child clause node.
                                    AnansiNode relatedClauseNode = graph.<AnansiNode>getNode(cRel.getEndNodeId());
                                    if (TRACE) LOG.trace("\t\t\tIts related to clause " + relatedClauseNode );
                                    // And grab the child's event node.
                                    for (final AnansiRelationship ccRel : graph.getRelationships(relatedClauseNode, RelationshipType.Contains,
                                            Direction.Outgoing, NodeType.LinguisticEvent)) {
                                        // Add it to the map eventClauseRels.
                                        eventClauseRels.putIfAbsent(eventNode.getId(), new ArrayList<>());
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

        if (TRACE) LOG.trace("Found " + eventNodes.size() + " events in this document section.");

        // Now for each event, see if there's an OccursOn temporal relation. If so,
        // add all of these to a map. Also, count how many total are found.
        Map<AnansiNode,ArrayList<AnansiNode>> temporalNodes = new HashMap<AnansiNode,ArrayList<AnansiNode>>();
        int temporalNodeCount = 0;
        for (AnansiNode eventNode: eventNodes) {
            for (final AnansiRelationship rel : graph.getRelationships(eventNode,
                     RelationshipType.OccursOn,Direction.Outgoing, GraphSchema.EntityLabel.Temporal)) {
                AnansiNode temporalNode = graph.<AnansiNode>getNode(rel.getEndNodeId());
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
            if (!temporalNodes.containsKey(eventNode)) {
                // This means this event has no temporal node.
                Map<String, Object> eventProperties = new HashMap<>();
                eventProperties.put("eventNodeId", eventNode.getId());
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
                        AnansiNode sentenceNode = graph.<AnansiNode>getNode(sentRel.getStartNodeId());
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
                        AnansiNode sentenceNode = graph.<AnansiNode>getNode(sentRel.getStartNodeId());
                        sentenceBegin = (long)sentenceNode.getBegin();
                    break;
                }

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
        addTimesToEvents();
        makeRelationsBetweenEvents();
        linkTimes();
        useDurationsToMakeEndDates();
        makeEventLinksToDocumentTemporal();
        
        // Fill documentTlinks with the temporal nodes whose normalized value refers to
        // the present, past or future, and their relationship to the document date.
        for (Map<String,Object> eventTemporalProperties : this.eventTemporalPropertiesCollection) {

            if (eventTemporalProperties.containsKey("tId") && eventTemporalProperties.containsKey(GraphSchema.Property.NormalizedNER.name())) {
                long temporalNodeId = (long)(eventTemporalProperties.get("tId"));
                String normalizedNer = eventTemporalProperties.get(GraphSchema.Property.NormalizedNER.name()).toString();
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

        linkTemporalsToOneAnother();
  
        // Write the results of the analysis to the graph
        writeTemporalAnalysisToGraph();
        
        // Empty the working structures for the next run
        
        // clear the map of document dates
        documentDates.clear();
        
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

}
