/*
 * Builds a TimeML layer over a graph of linguistic events and writes it back to the online graph.
 * The documents named by a JSON directory are loaded into an offline graph, TimeMLEvent and
 * TimeMLTemporal nodes are created for their events and temporals, and these are joined with
 * ALINK, SLINK and TLINK relationships. graphTimeml needs configure to have run first, opens a
 * websocket client and an embedded Neo4j database when none were supplied, then calls
 * getSourceData, initializeTimeMlGraph, buildAspectualLinks, buildStructuralRelations,
 * buildTemporalLinks, looseIntersentenceRelations and literalDateGraphing in that order. The order
 * matters because each step reads nodes and links made by the earlier ones. The get...Event
 * helpers walk EventPredicate, EventRelation and InstanceOf edges from a TimeML node to its
 * linguistic event and back to the TimeML node of a related event, and the build...link helpers
 * add a link only when the pair has none yet.
 */
package org.mitre.anansi.timemlgrapher;

import static org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType.LinguisticSubEvent;
import jakarta.websocket.DeploymentException;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Stream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Predicate;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.VerbTime;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.DataDomain;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.DocumentType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.SubordinateRelationship;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.TemporalRelationship;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNodeFactory;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationshipFactory;
import org.mitre.anansi.anansionztoolkit.linguistics.EventAspect.Aspect;
import org.mitre.anansi.anansionztoolkit.linguistics.EventAspect;
import org.mitre.anansi.anansionztoolkit.linguistics.EventCognitive;
import org.mitre.anansi.anansionztoolkit.linguistics.EventFactive.Implicature;
import org.mitre.anansi.anansionztoolkit.linguistics.EventFactive;
import org.mitre.anansi.anansionztoolkit.linguistics.EventIntent;
import org.mitre.anansi.anansionztoolkit.linguistics.EventReport.Report;
import org.mitre.anansi.anansionztoolkit.linguistics.EventReport;
import org.mitre.anansi.anansionztoolkit.linguistics.EventTemporal.Temporal;
import org.mitre.anansi.anansionztoolkit.linguistics.EventTemporal;
import org.mitre.anansi.anansionztoolkit.linguistics.TemporalExpressions.Offset;
import org.mitre.anansi.anansionztoolkit.linguistics.TemporalExpressions;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction;
import org.mitre.zefram.toolkit.graphdatamodel.QueriedGraphProperties;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.mitre.zefram.toolkit.websockets.client.WebSocketCqlClient;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphPropertiesQueryMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphQueryMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphSynchronizationMessage;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;

/**
 * Holds the state of one run: the websocket client and database it reads through, the offline
 * graph being built, and the run parameters set by either configure overload.
 */
public class TimeMlGrapher
{
    /**
     * Client for the messaging layer. It stays null until the public constructor supplies one or
     * graphTimeml opens one to WEBSOCKET_SERVER_URI. getSourceData queries through it, and
     * graphTimeml sends the finished graph with it.
     */
    private WebSocketCqlClient<AnansiNode,AnansiRelationship> websocketClient = null;
    /**
     * Database handed to getOfflineGraph along with the query messages. When it is null,
     * graphTimeml starts an embedded Neo4j instance in a temporary directory and uses that.
     */
    private GraphDatabaseService graphDb = null;

    /**
     * Offline working copy of the queried nodes and relationships. getSourceData assigns it and
     * every later step reads and extends it, so no other step can run before getSourceData.
     */
    private OfflineGraph<AnansiNode, AnansiRelationship> graph;

    /**
     * Single property map used by all three link builders. Each one puts RelType to the link's
     * enum name just before createRelationship, so the value left from the previous link is always
     * overwritten. Because the map is static, every instance in the JVM uses the same one.
     */
    private final static Map<Enum,Object> REL_PROPERTIES = new HashMap<>();

    /**
     * Read once from the dont_exit system property. Boolean.parseBoolean gives false when the
     * property is absent, so by default a successful main ends through exitJvm(0).
     */
    private final static boolean DONT_EXIT = Boolean.parseBoolean(System.getProperty("dont_exit"));
    private final static Logger LOG = LogManager.getLogger(TimeMlGrapher.class);
    /**
     * The log levels are read once when the class loads, so changing the logger level at run time
     * does not switch these guards.
     */
    private final static boolean DEBUG = LOG.isDebugEnabled(), TRACE = LOG.isTraceEnabled();
    /**
     * True only when trace logging is on and the supertrace property is true; verifyProperties
     * only uses it to log that it is enabled.
     */
    private final static boolean SUPERTRACE = TRACE && Boolean.parseBoolean(System.getProperty("supertrace"));

    /**
     * Entry point: configures from the command line, runs the whole pipeline, then exits the JVM.
     * Any Throwable, including errors from configuration, is logged with its full stack trace and
     * ends the run through exitJvm(-101). Success ends with exitJvm(0) unless DONT_EXIT is set.
     */
    public static void main(String[] args)
    {
        TimeMlGrapher timemlGrapher = new TimeMlGrapher();
        try
        {
            // A false result from configure is not checked here. graphTimeml then sees
            // isConfigured as false and throws IllegalStateException, which the catch below turns
            // into exit code -101.
            timemlGrapher.configure(args);
            timemlGrapher.graphTimeml();
        }
        catch(Throwable t)
        {
            LOG.fatal("Error running "+TimeMlGrapher.class.getSimpleName()+". Exiting with return code -101");

            // The stack trace is printed into a string so that the log receives it as one error
            // entry instead of going to standard error.
            StringWriter stringWriter = new StringWriter();

            try (PrintWriter printWriter = new PrintWriter(stringWriter))
            {
                t.printStackTrace(printWriter);
            }

            // The IOException that StringWriter.close declares is caught and ignored.
            try
            {
                stringWriter.close();
            }
            catch(IOException ioe)
            {}

            LOG.error(stringWriter.toString());

            exitJvm(-101);
        }

        // With dont_exit set, main returns without writing a return-code marker file and without
        // calling System.exit.
        if(DONT_EXIT)
            return;

        LOG.info("Graphing is complete. Exiting with return code 0");
        exitJvm(0);
    }

    /**
     * Used only by main. The fields start empty and are filled by configure(String[]) and
     * graphTimeml.
     */
    private TimeMlGrapher(){}

    /**
     * Lets a caller supply its own client and database, which graphTimeml then reuses instead of
     * opening new ones. configure must still run before graphTimeml. Because graphDbms stays null
     * when graphDb is supplied, graphTimeml's cleanup leaves that database running.
     */
    public TimeMlGrapher(WebSocketCqlClient websocketClient, GraphDatabaseService graphDb)
    {
        this.websocketClient = websocketClient;
        this.graphDb = graphDb;
    }

    /**
     * Depth-first collection of the leaves under an event. It follows incoming EventPredicate
     * edges that come from LinguisticSubEvent nodes, recurses into each sub-event, and appends a
     * node only when it has no such edge. Example: E has sub-events A and B, and B has sub-events
     * C and D; the list gains A, C and D, in the order the graph returns the edges.
     */
    private void getSubordinateEvents(AnansiNode event, ArrayList<AnansiNode> subevents)
    {
        if(TRACE)
            LOG.trace("Is event "+event+" a lowest-level subevent? ");

        ArrayList<AnansiRelationship> rels = graph.getRelationships(event, GraphSchema.RelationshipType.EventPredicate, Direction.Incoming, GraphSchema.NodeType.LinguisticSubEvent);

        // A node with no sub-events is a leaf. An event with no sub-events at all therefore yields
        // a one-element list that holds the event itself.
        if(rels.isEmpty())
        {
            if(TRACE)
                LOG.trace("\tYes, this is connected to a predicate/state/verbal noun.");

            subevents.add(event);
            return;
        }

        for(AnansiRelationship rel : rels)
        {
            AnansiNode subEvent = graph.getNode(rel.getStartNodeId());

            if(TRACE)
                LOG.trace("\tFound sub-event "+subEvent);

            getSubordinateEvents(subEvent, subevents);
        }
    }

    /**
     * Returns the leaf events under a linguistic event, sorted by their natural order.
     * initializeTimeMlGraph makes one TimeMLEvent per entry. It treats index 0 as the primary
     * leaf: only that one may borrow dates from the whole event and carry Cardinality.
     */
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

    /**
     * Finds the TimeML node of the event that a TimeML event's linguistic event bears on, or
     * returns null. A sub-event that is not the effective predicate of its parent points to the
     * effective sibling under the same parent. A whole event with an outgoing EventRelation points
     * to the related event's TimeML node. buildStructuralRelations uses the result for
     * counterfactive implicatures.
     */
    private AnansiNode getAffectedEvent(AnansiNode timeMlEvent)
    {
        if(TRACE)
            LOG.trace("Getting event affected by time ml node "+timeMlEvent+"...");

        // Relies on each TimeMLEvent having an outgoing InstanceOf edge, which
        // initializeTimeMlGraph creates. The first such edge gives the linguistic event.
        AnansiNode event = graph.getNode(graph.getFirstRelationship(timeMlEvent, GraphSchema.RelationshipType.InstanceOf, Direction.Outgoing).getEndNodeId());

        if(TRACE)
            LOG.trace("TimeML Event "+timeMlEvent+" Is an instance of event "+event);

        if(TRACE)
            LOG.trace("Checking for an event affected by event "+event);

        if(event.hasLabel(GraphSchema.NodeType.LinguisticSubEvent))
        {
            AnansiRelationship rel = graph.getFirstRelationship(event, GraphSchema.RelationshipType.EventPredicate, Direction.Outgoing);

            // The effective predicate is the node its siblings point to, so it has nothing further
            // to point at itself.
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

            // Scans the parent's incoming predicates for the first one marked Effective. If none
            // is marked, the loop ends and the method falls through to return null.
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
            // Only the first outgoing EventRelation is used, whatever its relation type.
            AnansiNode affectedEvent = graph.getNode(graph.getFirstRelationship(event, GraphSchema.RelationshipType.EventRelation, Direction.Outgoing).getEndNodeId());
            if(TRACE)
                LOG.trace("\tFound complement event "+affectedEvent);

            // A related event with its own TimeML node returns that node. Otherwise
            // getLeadTimeMlNode descends its sub-events to find the node to use.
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

    /**
     * Descends from a linguistic event through incoming EventPredicate edges until no
     * LinguisticSubEvent lies beneath, then returns the TimeML node attached to that bottom node
     * by InstanceOf. At each level a single predicate is followed; with several, the first one not
     * marked Effective is taken, so the lead is a modifier rather than the effective predicate.
     * Example: E with sub-events A (Effective) and B leads to B's TimeML node.
     */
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

            // rels counts every incoming EventPredicate, not only those from sub-events, so a size
            // of one means exactly one predicate of any kind.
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
            }
        }

        // The bottom node must have an incoming InstanceOf edge. initializeTimeMlGraph gives one
        // to each leaf it graphs.
        AnansiNode leadTimeMlNode = graph.getNode(graph.getFirstRelationship(currentNode, GraphSchema.RelationshipType.InstanceOf, Direction.Incoming).getStartNodeId());

        if(TRACE)
            LOG.trace("\tFound "+leadTimeMlNode);

        return leadTimeMlNode;
    }

    /**
     * Creates one TLINK from startNode to endNode, with the relation name as RelType, and returns
     * its id. It returns -1 without changes if either node is null or any TLINK already joins the
     * two nodes in either direction. The first relation written for a pair therefore wins: a later
     * BEFORE for a pair already SIMULTANEOUS is dropped, so the order of calls across the build
     * steps decides which relation survives.
     */
    private long buildTlink(AnansiNode startNode, AnansiNode endNode, GraphSchema.TemporalRelationship tlink)
    {
        if(startNode==null || endNode==null)
            return -1;

        // The hasRelationship test skips the scan only when the start node has no TLINK at all.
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

        // RelType is the only entry written, and it replaces the value the previous link left in
        // the shared map.
        REL_PROPERTIES.put(GraphSchema.Property.RelType, tlink.name());

        long relId = graph.createRelationship(startNode, GraphSchema.RelationshipType.TLINK, endNode, REL_PROPERTIES);

        if(TRACE)
            LOG.trace("\tT-linked "+startNode+" -["+tlink+"]-> "+endNode);

        return relId;
    }

    /**
     * Follows the same pattern as buildTlink for ALINK relationships. A null end, or any existing
     * ALINK between the pair in either direction, gives -1. Otherwise the aspect name becomes
     * RelType. SLINKs are not examined, so an ALINK can be added beside an existing SLINK.
     */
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

    /**
     * Adds an SLINK with the subordination name as RelType. It returns -1 instead when an end or
     * the relation is null, when an SLINK already joins the pair, or when an ALINK already does.
     * Because buildAspectualLinks runs before buildStructuralRelations, a pair that received an
     * ALINK cannot also get an SLINK.
     */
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

        // Any ALINK between the same two nodes blocks the SLINK, so a pair never carries both
        // kinds of link when aspect links are built first.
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

    /**
     * For a TimeML event with an EventIntent property, returns the TimeML node of what it intends,
     * or null. For an intentional sub-event, it looks among the sub-events of the parent for the
     * first whose predicate type is not Intentional. Otherwise, or when no sibling qualifies, the
     * first outgoing Intention EventRelation names the intended event. Either way, the answer is
     * mapped back through getLeadTimeMlNode.
     */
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
                // The parent's predicates include the intentional sub-event itself. It is passed
                // over only because its own predicate type is Intentional; a sibling with any
                // other type is taken as the intended event.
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

    /**
     * For a TimeML event with EventTemporal, finds the TimeML node of the event it tempers. It
     * climbs one EventPredicate level to the merged event, takes the first sibling there marked
     * Effective, and descends that sibling with findLeadPredicate. The end of the first
     * relationship returned for that predicate is the lead event, and its own TimeML node is the
     * result; null comes back when a step finds nothing.
     */
    private AnansiNode getTemperedEvent(AnansiNode timeMlNode) {
        if (TRACE) {
            LOG.trace("Checking if event " + timeMlNode + " is temporal and returning tempered event!");
        }
        if (!timeMlNode.hasProperty(GraphSchema.Property.EventTemporal)) {
            if (TRACE) {
                LOG.trace("\tIts not a temporal!");
            }
            return null;
        }
        AnansiNode temporalEvent = graph.getNode(graph.getFirstRelationship(timeMlNode, GraphSchema.RelationshipType.InstanceOf,
                Direction.Outgoing).getEndNodeId());
        if (TRACE) {
            LOG.trace("\tIts a temporal and the linguistic event is " + temporalEvent);
        }
        // A temporal event with no parent event stands alone and tempers nothing.
        if (!graph.hasRelationship(temporalEvent, GraphSchema.RelationshipType.EventPredicate,
                Direction.Outgoing)) {
            if (TRACE) {
                LOG.trace("\tSeems this is a standalone temporal.");
            }
            return null;
        }
        AnansiNode mergedEvent = graph.getNode(graph.getFirstRelationship(temporalEvent, GraphSchema.RelationshipType.EventPredicate,
                Direction.Outgoing).getEndNodeId());
        if (TRACE) {
            LOG.trace("\tThe merged event is " + mergedEvent);
        }

        AnansiNode temperedEvent = null;
        // The first incoming predicate marked Effective is taken as the tempered event; later ones
        // are ignored.
        for (AnansiRelationship rel : graph.getRelationships(mergedEvent, GraphSchema.RelationshipType.EventPredicate,
                Direction.Incoming)) {
            if (!rel.hasProperty(GraphSchema.Property.Effective)) {
                continue;
            }
            temperedEvent = graph.getNode(rel.getStartNodeId());
            if (TRACE) {
                LOG.trace("\tTempered event is " + temperedEvent);
            }
            break;
        }
        AnansiNode leadPredicate = findLeadPredicate(temperedEvent);
        if (TRACE) {
            LOG.trace("\tLead predicate is " + leadPredicate);
        }
        AnansiNode leadEvent = null;
        // This getRelationships overload is given two node labels and no relationship type or
        // direction. Only the first relationship it returns is used, and its end node becomes the
        // lead event.
        Iterator<AnansiRelationship> iterator = graph.getRelationships(leadPredicate,
                GraphSchema.NodeType.LinguisticSubEvent, GraphSchema.NodeType.LinguisticEvent).iterator();
        if (iterator.hasNext()) {
            AnansiRelationship rel = iterator.next();
            leadEvent = graph.getNode(rel.getEndNodeId());
        }
        // The lead event must have a TimeML node of its own. An event whose TimeML nodes sit on
        // its sub-events gives null here.
        if (leadEvent == null || !graph.hasRelationship(leadEvent,
                GraphSchema.RelationshipType.InstanceOf, Direction.Incoming)) {
            if (TRACE) {
                LOG.trace("\tCouldn't find an event for the predicate??!?");
            }
            return null;
        }

        if (TRACE) {
            LOG.trace("\tFound lead event " + leadEvent);
        }

        AnansiNode temperedTimeMlNode = graph.getNode(
                graph.getFirstRelationship(leadEvent, GraphSchema.RelationshipType.InstanceOf,
                        Direction.Incoming).getStartNodeId());

        if (TRACE) {
            LOG.trace("\tTempered timeml node is " + temperedTimeMlNode);
        }

        return temperedTimeMlNode;
    }

    /**
     * For an EventPerception TimeML event, returns the TimeML node of what is perceived, or null.
     * A perceptual sub-event takes the first sibling whose predicate type is not Perceptual,
     * resolved through getLeadTimeMlNode. Otherwise the first outgoing Perception EventRelation
     * names the perceived event, which is then descended to a leaf before its TimeML node is read.
     */
    private AnansiNode getPerceivedEvent(AnansiNode timeMlNode) {
        if (TRACE) {
            LOG.trace("Checking if event " + timeMlNode + " is perceptual and returning perceived event!");
        }
        if (!timeMlNode.hasProperty(GraphSchema.Property.EventPerception)) {
            if (TRACE) {
                LOG.trace("\tIts not an perceptual!");
            }
            return null;
        }
        AnansiNode perceptualEvent = graph.getNode(graph.getFirstRelationship(timeMlNode, GraphSchema.RelationshipType.InstanceOf,
                Direction.Outgoing).getEndNodeId());
        if (TRACE) {
            LOG.trace("\tIts a perceptual and the linguistic event is " + perceptualEvent);
        }

        AnansiNode perceivedEvent = null;
        if (perceptualEvent.hasLabel(GraphSchema.NodeType.LinguisticSubEvent)) {
            AnansiNode superiorEvent = graph.getNode(graph.getFirstRelationship(perceptualEvent,
                    GraphSchema.RelationshipType.EventPredicate, Direction.Outgoing).getEndNodeId());
            if (TRACE) {
                LOG.trace("\tIts part of this superior event: " + superiorEvent);
            }
            for (AnansiRelationship r : graph.getRelationships(superiorEvent, GraphSchema.RelationshipType.EventPredicate,
                    Direction.Incoming)) {
                if (r.getPredicateRelType() != Annotations.Predicate.Perceptual) {
                    perceivedEvent = graph.getNode(r.getStartNodeId());
                    if (TRACE) {
                        LOG.trace("\tFound perceived event " + perceivedEvent);
                    }

                    AnansiNode perceivedTimeMlEvent = getLeadTimeMlNode(perceivedEvent);

                    if (TRACE) {
                        LOG.trace("\tFound lead time ml event: " + perceivedTimeMlEvent);
                    }

                    return perceivedTimeMlEvent;

                }
            }
        }

        for (AnansiRelationship rel : graph.getRelationships(perceptualEvent,
                GraphSchema.RelationshipType.EventRelation, Direction.Outgoing)) {
            if (rel.getRelType() != GraphSchema.SubordinateRelationship.Perception) {
                continue;
            }
            perceivedEvent = graph.getNode(rel.getEndNodeId());
            if (TRACE) {
                LOG.trace("\tPerceived event is " + perceivedEvent);
            }
            break;
        }

        if (perceivedEvent == null) {
            if (TRACE) {
                LOG.trace("\tSeems this is a standalone perceptual.");
            }
            return null;
        }

        // Descends like getLeadTimeMlNode, but lists only predicates coming from sub-events. The
        // count of one therefore ignores incoming predicates of other kinds.
        while (graph.hasRelationship(perceivedEvent, GraphSchema.RelationshipType.EventPredicate,
                Direction.Incoming,
                GraphSchema.NodeType.LinguisticSubEvent)) {
            ArrayList<AnansiRelationship> rels = graph.getRelationships(perceivedEvent, GraphSchema.RelationshipType.EventPredicate,
                    Direction.Incoming,
                    GraphSchema.NodeType.LinguisticSubEvent);
            if (rels.size() == 1) {
                perceivedEvent = graph.getNode(rels.get(0).getStartNodeId());
            } else {
                for (AnansiRelationship rel : rels) {
                    if (!rel.hasProperty(GraphSchema.Property.Effective)) {
                        perceivedEvent = graph.getNode(rel.getStartNodeId());
                        break;
                    }
                }
            }
        }

        AnansiNode perceivedTimeMlEvent = graph.getNode(graph.getFirstRelationship(perceivedEvent,
                GraphSchema.RelationshipType.InstanceOf, Direction.Incoming).getStartNodeId());

        if (TRACE) {
            LOG.trace("\tFound perceived timeml event " + perceivedTimeMlEvent);
        }

        return perceivedTimeMlEvent;

    }

    /**
     * For an EventAntecedent TimeML event, climbs outgoing EventPredicate edges to the topmost
     * event and takes its first outgoing Conditional EventRelation as the consequent. The
     * consequent is descended to a leaf as in getPerceivedEvent, and the leaf's TimeML node is
     * returned. The result is null when the top event has no EventRelation or none of them is
     * Conditional.
     */
    private AnansiNode getConditionalEvent(AnansiNode timeMlNode) {
        if (TRACE) {
            LOG.trace("Checking if event " + timeMlNode + " is antecedent and returning consequent event!");
        }
        if (!timeMlNode.hasProperty(GraphSchema.Property.EventAntecedent)) {
            if (TRACE) {
                LOG.trace("\tIts not an conditional!");
            }
            return null;
        }
        AnansiNode antecedentEvent = graph.getNode(graph.getFirstRelationship(timeMlNode, GraphSchema.RelationshipType.InstanceOf,
                Direction.Outgoing).getEndNodeId());
        if (TRACE) {
            LOG.trace("\tIts a conditional antecedent and the linguistic event is " + antecedentEvent);
        }

        // The Conditional relation is looked for on the topmost event reached, so an antecedent
        // graphed on a sub-event still finds a relation recorded on its whole event.
        while (graph.hasRelationship(antecedentEvent, GraphSchema.RelationshipType.EventPredicate,
                Direction.Outgoing)) {
            antecedentEvent = graph.getNode(graph.getFirstRelationship(antecedentEvent, GraphSchema.RelationshipType.EventPredicate,
                    Direction.Outgoing).getEndNodeId());
        }
        if (!graph.hasRelationship(antecedentEvent, GraphSchema.RelationshipType.EventRelation,
                Direction.Outgoing)) {
            if (TRACE) {
                LOG.trace("\tSeems this is a standalone antecendt?!?");
            }
            return null;
        }
        AnansiNode consequentEvent = null;
        for (AnansiRelationship rel : graph.getRelationships(antecedentEvent,
                GraphSchema.RelationshipType.EventRelation, Direction.Outgoing)) {
            if (rel.getRelType() != GraphSchema.SubordinateRelationship.Conditional) {
                continue;
            }
            consequentEvent = graph.getNode(rel.getEndNodeId());
            if (TRACE) {
                LOG.trace("\tConsequent event is " + consequentEvent);
            }
            break;
        }
        if (consequentEvent == null) {
            if (TRACE) {
                LOG.trace("\tCouldn't find a conditional event.");
            }
            return null;
        }

        while (graph.hasRelationship(consequentEvent, GraphSchema.RelationshipType.EventPredicate,
                Direction.Incoming,
                GraphSchema.NodeType.LinguisticSubEvent)) {
            ArrayList<AnansiRelationship> rels = graph.getRelationships(consequentEvent, GraphSchema.RelationshipType.EventPredicate,
                    Direction.Incoming,
                    GraphSchema.NodeType.LinguisticSubEvent);
            if (rels.size() == 1) {
                consequentEvent = graph.getNode(rels.get(0).getStartNodeId());
            } else {
                for (AnansiRelationship rel : rels) {
                    if (!rel.hasProperty(GraphSchema.Property.Effective)) {
                        consequentEvent = graph.getNode(rel.getStartNodeId());
                        break;
                    }
                }
            }
        }

        AnansiNode consequentTimeMlEvent = graph.getNode(graph.getFirstRelationship(consequentEvent,
                GraphSchema.RelationshipType.InstanceOf, Direction.Incoming).getStartNodeId());

        if (TRACE) {
            LOG.trace("\tFound consequent timeml event " + consequentTimeMlEvent);
        }

        return consequentTimeMlEvent;
    }

    /**
     * For an EventReport TimeML event, returns the TimeML node of the reported event, or null. The
     * first outgoing Report EventRelation gives the reported event, which is resolved through
     * findLeadPredicate as in getTemperedEvent. With no such relation, the first incoming
     * SemanticRole from a Patient node whose category is Patient and which is itself an event is
     * used instead, resolved through getLeadTimeMlNode.
     */
    private AnansiNode getReportedEvent(AnansiNode timeMlNode) {
        if (TRACE) {
            LOG.trace("Checking if event " + timeMlNode + " is reporting and returning reported event!");
        }
        if (!timeMlNode.hasProperty(GraphSchema.Property.EventReport)) {
            if (TRACE) {
                LOG.trace("\tIts not a reporting event!");
            }
            return null;
        }
        AnansiNode reportingEvent = graph.getNode(graph.getFirstRelationship(timeMlNode, GraphSchema.RelationshipType.InstanceOf,
                Direction.Outgoing).getEndNodeId());
        if (TRACE) {
            LOG.trace("\tIts a reporting and the linguistic event is " + reportingEvent);
        }

        AnansiNode reportedEvent = null;
        for (AnansiRelationship rel : graph.getRelationships(reportingEvent,
                GraphSchema.RelationshipType.EventRelation, Direction.Outgoing)) {
            if (rel.getRelType() != GraphSchema.SubordinateRelationship.Report) {
                continue;
            }
            reportedEvent = graph.getNode(rel.getEndNodeId());
            if (TRACE) {
                LOG.trace("\tReported event is " + reportedEvent);
            }
            break;
        }

        if (reportedEvent == null) {
            for (AnansiRelationship r : graph.getRelationships(reportingEvent,
                    GraphSchema.RelationshipType.SemanticRole, Direction.Incoming,
                    GraphSchema.NodeType.Patient)) {
                // Each returned role is read for its SemanticCategory and compared by enum name
                // with Patient.
                if (r.getProperty(GraphSchema.Property.SemanticCategory).toString()
                        .equals(Annotations.SemanticCategory.Patient.name())) {
                    AnansiNode patient = graph.getNode(r.getStartNodeId());
                    // A patient that is a plain argument rather than an event is passed over. If
                    // no patient qualifies, the report is treated as standalone.
                    if (patient.hasLabel(GraphSchema.NodeType.LinguisticEvent)
                            || patient.hasLabel(GraphSchema.NodeType.LinguisticSubEvent)) {
                        if (TRACE) {
                            LOG.trace("\t\tThe patient of this reporting event is an event, probably the reported event!");
                        }
                        return getLeadTimeMlNode(patient);
                    }
                }
            }
            if (TRACE) {
                LOG.trace("\tSeems this is a standalone reporting event.");
            }
            return null;
        }

        AnansiNode leadPredicate = findLeadPredicate(reportedEvent);
        if (TRACE) {
            LOG.trace("\tLead predicate is " + leadPredicate);
        }
        AnansiNode leadEvent = null;
        Iterator<AnansiRelationship> iterator = graph.getRelationships(leadPredicate,
                GraphSchema.NodeType.LinguisticSubEvent, GraphSchema.NodeType.LinguisticEvent).iterator();
        if (iterator.hasNext()) {
            AnansiRelationship rel = iterator.next();
            leadEvent = graph.getNode(rel.getEndNodeId());
        }
        if (leadEvent == null || !graph.hasRelationship(leadEvent,
                GraphSchema.RelationshipType.InstanceOf, Direction.Incoming)) {
            if (TRACE) {
                LOG.trace("\tCouldn't find an event for the predicate??!?");
            }
            return null;
        }

        if (TRACE) {
            LOG.trace("\tFound lead event " + leadEvent);
        }

        AnansiNode reportedTimeMlNode = graph.getNode(
                graph.getFirstRelationship(leadEvent, GraphSchema.RelationshipType.InstanceOf,
                        Direction.Incoming).getStartNodeId());

        if (TRACE) {
            LOG.trace("\tReported timeml node is " + reportedTimeMlNode);
        }

        return reportedTimeMlNode;

    }

  /**
   * Optional transaction id copied onto the first query message in getSourceData when it is not
   * null. Only the configure overload with five parameters sets it.
   */
  private String dependentTransaction = null;
  /**
   * Directory whose file names choose the documents to load; getSourceData turns the names into
   * keys.
   */
  private File jsonDirectory = null;
  /**
   * Together with documentType and documentCollection, bound as query parameters that select the
   * data source and its document sections.
   */
  private DataDomain dataDomain = null;
  private DocumentType documentType = null;
  private String documentCollection = null;

  /**
   * Routing label from the neo4j_routing_label system property, put on every message sent to the
   * messaging layer. It is null when the property is unset.
   */
  private static final String NEO4J_ROUTING_LABEL = System
      .getProperty("neo4j_routing_label");

  /**
   * For an EventCognitive TimeML event, returns the TimeML node of what is cognized, or null. The
   * first outgoing Cognition EventRelation of the cognitive event gives the target. The target's
   * own TimeML node is returned when it has one; otherwise the walk below descends its sub-events
   * to a leaf.
   */
  private AnansiNode getCognizedEvent(AnansiNode timeMlNode) {
    if (TRACE) {
      LOG.trace("Checking if event " + timeMlNode
          + " is cognitive and returning cognized event!");
    }
    if (!timeMlNode.hasProperty(Property.EventCognitive)) {
      if (TRACE) {
        LOG.trace("\tIts not an cognitive!");
      }
      return null;
    }

    AnansiNode cognitiveEvent = graph.getNode(graph.getFirstRelationship(
        timeMlNode, RelationshipType.InstanceOf, Direction.Outgoing)
        .getEndNodeId());
    if (TRACE) {
      LOG.trace("\tIts a cognitive and the linguistic event is "
          + cognitiveEvent);
    }
    // Cognized event
    AnansiNode cognizedEvent = null;
    // Only an EventRelation whose type is Cognition counts; other relations of the cognitive event
    // are skipped.
    for (AnansiRelationship rel : graph.getRelationships(cognitiveEvent,
        RelationshipType.EventRelation, Direction.Outgoing)) {
      if (rel.getRelType() == SubordinateRelationship.Cognition) {
        cognizedEvent = graph.getNode(rel.getEndNodeId());
        if (TRACE) {
          LOG.trace("\tCognized event is " + cognizedEvent);
        }
        break;
      }
    }
    // Means cognitive is standalone
    if (cognizedEvent == null) {
      if (TRACE) {
        LOG.trace("\tSeems this is a standalone cognitive.");
      }
      return null;
    }
    // Check if the TimeMl event is linked to the cognized event
    if (graph.hasRelationship(cognizedEvent, RelationshipType.InstanceOf,
        Direction.Incoming)) {
      AnansiNode cognizedTimeMlEvent = graph.getNode(graph
          .getFirstRelationship(cognizedEvent, RelationshipType.InstanceOf,
              Direction.Incoming).getStartNodeId());
      if (TRACE) {
        LOG.trace("\tFound cognized timeml event " + cognizedTimeMlEvent);
      }
      return cognizedTimeMlEvent;
    }

    // Walk up to the lead linguistic sub event
    AnansiNode currentNode = cognizedEvent;
    while (graph.hasRelationship(currentNode, RelationshipType.EventPredicate,
        Direction.Incoming, LinguisticSubEvent)) {
      ArrayList<AnansiRelationship> rels = graph.getRelationships(currentNode,
          RelationshipType.EventPredicate, Direction.Incoming,
          LinguisticSubEvent);
      // A lone sub-event is walked into, as in getLeadTimeMlNode
      for (AnansiRelationship rel : rels) {
        // With several sub-events, the first one not marked Effective becomes the next node, so
        // the walk follows modifiers rather than the effective predicate.
        if (!rel.hasProperty(Property.Effective) || rels.size() == 1) {
          currentNode = graph.getNode(rel.getStartNodeId());
          if (TRACE) {
            LOG.trace("\tFound lead linguistic sub event " + currentNode);
          }
          break;
        }
      }
    }
    return graph.getNode(graph.getFirstRelationship(currentNode,
        RelationshipType.InstanceOf, Direction.Incoming).getStartNodeId());
  }

  /**
   * For an EventAspect TimeML event, climbs one EventPredicate level to the merged event and takes
   * the first sibling marked Effective as the aspected event. It returns that event's TimeML node
   * or, when the event has none, the TimeML node of its lead sub-event. An aspectual with no
   * parent event yields null. buildAspectualLinks turns the result into an ALINK.
   */
  private AnansiNode getAspectedEvent(AnansiNode timeMlNode) {
    if (TRACE) {
      LOG.trace("Checking if event " + timeMlNode
          + " is aspectual and returning aspected event!");
    }
    if (!timeMlNode.hasProperty(Property.EventAspect)) {
      if (TRACE) {
        LOG.trace("\tIts not an aspectual!");
      }
      return null;
    }

    AnansiNode aspectualEvent = graph.getNode(graph.getFirstRelationship(
        timeMlNode, RelationshipType.InstanceOf, Direction.Outgoing)
        .getEndNodeId());
    if (TRACE) {
      LOG.trace("\tIts an aspectual and the linguistic event is "
          + aspectualEvent);
    }

    // Without an outgoing EventPredicate the aspectual is not part of a larger event, so there is
    // nothing for it to aspect.
    if (!graph.hasRelationship(aspectualEvent, RelationshipType.EventPredicate,
        Direction.Outgoing)) {
      if (TRACE) {
        LOG.trace("\tSeems this is a standalone as.");
      }
      return null;
    }

    AnansiNode mergedEvent = graph.getNode(graph.getFirstRelationship(
        aspectualEvent, RelationshipType.EventPredicate, Direction.Outgoing)
        .getEndNodeId());
    if (TRACE) {
      LOG.trace("\tThe merged event is " + mergedEvent);
    }

    AnansiNode aspectedEvent = null;
    // The first incoming predicate marked Effective is the aspected event; aspectedEvent stays
    // null if none is marked.
    for (AnansiRelationship rel : graph.getRelationships(mergedEvent,
        RelationshipType.EventPredicate, Direction.Incoming)) {
      if (!rel.hasProperty(Property.Effective)) {
        continue;
      }
      aspectedEvent = graph.getNode(rel.getStartNodeId());
      if (TRACE) {
        LOG.trace("\tAspected event is " + aspectedEvent);
      }
      break;
    }
    // Check if the TimeMl event is linked to the aspected event
    if (graph.hasRelationship(aspectedEvent, RelationshipType.InstanceOf,
        Direction.Incoming)) {
      AnansiNode aspectedTimeMlEvent = graph.getNode(graph
          .getFirstRelationship(aspectedEvent, RelationshipType.InstanceOf,
              Direction.Incoming).getStartNodeId());
      if (TRACE) {
        LOG.trace("\tFound aspected timeml event " + aspectedTimeMlEvent);
      }
      return aspectedTimeMlEvent;
    }

    // Walk up to the lead linguistic sub event
    AnansiNode currentNode = aspectedEvent;
    while (graph.hasRelationship(currentNode, RelationshipType.EventPredicate,
        Direction.Incoming, LinguisticSubEvent)) {
      ArrayList<AnansiRelationship> rels = graph.getRelationships(currentNode,
          RelationshipType.EventPredicate, Direction.Incoming,
          LinguisticSubEvent);
      // A lone sub-event is walked into, as in getLeadTimeMlNode
      for (AnansiRelationship rel : rels) {
        if (!rel.hasProperty(Property.Effective) || rels.size() == 1) {
          currentNode = graph.getNode(rel.getStartNodeId());
          if (TRACE) {
            LOG.trace("\tFound lead linguistic sub event " + currentNode);
          }
          break;
        }
      }
    }
    return graph.getNode(graph.getFirstRelationship(currentNode,
        RelationshipType.InstanceOf, Direction.Incoming).getStartNodeId());
  }

  /**
   * Loads the working graph in two round trips. First, a properties query collects the sentence
   * ids of the matching documents. Then one offline-graph request runs two graph queries: one for
   * the linguistic nodes of those sentences with every relationship among them, and one for each
   * data source with its document date. The result is stored in graph.
   */
  private void getSourceData() {
    // Build the file name keys from the first three dot-separated parts
    HashSet<String> keys = new HashSet<>();
    // Each file name needs at least three dot-separated parts, or split[2] throws
    // ArrayIndexOutOfBoundsException. Names that share those parts collapse into one key, so
    // a.b.c.json and a.b.c.xml both give a.b.c.
    for (File f : jsonDirectory.listFiles()) {
      String[] split = f.getName().split("\\.");
      keys.add(split[0] + "." + split[1] + "." + split[2]);
    }
    // The set is copied into an array because Filename is bound as a list parameter for the IN
    // test.
    String[] filenames = new String[keys.size()];
    int index = -1;
    for (String s : keys) {
      index++;
      filenames[index] = s;
    }

    // Query the sentence ids of the data source
    String cql = "MATCH(docDate:Temporal)<-[do:OccursOn]-" + "(d:"
        + NodeType.DataSource + "{" + Property.DocumentType + ": $"
        + Property.DocumentType + ", " + Property.DocumentCollection + ": $"
        + Property.DocumentCollection + "})-[:"
        + RelationshipType.Contains + "]->" + "(ds:"
        + NodeType.DocumentSection + "{" + Property.DataDomain + ": $"
        + Property.DataDomain + "})-[:" + RelationshipType.Contains + "]->"
        + "(s:" + NodeType.Sentence + ") WHERE d." + Property.Filename + " IN $" + Property.Filename + " RETURN COLLECT(s." + Property.SentenceId
        + ") AS sentenceIds";

    // Parameter names are the enum names, matching the $ placeholders that the query text builds
    // from the same enum constants.
    HashMap<String, Object> cqlProperties = new HashMap<>();
    cqlProperties.put(Property.DataDomain.name(), dataDomain.name());
    cqlProperties.put(Property.DocumentType.name(), documentType.name());
    cqlProperties.put(Property.DocumentCollection.name(), documentCollection);
    cqlProperties.put(Property.Filename.name(), filenames);

    GraphPropertiesQueryMessage pqMessage = new GraphPropertiesQueryMessage(cql,
        cqlProperties);
    // The routing label is copied every time, including when it is null.
    pqMessage.routingLabel = NEO4J_ROUTING_LABEL;
    // dependentTransaction goes only on this properties query, not on the two graph queries built
    // later.
    if (dependentTransaction != null) {
      pqMessage.dependentTransaction = dependentTransaction;
    }

    QueriedGraphProperties gProperties = websocketClient
        .getGraphProperties(pqMessage);

    // Extract the sentenceIds
    int totalLength = 0;
    // Each row's first column is cast to long[]. The lengths are summed first so that the next
    // loop can copy every row into a single array without resizing.
    ArrayList<ArrayList<Object>> rows = gProperties
        .getGraphProperties("sentenceIds");
    for (ArrayList<Object> row : rows) {
      long[] sIds = (long[]) row.get(0);
      totalLength += sIds.length;
    }
    // Combine sentence ids into one large array
    long[] sentenceIds = new long[totalLength];
    int pos = 0;
    for (ArrayList<Object> row : rows) {
      long[] sIds = (long[]) row.get(0);
      System.arraycopy(sIds, 0, sentenceIds, pos, sIds.length);
      pos += sIds.length;
    }

    // Collect the linguistic nodes of these sentences and the relationships
    // between them
    cql = "MATCH(n:" + NodeType.LinguisticEvent
        + ") WHERE n.SentenceId IN $sentenceIds WITH COLLECT(ID(n)) AS eventIds, COLLECT(ID(n)) AS nodeIds "
        + "MATCH(n:" + NodeType.Predicate
        + ") WHERE n.SentenceId IN $sentenceIds WITH eventIds, COLLECT(ID(n)) AS predicateIds, nodeIds + COLLECT(ID(n)) AS nodeIds "
        + "OPTIONAL MATCH(p)<-[:Predicate]-(n) WHERE ID(p) IN predicateIds WITH eventIds, nodeIds + COLLECT(ID(n)) AS nodeIds "
        + "OPTIONAL MATCH(n:State) WHERE n.SentenceId IN $sentenceIds WITH eventIds, nodeIds + COLLECT(ID(n)) AS nodeIds "
        + "OPTIONAL MATCH(n:" + NodeType.LinguisticSubEvent
        + ") WHERE n.SentenceId IN $sentenceIds WITH eventIds, nodeIds + COLLECT(ID(n)) AS nodeIds "
        + "OPTIONAL MATCH(l)-[:OccursOn]->(n:"
        + GraphSchema.EntityLabel.Temporal
        + ") WHERE ID(l) IN eventIds WITH nodeIds + COLLECT(ID(n)) AS nodeIds "
        + "OPTIONAL MATCH(n:" + NodeType.State
        + ") WHERE n.SentenceId IN $sentenceIds WITH nodeIds + COLLECT(ID(n)) AS nodeIds "
        + "OPTIONAL MATCH(n:" + NodeType.VerbalNoun
        + ") WHERE n.SentenceId IN $sentenceIds WITH nodeIds + COLLECT(ID(n)) AS nodeIds "
        + "OPTIONAL MATCH(n:" + NodeType.Argument
        + ") WHERE n.SentenceId IN $sentenceIds WITH nodeIds + COLLECT(ID(n)) AS nodeIds "
        + "MATCH(n) WHERE ID(n) IN nodeIds WITH COLLECT(n) AS nodes, nodeIds "
        + "MATCH(a)-[r]->(b) WHERE ID(a) IN nodeIds AND ID(b) IN nodeIds RETURN nodes, COLLECT(r) AS rels";

    // The first map is cleared and reused, so this query binds only sentenceIds.
    cqlProperties.clear();
    cqlProperties.put("sentenceIds", sentenceIds);

    // Both graph queries go into one request, and getOfflineGraph returns a single offline graph
    // for them.
    ArrayList<GraphQueryMessage> qMessages = new ArrayList<>();

    // The query gathers ids of the LinguisticEvent, Predicate, State, LinguisticSubEvent,
    // VerbalNoun and Argument nodes of the sentences, the nodes pointing at those predicates, and
    // the temporals the events occur on. It returns those nodes and every relationship whose two
    // ends are both among them.
    GraphQueryMessage qMessage = new GraphQueryMessage(cql, cqlProperties);
    qMessage.routingLabel = NEO4J_ROUTING_LABEL;
    qMessages.add(qMessage);

    // The second query matches the same data sources again and returns each with its OccursOn edge
    // and document date. initializeTimeMlGraph needs these to build the TREF node.
    String cql2 = "MATCH(docDate:Temporal)<-[do:OccursOn]-" + "(d:"
        + NodeType.DataSource + "{" + Property.DocumentType + ": $"
        + Property.DocumentType + ", " + Property.DocumentCollection + ": $"
        + Property.DocumentCollection + "})-[:"
        + RelationshipType.Contains + "]->" + "(ds:"
        + NodeType.DocumentSection + "{" + Property.DataDomain + ": $"
        + Property.DataDomain + "}) WHERE d." + Property.Filename + " IN $" + Property.Filename + " RETURN docDate, do, d";

    Map<String, Object> cqlProperties2 = new HashMap<>();
    cqlProperties2.put(Property.DataDomain.name(), dataDomain.name());
    cqlProperties2.put(Property.DocumentType.name(), documentType.name());
    cqlProperties2.put(Property.DocumentCollection.name(), documentCollection);
    cqlProperties2.put(Property.Filename.name(), filenames);

    GraphQueryMessage qMessage2 = new GraphQueryMessage(cql2, cqlProperties2);
    qMessage2.routingLabel = NEO4J_ROUTING_LABEL;
    qMessages.add(qMessage2);

    // Replaces any previous offline graph; every later step works on this object.
    graph = websocketClient.getOfflineGraph(qMessages, graphDb,
        new AnansiNodeFactory(), new AnansiRelationshipFactory());
    if (TRACE) {
      LOG.trace("Got linguistic event graph: " + graph);
    }
  }

    /**
     * Creates the TimeML layer. First comes a TREF TimeMLTemporal node for the document date,
     * which References that date node. Then, for each linguistic event in natural order, it adds a
     * TimeMLTemporal for each temporal the event occurs on that has none yet, and one TimeMLEvent
     * per leaf sub-event. Each TimeMLEvent copies the leaf's annotations and is joined by
     * InstanceOf to the leaf and by ComponentOf to the whole event.
     */
    private void initializeTimeMlGraph() {
        if( DEBUG ) {
            LOG.debug( "Initializing timeml graph..." );
        }

        // Only the first DataSource node is used, so when several documents are loaded, TREF
        // follows whichever comes first.
        AnansiNode documentObject = graph.getNodes( GraphSchema.NodeType.DataSource ).get( 0 );
        AnansiNode documentDate = graph.getNode( graph.getFirstRelationship( documentObject, GraphSchema.RelationshipType.OccursOn, Direction.Outgoing ).getEndNodeId() );
        // The date node's NormalizedNER must already be a LocalDate; the cast fails for any other
        // type.
        LocalDate documentCreationDate = ( LocalDate ) documentDate.getProperty( GraphSchema.Property.NormalizedNER );
        Map<Enum, Object> properties = new HashMap<>();
        properties.put( GraphSchema.Property.eventId, "TREF" );
        properties.put( GraphSchema.Property.Text, "TREF" );
        properties.put( GraphSchema.Property.Lemma, "TREF" );
        properties.put( GraphSchema.Property.StartDate, documentCreationDate );
        // TREF spans one day: for a document date D it starts on D and ends on D plus one day.
        // literalDateGraphing treats these ranges as half-open.
        properties.put( GraphSchema.Property.EndDate, documentCreationDate.plusDays( 1 ) );
        properties.put( GraphSchema.Property.type, "DATE" );
        properties.put( GraphSchema.Property.value, documentCreationDate.toString() );
        // Later steps find this node by its Text value TREF.
        long trefNodeId = graph.createNode( new Label[]{ GraphSchema.NodeType.TimeMLTemporal }, properties );
        AnansiNode trefNode = graph.getNode( trefNodeId );
        graph.createRelationship( trefNode, GraphSchema.RelationshipType.References, documentDate );
        if( TRACE ) {
            LOG.trace( "Created TREF timeml node for document authoring date " + documentCreationDate );
        }

        // Sorting fixes the order in which TimeML nodes are created, and so the order later passes
        // meet them.
        ArrayList<AnansiNode> events = graph.getNodes( GraphSchema.NodeType.LinguisticEvent );
        Collections.sort( events );
        for( AnansiNode event : events ) {
            // Cardinality for the event's primary TimeML node. It stays 1 unless a SET temporal
            // supplies a count.
            int instances = 1;
            boolean isDuration = false;
            if( TRACE ) {
                LOG.trace( "Working on linguistic event " + event + "..." );
            }
            // The OccursOn edges name the event's temporals, and their relation types decide
            // whether the event is a span.
            ArrayList<AnansiRelationship> occursOnRels = graph.getRelationships( event, GraphSchema.RelationshipType.OccursOn, Direction.Outgoing );
            // True only when the event has two or more OccursOn edges and, among them, at least
            // one begin boundary and one end boundary. A single OccursOn is never a span.
            boolean isSpan = false;
            if( occursOnRels.size() == 1 ) {
                if( TRACE ) {
                    LOG.trace( "\tThis event has a single OccursOn, so that temporal will set the context." );
                }
            } else {
                if( occursOnRels.size() > 1 ) {
                    if( TRACE ) {
                        LOG.trace( "\tThis event has multiple OccursOns.  Need to see if its a span or individual occurrences." );
                    }
                    boolean hasBegin = false;
                    boolean hasEnd = false;
                    for( AnansiRelationship occursOnRel : occursOnRels ) {
                        // BEGUN_BY and BEGINS both mark the start boundary; ENDED_BY and ENDS both
                        // mark the end.
                        if( occursOnRel.getRelType() == GraphSchema.TemporalRelationship.BEGUN_BY || occursOnRel.getRelType() == GraphSchema.TemporalRelationship.BEGINS ) {
                            if( TRACE ) {
                                LOG.trace( "\t\tIt has a beginning occurs on." );
                            }
                            hasBegin = true;
                        } else if ( occursOnRel.getRelType() == GraphSchema.TemporalRelationship.ENDED_BY || occursOnRel.getRelType() == GraphSchema.TemporalRelationship.ENDS ) {
                            if( TRACE ) {
                                LOG.trace( "\t\tIt has an ending occurs on." );
                            }
                            hasEnd = true;
                        }
                    }
                    if( hasBegin && hasEnd ) {
                        if( TRACE ) {
                            LOG.trace( "\t\tYes, this is a span." );
                        }
                        isSpan = true;
                    }
                }
            }
            // Temporals that a DataSource occurs on are document dates, already covered by TREF,
            // and get no TimeML node of their own.
            for( AnansiRelationship rel : occursOnRels ) {
                AnansiNode temporal = graph.getNode( rel.getEndNodeId() );
                if( graph.hasRelationship( temporal, GraphSchema.RelationshipType.OccursOn, Direction.Incoming, GraphSchema.NodeType.DataSource ) ) {
                    continue;
                }
                if( TRACE ) {
                    LOG.trace( "\tThis event has an occurs on: " + temporal );
                }
                // The switch runs even for temporals that already have a TimeML node, so a SET
                // temporal shared with an earlier event still sets this event's instance count.
                switch( temporal.getNamedEntity() ) {
                    case SET:
                        if( TRACE ) {
                            LOG.trace( "\t\tThis is part of a set: " + temporal );
                        }
                        // Only a SET temporal with a NormalizedNER changes instances, and when
                        // there are several, the last one seen decides the count.
                        if( temporal.hasProperty( GraphSchema.Property.NormalizedNER ) ) {
                            try {
                                // P and X are stripped from the value and the rest is parsed as a
                                // double, then truncated to int: a value of P3X gives 3, and 2.5
                                // left after stripping gives 2. Any other leftover letter makes
                                // parsing fail, which leaves instances at 1 and logs a warning.
                                instances =  (int) Double.parseDouble( temporal.getProperty( GraphSchema.Property.NormalizedNER ).toString().replace( "P", "" ).replace( "X", "" ) );
                                if( TRACE ) {
                                    LOG.trace( "OK there are " + instances + " instances in this set!" );
                                }
                            } catch( Exception e ) {
                                LOG.warn( "Couldn't parse out number of instances from " + temporal.getProperty( GraphSchema.Property.NormalizedNER ) );
                            }
                        }
                        break;
                    case DURATION:
                        isDuration = true;
                        if( TRACE ) {
                            LOG.trace( "\t\tThis is a duration!" );
                        }
                        break;
                    default:
                        break;
                }
                // A temporal already given a TimeML node by an earlier event is not graphed again,
                // so each temporal keeps one TimeMLTemporal.
                if( graph.hasRelationship( temporal, GraphSchema.RelationshipType.InstanceOf, Direction.Incoming ) ) {
                    continue;
                }
                // The same map was last filled for another node, so it is cleared before this
                // node's properties go in.
                properties.clear();
                if( temporal.hasProperty( GraphSchema.Property.TemporalOffset ) ) {
                    properties.put( GraphSchema.Property.TemporalOffset, temporal.getProperty( GraphSchema.Property.TemporalOffset ) );
                }
                if( temporal.hasProperty( GraphSchema.Property.NamedEntity ) ) {
                    // NamedEntity becomes the TimeML type and NormalizedNER the TimeML value.
                    // literalDateGraphing later skips temporals whose type is SET.
                    properties.put( GraphSchema.Property.type, temporal.getProperty( GraphSchema.Property.NamedEntity ) );
                }
                if( temporal.hasProperty( GraphSchema.Property.NormalizedNER ) ) {
                    properties.put( GraphSchema.Property.value, temporal.getProperty( GraphSchema.Property.NormalizedNER ) );
                }
                //a set value of the form P...X gets no dates, but its temporal is still created
                if( !properties.containsKey( GraphSchema.Property.value ) || !properties.get( GraphSchema.Property.value ).toString().startsWith( "P" ) || !properties.get( GraphSchema.Property.value ).toString().endsWith( "X" ) ) {
                    // Dates start from the event's own StartDate and EndDate, not the temporal's,
                    // and are copied as they are only when both exist.
                    LocalDate startDate = event.hasProperty( GraphSchema.Property.StartDate ) ? ( LocalDate ) event.getProperty( GraphSchema.Property.StartDate ) : null;
                    LocalDate endDate = event.hasProperty( GraphSchema.Property.EndDate ) ? ( LocalDate ) event.getProperty( GraphSchema.Property.EndDate ) : null;
                    if( startDate != null && endDate != null ) {
                        properties.put( GraphSchema.Property.StartDate, startDate );
                        properties.put( GraphSchema.Property.EndDate, endDate );
                    }
                    // With only a start date, the end is set from the length of the temporal's
                    // NormalizedNER: a four-character YYYY value adds one year, a seven-character
                    // YYYY-MM value adds one month, and any other length adds one day.
                    if( startDate != null && endDate == null ) {
                        properties.put( GraphSchema.Property.StartDate, startDate );
                        switch( temporal.getProperty( GraphSchema.Property.NormalizedNER ).toString().length() ) {
                            case 4 :
                                properties.put( GraphSchema.Property.EndDate, startDate.plusYears( 1 ) );
                                break;
                            case 7 :
                                properties.put( GraphSchema.Property.EndDate, startDate.plusMonths( 1 ) );
                                break;
                            case 9 :
                                properties.put( GraphSchema.Property.EndDate, startDate.plusDays( 1 ) );
                                break;
                            default :
                                properties.put( GraphSchema.Property.EndDate, startDate.plusDays( 1 ) );
                                break;
                        }
                    }
                    // With only an end date, the range becomes the single day that ends on it.
                    if( startDate == null && endDate != null ) {
                        properties.put( GraphSchema.Property.StartDate, endDate.minusDays( 1 ) );
                        properties.put( GraphSchema.Property.EndDate, endDate );
                    }
                    // For a span, each boundary temporal is narrowed to one unit. A begin boundary
                    // keeps startDate and ends one year, month or day later by the same length
                    // rule. An end boundary starts on endDate and runs one unit past it.
                    if( isSpan ) {
                        if( TRACE ) {
                            LOG.trace( "\t\tThis is a spanned temporal, so we should reduce it from the full span to just the boundary date." );
                        }
                        if( rel.getRelType() == GraphSchema.TemporalRelationship.BEGINS || rel.getRelType() == GraphSchema.TemporalRelationship.BEGUN_BY ) {
                            switch( temporal.getProperty( GraphSchema.Property.NormalizedNER ).toString().length() ) {
                                case 4 :
                                    properties.put( GraphSchema.Property.EndDate, startDate.plusYears( 1 ) );
                                    break;
                                case 7 :
                                    properties.put( GraphSchema.Property.EndDate, startDate.plusMonths( 1 ) );
                                    break;
                                case 9 :
                                    properties.put( GraphSchema.Property.EndDate, startDate.plusDays( 1 ) );
                                    break;
                                default :
                                    properties.put( GraphSchema.Property.EndDate, startDate.plusDays( 1 ) );
                                    break;
                            }
                        } else {
                            properties.put( GraphSchema.Property.StartDate, endDate );
                            switch( temporal.getProperty( GraphSchema.Property.NormalizedNER ).toString().length() ) {
                                case 4 :
                                    properties.put( GraphSchema.Property.EndDate, endDate.plusYears( 1 ) );
                                    break;
                                case 7 :
                                    properties.put( GraphSchema.Property.EndDate, endDate.plusMonths( 1 ) );
                                    break;
                                case 9 :
                                    properties.put( GraphSchema.Property.EndDate, endDate.plusDays( 1 ) );
                                    break;
                                default :
                                    properties.put( GraphSchema.Property.EndDate, endDate.plusDays( 1 ) );
                                    break;
                            }
                        }
                    } else {
                        if( TRACE ) {
                            LOG.trace( "\t\tThis was not a span, so this is an individual date, let's set it correctly." );
                        }
                        // Outside a span, a value that LocalDate.parse accepts, an ISO
                        // year-month-day, replaces the dates taken from the event. The range
                        // starts on that day and ends the next day through the default case, and
                        // value is rewritten in ISO form. A value that does not parse keeps the
                        // dates set above.
                        try {
                            LocalDate date = LocalDate.parse( temporal.getProperty( GraphSchema.Property.NormalizedNER ).toString() );
                            properties.put( GraphSchema.Property.StartDate, date );
                            switch( temporal.getProperty( GraphSchema.Property.NormalizedNER ).toString().length() ) {
                                case 4 :
                                    properties.put( GraphSchema.Property.EndDate, date.plusYears( 1 ) );
                                    break;
                                case 7 :
                                    properties.put( GraphSchema.Property.EndDate, date.plusMonths( 1 ) );
                                    break;
                                case 9 :
                                    properties.put( GraphSchema.Property.EndDate, date.plusDays( 1 ) );
                                    break;
                                default :
                                    properties.put( GraphSchema.Property.EndDate, date.plusDays( 1 ) );
                                    break;
                            }
                            properties.put( GraphSchema.Property.value, date.toString() );
                        } catch( Exception e ) {
                            if( TRACE ) {
                                LOG.trace( "\t\tSorry, couldn't parse date from temporal normalized ner: " + temporal.getProperty( GraphSchema.Property.NormalizedNER ) );
                            }
                        }
                    }
                }
                // The node is created even when no dates were set, as for set-style or unparsable
                // values. literalDateGraphing then leaves it out of date comparisons.
                long timeMlTemporalNodeId = graph.createNode( new Label[]{ GraphSchema.NodeType.TimeMLTemporal },  properties );
                // buildTemporalLinks follows this InstanceOf back from the source temporal to find
                // its TimeML node.
                graph.createRelationship( timeMlTemporalNodeId, GraphSchema.RelationshipType.InstanceOf, temporal );
                if( TRACE ) {
                    AnansiNode timeMlTemporalNode = graph.getNode( timeMlTemporalNodeId );
                    if( TRACE ) {
                        LOG.trace( "\t\tCreated TimeML temporal node " + timeMlTemporalNode + " \"" + timeMlTemporalNode.getProperty( GraphSchema.Property.value ) + "\"" );
                    }
                }
            }            
            // One TimeMLEvent is made per leaf; j equal to 0 marks the primary leaf, the first in
            // sorted order.
            ArrayList<AnansiNode> timemlEvents = getTimeMlEventsToGraph( event );
            for( int j = 0; j < timemlEvents.size(); j++ ) {
                AnansiNode eventToGraph = timemlEvents.get( j );
                if( TRACE ) {
                    LOG.trace( "Preparing to build event for " + eventToGraph );
                }
                properties.clear();
                // eventId joins the leaf's SentenceId and Begin with a dot: SentenceId 12 and
                // Begin 40 give 12.40. SentenceId must be present because toString is called on it
                // directly.
                properties.put( GraphSchema.Property.eventId, eventToGraph.getProperty( GraphSchema.Property.SentenceId ).toString() + "." + eventToGraph.getProperty( GraphSchema.Property.Begin ) );

                String eventText = eventToGraph.getText();
                if( TRACE ) {
                    LOG.trace( "\tDefault event text: " + eventText );
                }
                // Text starts as the leaf's own text and is replaced using the first incoming
                // predicate marked Effective. It becomes the text of a node that points at that
                // predicate by a Predicate edge or, failing that, the predicate's lemma when it is
                // a State or VerbalNoun. Only that first Effective predicate is considered.
                for( AnansiRelationship rel : graph.getRelationships( eventToGraph, GraphSchema.RelationshipType.EventPredicate, Direction.Incoming ) ){
                    if( !rel.hasProperty( GraphSchema.Property.Effective ) ) {
                        continue;
                    }
                    AnansiNode predicate = graph.getNode( rel.getStartNodeId() );
                    if( TRACE ) {
                        LOG.trace( "Effective predicate is " + predicate );
                    }
                    if( graph.hasRelationship( predicate, GraphSchema.RelationshipType.Predicate, Direction.Incoming ) ) {
                        AnansiNode term = graph.getNode( graph.getFirstRelationship( predicate, GraphSchema.RelationshipType.Predicate, Direction.Incoming ).getStartNodeId() );
                        eventText = term.getText();
                        if( TRACE ) {
                            LOG.trace( "\tTrimmed event text: " + eventText );
                        }
                    } else if( predicate.hasLabel( GraphSchema.NodeType.State ) || predicate.hasLabel( GraphSchema.NodeType.VerbalNoun ) ){
                        eventText = predicate.getLemma();
                        if( TRACE ) {
                            LOG.trace( "\tTrimmed event text: " + eventText );
                        }
                    }
                    break;
                }
                properties.put( GraphSchema.Property.Text, eventText );
                properties.put( GraphSchema.Property.Lemma, eventToGraph.getLemma() );

                AnansiNode currentNode = eventToGraph;

                // A primary leaf that is a sub-event with neither date borrows dates from the
                // topmost event, reached by climbing outgoing EventPredicate edges. Other leaves,
                // and leaves with either date, keep their own.
                if( !eventToGraph.hasProperty( GraphSchema.Property.StartDate ) && !eventToGraph.hasProperty( GraphSchema.Property.EndDate ) && j == 0 && eventToGraph.hasLabel( GraphSchema.NodeType.LinguisticSubEvent ) ) {
                    if( TRACE ) {
                        LOG.trace( "\tEvent to graph has no start/end dates, maybe full event does..." );
                    }
                    while( graph.hasRelationship( currentNode, GraphSchema.RelationshipType.EventPredicate, Direction.Outgoing ) ) {
                        currentNode = graph.getNode( graph.getFirstRelationship( currentNode, GraphSchema.RelationshipType.EventPredicate, Direction.Outgoing ).getEndNodeId() );
                    }
                }
                LocalDate startDate = currentNode.hasProperty( GraphSchema.Property.StartDate ) ? ( LocalDate ) currentNode.getProperty( GraphSchema.Property.StartDate ) : null;
                LocalDate endDate = currentNode.hasProperty( GraphSchema.Property.EndDate ) ? ( LocalDate ) currentNode.getProperty( GraphSchema.Property.EndDate ) : null;
                if( startDate != null ) {
                    properties.put( GraphSchema.Property.StartDate, startDate );
                }
                if( endDate != null ) {
                    properties.put( GraphSchema.Property.EndDate, endDate );
                }
                // Each annotation present on the leaf is copied under the same key. The
                // link-building steps read these from the TimeML node, not from the linguistic
                // event.
                if( eventToGraph.hasProperty( GraphSchema.Property.VerbTime ) ) {
                    properties.put( GraphSchema.Property.VerbTime, eventToGraph.getProperty( GraphSchema.Property.VerbTime ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.EventTemporal ) ) {
                    properties.put( GraphSchema.Property.EventTemporal, eventToGraph.getProperty( GraphSchema.Property.EventTemporal ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.EventReport ) ) {
                    properties.put( GraphSchema.Property.EventReport, eventToGraph.getProperty( GraphSchema.Property.EventReport ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.EventAspect ) ) {
                    properties.put( GraphSchema.Property.EventAspect, eventToGraph.getProperty( GraphSchema.Property.EventAspect ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.EventAntecedent ) ) {
                    properties.put( GraphSchema.Property.EventAntecedent, eventToGraph.getProperty( GraphSchema.Property.EventAntecedent ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.EventConsequent ) ) {
                    properties.put( GraphSchema.Property.EventConsequent, eventToGraph.getProperty( GraphSchema.Property.EventConsequent ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.EventIntent ) ) {
                    properties.put( GraphSchema.Property.EventIntent, eventToGraph.getProperty( GraphSchema.Property.EventIntent ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.EventPerception ) ) {
                    properties.put( GraphSchema.Property.EventPerception, eventToGraph.getProperty( GraphSchema.Property.EventPerception ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.EventCognitive ) ) {
                    properties.put( GraphSchema.Property.EventCognitive, eventToGraph.getProperty( GraphSchema.Property.EventCognitive ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.Modality ) ) {
                    properties.put( GraphSchema.Property.Modality, eventToGraph.getProperty( GraphSchema.Property.Modality ) );
                }
                // Negation comes from the Negated label on the leaf and is stored as Polarity NEG.
                if( eventToGraph.hasLabel( GraphSchema.NodeType.Negated ) ) {
                    properties.put( GraphSchema.Property.Polarity, GraphSchema.Polarity.NEG.name() );
                }
                // Cardinality goes only on the primary leaf's node, and only when a SET count
                // other than 1 was parsed.
                if( instances != 1 && j == 0 ) {
                    properties.put( GraphSchema.Property.Cardinality, instances );
                }
                // The ComponentOf edge to the whole event is what buildStructuralRelations follows
                // to find the roles of an effective TimeML event.
                long timeMlNode = graph.createNode( new Label[]{ GraphSchema.NodeType.TimeMLEvent }, properties );
                graph.createRelationship( timeMlNode, GraphSchema.RelationshipType.InstanceOf, eventToGraph );
                graph.createRelationship( timeMlNode, GraphSchema.RelationshipType.ComponentOf, event );
                if( TRACE ) {
                    LOG.trace( "Created timeml node " + timeMlNode + " for event " + eventToGraph );
                }
            }
        }
    }

    /**
     * Chooses the SLINK type from the intent class found for the intending event's lemma.
     * Aspirational and anticipatory intents give Modal; achievement and positive intents give
     * Factive, or Modal when the intending node has a Modality; negative intents give
     * Counterfactive. Returns true whenever both nodes exist and an intent was found, even if
     * buildSlink refused the link. Returns false otherwise, which lets the nominal-argument code
     * fall back to a plain Factive SLINK.
     */
    private boolean buildIntentionalSlink(AnansiNode intentionalTimeMlEvent, AnansiNode intendedTimeMlEvent) {
        if ((intentionalTimeMlEvent != null) && (intendedTimeMlEvent != null)) {
            // The intent comes from the lemma, not from the stored EventIntent property, so a node
            // without that property can still match.
            EventIntent.Intent intent = EventIntent.FindIntentFromLemma(intentionalTimeMlEvent.getLemma());
            if (intent == null) {
                return false;
            }
            switch(intent) {
                case AspirationalIAction:
                case AnticipatoryIState:
                buildSlink(intentionalTimeMlEvent, intendedTimeMlEvent, GraphSchema.SubordinateRelationship.Modal);
                if (TRACE) {
                    LOG.trace("\tModal link to intended timeml event " + intendedTimeMlEvent);
                }
                break;
                case Achievement:
                case PositiveIAction:
                case PositiveIState:
                // If it doesn't have a modality assigned then +assumed
                if (!(intentionalTimeMlEvent.hasProperty(GraphSchema.Property.Modality))) {
                    buildSlink(intentionalTimeMlEvent, intendedTimeMlEvent, GraphSchema.SubordinateRelationship.Factive);
                    if (TRACE) {
                        LOG.trace("\tFactive link to intended timeml event " + intendedTimeMlEvent);
                    }
                } else {
                    buildSlink(intentionalTimeMlEvent, intendedTimeMlEvent, GraphSchema.SubordinateRelationship.Modal);
                    if (TRACE) {
                        LOG.trace("\tModal link to intended timeml event " + intendedTimeMlEvent);
                    }
                }
                break;
                case NegativeIAction:
                case NegativeIState:
                buildSlink(intentionalTimeMlEvent, intendedTimeMlEvent, GraphSchema.SubordinateRelationship.Counterfactive);
                if (TRACE) {
                    LOG.trace("\tCounter-factive link to intended timeml event " + intendedTimeMlEvent);
                }
                break;
            }
            return true;

        }

        return false;
    }

    /**
     * Maps the stored EventCognitive value to an SLINK type. Comprehension, Analysis and
     * PositiveRetrieval give Factive. NegativeRetrieval gives Factive when the cognized event has
     * a VerbTime ranked before Future, and Counterfactive otherwise. Utilisation gives Modal when
     * the cognitive event's intent is AnticipatoryIState, and Factive otherwise. Returns true when
     * both nodes are present and false when either is null.
     */
    private boolean buildCognitiveSlink(AnansiNode cognitiveTimeMlEvent, AnansiNode cognizedTimeMlEvent) {

        if ((cognitiveTimeMlEvent != null) && (cognizedTimeMlEvent != null)) {
            // The property must be present, and Enum.valueOf throws IllegalArgumentException for a
            // name that is not a Cognition constant.
            EventCognitive.Cognition cognitive = EventCognitive.Cognition.valueOf(cognitiveTimeMlEvent.getProperty(GraphSchema.Property.EventCognitive).toString());
            if (cognitive == null) {
                return false;
            }
            switch(cognitive) {
                case Comprehension:
                case Analysis:
                    buildSlink(cognitiveTimeMlEvent, cognizedTimeMlEvent, GraphSchema.SubordinateRelationship.Factive);
                    break;
                case PositiveRetrieval:
                    if (TRACE) {
                        LOG.trace("\tThe cognized event happened or is happening so this is a factive");
                    }
                    buildSlink(cognitiveTimeMlEvent, cognizedTimeMlEvent, GraphSchema.SubordinateRelationship.Factive);
                    break;
                case NegativeRetrieval:
                    // A cognized event set before the future is factive, anything else is counterfactive
                    if (cognizedTimeMlEvent.hasProperty(GraphSchema.Property.VerbTime) &&
                        (Annotations.VerbTime.valueOf(cognizedTimeMlEvent.getProperty(GraphSchema.Property.VerbTime).toString()).ordinal() < Annotations.VerbTime.Future.ordinal())) {
                        // The test compares declaration order: any VerbTime constant declared
                        // before Future counts as having happened or as happening now.
                        if (TRACE) {
                            LOG.trace("\tThe cognized event happened or is happening so this is a factive");
                        }
                        buildSlink(cognitiveTimeMlEvent, cognizedTimeMlEvent, GraphSchema.SubordinateRelationship.Factive);
                        break;
                    } else {
                        if (TRACE) {
                            LOG.trace("\tThe cognized event is infinitive or has no tense or happens in the future, so counterfactive");
                        }
                        buildSlink(cognitiveTimeMlEvent, cognizedTimeMlEvent, GraphSchema.SubordinateRelationship.Counterfactive);
                        break;
                    }
                case Utilisation:
                    if (cognitiveTimeMlEvent.hasProperty(GraphSchema.Property.EventIntent) && (EventIntent.Intent.valueOf(cognitiveTimeMlEvent.getProperty(GraphSchema.Property.EventIntent).toString()) == EventIntent.Intent.AnticipatoryIState)) {
                        if (TRACE) {
                            LOG.trace("\tThe cognition event is an iState so it imagines the cognized event, therefore its not factive or counterfactive, its modal.");
                        }
                        buildSlink(cognitiveTimeMlEvent, cognizedTimeMlEvent, GraphSchema.SubordinateRelationship.Modal);
                    } else {
                        if (TRACE) {
                            LOG.trace("\tThe cognition event happened already so this is a factive");
                        }
                        buildSlink(cognitiveTimeMlEvent, cognizedTimeMlEvent, GraphSchema.SubordinateRelationship.Factive);
                    }
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Null gives false, and a TimeML node instanced directly on a whole LinguisticEvent is
     * effective at once. Example for a leaf: A under B under event E counts only if the A to B and
     * B to E edges both carry the flag; a single unflagged step returns false.
     */
    private boolean isEffectiveEvent(AnansiNode timemlEvent) {
        if (timemlEvent == null) {
            return false;
        }
        if (graph.hasRelationship(timemlEvent, GraphSchema.RelationshipType.InstanceOf, Direction.Outgoing, GraphSchema.NodeType.LinguisticEvent)) {
            return true;
        }
        // Every predicate along the chain must carry the effective flag
        AnansiRelationship r;
        AnansiNode linguisticEvent = graph.getNode(graph.getFirstRelationship(timemlEvent, GraphSchema.RelationshipType.InstanceOf, Direction.Outgoing).getEndNodeId());
        while (graph.hasRelationship(linguisticEvent, GraphSchema.RelationshipType.EventPredicate, Direction.Outgoing)) {
            r = graph.getFirstRelationship(linguisticEvent, GraphSchema.RelationshipType.EventPredicate, Direction.Outgoing);
            if (!(r.hasProperty(GraphSchema.Property.Effective))) {
                return false;
            }
            linguisticEvent = graph.getNode(r.getEndNodeId());
        }
        return true;
    }

    

    /**
     * Adds SLINKs between TimeML events in two passes. The first pass goes over TimeMLEvent nodes
     * and handles purpose and complement relations of sub-events, antecedents, temporal and
     * cognitive events, counterfactive implicature or intent, perception and report events, and
     * nominal arguments of effective events. The second pass turns Complement EventRelations
     * between linguistic events into Modal SLINKs between their lead TimeML nodes. Since
     * buildSlink keeps the first link per pair, the order of these checks decides which type a
     * pair gets.
     */
    private void buildStructuralRelations( )
    {
        if( DEBUG ) LOG.debug( "Building structural TimeML relationships..." ) ;

        ArrayList<AnansiNode> timeMlNodes = graph.getNodes(NodeType.TimeMLEvent) ;
        
        for( AnansiNode timeMlNode : timeMlNodes )
        {
            if( TRACE ) LOG.trace( "Working on links for timeml node " + timeMlNode ) ;

            //handle purpose relationships. Find the underlying event and
            //mark all of its purpose relationships as a modal SLINK to the target event.
            if( graph.hasRelationship(
                    timeMlNode,
                    RelationshipType.InstanceOf,
                    Direction.Outgoing,
                    NodeType.LinguisticSubEvent) )
            {
                // Only TimeML events that stand for sub-events reach this block; the first
                // InstanceOf to a sub-event is used.
                AnansiNode eventNode = graph.getNode(graph.getFirstRelationship(
                        timeMlNode,
                        RelationshipType.InstanceOf,
                        Direction.Outgoing,
                        NodeType.LinguisticSubEvent).getEndNodeId()) ;

                for( AnansiRelationship r : graph.getRelationships(
                        eventNode,
                        RelationshipType.EventRelation,
                        Direction.Outgoing) )
                {
                    if( r.getRelType() == SubordinateRelationship.Purpose )
                    {
                        AnansiNode otherEvent = graph.getNode( r.getEndNodeId() ) ;
                        // The purpose target is resolved to its lead TimeML node, so a target with
                        // sub-events links to its first modifying leaf.
                        AnansiNode otherTimemlNode = getLeadTimeMlNode( otherEvent ) ;

                        buildSlink(
                                timeMlNode,
                                otherTimemlNode,
                                SubordinateRelationship.Modal) ;
                        
                        if( TRACE ) LOG.trace( "Purpose relationship between " + timeMlNode + " and " + otherTimemlNode );
                    }
                }
                
                //if we have a complement, connect this event to the related event
                if( graph.hasRelationship(
                        eventNode,
                        RelationshipType.EventRelation,
                        Direction.Outgoing ) &&
                    graph.getFirstRelationship(
                            eventNode,
                            RelationshipType.EventRelation,
                            Direction.Outgoing).getRelType() == SubordinateRelationship.Complement )
                {
                    // Only the first outgoing EventRelation is checked for Complement. Its end
                    // node is expected to have its own TimeML node, read from its first incoming
                    // InstanceOf.
                    AnansiNode relatedSubEventNode = graph.getNode( graph.getFirstRelationship(
                            eventNode,
                            RelationshipType.EventRelation,
                            Direction.Outgoing).getEndNodeId() );
                    
                    AnansiNode relatedTimeMlNode = graph.getNode(
                            graph.getFirstRelationship(
                                    relatedSubEventNode,
                                    RelationshipType.InstanceOf,
                                    Direction.Incoming).getStartNodeId() );
                    
                    if( TRACE ) LOG.trace( "Found subevent complement pair: " + timeMlNode + " and " + relatedTimeMlNode ) ;
                
                    buildSlink(
                            timeMlNode,
                            relatedTimeMlNode,
                            SubordinateRelationship.Modal);
                }
            }
                
            //handle event antecedents. Just mark all event antecedents as a conditional SLINK.
            if( timeMlNode.hasProperty(Property.EventAntecedent) )
            {
                // getConditionalEvent may return null, in which case buildSlink adds nothing.
                AnansiNode conditionalEvent = getConditionalEvent( timeMlNode ) ;
                buildSlink(
                        timeMlNode,
                        conditionalEvent,
                        SubordinateRelationship.Conditional) ;
            }

            //handle temporal events. If the event is real, then set it to factive.
            //If it is modal, set it to modal.
            if( timeMlNode.hasProperty( Property.EventTemporal) )
            {
                // Temporal.valueOf throws on a stored value that is not a constant name. Only the
                // Modal and Real values produce links below.
                Temporal temporal = Temporal.valueOf(
                        timeMlNode.getProperty(Property.EventTemporal).toString() ) ;
                
                if( TRACE ) LOG.trace( "\t" + "This event is a " + temporal + " temporal event!" );

                AnansiNode temperedEvent = getTemperedEvent(timeMlNode) ;
                
                if( temperedEvent != null )
                {
                    switch( temporal )
                    {
                        case Modal:
                            if( TRACE ) LOG.trace( "\t" + "The tempered event is modal." );
                            
                            buildSlink(
                                    timeMlNode,
                                    temperedEvent,
                                    SubordinateRelationship.Modal) ;
                            
                            break ;
                            
                        case Real:
                            if( TRACE ) LOG.trace( "\t" + "The tempered event is real." );
                            
                            buildSlink(
                                    timeMlNode,
                                    temperedEvent,
                                    SubordinateRelationship.Factive) ;
                            
                            break ;

                        default:
                            break ;
                    }
                }
            }
            
            //TODO: add condition to set nominal event as modal if event predicate modality is future!

            //if we are a cognitive event, create a cognitive SLINK to the cognized event
            if( timeMlNode.hasProperty( Property.EventCognitive ) )
            {
                if( TRACE ) LOG.trace( "\t" + "This event is a cognitive event." );
                
                AnansiNode cognizedEvent = getCognizedEvent( timeMlNode ) ;                

                // buildCognitiveSlink does nothing when getCognizedEvent returned null.
                buildCognitiveSlink(timeMlNode, cognizedEvent) ;
            }
            
            //if we are a negative action, mark this event as counterfactive to any related event
            Implicature implicature = EventFactive.FindImplicatureFromLemma( timeMlNode.getLemma() ) ;
            
            if( implicature != null )
            {
                if( TRACE ) LOG.trace( "\t" + "This event will produce a " + implicature + " slink to a related event if there is one.");

                AnansiNode affectedEvent = getAffectedEvent( timeMlNode ) ;

                if( affectedEvent != null )
                {
                    // Only a Counterfactive implicature produces a link; any other implicature
                    // value adds nothing here.
                    switch( implicature )
                    {
                        case Counterfactive:
                            
                            buildSlink(
                                    timeMlNode,
                                    affectedEvent,
                                    SubordinateRelationship.Counterfactive) ;

                            if( TRACE ) LOG.trace( "\t" + "Modal link to intended timeml event " + affectedEvent );
                            
                            break ;
                            
                        default:
                            break ;
                    }
                }
            }
            //intent is mutually exclusive to the negative implicature
            else if( timeMlNode.hasProperty( Property.EventIntent ) )
            {
                // A lemma that yields any implicature skips this intent branch entirely, even when
                // no counterfactive link was made.
                AnansiNode intendedTimeMlNode = getIntendedEvent( timeMlNode ) ;
                
                buildIntentionalSlink( timeMlNode, intendedTimeMlNode ) ;
            }

            //if we are a perception event, create an evidential SLINK to the perceived event
            if( timeMlNode.hasProperty( Property.EventPerception ) )
            {
                if( TRACE ) LOG.trace( "\t" + "This is a perception event, does it perceive anything?" );
                
                AnansiNode perceivedTimeMlEvent = getPerceivedEvent( timeMlNode ) ;
                
                if( perceivedTimeMlEvent != null )
                {
                    buildSlink(
                            timeMlNode,
                            perceivedTimeMlEvent,
                            SubordinateRelationship.Evidential) ;

                    if( TRACE ) LOG.trace( "\t" + "Evidential link to perceived timeml event " + perceivedTimeMlEvent );
                }
            }

            //if we are a reporting event, create an evidential or negative evidential 
            //SLINK to the reported event, depending on the report type
            if( timeMlNode.hasProperty( Property.EventReport ) )
            {
                // Any Report value other than PositiveReport gives a NegativeEvidential link.
                Report report = Report.valueOf( timeMlNode.getProperty( Property.EventReport ).toString() ) ;
                
                if( TRACE ) LOG.trace( "\t" + "This is a reporting event, does it report on anything?" );
                
                AnansiNode reportedTimeMlEvent = getReportedEvent( timeMlNode ) ;
                
                if( reportedTimeMlEvent != null )
                {
                    buildSlink(
                            timeMlNode,
                            reportedTimeMlEvent,
                            report == Report.PositiveReport ?
                                SubordinateRelationship.Evidential :
                                SubordinateRelationship.NegativeEvidential ) ;

                    if( TRACE ) LOG.trace( "\t" + "Evidential link to reported timeml event " + reportedTimeMlEvent );
                }
            }

            //if we are an effective, non-aspectual event, we might take a nominal event as an argument
            if( isEffectiveEvent( timeMlNode ) && !timeMlNode.hasProperty( Property.EventAspect ) )
            {
                if( TRACE ) LOG.trace( "\t" + "Checking for nominal event argument on " + timeMlNode );
                
                // ComponentOf leads from the TimeML event to its whole linguistic event, and the
                // roles are read from that event.
                AnansiNode linguisticEvent = graph.getNode(
                        graph.getFirstRelationship(
                                timeMlNode, 
                                RelationshipType.ComponentOf,
                                Direction.Outgoing).getEndNodeId() ) ;
                
                if( TRACE ) LOG.trace( "\t\t" + "Linguistic event is " + linguisticEvent );
                
                // Only roles whose source is itself a LinguisticEvent, and whose VerbTime is
                // Nominal, count as nominal event arguments.
                for( AnansiRelationship rel : graph.getRelationships(linguisticEvent,
                        RelationshipType.SemanticRole, Direction.Incoming, NodeType.LinguisticEvent))
                {
                    AnansiNode nominalEvent = graph.getNode( rel.getStartNodeId() ) ;
                    
                    if( nominalEvent.hasProperty( Property.VerbTime ) &&
                        nominalEvent.getProperty(Property.VerbTime).toString().equals(VerbTime.Nominal.name()))
                    {
                        if( TRACE ) LOG.trace( "\t\t" + "Nominal event argument found: " + nominalEvent );
                        
                        //get the effective timeml event for this nominal event.
                        AnansiNode nominalTimeMlEvent = null ;
                        
                        // A nominal event with sub-events is represented by the TimeML node of its
                        // first sub-event marked Effective, and one without sub-events by its own
                        // TimeML node. If sub-events exist but none is Effective,
                        // nominalTimeMlEvent stays null and no link is built.
                        if( graph.hasRelationship(
                                nominalEvent, 
                                RelationshipType.EventPredicate,
                                Direction.Incoming,
                                NodeType.LinguisticSubEvent ) )
                        {   
                            for( AnansiRelationship r : graph.getRelationships(
                                    nominalEvent,
                                    RelationshipType.EventPredicate,
                                    Direction.Incoming,
                                    NodeType.LinguisticSubEvent ) )
                            {
                                if( r.hasProperty( Property.Effective ) )
                                {
                                    nominalTimeMlEvent = graph.getNode(
                                            graph.getFirstRelationship(
                                                    graph.getNode( r.getStartNodeId() ),
                                                    RelationshipType.InstanceOf,
                                                    Direction.Incoming,
                                                    NodeType.TimeMLEvent).getStartNodeId() ) ;
                                    
				    //found the effective event now break out of r rel loop
                                    break ;
                                }
                            }
                        }
                        else
                        {
                            nominalTimeMlEvent = graph.getNode(
                                    graph.getFirstRelationship(
                                            nominalEvent,
                                            RelationshipType.InstanceOf,
                                            Direction.Incoming,
                                            NodeType.TimeMLEvent).getStartNodeId() ) ;
                        }
                        
                        
                        if( TRACE ) LOG.trace( "\t\t" + "Nominal event timeml event: " + nominalTimeMlEvent );
                        
                        // An intent found from the lemma decides the link type. Otherwise the
                        // nominal argument gets a Factive SLINK.
                        if( !buildIntentionalSlink( timeMlNode, nominalTimeMlEvent ) )
                        {
                            buildSlink( timeMlNode,
                                    nominalTimeMlEvent,
                                    SubordinateRelationship.Factive ) ;
                        }
                        
                        if( TRACE ) LOG.trace( "\t" + "Nominal event " + nominalEvent + " is an argument of " + linguisticEvent +
                                ". Marking a factive." );
                    }
                }
            }
        }
        
        // Second pass: links come from the outgoing EventRelation edges of every linguistic event.
        ArrayList<AnansiNode> eventNodes = graph.getNodes( NodeType.LinguisticEvent ) ;

        for( AnansiNode eventNode : eventNodes )
        {
            //handle subordinating relationships. Complements become modal SLINKs.
            for( AnansiRelationship rel : graph.getRelationships(
                    eventNode,
                    RelationshipType.EventRelation,
                    Direction.Outgoing) )
            {
                AnansiNode relatedEventNode = graph.getNode( rel.getEndNodeId() ) ;
                
                // Skips a relationship for which getNode returns null for the end node.
                if( relatedEventNode == null ) continue ;
                
                Enum<?> relType = rel.getRelType() ;
                
                if( TRACE ) LOG.trace( "\t" + "Found a " + rel.getRelType() + " rel to event " + relatedEventNode );
                
                // Relation types from other enums, such as temporal or aspectual ones, are handled
                // by buildTemporalLinks and buildAspectualLinks.
                if( relType instanceof SubordinateRelationship )
                {
                    SubordinateRelationship subordinateRelType = (SubordinateRelationship) relType ;

                    switch( subordinateRelType )
                    {
                        case Complement:

                            AnansiNode sourceNode = getLeadTimeMlNode( eventNode ) ;
                            AnansiNode targetNode = getLeadTimeMlNode( relatedEventNode ) ;
                            
                            buildSlink( sourceNode, targetNode, SubordinateRelationship.Modal ) ;
                            
                            if( TRACE ) LOG.trace( "Built a modal slink for complement rel between " +
                               sourceNode + " and " + targetNode);
                            
                            break ;

                        default:
                            break ;
                    }
                }
            }
        }
    }
    
    /**
     * Adds ALINKs in three passes. The first links each aspectual TimeML event to the event it
     * aspects. The second links each effective aspectual TimeML event to any nominal event
     * arguments of its linguistic event. The third links the lead TimeML nodes of linguistic
     * events joined by an EventRelation whose type is an Aspect. graphTimeml runs this before
     * buildStructuralRelations, so these pairs are taken before any SLINK can claim them.
     */
    private void buildAspectualLinks( )
    {
        if( DEBUG ) LOG.debug( "Building aspectual links..." ) ;

        ArrayList<AnansiNode> timeMlNodes = graph.getNodes( NodeType.TimeMLEvent ) ;
        
        for( AnansiNode timeMlNode : timeMlNodes )
        {
            if( TRACE ) LOG.trace( "Checking on timeml event " + timeMlNode );

            //create alinks for any aspectual assignments
            if( timeMlNode.hasProperty( Property.EventAspect ) )
            {
                if( TRACE ) LOG.trace( "\t" + "This is an aspectual event, does it affect anything?" );
                
                AnansiNode aspectedTimeMlEvent = getAspectedEvent( timeMlNode ) ;
                
                if( aspectedTimeMlEvent != null )
                {
                    // The stored EventAspect name becomes the ALINK's RelType through
                    // Aspect.valueOf.
                    Aspect aspect = Aspect.valueOf( timeMlNode.getProperty( Property.EventAspect ).toString() ) ;

                    buildAlink(
                            timeMlNode,
                            aspectedTimeMlEvent,
                            aspect ) ;

                    if( TRACE ) LOG.trace( "\t" + "Aspectual " + aspect + " link to aspected timeml event " + aspectedTimeMlEvent );
                }
            }
        }
        
        //check for nominal events
        for( AnansiNode timeMlNode : graph.getNodes( NodeType.TimeMLEvent ) )
        {
            // Mirrors the nominal-argument pass in buildStructuralRelations, but only for
            // aspectual events, and it produces an ALINK of the event's aspect instead of an
            // SLINK.
            if( isEffectiveEvent( timeMlNode ) && timeMlNode.hasProperty( Property.EventAspect ) )
            {
                if( TRACE ) LOG.trace( "\t" + "Checking for nominal event argument on " + timeMlNode );
                
                AnansiNode linguisticEvent = graph.getNode(
                        graph.getFirstRelationship(
                                timeMlNode, 
                                RelationshipType.ComponentOf,
                                Direction.Outgoing).getEndNodeId() ) ;
                
                if( TRACE ) LOG.trace( "\t\t" + "Linguistic event is " + linguisticEvent );
                
                for( AnansiRelationship rel : graph.getRelationships(linguisticEvent,
                        RelationshipType.SemanticRole, Direction.Incoming, NodeType.LinguisticEvent))
                {
                    AnansiNode nominalEvent = graph.getNode( rel.getStartNodeId() ) ;
                    
                    if( nominalEvent.hasProperty( Property.VerbTime ) &&
                        nominalEvent.getProperty(Property.VerbTime).toString().equals(VerbTime.Nominal.name()))
                    {
                        if( TRACE ) LOG.trace( "\t\t" + "Nominal event argument found: " + nominalEvent );
                        
                        //get the effective timeml event for this nominal event.
                        AnansiNode nominalTimeMlEvent = null ;
                        
                        if( graph.hasRelationship(
                                nominalEvent, 
                                RelationshipType.EventPredicate,
                                Direction.Incoming,
                                NodeType.LinguisticSubEvent ) )
                        {   
                            for( AnansiRelationship r : graph.getRelationships(
                                    nominalEvent,
                                    RelationshipType.EventPredicate,
                                    Direction.Incoming,
                                    NodeType.LinguisticSubEvent ) )
                            {
                                if( r.hasProperty( Property.Effective ) )
                                {
                                    nominalTimeMlEvent = graph.getNode(
                                            graph.getFirstRelationship(
                                                    graph.getNode( r.getStartNodeId() ),
                                                    RelationshipType.InstanceOf,
                                                    Direction.Incoming,
                                                    NodeType.TimeMLEvent).getStartNodeId() ) ;
                                    
				    //found the effective event now break out of r rel loop
                                    break ;
                                }
                            }
                        }
                        else
                        {
                            nominalTimeMlEvent = graph.getNode(
                                    graph.getFirstRelationship(
                                            nominalEvent,
                                            RelationshipType.InstanceOf,
                                            Direction.Incoming,
                                            NodeType.TimeMLEvent).getStartNodeId() ) ;
                        }
                        
                        if( TRACE ) LOG.trace( "\t\t" + "Nominal event timeml event: " + nominalTimeMlEvent );
                        
                        Aspect aspect = Aspect.valueOf(
                                timeMlNode.getProperty( Property.EventAspect ).toString() ) ;
                        
                        // A null nominalTimeMlEvent makes buildAlink return -1 without adding a
                        // link.
                        buildAlink(timeMlNode, nominalTimeMlEvent, aspect);
                        
                        if( TRACE ) LOG.trace( "\t" + "Nominal event " + nominalEvent + " is an argument of " + linguisticEvent +
                                ". Marking a factive." );
                    }
                }
            }
        }
        
        ArrayList<AnansiNode> eventNodes = graph.getNodes( NodeType.LinguisticEvent ) ;

        for( AnansiNode eventNode : eventNodes )
        {
            if( TRACE ) LOG.trace( "Checking " + eventNode + " for aspectual links..." ) ;            
            
            //aspectual event relations become ALINKs between the lead timeml events
            for( AnansiRelationship rel : graph.getRelationships(
                    eventNode,
                    RelationshipType.EventRelation,
                    Direction.Outgoing) )
            {
                AnansiNode relatedEventNode = graph.getNode( rel.getEndNodeId() ) ;
                
                Enum<?> relType = rel.getRelType() ;
                
                if( TRACE ) LOG.trace( "\t" + "Found a " + relType + " rel to event " + relatedEventNode );
                
                // Only relation types that are Aspect constants become ALINKs, and both ends go
                // through getLeadTimeMlNode.
                if( relType instanceof Aspect )
                {
                    Aspect aspectualRelType = (Aspect) relType ;
                    
                    buildAlink(
                            getLeadTimeMlNode( eventNode ),
                            getLeadTimeMlNode( relatedEventNode ),
                            aspectualRelType) ;
                }
            }
        }
    }

    /**
     * Adds TLINKs. First, each TimeMLEvent with a present VerbTime is IS_INCLUDED in TREF and each
     * future one is AFTER it. Then, for each linguistic event in natural order, links come from
     * OccursOn temporals, state and topic roles, causes, reports and perceptions, nominal
     * arguments, conditionals, temporal EventRelations, shared arguments and temporal sub-events.
     * buildTlink keeps only the first link per pair, so a pair matched by several rules gets the
     * type of the earliest rule in this order.
     */
    private void buildTemporalLinks() {
        if (DEBUG) {
            LOG.debug("Linking events to tref...");
        }

        AnansiNode trefNode = null;
        // TREF is found by exact Text match. If none is found, trefNode stays null and
        // buildTlink's null check skips the TREF links below.
        for (AnansiNode node : this.graph.getNodes(NodeType.TimeMLTemporal)) {
            if (node.getText().equals("TREF")) {
                trefNode = node;
                break;
            }
        }

        //First find the TimeML events and link them as present/future to TREF.
        ArrayList<AnansiNode> timeEventNodes = this.graph.getNodes(NodeType.TimeMLEvent);
        Collections.sort(timeEventNodes);
        for (AnansiNode timeEventNode : timeEventNodes) {
            //If the timeML event is "current", tlink it to TREF.
            if (Annotations.VerbTime.isPresent(timeEventNode)) {
                if (TRACE) {
                    LOG.trace("\tFound present verbTime on event " + timeEventNode);
                }
                buildTlink(timeEventNode, trefNode, TemporalRelationship.IS_INCLUDED);
            }
            //If the timeML event is future, tlink it to TREF.
            if (Annotations.VerbTime.isFuture(timeEventNode)) {
                if (TRACE) {
                    LOG.trace("\tFound future verbTime on event " + timeEventNode);
                }
                buildTlink(timeEventNode, trefNode, TemporalRelationship.AFTER);
            }
        }

        if (DEBUG) {
            LOG.debug("Building temporal links...");
        }
        ArrayList<AnansiNode> eventNodes = this.graph.getNodes(NodeType.LinguisticEvent);
        Collections.sort(eventNodes);
        for (AnansiNode eventNode : eventNodes) {
            if (TRACE) {
                LOG.trace("Working on linguistic event node " + eventNode);
            }
            // eventOrdinal is the position of the event's VerbTime in declaration order, or -1
            // without one. It is used only by the shared-argument check near the end.
            int eventOrdinal = eventNode.hasProperty(Property.VerbTime)
                    ? Annotations.VerbTime.valueOf(eventNode.getProperty(Property.VerbTime).toString()).ordinal()
                    : -1;

            //First, look for temporal markers and try to tlink to those.
            for (AnansiRelationship rel : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.OccursOn, Direction.Outgoing)) {
                AnansiNode temporalNode = this.graph.getNode(rel.getEndNodeId());
                //Skip over any temporal markers linked directly to a data source.
                if (this.graph.hasRelationship(temporalNode, GraphSchema.RelationshipType.OccursOn, Direction.Incoming, NodeType.DataSource)) {
                    continue;
                }
                if (TRACE) {
                    LOG.trace("\tThis event has temporal " + temporalNode + " " + temporalNode.getNamedEntity());
                }
                // The temporal must already have a TimeML node from initializeTimeMlGraph, found
                // through its first incoming InstanceOf.
                AnansiNode timeMlTemporalNode = this.graph.getNode(this.graph.getFirstRelationship(temporalNode, GraphSchema.RelationshipType.InstanceOf, Direction.Incoming).getStartNodeId());
                if (TRACE) {
                    LOG.trace("\tThat's TimeML Temporal " + timeMlTemporalNode);
                }
                //Find a TimeML node to connect for this event.
                AnansiNode leadNode = getLeadTimeMlNode(eventNode);
                if (TRACE) {
                    LOG.trace("\tFound lead time ml node for linguistic event as " + leadNode);
                }
                // An OccursOn that has a relation type keeps it as the TLINK type, and the cast
                // expects a TemporalRelationship. Without a type, an aspectual lead node takes
                // DURING, ENDED_BY or BEGUN_BY from its aspect, and any other node defaults to
                // IS_INCLUDED.
                Enum relType = rel.getRelType();
                if (relType != null) {
                    buildTlink(leadNode, timeMlTemporalNode, (TemporalRelationship) relType);
                    if (TRACE) {
                        LOG.trace("Building tlink because the rel type is " + relType);
                    }
                } else {
                    if (leadNode.hasProperty(Property.EventAspect)) {
                        // Only the five aspect values listed produce a link in this switch.
                        switch (EventAspect.Aspect.valueOf(leadNode.getProperty(Property.EventAspect).toString())) {
                            case Continuation:
                            case Reinitiation:
                                if (TRACE) {
                                    LOG.trace("\tThis is a continuation/reinitiation, so during tlink!");
                                }
                                buildTlink(leadNode, timeMlTemporalNode, TemporalRelationship.DURING);
                                break;
                            case Culmination:
                            case Termination:
                                if (TRACE) {
                                    LOG.trace("\tThis is a termination/culmination, so ends by tlink!");
                                }
                                buildTlink(leadNode, timeMlTemporalNode, TemporalRelationship.ENDED_BY);
                                break;
                            case Initiation:
                                if (TRACE) {
                                    LOG.trace("\tThis is a initiation, so starts by tlink!");
                                }
                                buildTlink(leadNode, timeMlTemporalNode, TemporalRelationship.BEGUN_BY);
                                break;
                        }
                    } else {
                        if (TRACE) {
                            LOG.trace("\tThere is no rel type here. Defaulting to IS_INCLUDED for now!");
                        }
                        //Build a tlink if we can.
                        buildTlink(leadNode, timeMlTemporalNode, TemporalRelationship.IS_INCLUDED);
                    }
                }
            }

            //If this event is a state, tlink it as simultaneous with the first event
            //that takes it as a semantic role.
            if (eventNode.hasProperty(Property.State)) {
                // Only the first LinguisticEvent that takes this state as a role is linked
                // SIMULTANEOUS; the loop breaks after it.
                for (AnansiRelationship r : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.SemanticRole, Direction.Incoming, NodeType.LinguisticEvent)) {
                    AnansiNode topic = this.graph.getNode(r.getStartNodeId());
                    if (TRACE) {
                        LOG.trace("\tEvent is a state and has a topic " + topic);
                    }
                    buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(topic), TemporalRelationship.SIMULTANEOUS);
                    break;
                }
            }

            //If the event has a topic argument, build a simultaneous tlink to it. First search for it.
            for (AnansiRelationship r : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.SemanticRole, Direction.Outgoing)) {
                // Only the first outgoing role whose SemanticCategory is Topic is used. The
                // property is read on each outgoing role as it is tested.
                if (!r.getProperty(Property.SemanticCategory).toString().equals(Annotations.SemanticCategory.Topic.name())) {
                    continue;
                }
                AnansiNode state = this.graph.getNode(r.getEndNodeId());
                if (TRACE) {
                    LOG.trace("\tEvent is a topic and has a state" + state);
                }
                buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(state), TemporalRelationship.SIMULTANEOUS);
                break;
            }

            //A causing event comes before the event it causes.
            if (this.graph.hasRelationship(eventNode, GraphSchema.RelationshipType.Cause, Direction.Both)) {
                // Only the first Cause relationship in either direction is used. Its start, the
                // causing event, is always placed BEFORE its end, whichever side eventNode is on.
                AnansiRelationship rel = this.graph.getFirstRelationship(eventNode, GraphSchema.RelationshipType.Cause, Direction.Both);
                AnansiNode refEventNode = rel.getStartNodeId() == eventNode.getId()
                        ? this.graph.getNode(rel.getEndNodeId())
                        : this.graph.getNode(rel.getStartNodeId());
                if (rel.getStartNodeId() == eventNode.getId()) {
                    buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(refEventNode), TemporalRelationship.BEFORE);
                    if (TRACE) {
                        LOG.trace("\tCausative event " + eventNode + " comes before caused event " + refEventNode);
                    }
                } else {
                    buildTlink(getLeadTimeMlNode(refEventNode), getLeadTimeMlNode(eventNode), TemporalRelationship.BEFORE);
                    if (TRACE) {
                        LOG.trace("\tCausative event " + refEventNode + " comes before caused event " + eventNode);
                    }
                }
            }

            //Handle events that are reports or perceptions.
            for (AnansiRelationship rel : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.EventRelation, Direction.Both)) {
                // For Report, the relation's start is the reporting event and its end the reported
                // one. The reported event's lead is placed BEFORE the reporting event's lead in
                // both branches.
                if (rel.getRelType() == SubordinateRelationship.Report) {
                    AnansiNode refEventNode = this.graph.getNode(rel.getOtherNodeId(eventNode));
                    if (rel.getStartNodeId() == eventNode.getId()) {
                        buildTlink(getLeadTimeMlNode(refEventNode), getLeadTimeMlNode(eventNode), TemporalRelationship.BEFORE);
                        if (TRACE) {
                            LOG.trace("\tReported event " + eventNode + " comes before reporting event " + refEventNode);
                        }
                    } else {
                        buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(refEventNode), TemporalRelationship.BEFORE);
                        if (TRACE) {
                            LOG.trace("\tReported event " + refEventNode + " comes before reporting event " + eventNode);
                        }
                    }
                } else if (rel.getRelType() == SubordinateRelationship.Perception) {
                    // For Perception, the relation's start is the perceptual event and its end the
                    // perceived one. With both VerbTimes known several rules below can fire, but
                    // buildTlink keeps only the first one for the pair, and a SIMULTANEOUS link is
                    // always attempted last.
                    AnansiNode refEventNode = this.graph.getNode(rel.getOtherNodeId(eventNode));
                    AnansiNode perceptualEvent = rel.getStartNodeId() == eventNode.getId() ? eventNode : refEventNode;
                    AnansiNode perceivedEvent = rel.getStartNodeId() == eventNode.getId() ? refEventNode : eventNode;
                    VerbTime perceptualVerbTime = perceptualEvent.hasProperty(Property.VerbTime)
                            ? VerbTime.valueOf(perceptualEvent.getProperty(Property.VerbTime).toString())
                            : null;
                    VerbTime perceivedVerbTime = perceivedEvent.hasProperty(Property.VerbTime)
                            ? VerbTime.valueOf(perceivedEvent.getProperty(Property.VerbTime).toString())
                            : null;
                    if ((perceptualVerbTime != null) && (perceivedVerbTime != null)) {
                        if (TRACE) {
                            LOG.trace("\tPerceptual is " + perceptualVerbTime + " and perceived is " + perceivedVerbTime);
                        }
                        int perceptualOrdinal = perceptualVerbTime.ordinal();
                        int perceivedOrdinal = perceivedVerbTime.ordinal();
                        // Worked case: an Infinitive perceived event adds SIMULTANEOUS first, and
                        // every later rule for the same pair is then refused.
                        if (perceivedOrdinal == VerbTime.Infinitive.ordinal()) {
                            //If the perceived verb is infinitive, we'll treat them as simultaneous.
                            buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(refEventNode), TemporalRelationship.SIMULTANEOUS);
                            if (TRACE) {
                                LOG.trace("\tTreating these as simultaneous since perceived is infinitive.");
                            }
                        }
                        // Ordinals follow VerbTime declaration order. This rule and the plain
                        // ordinal comparison below can both give AFTER for the same pair;
                        // buildTlink reduces that to one link.
                        if ((perceptualOrdinal <= VerbTime.Present.ordinal()) && perceptualOrdinal > perceivedOrdinal) {
                            //If the perception verb is at most present and ranks above the perceived verb, perceptual is after perceived.
                            if (TRACE) {
                                LOG.trace("\tTreating perceptual as after perceived.");
                            }
                            buildTlink(getLeadTimeMlNode(perceptualEvent), getLeadTimeMlNode(perceivedEvent), TemporalRelationship.AFTER);
                        }
                        if ((perceptualOrdinal > VerbTime.ContinuousPresent.ordinal()) && (perceivedOrdinal >= VerbTime.Present.ordinal())) {
                            //If the perceived verb is present or later, and the perception verb ranks above continuous present, they are simultaneous.
                            if (TRACE) {
                                LOG.trace("\tTreating these as simultaneous since perceived is non-past and perceptual is present or later.");
                            }
                            buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(refEventNode), TemporalRelationship.SIMULTANEOUS);
                        }
                        if (perceptualVerbTime.ordinal() < perceivedVerbTime.ordinal()) {
                            if (TRACE) {
                                LOG.trace("\tPerceptual before perceived.");
                            }
                            buildTlink(getLeadTimeMlNode(perceptualEvent), getLeadTimeMlNode(perceivedEvent), TemporalRelationship.BEFORE);
                        } else if (perceptualVerbTime.ordinal() > perceivedVerbTime.ordinal()) {
                            if (TRACE) {
                                LOG.trace("\tPerceptual after perceived.");
                            }
                            buildTlink(getLeadTimeMlNode(perceptualEvent), getLeadTimeMlNode(perceivedEvent), TemporalRelationship.AFTER);
                        }
                    }
                    // When a VerbTime is missing, or when none of the rules above fired, this call
                    // makes the pair SIMULTANEOUS; otherwise the earlier link stands and this one
                    // is refused.
                    buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(refEventNode), TemporalRelationship.SIMULTANEOUS);
                    if (TRACE) {
                        LOG.trace("\tPerceived event " + refEventNode + " is simultaneous with perceptual event " + eventNode);
                    }
                }
            }

            //If the event is not aspectual and has an argument that is a nominal event, tlink the nominal event to it.
            //Only the first such argument is used.
            if (!eventNode.hasProperty(Property.EventAspect)) {
                // The outer loop is labelled so that breaking out of the inner loop ends the whole
                // search.
                argumentSearch:
                for (AnansiRelationship rel : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.SemanticRole, Direction.Incoming)) {
                    AnansiNode argument = this.graph.getNode(rel.getStartNodeId());
                    // A role source counts as a nominal argument when a VerbalNoun points at it by
                    // EventPredicate. The verbal noun's own outgoing EventPredicate then names the
                    // nominal event.
                    for (AnansiRelationship aRel : this.graph.getRelationships(argument, GraphSchema.RelationshipType.EventPredicate, Direction.Incoming, NodeType.VerbalNoun)) {
                        AnansiNode verbalNoun = this.graph.getNode(aRel.getStartNodeId());
                        if (TRACE) {
                            LOG.trace("\tThis event has a nominal event " + verbalNoun + " as an argument!");
                        }
                        AnansiNode nominalEvent = this.graph.getNode(this.graph.getFirstRelationship(verbalNoun, GraphSchema.RelationshipType.EventPredicate, Direction.Outgoing).getEndNodeId());
                        if (TRACE) {
                            LOG.trace("\tThe nominal event is " + nominalEvent);
                        }
                        //Determine the temporal relationship.
                        if (nominalEvent.hasProperty(Property.TemporalOffset)) {
                            // The nominal event's TemporalOffset orders it against this event:
                            // Later gives AFTER, Current gives INCLUDES and Earlier gives BEFORE.
                            // Without an offset, INCLUDES is used.
                            switch (Offset.valueOf(nominalEvent.getProperty(Property.TemporalOffset).toString())) {
                                case Later:
                                    buildTlink(getLeadTimeMlNode(nominalEvent), getLeadTimeMlNode(eventNode), TemporalRelationship.AFTER);
                                    break;
                                case Current:
                                    buildTlink(getLeadTimeMlNode(nominalEvent), getLeadTimeMlNode(eventNode), TemporalRelationship.INCLUDES);
                                    break;
                                case Earlier:
                                    buildTlink(getLeadTimeMlNode(nominalEvent), getLeadTimeMlNode(eventNode), TemporalRelationship.BEFORE);
                                    break;
                            }
                            if (TRACE) {
                                LOG.trace("Built tlink because of temporal offset");
                            }
                        } else {
                            buildTlink(getLeadTimeMlNode(nominalEvent), getLeadTimeMlNode(eventNode), TemporalRelationship.INCLUDES);
                            if (TRACE) {
                                LOG.trace("Build tlink because no temporal offset!");
                            }
                        }
                        break argumentSearch;
                    }
                }
            }

            //Build conditional tlinks.
            if (eventNode.hasProperty(Property.EventAntecedent)) {
                AnansiNode conditionalEvent = null;
                // The antecedent's first outgoing Conditional EventRelation gives the consequent.
                // The TLINK always runs from antecedent to consequent.
                for (AnansiRelationship rel : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.EventRelation, Direction.Outgoing)) {
                    if (rel.getRelType() == SubordinateRelationship.Conditional) {
                        conditionalEvent = this.graph.getNode(rel.getEndNodeId());
                        break;
                    }
                }
                if (conditionalEvent != null) {
                    VerbTime antecedentVerbTime = eventNode.hasProperty(Property.VerbTime)
                            ? VerbTime.valueOf(eventNode.getProperty(Property.VerbTime).toString())
                            : null;
                    VerbTime consequentVerbTime = conditionalEvent.hasProperty(Property.VerbTime)
                            ? VerbTime.valueOf(conditionalEvent.getProperty(Property.VerbTime).toString())
                            : null;
                    if ((antecedentVerbTime != null) && (consequentVerbTime != null)) {
                        if (TRACE) {
                            LOG.trace("\tAntecedent is " + antecedentVerbTime + " and consequent is " + consequentVerbTime);
                        }
                        // When both VerbTimes lie in the range Present through ContinuousPresent
                        // by declaration order, the link is INCLUDES. Otherwise the lower ordinal
                        // is BEFORE the higher, and equal ordinals outside that range give no
                        // link.
                        if ((antecedentVerbTime.ordinal() >= VerbTime.Present.ordinal())
                                && (antecedentVerbTime.ordinal() <= VerbTime.ContinuousPresent.ordinal())
                                && (consequentVerbTime.ordinal() >= VerbTime.Present.ordinal())
                                && (consequentVerbTime.ordinal() <= VerbTime.ContinuousPresent.ordinal())) {
                            buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(conditionalEvent), TemporalRelationship.INCLUDES);
                            if (TRACE) {
                                LOG.trace("\tTreating them as both present.");
                            }
                        } else if (antecedentVerbTime.ordinal() < consequentVerbTime.ordinal()) {
                            buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(conditionalEvent), TemporalRelationship.BEFORE);
                            if (TRACE) {
                                LOG.trace("\tAntecedent before consequent.");
                            }
                        } else if (antecedentVerbTime.ordinal() > consequentVerbTime.ordinal()) {
                            buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(conditionalEvent), TemporalRelationship.AFTER);
                            if (TRACE) {
                                LOG.trace("\tAntecedent after consequent.");
                            }
                        }
                    }
                }
            }

            //Build tlinks based on temporal relationships.
            for (AnansiRelationship rel : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.EventRelation, Direction.Outgoing)) {
                AnansiNode relatedEventNode = this.graph.getNode(rel.getEndNodeId());
                Enum relType = rel.getRelType();
                if (TRACE) {
                    LOG.trace("\tFound a " + relType + " rel to event " + relatedEventNode);
                }
                // Temporal EventRelations are copied as TLINKs between lead nodes, but a pair
                // where both events carry at least one date is skipped.
                if (relType instanceof TemporalRelationship) {
                    //Only tlink when at least one of the two events has neither a start nor an end date.
                    if ((!eventNode.hasProperty(Property.StartDate) && !eventNode.hasProperty(Property.EndDate))
                            || (!relatedEventNode.hasProperty(Property.StartDate) && !relatedEventNode.hasProperty(Property.EndDate))) {
                        buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(relatedEventNode), (TemporalRelationship) relType);
                        if (TRACE) {
                            LOG.trace("I am tlinking based on rel " + relType);
                        }
                    }
                }
            }

            //Now check for filler argument sharing to see if there is an argument in this event that occurs in other events.
            if (eventNode.hasProperty(Property.VerbTime)) {
                if (TRACE) {
                    LOG.trace("\tThis has a verb time " + eventNode.getProperty(Property.VerbTime) + ", let's check if there is a semantic role shared with another event?");
                }
                for (AnansiRelationship rel : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.SemanticRole, Direction.Incoming)) {
                    AnansiNode argument = this.graph.getNode(rel.getStartNodeId());
                    if (TRACE) {
                        LOG.trace("\tHere's an argument " + argument);
                    }
                    // eventCount counts every event the argument fills a role for, this one
                    // included, so fewer than two means there is nothing to compare.
                    int eventCount = this.graph.getRelationships(argument, GraphSchema.RelationshipType.SemanticRole, Direction.Outgoing).size();
                    if (eventCount < 2) {
                        if (TRACE) {
                            LOG.trace("\t\tThis arg is only on this event.");
                        }
                        continue;
                    }
                    if (TRACE) {
                        LOG.trace("\tEvent argument " + argument + " appears on multiple events.");
                    }
                    //Event arguments occur at least once more.
                    for (AnansiRelationship aRel : this.graph.getRelationships(argument, GraphSchema.RelationshipType.SemanticRole, Direction.Outgoing)) {
                        if (aRel.getEndNodeId() == eventNode.getId()) {
                            continue;
                        }
                        AnansiNode refEvent = this.graph.getNode(aRel.getEndNodeId());
                        if (!refEvent.hasProperty(Property.VerbTime)) {
                            continue;
                        }
                        int refEventOrdinal = VerbTime.valueOf(refEvent.getProperty(Property.VerbTime).toString()).ordinal();
                        if (TRACE) {
                            LOG.trace("\tEvent node " + eventNode + " has a VerbTime ordinal " + eventOrdinal + " while reference event " + refEvent + " has a verbtime ordinal of " + refEventOrdinal);
                        }
                        // The event with the higher VerbTime ordinal is placed AFTER the other.
                        // With this event at ordinal 2 and the other at 4, the other is AFTER this
                        // one. Equal ordinals give no link.
                        if (refEventOrdinal > eventOrdinal) {
                            if (TRACE) {
                                LOG.trace("\tI think the reference event happened after the event.");
                            }
                            buildTlink(getLeadTimeMlNode(refEvent), getLeadTimeMlNode(eventNode), TemporalRelationship.AFTER);
                        } else if (refEventOrdinal < eventOrdinal) {
                            if (TRACE) {
                                LOG.trace("\tI think the reference event happened before the event.");
                            }
                            buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(refEvent), TemporalRelationship.AFTER);
                        }
                    }
                }
            }

            //Finally, tlink the temporal and tempered subevents of temporal events as simultaneous.
            if (eventNode.hasProperty(Property.EventTemporal)) {
                if (TRACE) {
                    LOG.trace("\tThis is a temporal event!");
                }
                AnansiNode temporalNode = null;
                AnansiNode temperedNode = null;
                // Each incoming sub-event predicate is sorted by its Predicate property. The
                // Temporal one becomes temporalNode and any other becomes temperedNode; when
                // several fit, the last one seen is kept.
                for (AnansiRelationship rel : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.EventPredicate, Direction.Incoming, NodeType.LinguisticSubEvent)) {
                    Predicate predicate = Predicate.valueOf(rel.getProperty(Property.Predicate).toString());
                    switch (predicate) {
                        case Temporal:
                            temporalNode = this.graph.getNode(rel.getStartNodeId());
                            break;
                        default:
                            temperedNode = this.graph.getNode(rel.getStartNodeId());
                            break;
                    }
                }
                if (temporalNode != null && temperedNode != null) {
                    buildTlink(getLeadTimeMlNode(temporalNode), getLeadTimeMlNode(temperedNode), TemporalRelationship.SIMULTANEOUS);
                    if (TRACE) {
                        LOG.trace("\tConnecting as simultaneous: " + temporalNode + " and " + temperedNode);
                    }
                }
            }
        }
    }

    
    
    

    
    /**
     * Relates dated TimeML temporals to one another. Each non-SET temporal with dates is compared
     * with every other dated non-SET temporal, sorted into equal, subsuming, before or after, and
     * linked once: SIMULTANEOUS with the first equal one, else INCLUDES from the tightest
     * subsumer, else AFTER the nearest earlier and BEFORE the nearest later one. Undated temporals
     * whose value starts with REF_ go BEFORE TREF. A second pass orders pairs with identical dates
     * and prunes their conflicting links.
     */
    private void literalDateGraphing()
    {
        if(DEBUG)
            LOG.debug("Connecting timeml temporals to each other via date literals...");

        ArrayList<AnansiNode> timeMlTemporalNodes = graph.getNodes(GraphSchema.NodeType.TimeMLTemporal);
        ArrayList<AnansiNode> before = new ArrayList<>();
        ArrayList<AnansiNode> subsume = new ArrayList<>();
        ArrayList<AnansiNode> overlap = new ArrayList<>();
        ArrayList<AnansiNode> after = new ArrayList<>();
        ArrayList<AnansiNode> equal = new ArrayList<>();

        //lets find tref!
        AnansiNode tref = null;
        // Here TREF is matched ignoring case, while buildTemporalLinks and the cleanup pass below
        // match its text exactly.
        for(AnansiNode timeMlTemporalNode:timeMlTemporalNodes)
            if(timeMlTemporalNode.getText().equalsIgnoreCase("TREF"))
            {
                tref = timeMlTemporalNode;
                break;
            }

        for(AnansiNode timeMlTemporalNode:timeMlTemporalNodes)
        {
            //skip over set data
            if(timeMlTemporalNode.getProperty(GraphSchema.Property.type).toString().equals(Annotations.NamedEntity.SET.name()))
                continue;

            LocalDate startDate = (LocalDate) timeMlTemporalNode.getProperty(GraphSchema.Property.StartDate);
            LocalDate endDate = (LocalDate) timeMlTemporalNode.getProperty(GraphSchema.Property.EndDate);

            // TREF has both dates, so it is compared like any other dated temporal.
            if(startDate==null && endDate==null)
            {
                //no dates: only references get tied loosely to tref for now
                if(timeMlTemporalNode.hasProperty(GraphSchema.Property.value))
                {
                    if(TRACE)
                        LOG.trace(timeMlTemporalNode + " has no temporal resolution, we will just loosely connect it for now.");
                    String normalizedNer = timeMlTemporalNode.getProperty(GraphSchema.Property.value).toString();

                    if(TRACE)
                        LOG.trace("\tIts ner is " + normalizedNer);
                    //lets see if it references some event in the document..
                    if(normalizedNer.startsWith("REF_"))
                    {
                        if(TRACE)
                            LOG.trace("Its a reference to some established moment or event. I'll assume its before the TREF and thats it.");
                        buildTlink(timeMlTemporalNode, tref, GraphSchema.TemporalRelationship.BEFORE);
                    }

                }
                continue; //no date literal
            }

            if(TRACE)
                LOG.trace("Finding best TimeML temporals to attach " + timeMlTemporalNode + " " + timeMlTemporalNode.getProperty(GraphSchema.Property.value) + " to with start/end: " + startDate + "/" + endDate);

            equal.clear();
            before.clear();
            subsume.clear();
            overlap.clear();
            after.clear();

            for(AnansiNode refTimeMlTemporalNode:timeMlTemporalNodes)
            {
                if(refTimeMlTemporalNode.equals(timeMlTemporalNode))
                    continue; //skip ourselves.

                //skip over set data
                if(!refTimeMlTemporalNode.hasProperty(GraphSchema.Property.type))
                    continue;
                else if(refTimeMlTemporalNode.getProperty(GraphSchema.Property.type).toString().equals(Annotations.NamedEntity.SET.name()))
                    continue;

                LocalDate refStartDate = (LocalDate) refTimeMlTemporalNode.getProperty(GraphSchema.Property.StartDate);
                LocalDate refEndDate = (LocalDate) refTimeMlTemporalNode.getProperty(GraphSchema.Property.EndDate);

                if(refStartDate==null && refEndDate==null)
                    continue; //no date literal on this guy, skip.

                if(TRACE)
                    LOG.trace("\tTesting reference temporal " + refTimeMlTemporalNode + " with start/end: " + refStartDate + "/" + refEndDate);

                // Dates are half-open day ranges. A reference starting on or after this end date
                // is after it, and one ending on or before this start date is before it. Example:
                // this temporal runs from day 10 to 11; a reference from 11 to 12 is after, one
                // from 9 to 10 is before.
                if(refStartDate.isEqual(startDate) && refEndDate.isEqual(endDate))
                {
                    if(TRACE)
                        LOG.trace("\tReference temporal " + refTimeMlTemporalNode + " is equal to " + endDate);
                    //might be equal but if we have some offets applied we have to be careful....
                    TemporalExpressions.Offset offset = timeMlTemporalNode.hasProperty(GraphSchema.Property.TemporalOffset)?TemporalExpressions.Offset.valueOf(timeMlTemporalNode.getProperty(GraphSchema.Property.TemporalOffset).toString()):null;
                    TemporalExpressions.Offset refOffset = refTimeMlTemporalNode.hasProperty(GraphSchema.Property.TemporalOffset)?TemporalExpressions.Offset.valueOf(refTimeMlTemporalNode.getProperty(GraphSchema.Property.TemporalOffset).toString()):null;

                    // Equal dates are split by offset. An Earlier temporal against a non-Earlier
                    // reference puts the reference in after, a Later one against a non-Later
                    // reference puts it in before, and any other combination counts as equal.
                    if(offset==TemporalExpressions.Offset.Earlier && refOffset!=TemporalExpressions.Offset.Earlier)
                    {
                        if(TRACE)
                            LOG.trace("Temporal is offset earlier, so its before and ref is after!");
                        after.add(refTimeMlTemporalNode);
                    }
                    else if(offset==TemporalExpressions.Offset.Later && refOffset!=TemporalExpressions.Offset.Later)
                    {
                        if(TRACE)
                            LOG.trace("Temporal is offset later, so its after and ref is before!");
                        before.add(refTimeMlTemporalNode);
                    }
                    else
                        equal.add(refTimeMlTemporalNode);
                }
                else if(refStartDate.isAfter(endDate) || refStartDate.isEqual(endDate))
                {
                    if(TRACE)
                        LOG.trace("\tReference temporal " + refTimeMlTemporalNode + " starts on " + refStartDate + " which is after the end date of the event " + endDate);
                    after.add(refTimeMlTemporalNode);
                }
                else if(refEndDate.isBefore(startDate) || refEndDate.isEqual(startDate))
                {
                    if(TRACE)
                        LOG.trace("\tReference temporal " + refTimeMlTemporalNode + " ends on " + refEndDate + " which is before the start date of the event " + startDate);
                    before.add(refTimeMlTemporalNode);
                }
                //either the entire thing is swallowed
                else if((startDate.isEqual(refStartDate) && endDate.isBefore(refEndDate)) //either the ref swallows just the end
                 || (startDate.isAfter(refStartDate) && endDate.isEqual(refEndDate)) //or the ref swallows just the front
                 || (startDate.isAfter(refStartDate) && endDate.isBefore(refEndDate))) //or the ref swallows both
                {
                    if(TRACE)
                        LOG.trace("\tReference temporal " + refTimeMlTemporalNode + " subsumes the event");
                    subsume.add(refTimeMlTemporalNode);
                }
            }

            // A reference that only partly overlaps matches none of the tests above and goes into
            // no list.
            if(TRACE)
                LOG.trace("\tHere's the tally:\n\tBefores: " + before.size() + "\n\tOverlaps: " + overlap.size()
                            + "\n\tSubsumes: " + subsume.size() + "\n\tAfters: " + after.size());

            //now we check and see what we have...

            //sometimes theres ones thats just equal
            if(!equal.isEmpty())
            {
                //just link it to the first equal one as simultaneous for now
                if(TRACE)
                    LOG.trace("Since this is equal to another timeml temporal i will just set it simultaneous for now.");
                // Only the first equal reference is linked, from that reference to this temporal.
                buildTlink(equal.get(0), timeMlTemporalNode, GraphSchema.TemporalRelationship.SIMULTANEOUS);
            }
            //ok, time to subsume
            else if(!subsume.isEmpty())
            {
                // A single subsumer INCLUDES this temporal directly.
                if(subsume.size()==1)
                {
                    if(TRACE)
                        LOG.trace("\tThere is only one subsuming event so linking " + timeMlTemporalNode + " to " + subsume.get(0));
                    buildTlink(subsume.get(0), timeMlTemporalNode, GraphSchema.TemporalRelationship.INCLUDES);
                }
                else
                {
                    AnansiNode maxSubsumingNode = null;
                    double bestOverlap = 0; //between 0 and 1

                    // Durations are seconds between midnights, so one day is 86400. The subsumer
                    // with the highest ratio of this duration to its own wins, which is the
                    // shortest one; for a zero-length temporal the inverse of the reference
                    // duration is used instead. Example: a 1-day temporal inside 30-day and
                    // 365-day references scores 1/30 against 1/365, so the 30-day reference is
                    // chosen.
                    double duration = endDate.toEpochSecond(LocalTime.MIDNIGHT, ZoneOffset.UTC) - startDate.toEpochSecond(LocalTime.MIDNIGHT, ZoneOffset.UTC);

                    if(TRACE)
                        LOG.trace("\tThere are multiple subsumes, finding max overlap with event duration over " + startDate + "/" + endDate + " of " + duration);

                    for(AnansiNode subsumingNode:subsume)
                    {
                        LocalDate refStartDate = (LocalDate) subsumingNode.getProperty(GraphSchema.Property.StartDate);
                        LocalDate refEndDate = (LocalDate) subsumingNode.getProperty(GraphSchema.Property.EndDate);

                        double ref = refEndDate.toEpochSecond(LocalTime.MIDNIGHT, ZoneOffset.UTC) - refStartDate.toEpochSecond(LocalTime.MIDNIGHT, ZoneOffset.UTC);

                        if(TRACE)
                            LOG.trace("\t\t" + subsumingNode + " over " + refStartDate + "/" + refEndDate + " has duration" + ref);

                        if(duration==0)
                        {
                            //if the event is a zero-length event then the shortest overlap gets priority using an inverse
                            if((1/ref)>bestOverlap)
                            {
                                maxSubsumingNode = subsumingNode;
                                bestOverlap = 1/ref;
                            }
                        }
                        else if(duration/ref>bestOverlap)
                        {
                            maxSubsumingNode = subsumingNode;
                            bestOverlap = duration/ref;
                        }
                    }
                    if(TRACE)
                        LOG.trace("\tThe max subsuming event to link from " + timeMlTemporalNode + " to "  + maxSubsumingNode + " with an overlap of " + bestOverlap);
                    buildTlink(maxSubsumingNode, timeMlTemporalNode, GraphSchema.TemporalRelationship.INCLUDES);

                }
            }
            else
            {
                //now if its possible to identify a before or after event
                if(before.size()==1)
                {
                    if(TRACE)
                        LOG.trace("\tThere is only one before event so linking " + timeMlTemporalNode + " to " + before.get(0));
                    buildTlink(timeMlTemporalNode, before.get(0), GraphSchema.TemporalRelationship.AFTER);
                }
                else if(before.size()>1)
                {
                    //ok, we'll find the one whos date is closest
                    LocalDate nearestBeforeDate = null;
                    AnansiNode nearestBeforeNode = null;
                    for(AnansiNode beforeNode:before)
                    {
                        LocalDate refEndDate = (LocalDate) beforeNode.getProperty(GraphSchema.Property.EndDate);
                        // The nearest earlier reference is the one whose end date has the fewest
                        // days to this start date. Ties keep the first one seen, since the test is
                        // strict.
                        if(nearestBeforeDate == null || ChronoUnit.DAYS.between(refEndDate, startDate) < ChronoUnit.DAYS.between(nearestBeforeDate, startDate))
                        {
                            nearestBeforeDate = refEndDate;
                            nearestBeforeNode = beforeNode;
                        }
                    }

                    //and now link with that one.
                    buildTlink(timeMlTemporalNode, nearestBeforeNode, GraphSchema.TemporalRelationship.AFTER);
                    if(TRACE)
                        LOG.trace("Closest before date from temporal is " + nearestBeforeDate + " from " + nearestBeforeNode);
                }

                // The after check runs whether or not a before link was made, so a temporal lying
                // between two others can get both an AFTER and a BEFORE link.
                if(after.size()==1)
                {
                    if(TRACE)
                        LOG.trace("\tThere is only one after event so linking " + timeMlTemporalNode + " to " + after.get(0));
                    buildTlink(timeMlTemporalNode, after.get(0), GraphSchema.TemporalRelationship.BEFORE);
                }
                else if(after.size()>1)
                {
                    //ok, we'll find the one whos date is closest
                    LocalDate nearestAfterDate = null;
                    AnansiNode nearestAfterNode = null;
                    for(AnansiNode afterNode:after)
                    {
                        LocalDate refStartDate = (LocalDate) afterNode.getProperty(GraphSchema.Property.StartDate);
                        // The nearest later reference is the one whose start date is the fewest
                        // days after this end date. Ties keep the first one seen.
                        if(nearestAfterDate == null || ChronoUnit.DAYS.between(endDate, refStartDate) < ChronoUnit.DAYS.between(endDate, nearestAfterDate) )
                        {
                            nearestAfterDate = refStartDate;
                            nearestAfterNode = afterNode;
                        }
                    }

                    //and now link with that one.
                    buildTlink(timeMlTemporalNode, nearestAfterNode, GraphSchema.TemporalRelationship.BEFORE);
                    if(TRACE)
                        LOG.trace("Closest after date from temporal is " + nearestAfterDate + " from " + nearestAfterNode);
                }
            }
        }

        //now clean up duplicates: scan each temporal with a date literal
        //and see if there's another one with the same dates...
        if(TRACE)
            LOG.trace("Looking for duplicate temporals...");
        // A node already handled as part of a pair is skipped as the outer node, so each duplicate
        // pair is worked from its first member; such a node can still come up again as a
        // reference.
        HashSet<AnansiNode> alreadyProcessedPairs = new HashSet<>();

        for(AnansiNode temporal:graph.getNodes(GraphSchema.NodeType.TimeMLTemporal))
        {
            //this one's a special case, we dont want it
            if(alreadyProcessedPairs.contains(temporal) || temporal.getText().equals("TREF"))
                continue;

            if(TRACE)
                LOG.trace("Scanning t-links on " + temporal + ":\n" + temporal.getProperties());

            LocalDate startDate = temporal.hasProperty(GraphSchema.Property.StartDate)?(LocalDate) temporal.getProperty(GraphSchema.Property.StartDate):null;
            LocalDate endDate = temporal.hasProperty(GraphSchema.Property.EndDate)?(LocalDate) temporal.getProperty(GraphSchema.Property.EndDate):null;

            if(startDate==null && endDate==null)
            {
                if(TRACE)
                    LOG.trace("\tNo date literals here!");
                continue; //wont have dates.
            }

            for(AnansiNode refTemporal:graph.getNodes(GraphSchema.NodeType.TimeMLTemporal))
            {
                //this one's a special case, we dont want it
                if(refTemporal.getText().equals("TREF") || refTemporal.equals(temporal))
                    continue;

                LocalDate refStartDate = refTemporal.hasProperty(GraphSchema.Property.StartDate)?(LocalDate) refTemporal.getProperty(GraphSchema.Property.StartDate):null;
                LocalDate refEndDate = refTemporal.hasProperty(GraphSchema.Property.EndDate)?(LocalDate) refTemporal.getProperty(GraphSchema.Property.EndDate):null;

                // Two temporals match when each date is equal or both are null. Since the outer
                // node has at least one date, a matching pair always shares that date.
                if((refStartDate!=null && refStartDate.isEqual(startDate)) || (refStartDate==null && startDate==null))
                {
                    if((refEndDate!=null && refEndDate.isEqual(endDate)) || (refEndDate==null && endDate==null))
                    {
                        if(TRACE)
                            LOG.trace("Temporal " + temporal + " and temporal " + refTemporal + " are the same.");

                        //ok, now the question is who's earlier?
                        //note that this is stupid hard if you have the same text
                        //for both

                        alreadyProcessedPairs.add(temporal);
                        alreadyProcessedPairs.add(refTemporal);

                        String timexText = temporal.hasProperty(GraphSchema.Property.value)?temporal.getProperty(GraphSchema.Property.value).toString():"";
                        // A missing offset counts as Current. Differing offsets are compared by
                        // enum declaration order, and equal offsets fall back to comparing the
                        // value strings lexically.
                        TemporalExpressions.Offset offset = temporal.hasProperty(GraphSchema.Property.TemporalOffset)?TemporalExpressions.Offset.valueOf(temporal.getProperty(GraphSchema.Property.TemporalOffset).toString()):TemporalExpressions.Offset.Current;

                        String refTimexText = refTemporal.hasProperty(GraphSchema.Property.value)?refTemporal.getProperty(GraphSchema.Property.value).toString():"";
                        TemporalExpressions.Offset refOffset = refTemporal.hasProperty(GraphSchema.Property.TemporalOffset)?TemporalExpressions.Offset.valueOf(refTemporal.getProperty(GraphSchema.Property.TemporalOffset).toString()):TemporalExpressions.Offset.Current;

                        int comparison = offset==refOffset?timexText.compareTo(refTimexText):offset.compareTo(refOffset);

                        // A negative comparison means the outer temporal is earlier. For each
                        // neighbour linked by TLINK to both temporals, one of the two links to it
                        // is deleted according to direction and type, and then the reference is
                        // linked AFTER the outer temporal.
                        if(comparison<0)
                        {
                            if(TRACE)
                                LOG.trace("\tOne is really earlier than the other: " + timexText + " < " + refTimexText);
                            //clean up start=start or end=end related tlinks.
                            refLinks:
                            for(AnansiRelationship refTRel:graph.getRelationships(refTemporal, GraphSchema.RelationshipType.TLINK, Direction.Both, GraphSchema.NodeType.TimeMLTemporal))
                            {
                                // continue refLinks moves on to the reference's next link once one
                                // conflict is resolved, so each reference link causes at most one
                                // deletion.
                                long refOtherNode = refTRel.getOtherNodeId(refTemporal);

                                for(AnansiRelationship tRel:graph.getRelationships(temporal, GraphSchema.RelationshipType.TLINK, Direction.Both, GraphSchema.NodeType.TimeMLTemporal))
                                {
                                    long otherNode = tRel.getOtherNodeId(temporal);

                                    //if both guys share the same other node we need to delete the less likely one..
                                    if(otherNode == refOtherNode)
                                    {
                                        if(TRACE)
                                            LOG.trace("\tNode " + otherNode + " is attached to both. Getting rid of wrong ones.");
                                        GraphSchema.TemporalRelationship relType = (GraphSchema.TemporalRelationship)tRel.getRelType();
                                        if(tRel.getStartNodeId()==temporal.getId())
                                        {
                                            // Worked case: if the outer temporal has BEFORE to a
                                            // shared neighbour N, the outer link is deleted and
                                            // the reference's link to N is kept; if it has AFTER
                                            // to N, the reference's link is deleted. Other
                                            // relation types delete nothing.
                                            switch (relType)
                                            {
                                                case BEFORE:
                                                case IBEFORE:
                                                    graph.deleteRelationship(tRel);
                                                    continue refLinks;
                                                case AFTER:
                                                case IAFTER:
                                                    graph.deleteRelationship(refTRel);
                                                    continue refLinks;
                                            }
                                        }
                                        else
                                        {
                                            switch (relType)
                                            {
                                                case AFTER:
                                                case IAFTER:
                                                    graph.deleteRelationship(tRel);
                                                    continue refLinks;
                                                case BEFORE:
                                                case IBEFORE:
                                                    graph.deleteRelationship(refTRel);
                                                    continue refLinks;
                                            }
                                        }
                                    }
                                }
                            }

                            // buildTlink refuses when the pair is already linked, for example by
                            // SIMULTANEOUS from the first pass, in which case this AFTER is not
                            // added.
                            buildTlink(refTemporal, temporal, GraphSchema.TemporalRelationship.AFTER);
                            if(TRACE)
                                LOG.trace("OK tlinked as an AFTER!");
                        }
                        //if comparison = 0 then they're the same miss.
                        else if(comparison==0)
                        {
                            if(TRACE)
                                LOG.trace("\tThese are the same timex text.  I will mark them simultaneous and clean up tlinks.");

                            //if equal then drop the ref's tlinks to shared nodes and set it simultaneous.
                            for(AnansiRelationship refTRel:graph.getRelationships(refTemporal, GraphSchema.RelationshipType.TLINK, Direction.Both, GraphSchema.NodeType.TimeMLTemporal))
                            {
                                // With equal offsets and equal text, the reference loses every
                                // TLINK to a neighbour it shares with the outer temporal, and then
                                // the two are linked SIMULTANEOUS.
                                long refOtherNode = refTRel.getStartNodeId()==refTemporal.getId()?refTRel.getEndNodeId():refTRel.getStartNodeId();

                                for(AnansiRelationship tRel:graph.getRelationships(temporal, GraphSchema.RelationshipType.TLINK, Direction.Both, GraphSchema.NodeType.TimeMLTemporal))
                                {
                                    long otherNode = tRel.getStartNodeId()==temporal.getId()?tRel.getEndNodeId():tRel.getStartNodeId();

                                    //if both guys share the same other node we need to delete the less likely one..
                                    if(otherNode == refOtherNode)
                                    {
                                        if(TRACE)
                                            LOG.trace("\tNode " + otherNode + " is attached to both. Getting rid of second.");
                                            graph.deleteRelationship(refTRel);
                                        break;
                                    }
                                }
                            }

                            buildTlink(refTemporal, temporal, GraphSchema.TemporalRelationship.SIMULTANEOUS);
                        }
                        else
                        {
                            if(TRACE)
                                LOG.trace("\tOne is really earlier than the other: " + timexText + " > " + refTimexText);
                            //clean up start=start or end=end related tlinks.
                            refLinks:
                            for(AnansiRelationship refTRel:graph.getRelationships(refTemporal, GraphSchema.RelationshipType.TLINK, Direction.Both, GraphSchema.NodeType.TimeMLTemporal))
                            {
                                // Mirror of the earlier case: here the reference is earlier, so
                                // links to shared neighbours are pruned by the reversed rules, and
                                // the reference is linked BEFORE the outer temporal.
                                long refOtherNode = refTRel.getStartNodeId()==refTemporal.getId()?refTRel.getEndNodeId():refTRel.getStartNodeId();

                                for(AnansiRelationship tRel:graph.getRelationships(temporal, GraphSchema.RelationshipType.TLINK, Direction.Both, GraphSchema.NodeType.TimeMLTemporal))
                                {
                                    long otherNode = tRel.getStartNodeId()==temporal.getId()?tRel.getEndNodeId():tRel.getStartNodeId();

                                    //if both guys share the same other node we need to delete the less likely one..
                                    if(otherNode == refOtherNode)
                                    {
                                        if(TRACE)
                                            LOG.trace("\tNode " + otherNode + " is attached to both. Getting rid of wrong ones.");
                                        GraphSchema.TemporalRelationship relType = (GraphSchema.TemporalRelationship)tRel.getRelType();
                                        if(tRel.getStartNodeId()==temporal.getId())
                                        {
                                            switch (relType)
                                            {
                                                case AFTER:
                                                case IAFTER:
                                                    graph.deleteRelationship(tRel);
                                                    continue refLinks;
                                                case BEFORE:
                                                case IBEFORE:
                                                    graph.deleteRelationship(refTRel);
                                                    continue refLinks;
                                            }
                                        }
                                        else
                                        {
                                            switch (relType)
                                            {
                                                case AFTER:
                                                case IAFTER:
                                                    graph.deleteRelationship(refTRel);
                                                    continue refLinks;
                                                case BEFORE:
                                                case IBEFORE:
                                                    graph.deleteRelationship(tRel);
                                                    continue refLinks;
                                            }
                                        }
                                    }
                                }
                            }

                            buildTlink(refTemporal, temporal, GraphSchema.TemporalRelationship.BEFORE);
                        }

                    }
                }
            }
        }
    }

  
  
  
  /**
   * Path of the embedded database directory that startupNeo4j creates and shutdownNeo4j deletes.
   */
  private String graphDirectoryFilepath;
  
  /**
   * Set only by startupNeo4j. graphTimeml's cleanup runs only when it is non-null, so a database
   * supplied through the constructor is not shut down here.
   */
  private DatabaseManagementService graphDbms = null;
  
  
  /**
   * Set by configure. graphTimeml throws IllegalStateException while it is false.
   */
  private boolean isConfigured = false;
  
  
  /**
   * Directory for the return-code marker files written by exitJvm. The log_path property must be
   * set, because new File(null) throws NullPointerException when the class loads.
   */
  private static final File LOG_PATH = new File(System.getProperty("log_path"));
  /**
   * Parent directory for each run's temporary database.
   */
  private static final File TEMP_DIR = new File(System.getProperty("java.io.tmpdir"));
  /**
   * Raw address from the messaging_server_url property; verifyProperties parses it into
   * WEBSOCKET_SERVER_URI.
   */
  private static final String MESSAGING_SERVER_URL = System.getProperty("messaging_server_url");
  /**
   * Static and shared by all instances. It is set by verifyProperties, which only
   * configure(String[]) calls.
   */
  private static URI WEBSOCKET_SERVER_URI;
  
  

  //##############BUILD THE '-TLINK->' relationships##################################
  
  private void looseIntersentenceRelations() {
    // Finds TimeML events with no path to a temporal and ties each one to the lead TimeML node of
    // the linguistic event just before its own in text order. First, events directly TLINKed to a
    // TimeMLTemporal are dropped. Then, repeated until nothing changes, any event with a
    // relationship to a TimeMLEvent outside the remaining list is dropped. Finally, any event with
    // an incoming ALINK or SLINK is dropped.
    if ( DEBUG ) LOG.debug("Reviewing untethered timeml nodes for intrasentence relations...");
    final ArrayList<AnansiNode> timeMlNodes = graph.getNodes(GraphSchema.NodeType.TimeMLEvent);
    //remove any directly connected to temporals
    for (int i=timeMlNodes.size()-1;i >=0;i--) {
      if (graph.hasRelationship(timeMlNodes.get(i), GraphSchema.RelationshipType.TLINK, Direction.Both, GraphSchema.NodeType.TimeMLTemporal)) {
        if ( TRACE ) LOG.trace("\t"+timeMlNodes.get(i)+" is directly connected to a TimeMLTemporal. Removing it from list.");
        timeMlNodes.remove(i);
      }
    }
    //remove any connected to a timeml event that is no longer in the list
    boolean change = false;
    // Removing one node can leave its neighbours linked to a node outside the list, so the pass
    // repeats until a full pass removes nothing; each removal breaks out to the next index.
    do {
      change = false;
      for (int i=timeMlNodes.size()-1;i >=0;i--) {
        // This overload is given only a node label, so relationships of any type to TimeMLEvent
        // nodes are checked.
        for (AnansiRelationship r : graph.getRelationships(timeMlNodes.get(i), GraphSchema.NodeType.TimeMLEvent)) {
          boolean foundOther = false;
          for(int j=0; j<timeMlNodes.size(); j++){
            if (r.getOtherNodeId(timeMlNodes.get(i)) == timeMlNodes.get(j).getId()) {
              foundOther = true;
              break;
            }
          }
          if (foundOther) continue;
          if ( TRACE ) LOG.trace("\t"+timeMlNodes.get(i)+" has a connection to a node not in the list, it must have been attached to a temporal.");
          timeMlNodes.remove(i);
          change = true;
          break;
        }
      }
    } while (change);
    //remove any that have incoming alink or slink connections
    for (int i=timeMlNodes.size()-1;i >=0;i--) {
      final AnansiNode timeMlNode = timeMlNodes.get(i);
      if (graph.hasRelationship(timeMlNode, GraphSchema.RelationshipType.ALINK, Direction.Incoming)) {
        if ( TRACE ) LOG.trace("\t"+timeMlNode+" has an incoming alink, so removing.");
        timeMlNodes.remove(i);
      } else if (graph.hasRelationship(timeMlNode, GraphSchema.RelationshipType.SLINK, Direction.Incoming)) {
        if ( TRACE ) LOG.trace("\t"+timeMlNode+" has an incoming slink, so removing.");
        timeMlNodes.remove(i);
      }
    }
    
    //retrieve the linguistic events from the timeML events and create a map
    final TreeMap <AnansiNode,AnansiNode> lingTimemlMap = new TreeMap<>();
    // linguisticEvents holds the InstanceOf target of every TimeMLEvent, so each graphed leaf
    // appears once. The TreeMap keeps only the leaves whose TimeML node survived the filtering and
    // orders them by natural order, which fixes the order in which links are built.
    final ArrayList <AnansiNode> linguisticEvents = new ArrayList<>();
    for (final AnansiNode timeMlEvent : graph.getNodes(GraphSchema.NodeType.TimeMLEvent)) {
      final AnansiNode lingEvent = graph.getNode(graph.getFirstRelationship(timeMlEvent, GraphSchema.RelationshipType.InstanceOf, Direction.Outgoing).getEndNodeId());
      linguisticEvents.add(lingEvent);
      if (timeMlNodes.contains(timeMlEvent)) lingTimemlMap.put(lingEvent,timeMlEvent);
    }
    if ( TRACE ) {
      LOG.trace("Remaining timeml event nodes that were never connected to a temporal:");
      for (Map.Entry<AnansiNode, AnansiNode> entry : lingTimemlMap.entrySet()) {
        LOG.trace("\t"+entry.getKey()+"\t-->\t"+entry.getValue());
      }
    }

    //get list of events sorted by location in text.
    Collections.sort(linguisticEvents);
    if ( TRACE ) {
      LOG.trace("All linguistic events:");
      for (final AnansiNode linguisticEvent : linguisticEvents) {
        LOG.trace("\t"+linguisticEvent);
      }
    }
    
    //link remaining timeml nodes to the preceding event in sequence.
    for (Map.Entry<AnansiNode, AnansiNode> entry : lingTimemlMap.entrySet()) {
      if ( TRACE ) LOG.trace("Connecting timeml node " + entry.getValue());
      // position is the event's index in text order. The first event has nothing before it and is
      // skipped.
      final int position = linguisticEvents.indexOf(entry.getKey());
      if ( TRACE ) LOG.trace("\tThis is the "+position+"th event in the text");
      if (position  == 0) {
        if ( TRACE ) LOG.trace("Don't know what to do here.  Oh well!");
        continue;
      }
      final AnansiNode thisEvent = entry.getKey();
      final AnansiNode preceedingEvent = linguisticEvents.get(position-1);
      // The preceding event is climbed to its topmost event, so the link goes to that event's lead
      // TimeML node, while VerbTime is still compared on the preceding event itself.
      AnansiNode mainPreceedingEvent = preceedingEvent;
      //follow outgoing event predicates down to the main event
      while (graph.hasRelationship(mainPreceedingEvent, GraphSchema.RelationshipType.EventPredicate, Direction.Outgoing)) {
        mainPreceedingEvent = graph.getNode(graph.getFirstRelationship(mainPreceedingEvent, GraphSchema.RelationshipType.EventPredicate, Direction.Outgoing).getEndNodeId());
      }
      
      // The link is BEFORE when VerbTime.isBefore holds for the preceding event against this one,
      // IAFTER when both are present, AFTER for a future event following a present one, and IAFTER
      // in every other case, including a missing VerbTime. The link always runs from this event's
      // TimeML node to the preceding one's.
      if (thisEvent.hasProperty(GraphSchema.Property.VerbTime) && preceedingEvent.hasProperty(GraphSchema.Property.VerbTime)) {
        if ( TRACE ) LOG.trace("\tComparing this verbtime " + thisEvent.getProperty(GraphSchema.Property.VerbTime) + " to previous verbtime " + preceedingEvent.getProperty(GraphSchema.Property.VerbTime));
        if (Annotations.VerbTime.isBefore(preceedingEvent, thisEvent)) {
          if ( TRACE ) LOG.trace("\tIt's before the reference.");
          buildTlink(entry.getValue(), getLeadTimeMlNode(mainPreceedingEvent), GraphSchema.TemporalRelationship.BEFORE);
        } else if (Annotations.VerbTime.isPresent(thisEvent) && Annotations.VerbTime.isPresent(preceedingEvent)) {
          if ( TRACE ) LOG.trace("\tThey're both present.");
          buildTlink(entry.getValue(), getLeadTimeMlNode(mainPreceedingEvent), GraphSchema.TemporalRelationship.IAFTER);
        } else if (Annotations.VerbTime.valueOf(thisEvent.getProperty(GraphSchema.Property.VerbTime).toString()) == Annotations.VerbTime.Future && Annotations.VerbTime.isPresent(preceedingEvent)) {
          if ( TRACE ) LOG.trace("\tIt's after the reference.");
          buildTlink(entry.getValue(), getLeadTimeMlNode(mainPreceedingEvent), GraphSchema.TemporalRelationship.AFTER);
        } else {
          if ( TRACE ) LOG.trace("\tCan't resolve, so defaulting to IAFTER.");
          buildTlink(entry.getValue(), getLeadTimeMlNode(mainPreceedingEvent), GraphSchema.TemporalRelationship.IAFTER);
        }
      } else {
        if ( TRACE ) LOG.trace("\tOne event or the other has no verb time, so defaulting to IAFTER.");
        buildTlink(entry.getValue(), getLeadTimeMlNode(mainPreceedingEvent), GraphSchema.TemporalRelationship.IAFTER);
      }
    }

  }

  
  //##############END '-TLINK->' builders##################################
  
  public String graphTimeml() {
    // Runs the whole pipeline and returns the transaction group of the synchronization message. It
    // needs isConfigured, and it opens a websocket client and an embedded database only when none
    // are set. The finally block shuts both down only when graphDbms is set, which startupNeo4j
    // does.
    if (!this.isConfigured) {
      LOG.error("This TimeMlGrapher is not properly configured.");
      throw new IllegalStateException("There are errors with the properties and/or arguments provided to the TimeMlGrapher. Please check the logs for details.");
    }
    //startup websocket client for message broker connectivity
    if (this.websocketClient == null) {
      try {
        // A connection failure becomes IllegalStateException, which main reports with exit code
        // -101.
        this.websocketClient = new WebSocketCqlClient(WEBSOCKET_SERVER_URI, new AnansiNodeFactory(), new AnansiRelationshipFactory());
        LOG.info("Opened websocket connection to "+WEBSOCKET_SERVER_URI);
      } catch (DeploymentException | IOException e) {
        LOG.fatal(String.format("Error establishing web socket connection to server at '%s'. Shutting down...", WEBSOCKET_SERVER_URI));
        throw new IllegalStateException(String.format("Error establishing web socket connection to server at '%s'. Shutting down...", WEBSOCKET_SERVER_URI));
      }
    }
    
    //startup neo4j db if it's not already running
    if (this.graphDb == null) {
      this.startupNeo4j();
    }
    
    try {
      getSourceData();
      initializeTimeMlGraph();    
    
      //build aspectual relations
      buildAspectualLinks();
      //build structural relations
      buildStructuralRelations();
      //build temporal relations
      buildTemporalLinks();
      //connect loose timeml nodes
      looseIntersentenceRelations();
      //graph any literal date relationships
      literalDateGraphing();
    
    
      //push graph content to online graph
      final GraphSynchronizationMessage sMessage = graph.synchronizeToOnlineGraph();
        //transmit via websocket to messaging layer
        sMessage.routingLabel = NEO4J_ROUTING_LABEL;
        // The offline graph is cleared only after a successful send. If any step throws, the
        // offline graph is left as it is, and the finally block still runs.
        websocketClient.synchronizeToOnlineGraph(sMessage);
    
      //clear the offline graph
      this.graph.clearOfflineGraph();
    
      return sMessage.transactionGroup;
    } finally {
      //clean up, also when a step fails
      if (this.graphDbms != null) {
        // The database is shut down and its files deleted before the client is shut down. A client
        // supplied through the constructor is also shut down whenever this instance started its
        // own database.
        this.shutdownNeo4j();
        this.websocketClient.shutdown();
      }
    }
  }
  
  /**
   * Descends from an event through incoming EventPredicate edges, splitting each level into the
   * Effective predicate and a modifier, the last non-Effective one seen. It follows the modifier
   * down while there is one, returns the Effective predicate at a level with no modifier, and
   * returns the current node when no predicate remains. Example: E has Effective P and modifier M,
   * and M has only Effective Q; the result is Q.
   */
  private AnansiNode findLeadPredicate(AnansiNode eventNode) {
    if ( TRACE ) LOG.trace("Finding lead predicate for linguistic event " + eventNode);
    AnansiNode currentNode = eventNode;
    while (graph.hasRelationship(currentNode, GraphSchema.RelationshipType.EventPredicate, Direction.Incoming)) {
      AnansiNode modifier = null;
      AnansiNode effective = null;
      for(AnansiRelationship rel : graph.getRelationships(currentNode, GraphSchema.RelationshipType.EventPredicate, Direction.Incoming)) {
        if (rel.hasProperty(GraphSchema.Property.Effective)) {
          effective = graph.getNode(rel.getStartNodeId());
        } else {
          modifier =  graph.getNode(rel.getStartNodeId());
        }
      }
      if (modifier == null) {
        if ( TRACE ) LOG.trace("\tThe event doesn't have a modifier, just sending the effective predicate back.");
        return effective;
      }
      currentNode = modifier;
      if ( TRACE ) LOG.trace("\tChecking for lead predicate on sub node " +modifier);
    }
    if ( TRACE ) LOG.trace("Hit the bottom with " + currentNode);
    return currentNode;
  }
  
  //Start neo4j instance and open the database
  private void startupNeo4j() {
    // Each run gets its own directory under java.io.tmpdir, named with a random number, such as
    // timemlgrapher.12345/tmpDb.
    this.graphDirectoryFilepath = TEMP_DIR.getAbsolutePath()+File.separator+"timemlgrapher."+Math.abs(new Random().nextInt())+File.separator+"tmpDb";
    // read_only_database_default is set to false so that the default database accepts writes.
    this.graphDbms = new DatabaseManagementServiceBuilder(new File(this.graphDirectoryFilepath).toPath())
    .setConfig(GraphDatabaseSettings.read_only_database_default,false)
    .build();
    // neo4j is the name of the default database in an embedded management service.
    this.graphDb = this.graphDbms.database("neo4j");
    LOG.info("Initialized new graph at " + this.graphDirectoryFilepath);
  }
    
  private void shutdownNeo4j () {
    // The service is shut down first, then the tmpDb tree is removed; its timemlgrapher parent
    // directory remains.
    this.graphDbms.shutdown();
    LOG.info("Neo4j embedded graph database shutdown complete.");
    
    //delete the database files
    deleteFiles(new File(this.graphDirectoryFilepath));
  }
      
  /**
   * Reverse lexical order puts paths like dir/sub/file ahead of dir/sub, so each directory is
   * already empty when its turn comes. The boolean that File.delete returns is not checked; only
   * an IOException from the walk itself is logged.
   */
  private static void deleteFiles(File f) {
    //recursively delete, children before their directories
    try (Stream<Path> paths = Files.walk(f.toPath())) {
      paths
      .sorted(Comparator.reverseOrder())
      .forEach((final Path sourcePath) -> {
          final File file = sourcePath.toFile();
          file.delete();
        });
    } catch (IOException e) {
      LOG.error("Error deleting contents in " + f + ": "+e);
    }
  }
  
  /**
   * Sets the run parameters directly and marks the instance configured without checking them.
   * Unlike the String[] overload, it does not call verifyProperties, so WEBSOCKET_SERVER_URI keeps
   * whatever value it already had.
   */
  public boolean configure(final File jsonDirectory,
      final GraphSchema.DataDomain dataDomain,
      final GraphSchema.DocumentType documentType,
      final String documentCollection,
      final String dependentTransaction) {
    this.jsonDirectory = jsonDirectory;
    this.dataDomain = dataDomain;
    this.documentCollection = documentCollection;
    this.documentType = documentType;
    this.dependentTransaction = dependentTransaction;
    isConfigured = true;
    return true;
  }
  
  /**
   * Checks the system properties and the four arguments; isConfigured becomes true only if both
   * checks pass. Either check may instead end the JVM through System.exit(-1).
   */
  public boolean configure(final String[] args) throws IOException {
    boolean propertiesOk = verifyProperties();
    if (TRACE) LOG.trace("Received args: "+Arrays.toString(args));
    boolean argsOk = processArgs(args);
    isConfigured = (propertiesOk && argsOk);
    return isConfigured;
  }
  
  /**
   * Parses messaging_server_url into the static WEBSOCKET_SERVER_URI. An invalid URI is logged and
   * the JVM exits with -1. An unset property makes new URI throw NullPointerException, which is
   * not caught here and propagates out of configure to main.
   */
  private boolean verifyProperties() {
    if (SUPERTRACE) LOG.info("Supertrace logging enabled!");
    
    LOG.info("Temp dir: "+TEMP_DIR);
    //Set for websocket client
    URI uri;
    try {
      uri = new URI(MESSAGING_SERVER_URL);
      LOG.info("Web socket URL: "+uri);
    } catch (URISyntaxException e) {
      LOG.fatal("Invalid websocket address provided: " + e);
      System.err.println("Invalid websocket address provided: " + e);
      System.exit(-1);
      uri = null;
    }
    WEBSOCKET_SERVER_URI = uri;
    LOG.info("Messaging server uri: "+WEBSOCKET_SERVER_URI);
    return true;
  }
    
  /**
   * Expects exactly four arguments, in order: JSON directory, DataDomain name, DocumentType name
   * and collection name. A wrong count exits the JVM with -1. An unreadable directory or an
   * unknown enum name logs the allowed choices and returns false. Fields are assigned as each
   * argument is checked, so a failure can leave the earlier ones set.
   */
  private boolean processArgs(final String[] args) {
    //first check to see if the expected number of args were provided.
    if (args.length != 4) {
      final String alert = "Incorrect arguments provided! TimeMLGrapher requires the following arguments:"
          +"\n\t<PathToJsonDirectory>"
          +"\n\t<DataDomain>"
          +"\n\t<DocumentType>"
          +"\n\t<DocumentCollection>";
      LOG.fatal(alert);
      System.exit(-1);
    }
    
    // argCount starts at -1 and is pre-incremented, so the reads go to args[0] through args[3].
    int argCount = -1;
    //json directory
    jsonDirectory = new File (args[++argCount]);
    if (!jsonDirectory.exists() || !jsonDirectory.isDirectory() || !jsonDirectory.canRead()) {
      LOG.fatal("Unable to access target json directory "+jsonDirectory);
      return false;
    }
    LOG.info("JSON Directory: "+jsonDirectory);
    
    //data domain
    try {
      dataDomain = GraphSchema.DataDomain.valueOf(args[++argCount]);
      LOG.info("Data domain: "+dataDomain);
    } catch (IllegalArgumentException e) {
      LOG.fatal("Invalid data domain supplied.  Must be one of:");
      for (GraphSchema.DataDomain domain : GraphSchema.DataDomain.values()) {
        LOG.fatal("\t"+domain);
      }
      return false;
    }
    
    //document type
    try {
      documentType = GraphSchema.DocumentType.valueOf(args[++argCount]);
      LOG.info("Document type: "+documentType);
    } catch (IllegalArgumentException e) {
      LOG.fatal("Invalid document type supplied.  Must be one of:");
      for (GraphSchema.DocumentType type : GraphSchema.DocumentType.values()) {
        LOG.fatal("\t"+type);
      }
      return false;
    }
    
    //document collection
    documentCollection = args[++argCount];
    LOG.info("Data collection: "+documentCollection);
    return true;
  }
  
  
   /**
    * Creates an empty marker file in LOG_PATH named return followed by the code, such as return0
    * or return-101, then exits the JVM. Files.createFile fails when the file already exists; that
    * and any other IOException is ignored.
    */
   private static void exitJvm(final int code) {
    final File f = new File(LOG_PATH,"return"+code);
    try {
      Files.createFile(f.toPath());
    } catch (IOException e) {
    }
    System.exit(code);
  }
}
