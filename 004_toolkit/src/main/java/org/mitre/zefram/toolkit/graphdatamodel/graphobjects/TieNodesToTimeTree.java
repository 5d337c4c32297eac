/*
 * Splits a list of parameter maps into consecutive batches of at most PERIODIC_COMMIT maps and
 * hands each batch, with the source, to the time tree's attachEvents in order. The constructor's
 * list is drained from the front as batches are taken. Any Throwable is logged with its stack
 * trace and makes call return false; otherwise it returns true.
 */
package org.mitre.zefram.toolkit.graphdatamodel.graphobjects;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Callable to iterate over the parameter set, batching the time events into
 * the time tree in the Neo4j graph database.
 *
 */
public class TieNodesToTimeTree implements Callable<Boolean>
{
    private static final Logger LOG
            = LogManager.getLogger(TieNodesToTimeTree.class);
    private static final boolean DEBUG = LOG.isDebugEnabled();
    private static final boolean TRACE = LOG.isTraceEnabled();
    private static final boolean SUPERTRACE
            = TRACE && Boolean.parseBoolean(System.getenv("supertrace"));

    public TieNodesToTimeTree(String source,
            TimeTree timeTree,
            ArrayList<Map<String, Object>> parameterSet)
    {
        this.timeTree = timeTree;
        this.parameterSet = parameterSet;
        this.source = source;
        if (TRACE) {
            LOG.trace(name + " - created for message " + source);
        }
    }

    @Override
    public Boolean call()
    {
        try {
            // Ceiling division: 250 maps with PERIODIC_COMMIT 100 gives 2 full rounds, and the
            // remainder of 50 adds a third.
            int rounds = parameterSet.size() / PERIODIC_COMMIT;
            if (parameterSet.size() % PERIODIC_COMMIT != 0) {
                ++rounds;
            }
            if (DEBUG) {
                LOG.debug(name
                        + " queuing time tree operation with "
                        + parameterSet.size()
                        + " parameter maps in " + rounds + " tasks.");
            }
            for (int i = 0; i < rounds; ++i) {
                ArrayList<Map<String, Object>> taskParameterSet
                        = new ArrayList<>();
                // The emptiness check lets the last round take a short batch, 50 maps in the
                // example above.
                for (int j = 0;
                        j < PERIODIC_COMMIT && !parameterSet.isEmpty(); ++j) {
                    // Removing index 0 keeps the original order of the maps across batches.
                    taskParameterSet.add(parameterSet.remove(0));
                }
                timeTree.attachEvents(source, taskParameterSet);
            }
        } catch (Throwable t) {
            LOG.error("Unhandled exception: " + t);
            StringWriter stringWriter = new StringWriter();
            // The stack trace goes into a string so that it can be logged as a single error entry.
            try (PrintWriter printWriter = new PrintWriter(stringWriter)) {
                t.printStackTrace(printWriter);
            }
            try {
                stringWriter.close();
            } catch (IOException ioe) {
            }
            LOG.error(stringWriter.toString());
            return false;
        }
        return true;
    }
    private static final String PERIODIC_COMMIT_KEY = "periodic_commit";
    /**
     * Read once when the class loads, so the periodic_commit system property must already hold an
     * integer by then.
     */
    private static final int PERIODIC_COMMIT
            = Integer.parseInt(System.getProperty(PERIODIC_COMMIT_KEY));
    private final ArrayList<Map<String, Object>> parameterSet;
    /**
     * The nanoTime suffix tells apart the log lines of separate instances.
     */
    private final String name = getClass().getSimpleName()
            + " - " + System.nanoTime();
    private final TimeTree timeTree;
    private final String source;
}
