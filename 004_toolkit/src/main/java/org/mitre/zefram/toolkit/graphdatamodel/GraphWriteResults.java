package org.mitre.zefram.toolkit.graphdatamodel;


import java.util.ArrayList;
import java.util.Map;

import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphWriteResultMessage;

/**
 * The results of a graph mutation. Useful for applications that submit graph
 * mutations to Zefram but need some data to correlate those mutations
 * once they're added to the graph, such as the object IDs for all created
 * Relationships, {@link ZeframNode}s, and/or attribute values.
 *
 */
public class GraphWriteResults
{
    /**
     * @param message must be the result message of a graph mutation. This
     * constructor takes the result set from the message for use by calls in
     * this class.
     */
    public GraphWriteResults(GraphWriteResultMessage message)
    {
        writeResults = message.getResultSet();
    }

    /**
     * Allows you to retrieve all the data for the nodes and/or relationships in
     * this {@link GraphWriteResults} where the key matches the first, second
     * etc. keys passed in. The ordered results of this operation can be used to
     * correlate incoming write results to outgoing write messages. An example
     * set of keys might be: "relID", "aNodeID", "bNodeID", "startNode",
     * "endNode", "StatusFromWrite", "testApp_last", "value", "values".
     * Remember, though, that you need not retrieve <b>every</b> record, only
     * those you believe are unique enough for correlation.
     * <p>
     * WARNING: if a key is not present in a write result, then this method
     * will return NULL for that particular row!
     *
     * @param propertyKey 0, 1, 2, 3... any number of keys. The same ones must
     * appear in the same order on every {@link GraphWriteResultMessage}.
     * @return An ArrayList<ArrayList<Object>>. The outer ArrayList corresponds
     * to the rows in the results set, in the same order. Each outer ArrayList
     * element is an ArrayList of size = keys.length. Each inner ArrayList
     * element corresponds to a matching element in the keys array and will be
     * the value of that key, in jsonifiable format (basic types are returned as
     * their basic type, logical IDs are Long longs, arrays are returned as
     * {@link ArrayList}s of the jsonifiable format for that element type, etc.)
     */
    public ArrayList<ArrayList<Object>> getGraphProperties(
            String... propertyKey)
    {
        ArrayList<ArrayList<Object>> properties = new ArrayList<>();
        for (Map<String, Object> resultRow : writeResults) {
            ArrayList<Object> propertySet = new ArrayList<>();
            for (String key : propertyKey) {
                propertySet.add(resultRow.get(key));
            }
            properties.add(propertySet);
        }
        return properties;
    }

    /**
     * Provides an ArrayList of ArrayLists of new node or relationship logical
     * IDs corresponding to the requested keys, for easy access on the
     * user-agent side. A key that is not found at the top level of a result
     * row is looked up in the nested maps of that row.
     *
     * @param propertyKey 0, 1, 2, 3... any number of keys. The same ones must
     * appear in the same order on every {@link GraphWriteResultMessage}.
     * @return A 2-dimensional list with one row per write result. If a key
     * could not be matched to an actual object ID, then no item is added for
     * it in that row.
     * @throws ClassCastException if you request an ID for a key that references
     * a non-id, non-node, non-relationship object, such as an attribute value.
     */
    public ArrayList<ArrayList<Long>> getNewGraphObjectIds(
            String... propertyKey)
    {
        ArrayList<ArrayList<Long>> newIds = new ArrayList<>();
        for (Map<String, Object> writeResult : writeResults) {
            ArrayList<Long> newIdSet = new ArrayList<>();
            for (String key : propertyKey) {
                if (!writeResult.containsKey(key)) {
                    for (Object o : writeResult.values()) {
                        if (o instanceof Map) {
                            Map map = (Map) o;
                            if (map.containsKey(key)) {
                                newIdSet.add((long) map.get(key));
                                break;
                            }
                        }
                    }
                } else {
                    newIdSet.add((long) writeResult.get(key));
                }
            }
            newIds.add(newIdSet);
        }
        return newIds;
    }

    private final ArrayList<Map<String, Object>> writeResults;
}
