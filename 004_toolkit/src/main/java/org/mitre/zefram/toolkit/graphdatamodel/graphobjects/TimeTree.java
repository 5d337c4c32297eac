package org.mitre.zefram.toolkit.graphdatamodel.graphobjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema;
import org.neo4j.graphdb.Label;

/**
 * This class provides an interface to add time information to the graph model.
 *
 */
public class TimeTree {
    private static final Logger LOG = LogManager.getLogger(TimeTree.class);
    private static final boolean DEBUG = LOG.isDebugEnabled();
    private static final boolean TRACE = LOG.isTraceEnabled();
    private static final boolean SUPERTRACE = TRACE && Boolean.parseBoolean(System.getenv("supertrace"));

    /** String constant naming the time tree root node of the graph model */
    private final String timeTreeRootNodeName;
    /** Reference to {@link OfflineGraph} the time tree is attached to */
    private final OfflineGraph graph;

    /**
     * Constructor of {@link TimeTree} class.
     * Finds or creates the time tree root node.
     *
     * @param graph                 {@link OfflineGraph} the time tree is
     *                              attached to
     * @param timeTreeRootNodeName  String constant naming the time tree root node
     *                              of the graph model
     */
    public TimeTree(final OfflineGraph graph, final String timeTreeRootNodeName) {
        this.graph = graph;
        this.timeTreeRootNodeName = timeTreeRootNodeName;

        // Check the graph for time-tree root node
        ArrayList<ZeframNode> timeTreeRoots = graph.getNodes(GraphSchema.NodeType.TimeTreeRoot);
        if (timeTreeRoots.isEmpty()) {
            final Map<Enum, Object> properties = new HashMap<>();
            properties.put(GraphSchema.Property.name, timeTreeRootNodeName);
            final long timeTreeRootNodeId =
                    graph.createNode(new Label[]{GraphSchema.NodeType.TimeTreeRoot, GraphSchema.NodeType.TimeTreeNode},
                            properties);
            if (DEBUG) LOG.debug("Added time tree root node at " + timeTreeRootNodeId);
        } else {
            if (DEBUG) LOG.debug("Found time tree root at " + timeTreeRoots.get(0).getId());
        }
        LOG.info("Time tree loaded and initialized.");
    }

    /**
     * Executes a {@link TimeTreeTask} to connect vertices with
     * the time-tree.
     *
     * @param source        String constant naming the source of
     *                      the data to be added to the timeTree
     * @param parameterSet  Parameters of the events to attach
     */
    public void attachEvents(final String source, final ArrayList<Map<String, Object>> parameterSet) {
        TimeTreeTask task = new TimeTreeTask(graph, timeTreeRootNodeName, parameterSet);
        task.run();
    }

}
