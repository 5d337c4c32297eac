/*
 * Links graph nodes to a calendar hierarchy of time nodes (TimeTreeRoot, Year, Month, Day, Hour,
 * Minute, Second) kept in an offline graph, and builds missing levels on demand. run walks a list
 * of parameter maps and resolves each one to a node and a timestamp cut to whole seconds. It
 * passes them to attachEvent, which looks up the matching Second node with a Cypher query and
 * links to it. When no Second exists, addTimeTreeNode climbs to the finest level that has an
 * existing parent, then calls buildTimeNode back down one level at a time. Each new node hangs
 * under its parent by a Child link and is spliced into the parent's Next chain and First/Last
 * pointers by updateTimeTreeBranches.
 */
package org.mitre.zefram.toolkit.graphdatamodel.graphobjects;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.RelationshipType;

/**
 * One instance processes its whole parameter set in a single run call; the constructor keeps the
 * caller's list by reference, and every read and write goes to the graph it was given.
 */
public class TimeTreeTask implements Runnable {

    /**
     * The logger is named after TimeTree, not this class, so TimeTree's configured level controls
     * all output here.
     */
    private static final Logger LOG = LogManager.getLogger(TimeTree.class);
    /**
     * These flags are read once when the class loads. SUPERTRACE also needs trace enabled and the
     * environment variable "supertrace" to parse as true; it gates the per-node messages.
     */
    private static final boolean DEBUG = LOG.isDebugEnabled(), TRACE = LOG.isTraceEnabled(),
            SUPERTRACE = TRACE && Boolean.parseBoolean(System.getenv("supertrace"));
    private final OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> graph;
    private final String timeTreeRootNodeName;

    /**
     * With this constructor, multiple connections are off: a node that already has any outgoing
     * link of the requested type to any TimeTreeNode is skipped, whatever date that node holds.
     */
    public TimeTreeTask(OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> graph, String timeTreeRootNodeName,
            ArrayList<Map<String, Object>> parameterSet) {
        this.graph = graph;
        this.timeTreeRootNodeName = timeTreeRootNodeName;
        this.parameterSet = parameterSet;

        if (TRACE) {
            // name is already set here, because field initializers run before the constructor body
            // even though the field is declared further down.
            LOG.trace(name + " - new time tree task");
        }

        allowMultipleTimeTreeConnections = false;

    }

    /**
     * Passing true skips run's per-type duplicate check, but attachEvent still refuses a second
     * link of the same type to the same Second node.
     */
    public TimeTreeTask(OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> graph, String timeTreeRootNodeName,
            ArrayList<Map<String, Object>> parameterSet, boolean allowMultipleTimeTreeConnections) {
        this.graph = graph;
        this.timeTreeRootNodeName = timeTreeRootNodeName;
        this.parameterSet = parameterSet;

        if (TRACE) {
            LOG.trace(name + " - created time tree task.");
        }

        this.allowMultipleTimeTreeConnections = allowMultipleTimeTreeConnections;

    }

    @Override
    public void run() {

        // Everything is inside one try, so the first exception (for example a missing key or a
        // wrong value type) ends the whole batch, and the remaining maps are left unprocessed.
        try {

            if (DEBUG) {
                LOG.debug(name + "- starting time tree operation with " + parameterSet.size() + " parameter maps.");
            }

            // nanoTime is stored as a double so the elapsed time can later be divided into
            // fractional seconds.
            double start = System.nanoTime();
            int success = 0;
            int iSize = parameterSet.size();
            for (int i = 0; i < iSize; i++) {

                Map<String, Object> parameters = parameterSet.get(i);

                // A map takes the first branch if it has a Label key, even if it also has nodeId.
                // It then needs Property, Value, Date and Rel keys; a missing key throws on
                // toString and ends the batch.
                if (parameters.containsKey(GraphSchema.TimeTreeAttributes.Label.name())) {
                    String label = parameters.get(GraphSchema.TimeTreeAttributes.Label.name()).toString();
                    String property = parameters.get(GraphSchema.TimeTreeAttributes.Property.name()).toString();
                    Object value = parameters.get(GraphSchema.TimeTreeAttributes.Value.name());
                    // Date must hold a LocalDateTime or a LocalDate; a LocalDate becomes midnight
                    // of that day, and any other type throws ClassCastException.
                    LocalDateTime eventDate = parameters.get(GraphSchema.TimeTreeAttributes.Date.name()) instanceof LocalDateTime ? (LocalDateTime) parameters.get(GraphSchema.TimeTreeAttributes.Date.name()) : ((LocalDate) parameters.get(GraphSchema.TimeTreeAttributes.Date.name())).atStartOfDay();

                    // The cut matters because a newly built Second node stores this exact value as
                    // its dateValue, and later lookups compare dateValue by equality.
                    eventDate = eventDate.truncatedTo(ChronoUnit.SECONDS); // remove millis

                    RelationshipType relType = RelationshipType.withName(parameters.get(GraphSchema.TimeTreeAttributes.Rel.name()).toString());

                    ConcreteZeframNode n = null;

                    // The literal property "id" means Value is the graph's own node id rather than
                    // a property to search on.
                    if (!property.equals("id")) {

                        // Linear scan over every node with the label. The first node whose
                        // property, in string form, equals Value wins, so a Value that is not a
                        // String never matches.
                        for (ConcreteZeframNode node : graph.getNodes(Label.label(label))) {
                            if (node.getProperty(property) != null && node.getProperty(property).toString().equals(value)) {
                                n = node;
                                break;
                            }
                        }

                        if (n == null) {
                            LOG.warn("Couldn't find node to attach to time tree:" + label + " / " + property + " / " + value);
                            continue;
                        } else {
                            if (SUPERTRACE) {
                                LOG.trace(name + " - found node " + value + " to attach at " + eventDate);
                            }
                        }
                    } else {
                        // Value must be a boxed Long here; an Integer or String throws
                        // ClassCastException.
                        n = graph.getNode((long) value);
                        if (n == null) {
                            LOG.warn("Sorry, couldn't find node " + value + " to tie to time tree.");
                            continue;
                        } else {
                            if (SUPERTRACE) {
                                LOG.trace(name + " - found node to attach at " + eventDate);
                            }
                        }

                    }

                    boolean connectionAlreadyExists = false;

                    // Example: a node that already links by this type to the Second node for
                    // 09:00:00 is skipped for an event at 10:00:00, because any end node labelled
                    // TimeTreeNode counts.
                    if (!allowMultipleTimeTreeConnections && graph.hasRelationship(n, relType, GraphSchema.Direction.Outgoing)) {
                        for (ConcreteZeframRelationship r : graph.getRelationships(n, relType, GraphSchema.Direction.Outgoing)) {
                            ZeframNode endNode = graph.getNode(r.getEndNodeId());
                            if (endNode.hasLabel(GraphSchema.NodeType.TimeTreeNode)) {
                                if (SUPERTRACE) {
                                    LOG.trace("Node " + n.getId() + " already has a " + relType + " relationship to the time tree. Skipping...");
                                }
                                connectionAlreadyExists = true;
                                break;
                            }

                        }
                    }

                    // success is counted on every attachEvent call, including calls where
                    // attachEvent returns false.
                    if (!connectionAlreadyExists) {
                        attachEvent(graph, n, relType, eventDate);
                        if (SUPERTRACE) {
                            LOG.trace("Attached node " + n.getId() + " to timetree at date " + eventDate + " using " + relType);
                        }
                        success++;
                    }
                } else if (parameters.containsKey("nodeId")) {

                    // The nodeId form looks the node up directly and needs Date and Rel; nodeId
                    // must be a boxed Long.
                    long nodeId = (long) parameters.get("nodeId");
                    LocalDateTime eventDate = parameters.get(GraphSchema.TimeTreeAttributes.Date.name()) instanceof LocalDateTime ? (LocalDateTime) parameters.get(GraphSchema.TimeTreeAttributes.Date.name()) : ((LocalDate) parameters.get(GraphSchema.TimeTreeAttributes.Date.name())).atStartOfDay();

                    eventDate = eventDate.truncatedTo(ChronoUnit.SECONDS); // remove millis

                    RelationshipType relType = RelationshipType.withName(parameters.get(GraphSchema.TimeTreeAttributes.Rel.name()).toString());

                    ConcreteZeframNode n = graph.getNode(nodeId);
                    if (n == null) {
                        LOG.warn("Sorry, couldn't find node " + nodeId + " to tie to time tree.");
                        continue;
                    }
                    boolean connectionAlreadyExists = false;

                    // Same duplicate rule as the Label form: with multiple connections off, an
                    // existing link of this type to any TimeTreeNode blocks the attach.
                    if (!allowMultipleTimeTreeConnections && graph.hasRelationship(n, relType, GraphSchema.Direction.Outgoing)) {
                        for (ConcreteZeframRelationship r : graph.getRelationships(n, relType, GraphSchema.Direction.Outgoing)) {
                            ZeframNode endNode = graph.getNode(r.getEndNodeId());
                            if (endNode.hasLabel(GraphSchema.NodeType.TimeTreeNode)) {
                                if (SUPERTRACE) {
                                    LOG.trace("Node " + n.getId() + " already has a " + relType + " relationship to the time tree. Skipping...");
                                }
                                connectionAlreadyExists = true;
                                break;
                            }

                        }
                    }

                    if (!connectionAlreadyExists) {
                        attachEvent(graph, n, relType, eventDate);
                        if (SUPERTRACE) {
                            LOG.trace("Attached node " + n.getId() + " to timetree at date " + eventDate + " using " + relType);
                        }
                        success++;
                    }

                }

            }
            // The denominator counts every map, including maps that match neither form and maps
            // whose node was not found.
            if (TRACE) {
                LOG.trace("Committed " + success + " out of " + parameterSet.size() + " timetree transactions to db!");
            }

            double end = System.nanoTime();

            if (DEBUG) {
                // Dividing the nanosecond difference by 1e9 gives seconds; for example,
                // 2,500,000,000 ns logs as 2.5.
                LOG.debug(name + " - Tied " + success + " of " + parameterSet.size() + " nodes to time tree in " + ((end - start) / 1000000000) + " seconds.");
            }
        } catch (Throwable t) {
            // Throwable is caught so that nothing escapes run when the task is executed on another
            // thread; the failure exists only in the log.
            LOG.error("Unhandled exception: " + t);
            // The stack trace is written into a string so it goes out as a single error entry. The
            // try-with-resources already closes the writer, so the second close has nothing left
            // to do.
            StringWriter stringWriter = new StringWriter();
            try (PrintWriter printWriter = new PrintWriter(stringWriter)) {
                t.printStackTrace(printWriter);
            }
            try {
                stringWriter.close();
            } catch (IOException e) {
            }
            LOG.error(stringWriter.toString());
        }
    }

    /**
     * Returns false only when n already has a relType link to the exact Second node for this
     * timestamp. It returns true after linking, whether the Second node was found or newly built.
     */
    public boolean attachEvent(OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> graph, ConcreteZeframNode n, RelationshipType relType, LocalDateTime eventDate) {
        if (SUPERTRACE) {
            LOG.trace("Request to attach node " + n.getId() + " to event date " + eventDate + " with rel " + relType);
        }
        // check for seconds node first
        LocalDateTime eventSecond = LocalDateTime.of(eventDate.getYear(), eventDate.getMonth(), eventDate.getDayOfMonth(), eventDate.getHour(), eventDate.getMinute(), eventDate.getSecond());

        // Second nodes are matched on dateValue through a named parameter, so the timestamp is
        // bound as a value rather than spliced into the query text.
        String cql = "MATCH(s:" + GraphSchema.NodeType.Second + "{" + GraphSchema.Property.dateValue
                + ": $" + GraphSchema.Property.dateValue + "}) RETURN s";

        Map<String, Object> parameters = new HashMap<>();
        // The map key is the enum's name, which is the text the $ placeholder in the query uses.
        parameters.put(GraphSchema.Property.dateValue.name(), eventSecond);

        ArrayList<Map<String, Object>> cqlParameters = new ArrayList<>();
        cqlParameters.add(parameters);
        // getSubgraph takes a list of parameter maps; only one map is sent. The first element of
        // the returned pair holds the matched nodes.
        Pair<ArrayList<ConcreteZeframNode>, ArrayList<ConcreteZeframRelationship>> searchResult = graph.getSubgraph(cql, cqlParameters);

        // If several Second nodes share this dateValue, only the first one returned is used.
        ConcreteZeframNode secondNode = searchResult.getFirst().isEmpty() ? null : searchResult.getFirst().get(0);

        if (secondNode != null) {

            // first we must check to see whether this node is already connected to the second node
            if (graph.hasRelationship(n, relType, GraphSchema.Direction.Outgoing)) {
                for (ConcreteZeframRelationship r : graph.getRelationships(n, relType, GraphSchema.Direction.Outgoing)) {
                    if (r.getEndNodeId() == secondNode.getId()) {
                        if (SUPERTRACE) {
                            LOG.trace("This node is already attached to the time tree at this date with this type.");
                        }
                        return false;
                    }
                }
            }

            // An empty array means the new relationship carries no properties.
            graph.createRelationship(n, relType, secondNode, new Map[0]);
            if (SUPERTRACE) {
                LOG.trace("Connected node " + n.getId() + " to time tree at date " + eventDate + " with rel " + relType);
            }
        } else {
            if (SUPERTRACE) {
                LOG.trace("No second node exists for event date " + eventDate);
            }

            // build out the missing time tree nodes
            ZeframNode newSecondNode = addTimeTreeNode(graph, eventDate);
            // Linking to the freshly built Second node needs no duplicate check, because the node
            // did not exist before this call.
            graph.createRelationship(n, relType, newSecondNode, new Map[0]);
            if (SUPERTRACE) {
                LOG.trace("Connected node " + n.getId() + " to time tree at date " + eventDate + " with rel " + relType);
            }

        }

        return true;

    }

    /**
     * Splices a new child node into its parent's ordered sibling list. Example: a Day whose Hour
     * children are 09:00 and 14:00 gets a new 11:00. The distances are 7200 and 10800 seconds, so
     * 09:00 is the closest. 11:00 comes after it, so the 09:00→14:00 Next link is replaced by
     * 09:00→11:00→14:00, and Last stays on 14:00.
     */
    private void updateTimeTreeBranches(long newDateNodeId, ConcreteZeframNode parentNode, ChronoUnit unit, LocalDateTime eventDate, OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> graph) {

        if (SUPERTRACE) {
            LOG.trace("Updating time tree for new " + unit + " on " + eventDate);
        }

        // search through all of my children
        long minChronoUnitsBetween = Long.MAX_VALUE;
        // The closest sibling and its date are tracked together so the before/after test below can
        // compare dates without reading the node again.
        ConcreteZeframNode closestDateNode = null;
        LocalDateTime closestDate = null;

        for (ConcreteZeframRelationship r : graph.getRelationships(parentNode, GraphSchema.RelationshipType.Child, GraphSchema.Direction.Outgoing)) {
            LocalDateTime nodeDate = (LocalDateTime) graph.getNode(r.getEndNodeId()).getProperty(GraphSchema.Property.dateValue);
            // Distance is always measured in seconds on UTC epoch values, whatever unit is passed;
            // unit is used only in log text.
            long unitsBetween = Math.abs(nodeDate.toEpochSecond(ZoneOffset.UTC) - eventDate.toEpochSecond(ZoneOffset.UTC));
            // Zero distance is skipped because the new node was linked as a Child before this
            // call, so it appears among the children with its own date.
            if (unitsBetween != 0 && unitsBetween < minChronoUnitsBetween) {
                minChronoUnitsBetween = unitsBetween;
                closestDate = nodeDate;
                closestDateNode = graph.getNode(r.getEndNodeId());
            }
        }

        if (closestDateNode != null) {
            if (SUPERTRACE) {
                LOG.trace("Closest date node to " + unit + " " + eventDate + " is " + closestDate);
            }
            // The new node belongs before its closest sibling, so it takes over the sibling's
            // incoming Next link and the parent's First pointer, if the sibling had them.
            if (eventDate.isBefore(closestDate)) { // we need to insert the new time unit node before the closest date
                if (SUPERTRACE) {
                    LOG.trace("Its before the closest date.");
                }
                // An incoming Next on the closest node means it has a predecessor, which must now
                // point to the new node instead.
                if (graph.hasRelationship(closestDateNode, GraphSchema.RelationshipType.Next, GraphSchema.Direction.Incoming)) {
                    if (SUPERTRACE) {
                        LOG.trace("There's already a Next relationship to the closest date.  Need to insert...");
                    }
                    // set the relationships

                    ZeframNode previousDateNode = graph.getNode(graph.getFirstRelationship(closestDateNode, GraphSchema.RelationshipType.Next, GraphSchema.Direction.Incoming).getStartNodeId());

                    if (SUPERTRACE) {
                        LOG.trace("its " + previousDateNode);
                    }
                    // The old link is deleted before the new one is added, so the predecessor
                    // never has two outgoing Next links.
                    graph.deleteRelationship(graph.getFirstRelationship(closestDateNode, GraphSchema.RelationshipType.Next, GraphSchema.Direction.Incoming));
                    graph.createRelationship(previousDateNode, GraphSchema.RelationshipType.Next, newDateNodeId, new Map[0]);
                    if (SUPERTRACE) {
                        LOG.trace("Inserted " + newDateNodeId + " in between " + previousDateNode + " and " + closestDateNode);
                    }
                }
                if (SUPERTRACE) {
                    LOG.trace("Connecting to closest date with a next relationship...");
                }

                // This link is added whether or not a predecessor existed, which completes
                // predecessor→new→closest or starts the chain at new→closest.
                graph.createRelationship(newDateNodeId, GraphSchema.RelationshipType.Next, closestDateNode, new Map[0]);
                // Any incoming First on the closest node is taken as the parent's pointer, and it
                // moves to the new, earlier node.
                if (graph.hasRelationship(closestDateNode, GraphSchema.RelationshipType.First, GraphSchema.Direction.Incoming)) {
                    // the closest date is the first of its type, i.e. all dates before the new time node are instantiated

                    graph.deleteRelationship(graph.getFirstRelationship(closestDateNode, GraphSchema.RelationshipType.First, GraphSchema.Direction.Incoming));
                    graph.createRelationship(parentNode, GraphSchema.RelationshipType.First, newDateNodeId, new Map[0]);
                    if (SUPERTRACE) {
                        LOG.trace("Closest date node was first.  Moved first to new date node.");
                    }
                }

            } else { // its after the closest date node
                // This branch also handles the case where the new date equals closestDate, but
                // that cannot happen because zero distances were skipped.
                if (SUPERTRACE) {
                    LOG.trace("Its after the closest date.");
                }
                // we need to insert the new time unit node
                if (graph.hasRelationship(closestDateNode, GraphSchema.RelationshipType.Next, GraphSchema.Direction.Outgoing)) {
                    // The closest node's old successor is saved before its Next link is deleted,
                    // so the new node can be linked ahead of it.
                    ZeframNode nextDateNode = graph.getNode(graph.getFirstRelationship(closestDateNode, GraphSchema.RelationshipType.Next, GraphSchema.Direction.Outgoing).getEndNodeId());
                    graph.deleteRelationship(graph.getFirstRelationship(closestDateNode, GraphSchema.RelationshipType.Next, GraphSchema.Direction.Outgoing));
                    graph.createRelationship(newDateNodeId, GraphSchema.RelationshipType.Next, nextDateNode, new Map[0]);
                    if (SUPERTRACE) {
                        LOG.trace("Inserted " + newDateNodeId + " in between " + nextDateNode + " and " + closestDateNode);
                    }
                }
                if (SUPERTRACE) {
                    LOG.trace("Connecting to closest date with a next relationship...");
                }
                // Together with the relink above, this makes closest→new→old successor, or just
                // closest→new when closest ended the chain.
                graph.createRelationship(closestDateNode, GraphSchema.RelationshipType.Next, newDateNodeId, new Map[0]);
                // Mirrors the First handling: a parent's Last pointer on the closest node moves to
                // the new, later node.
                if (graph.hasRelationship(closestDateNode, GraphSchema.RelationshipType.Last, GraphSchema.Direction.Incoming)) {
                    // the closest date is the last of its type, i.e. all dates after the new time node are instantiated

                    graph.deleteRelationship(graph.getFirstRelationship(closestDateNode, GraphSchema.RelationshipType.Last, GraphSchema.Direction.Incoming));
                    graph.createRelationship(parentNode, GraphSchema.RelationshipType.Last, newDateNodeId, new Map[0]);
                    if (SUPERTRACE) {
                        LOG.trace("Closest date node was last.  Moved last to new date node.");
                    }

                }
            }
        } else {
            // this is the first child of the new date's parent, therefore its going to be the first and last of it's kind!
            if (SUPERTRACE) {
                LOG.trace("This is the first child of the parent, need to add first and last's.");
            }
            // A lone child is both ends of the chain, so the parent gets First and Last links to
            // it and no Next link is made.
            graph.createRelationship(parentNode, GraphSchema.RelationshipType.First, newDateNodeId, new Map[0]);
            graph.createRelationship(parentNode, GraphSchema.RelationshipType.Last, newDateNodeId, new Map[0]);
        }

    }

    /**
     * Creates the node for one unit of eventDate under the existing node of the next coarser unit.
     * It returns the new node's id, or -1 when that parent is absent or the unit is not supported.
     * It never looks for an existing node of the finer level; addTimeTreeNode calls it only for
     * levels whose lookup has just failed.
     */
    private long buildTimeNode(OfflineGraph<ConcreteZeframNode, ConcreteZeframRelationship> graph, ChronoUnit chronoUnit, LocalDateTime eventDate) {
        if (SUPERTRACE) {
            LOG.trace("Building time tree node for " + chronoUnit + " of " + eventDate);
        }

        LocalDateTime scopedEventDate = null;
        LocalDateTime finerEventDate;
        int value = 0;
        GraphSchema.NodeType label, finerLabel;
        // Example for an event at 14:37:05 with SECONDS: value is 5, the new node's dateValue is
        // the full timestamp, and the parent sought is the Minute node dated 14:37 on the same
        // day.
        switch (chronoUnit) {
            case SECONDS:
                finerEventDate = eventDate;
                value = eventDate.getSecond();
                // scopedEventDate is the start of the containing coarser unit, and it must equal
                // the parent's stored dateValue exactly.
                scopedEventDate = LocalDateTime.of(eventDate.getYear(), eventDate.getMonth(), eventDate.getDayOfMonth(), eventDate.getHour(), eventDate.getMinute());
                label = GraphSchema.NodeType.Minute;
                finerLabel = GraphSchema.NodeType.Second;
                break;
            case MINUTES:
                finerEventDate = LocalDateTime.of(eventDate.getYear(), eventDate.getMonth(), eventDate.getDayOfMonth(), eventDate.getHour(), eventDate.getMinute());
                value = eventDate.getMinute();
                scopedEventDate = LocalDateTime.of(eventDate.getYear(), eventDate.getMonth(), eventDate.getDayOfMonth(), eventDate.getHour(), 0);
                label = GraphSchema.NodeType.Hour;
                finerLabel = GraphSchema.NodeType.Minute;
                break;
            case HOURS:
                finerEventDate = LocalDateTime.of(eventDate.getYear(), eventDate.getMonth(), eventDate.getDayOfMonth(), eventDate.getHour(), 0);
                value = eventDate.getHour();
                scopedEventDate = LocalDateTime.of(eventDate.getYear(), eventDate.getMonth(), eventDate.getDayOfMonth(), 0, 0);
                label = GraphSchema.NodeType.Day;
                finerLabel = GraphSchema.NodeType.Hour;
                break;
            case DAYS:
                finerEventDate = LocalDateTime.of(eventDate.getYear(), eventDate.getMonth(), eventDate.getDayOfMonth(), 0, 0);
                value = eventDate.getDayOfMonth();
                // For DAYS the parent is the Month, dated the first of that month at midnight.
                scopedEventDate = LocalDateTime.of(eventDate.getYear(), eventDate.getMonth(), 1, 0, 0);
                label = GraphSchema.NodeType.Month;
                finerLabel = GraphSchema.NodeType.Day;
                break;
            case MONTHS:
                finerEventDate = LocalDateTime.of(eventDate.getYear(), eventDate.getMonth(), 1, 0, 0);
                value = eventDate.getMonthValue();
                scopedEventDate = LocalDateTime.of(eventDate.getYear(), 1, 1, 0, 0);
                label = GraphSchema.NodeType.Year;
                finerLabel = GraphSchema.NodeType.Month;
                break;
            case YEARS:
                // Years have no scoped date, because their parent is the single tree root rather
                // than a dated node.
                finerEventDate = LocalDateTime.of(eventDate.getYear(), 1, 1, 0, 0);
                value = eventDate.getYear();
                label = GraphSchema.NodeType.TimeTreeRoot;
                finerLabel = GraphSchema.NodeType.Year;
                break;
            default:
                // Sending unsupported units to -1 makes them indistinguishable from a missing
                // parent.
                return -1; // error
        }

        // find the parent node covering the event date
        ConcreteZeframNode temporalNode = null;
        // The parent is found by a linear scan over every node with the parent label, comparing
        // dateValue by equality.
        if (chronoUnit != ChronoUnit.YEARS) {
            for (ConcreteZeframNode z : graph.getNodes(label)) {
                if (z.getProperty(GraphSchema.Property.dateValue).equals(scopedEventDate)) {
                    temporalNode = z;
                    break;
                }
            }
        } else {
            // The first TimeTreeRoot node returned is used as the parent of every Year.
            temporalNode = graph.getNodes(GraphSchema.NodeType.TimeTreeRoot).get(0);
        }

        if (temporalNode != null) {
            if (SUPERTRACE) {
                LOG.trace("The " + label + " node for this event already exists.");
            }

            Map<Enum, Object> nodeProperties = new HashMap<>();
            nodeProperties.put(GraphSchema.Property.value, value);
            nodeProperties.put(GraphSchema.Property.dateValue, finerEventDate);

            // The node gets both its level label and TimeTreeNode; run's duplicate check relies on
            // that shared label.
            long finerNodeId = graph.createNode(new Label[]{finerLabel, GraphSchema.NodeType.TimeTreeNode}, nodeProperties);

            // The Child link must exist before updateTimeTreeBranches runs, because that method
            // finds siblings through the parent's Child links.
            graph.createRelationship(temporalNode, GraphSchema.RelationshipType.Child, finerNodeId, new Map[0]);

            if (SUPERTRACE) {
                LOG.trace("Created " + finerLabel + " node " + finerNodeId + " for event date " + eventDate + " and connected to " + label + " node for " + finerEventDate);
            }

            // The truncated finerEventDate is passed, not eventDate, so sibling distances compare
            // unit starts.
            updateTimeTreeBranches(finerNodeId, temporalNode, chronoUnit, finerEventDate, graph);

            return finerNodeId;

        } else {

            if (SUPERTRACE) {
                LOG.trace("Couldn't find parent node!");
            }

            return -1;
        }

    }

    /**
     * Example: a Day exists but has no Hour for 14:00. The SECONDS and MINUTES attempts return -1
     * without creating anything, and HOURS creates the 14:00 Hour. MINUTES then creates 14:37, and
     * SECONDS creates and returns 14:37:05. Each failed attempt leaves the graph unchanged, so
     * retrying finer levels after a success is safe.
     */
    private ZeframNode addTimeTreeNode(OfflineGraph graph, LocalDateTime eventDate) {

        if (SUPERTRACE) {
            LOG.trace("I need to add a node for event date " + eventDate);
        }

        // we need to instantiate the node
        // we require that at least one node of the same granularity is already built out, i.e. no leap intervals (eventDate can have any granularity)
        // start at the finest unit and move to coarser units until an existing parent is found, then build back down
        long secondNodeId;

        // This first try succeeds when the Minute already exists and only the Second is missing.
        secondNodeId = buildTimeNode(graph, ChronoUnit.SECONDS, eventDate);
        if (secondNodeId != -1) {
            return graph.getNode(secondNodeId);
        }

        long minuteNodeId = buildTimeNode(graph, ChronoUnit.MINUTES, eventDate);
        if (minuteNodeId != -1) {
            // This second SECONDS call now finds the Minute node created just above.
            return graph.getNode(buildTimeNode(graph, ChronoUnit.SECONDS, eventDate));
        }

        long hourNodeId = buildTimeNode(graph, ChronoUnit.HOURS, eventDate);
        if (hourNodeId != -1) {
            buildTimeNode(graph, ChronoUnit.MINUTES, eventDate);
            return graph.getNode(buildTimeNode(graph, ChronoUnit.SECONDS, eventDate));
        } else {
            long dayNodeId = buildTimeNode(graph, ChronoUnit.DAYS, eventDate);
            if (dayNodeId != -1) {
                buildTimeNode(graph, ChronoUnit.HOURS, eventDate);
                buildTimeNode(graph, ChronoUnit.MINUTES, eventDate);
                return graph.getNode(buildTimeNode(graph, ChronoUnit.SECONDS, eventDate));
            } else {
                long monthNodeId = buildTimeNode(graph, ChronoUnit.MONTHS, eventDate);
                if (monthNodeId != -1) {
                    buildTimeNode(graph, ChronoUnit.DAYS, eventDate);
                    buildTimeNode(graph, ChronoUnit.HOURS, eventDate);
                    buildTimeNode(graph, ChronoUnit.MINUTES, eventDate);
                    return graph.getNode(buildTimeNode(graph, ChronoUnit.SECONDS, eventDate));
                } else {
                    long yearNodeId = buildTimeNode(graph, ChronoUnit.YEARS, eventDate);
                    if (yearNodeId != -1) {
                        buildTimeNode(graph, ChronoUnit.MONTHS, eventDate);
                        buildTimeNode(graph, ChronoUnit.DAYS, eventDate);
                        buildTimeNode(graph, ChronoUnit.HOURS, eventDate);
                        buildTimeNode(graph, ChronoUnit.MINUTES, eventDate);
                        return graph.getNode(buildTimeNode(graph, ChronoUnit.SECONDS, eventDate));

                    }

                }
            }
        }

        // null is returned only when even the Year step finds no parent.
        return null;

    }

    /**
     * The class name plus the construction nanoTime gives each task a log prefix that tells
     * concurrent runs apart.
     */
    private final String name = this.getClass().getSimpleName() + " - " + System.nanoTime();
    /**
     * The batch of parameter maps that run processes in list order.
     */
    private final ArrayList<Map<String, Object>> parameterSet;
    /**
     * When false, run skips any node that already links by the requested type to any TimeTreeNode.
     */
    private final boolean allowMultipleTimeTreeConnections;
    
    /**
     * These formatters are static and shared; DateTimeFormatter instances are immutable, so
     * sharing them across tasks is allowed.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final DateTimeFormatter DATE_FORMATTER_2 = DateTimeFormatter.ofPattern("yyyy-MM-dd");

}
