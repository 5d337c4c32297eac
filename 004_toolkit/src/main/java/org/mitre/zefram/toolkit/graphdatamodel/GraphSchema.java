package org.mitre.zefram.toolkit.graphdatamodel;

import java.util.HashMap;

import org.neo4j.graphdb.Label;

/**
 * The schema for the Neo4j graph database
 *
 */
public class GraphSchema
{
    /**
     * Schema for the time tree.
     */
    public static enum TimeTreeAttributes {
        Label, Labels, Property, Value, Date, Rel, SprintLength, StartNode, MaxHits
    }

    /**
     * Field name for the directionality when attaching a node to the time tree.
     */
    public static enum Direction {
        Incoming, Outgoing, Both
    }

    /**
     * Maps the on-the-wire "direction" to a Neo4j single-direction.
     */
    public static final HashMap<Direction, org.neo4j.graphdb.Direction> DIRECTION_MAP
            = new HashMap<>();

    static {
        DIRECTION_MAP.put(Direction.Both,
                org.neo4j.graphdb.Direction.BOTH);
        DIRECTION_MAP.put(Direction.Incoming,
                org.neo4j.graphdb.Direction.INCOMING);
        DIRECTION_MAP.put(Direction.Outgoing,
                org.neo4j.graphdb.Direction.OUTGOING);
    }

    /**
     * Relationship Types in the graph database.
     *
     */
    public static enum RelationshipType implements org.neo4j.graphdb.RelationshipType {
        Authored,
        Child,
        Contains,
        First,
        Follows,
        Last,
        Next,
        TimeChainNext,
    }

    /**
     * Properties in the graph database.
     *
     */
    public static enum Property {
        Contains,
        dateValue, DeadlockId,
        internalRoutingLabel,
        name,
        value,
        relConstraints,
        Resolved,
    }

    public static enum NodeType implements Label {
        Day,
        Deadlock,
        DeadlockRoot,
        Hour,
        Minute,
        Month,
        Second,
        Shadow,
        SyncNode,
        TimeChainEnd,
        TimeChainStart,
        TimeTreeNode,
        TimeTreeRoot,
        Year
    }

    public static enum TemporalDirection {
        Past, Future
    }

    /**
     * Types of time-chain seek methods.
     */
    public static enum TimeChainSeekType {
        Sprint, Scan, Step
    }
}
