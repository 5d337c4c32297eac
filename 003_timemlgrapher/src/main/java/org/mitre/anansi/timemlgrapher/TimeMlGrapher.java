package org.mitre.anansi.timemlgrapher;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.linguistics.EventAspect;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.mitre.zefram.toolkit.websockets.client.WebSocketCqlClient;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;

public class TimeMlGrapher
{
    private WebSocketCqlClient<AnansiNode,AnansiRelationship> websocketClient = null;
    private GraphDatabaseService graphDb = null;

    private OfflineGraph<AnansiNode, AnansiRelationship> graph;

    private final static Map<Enum,Object> REL_PROPERTIES = new HashMap<>();


    private final static boolean DONT_EXIT = Boolean.parseBoolean(System.getProperty("dont_exit"));
    private final static Logger LOG = LogManager.getLogger(TimeMlGrapher.class);
    private final static boolean DEBUG = LOG.isDebugEnabled(), TRACE = LOG.isTraceEnabled();
    private final static boolean SUPERTRACE = TRACE && Boolean.parseBoolean(System.getProperty("supertrace"));

    public static void main(String[] args)
    {
        TimeMlGrapher timemlGrapher = new TimeMlGrapher();
        try
        {
            timemlGrapher.configure(args);
            timemlGrapher.graphTimeml();
        }
        catch(Throwable t)
        {
            LOG.fatal("Error running "+TimeMlGrapher.class.getSimpleName()+". Exiting with return code -101");

            StringWriter stringWriter = new StringWriter();

            try (PrintWriter printWriter = new PrintWriter(stringWriter))
            {
                t.printStackTrace(printWriter);
            }

            try
            {
                stringWriter.close();
            }
            catch(IOException ioe)
            {}

            LOG.error(stringWriter.toString());

            exitJvm(-101);
        }

        if(DONT_EXIT)
            return;

        LOG.info("Graphing is complete. Exiting with return code 0");
        exitJvm(0);
    }

    private TimeMlGrapher(){}

    public TimeMlGrapher(WebSocketCqlClient websocketClient, GraphDatabaseService graphDb)
    {
        this.websocketClient = websocketClient;
        this.graphDb = graphDb;
    }

    private void getSubordinateEvents(AnansiNode event, ArrayList<AnansiNode> subevents)
    {
        if(TRACE)
            LOG.trace("Is event "+event+" a lowest-level subevent? ");

        ArrayList<AnansiRelationship> rels = graph.getRelationships(event, GraphSchema.RelationshipType.EventPredicate, Direction.Incoming, GraphSchema.NodeType.LinguisticSubEvent);

        if(rels.isEmpty())
        {
            if(TRACE)
                LOG.trace("\tYes, this is connected to a predicate/state/verbal noun.");

            subevents.add(event);
            return;
        }

        for(AnansiRelationship rel : graph.getRelationships(event, GraphSchema.NodeType.LinguisticSubEvent))
        {
            if(rel.getStartNodeId()==event.getId())
                continue;

            AnansiNode subEvent = graph.getNode(rel.getStartNodeId());

            if(TRACE)
                LOG.trace("\tFound sub-event "+subEvent);

            getSubordinateEvents(subEvent, subevents);
        }
    }

    private ArrayList<AnansiNode> getTimeMlEventsToGraph(AnansiNode event)
    {
        if(DEBUG)
            LOG.debug("Finding timeml event occurrences to graph for linguistic event "+event);

        ArrayList<AnansiNode> subordinateEvents = new ArrayList<>();

        getSubordinateEvents(event, subordinateEvents);

        //Sort the sub-events by their natural ordering
        Collections.sort(subordinateEvents);

        return subordinateEvents;
    }

    private AnansiNode getAffectedEvent(AnansiNode timeMlEvent)
    {
        if(TRACE)
            LOG.trace("Getting event affected by time ml node "+timeMlEvent+"...");

        AnansiNode event = graph.getNode(graph.getFirstRelationship(timeMlEvent, GraphSchema.RelationshipType.InstanceOf, Direction.Outgoing).getEndNodeId());

        if(TRACE)
            LOG.trace("TimeML Event "+timeMlEvent+" Is an instance of event "+event);

        if(TRACE)
            LOG.trace("Checking for an event affected by event "+event);

        if(event.hasLabel(GraphSchema.NodeType.LinguisticSubEvent))
        {
            AnansiRelationship rel = graph.getFirstRelationship(event, GraphSchema.RelationshipType.EventPredicate, Direction.Outgoing);

            if(rel.hasProperty(GraphSchema.Property.Effective))
            {
                if(TRACE)
                    LOG.trace("\tThis is the effective predicate event, so its not affecting anything!");
                //no affected event
                return null;
            }

            AnansiNode mergedEvent = graph.getNode(rel.getEndNodeId());
            if(TRACE)
                LOG.trace("\tIts part of event "+mergedEvent);

            for(AnansiRelationship eRel : graph.getRelationships(mergedEvent, GraphSchema.RelationshipType.EventPredicate, Direction.Incoming))
            {
                if(eRel.hasProperty(GraphSchema.Property.Effective))
                {
                    AnansiNode affectedEvent = graph.getNode(eRel.getStartNodeId());

                    if(TRACE)
                        LOG.trace("\tFound affected event: "+affectedEvent);

                    AnansiNode affectedTimeMlEvent = getLeadTimeMlNode(affectedEvent);

                    if(TRACE)
                        LOG.trace("\tTimeml node for event is "+affectedTimeMlEvent);

                    return affectedTimeMlEvent;
                }
            }
        }
        else if(graph.hasRelationship(event, GraphSchema.RelationshipType.EventRelation, Direction.Outgoing))
        {
            AnansiNode affectedEvent = graph.getNode(graph.getFirstRelationship(event, GraphSchema.RelationshipType.EventRelation, Direction.Outgoing).getEndNodeId());
            if(TRACE)
                LOG.trace("\tFound complement event "+affectedEvent);

            if(graph.hasRelationship(affectedEvent, GraphSchema.RelationshipType.InstanceOf, Direction.Incoming))
            {
                AnansiNode affectedTimeMlEvent = graph.getNode(graph.getFirstRelationship(affectedEvent, GraphSchema.RelationshipType.InstanceOf, Direction.Incoming).getStartNodeId());

                if(TRACE)
                    LOG.trace("\tTimeml node for event is "+affectedTimeMlEvent);

                return affectedTimeMlEvent;

            }
            else
            {
                AnansiNode leadTimeMlNode = getLeadTimeMlNode(affectedEvent);

                if(TRACE)
                    LOG.trace("\tGot lead timeml node "+leadTimeMlNode);

                return leadTimeMlNode;
            }
        }

        if(TRACE)
            LOG.trace("\tThis event has no predicate event.");

        return null;
    }

    private AnansiNode getLeadTimeMlNode(AnansiNode eventNode)
    {
        if(TRACE)
            LOG.trace("Getting lead time ml event for linguistic event "+eventNode);

        AnansiNode currentNode = eventNode;

        while(graph.hasRelationship(currentNode, GraphSchema.RelationshipType.EventPredicate, Direction.Incoming, GraphSchema.NodeType.LinguisticSubEvent))
        {
            if(TRACE)
                LOG.trace("\tThe event has sub events...");

            ArrayList<AnansiRelationship> rels = graph.getRelationships(currentNode, GraphSchema.RelationshipType.EventPredicate, Direction.Incoming);

            if(rels.size()!=1)
            {
                if(TRACE)
                    LOG.trace("\tThis seems to be a compound event, looking for non-effective event...");

                for(AnansiRelationship rel : rels)
                    if(!rel.hasProperty(GraphSchema.Property.Effective))
                    {
                        currentNode = graph.getNode(rel.getStartNodeId());

                        if(TRACE)
                            LOG.trace("\tHere it is: "+currentNode);

                        break;
                    }
            }
            else
            {
                currentNode = graph.getNode(rels.get(0).getStartNodeId());

                if(TRACE)
                    LOG.trace("\tFound the bottom-layer event: "+currentNode);

                break;
            }
        }

        AnansiNode leadTimeMlNode = graph.getNode(graph.getFirstRelationship(currentNode, GraphSchema.RelationshipType.InstanceOf, Direction.Incoming).getStartNodeId());

        if(TRACE)
            LOG.trace("\tFound "+leadTimeMlNode);

        return leadTimeMlNode;
    }

    private long buildTlink(AnansiNode startNode, AnansiNode endNode, GraphSchema.TemporalRelationship tlink)
    {
        if(startNode==null || endNode==null)
            return -1;

        if(graph.hasRelationship(startNode, GraphSchema.RelationshipType.TLINK, Direction.Both))
        {
            for(AnansiRelationship rel : graph.getRelationships(startNode, GraphSchema.RelationshipType.TLINK, Direction.Both))
                if(rel.getEndNodeId()==endNode.getId() || rel.getStartNodeId()==endNode.getId())
                {
                    if(TRACE)
                        LOG.trace("Tlink between "+startNode+" to "+endNode+" already exists: "+rel);

                    return -1;
                }
        }

        REL_PROPERTIES.put(GraphSchema.Property.RelType, tlink.name());

        long relId = graph.createRelationship(startNode, GraphSchema.RelationshipType.TLINK, endNode, REL_PROPERTIES);

        if(TRACE)
            LOG.trace("\tT-linked "+startNode+" -["+tlink+"]-> "+endNode);

        return relId;
    }

    private long buildAlink(AnansiNode startNode, AnansiNode endNode, EventAspect.Aspect alink)
    {
        if(startNode==null || endNode==null)
            return -1;

        if(graph.hasRelationship(startNode, GraphSchema.RelationshipType.ALINK, Direction.Both))
        {
            for(AnansiRelationship rel : graph.getRelationships(startNode, GraphSchema.RelationshipType.ALINK, Direction.Both))
                if(rel.getEndNodeId()==endNode.getId() || rel.getStartNodeId()==endNode.getId())
                {
                    if(TRACE)
                        LOG.trace("Alink between "+startNode+" to "+endNode+" already exists: "+rel);

                    return -1;
                }
        }

        REL_PROPERTIES.put(GraphSchema.Property.RelType, alink.name());

        long relId = graph.createRelationship(startNode, GraphSchema.RelationshipType.ALINK, endNode, REL_PROPERTIES);

        if(TRACE)
            LOG.trace("\tA-linked "+startNode+" -["+alink+"]-> "+endNode);

        return relId;
    }

    private long buildSlink(AnansiNode startNode, AnansiNode endNode, GraphSchema.SubordinateRelationship slink)
    {
        if(startNode==null || endNode==null || slink==null)
            return -1;

        for(AnansiRelationship rel : graph.getRelationships(startNode, GraphSchema.RelationshipType.SLINK, Direction.Both))
            if(rel.getEndNodeId()==endNode.getId() || rel.getStartNodeId()==endNode.getId())
                {
                    if(TRACE)
                        LOG.trace("Slink between "+startNode+" to "+endNode+" already exists: "+rel);

                    return -1;
                }

        for(AnansiRelationship rel : graph.getRelationships(startNode, GraphSchema.RelationshipType.ALINK, Direction.Both))
            if(rel.getEndNodeId()==endNode.getId() || rel.getStartNodeId()==endNode.getId())
            {
                if(TRACE)
                    LOG.trace("Alink between "+startNode+" to "+endNode+" already exists: "+rel+". No slink allowed!");

                return -1;
            }

        REL_PROPERTIES.put(GraphSchema.Property.RelType, slink.name());

        long relId = graph.createRelationship(startNode, GraphSchema.RelationshipType.SLINK, endNode, REL_PROPERTIES);

        if(TRACE)
            LOG.trace("\tS-linked "+startNode+" -["+slink+"]-> "+endNode);

        return relId;
    }

    private AnansiNode getIntendedEvent(AnansiNode timeMlNode)
    {
        if(TRACE)
            LOG.trace("Checking if event "+timeMlNode+" is intentional and returning intended event!");

        if(!timeMlNode.hasProperty(GraphSchema.Property.EventIntent))
        {
            if(TRACE)
                LOG.trace("\tIts not an intentional!");

            return null;
        }

        AnansiNode intentionalEvent = graph.getNode(graph.getFirstRelationship(timeMlNode, GraphSchema.RelationshipType.InstanceOf, Direction.Outgoing).getEndNodeId());

        if(TRACE)
            LOG.trace("\tIts an intentional and the linguistic event is "+intentionalEvent);

        AnansiNode intendedEvent = null;

        if(intentionalEvent.hasLabel(GraphSchema.NodeType.LinguisticSubEvent))
        {
            AnansiNode superiorEvent = this.graph.getNode(this.graph.getFirstRelationship(intentionalEvent,GraphSchema.RelationshipType.EventPredicate, Direction.Outgoing).getEndNodeId());

            if(TRACE)
                LOG.trace("\tIts part of this superior event: "+superiorEvent);

            for(AnansiRelationship r : graph.getRelationships(superiorEvent, GraphSchema.RelationshipType.EventPredicate, Direction.Incoming))
            {
                if(r.getPredicateRelType()!= Annotations.Predicate.Intentional)
                {
                    intendedEvent = this.graph.getNode(r.getStartNodeId());

                    if(TRACE)
                        LOG.trace("\tFound intended event "+intendedEvent);

                    AnansiNode intendedTimeMlEvent = this.getLeadTimeMlNode(intendedEvent);

                    if(TRACE)
                        LOG.trace("\tFound lead time ml event: "+intendedTimeMlEvent);

                    return intendedTimeMlEvent;
                }
            }
        }

        for(AnansiRelationship rel : graph.getRelationships(intentionalEvent, GraphSchema.RelationshipType.EventRelation, Direction.Outgoing))
            if(rel.getRelType()==GraphSchema.SubordinateRelationship.Intention)
            {
                intendedEvent = graph.getNode(rel.getEndNodeId());

                if(TRACE)
                    LOG.trace("\tIntended event is "+intendedEvent);

                break;
            }

        if(intendedEvent==null)//not enough information
        {
            if(TRACE)
                LOG.trace("\tSeems this is a standalone intentional.");

            return null;
        }

        return getLeadTimeMlNode(intendedEvent);
    }
}
