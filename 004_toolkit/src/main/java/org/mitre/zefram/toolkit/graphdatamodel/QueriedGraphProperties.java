package org.mitre.zefram.toolkit.graphdatamodel;

import java.util.ArrayList;
import java.util.Map;

import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphPropertiesResultMessage;

/**
 * A convenience shell around the properties received from a graph query in the
 * form of a {@link GraphPropertiesResultMessage}. The raw properties are in
 * the JSON data format. This class allows a user to pick out the properties
 * they need, instead of returning the entire data set.
 *
 */
public class QueriedGraphProperties
{
    /**
     * After a {@link GraphPropertiesResultMessage}'s payload is extracted, call
     * this constructor on the payload. It is wrapped with this class so that
     * the data can be accessed in a friendly way.
     *
     * @param message
     */
    public QueriedGraphProperties(GraphPropertiesResultMessage message)
    {
        graphProperties = message.resultSet;
        Pair<Integer, Integer> size = getSize();
        queryCount = size.getFirst();
        rowCount = size.getSecond();
    }

    public boolean isEmpty()
    {
        return rowCount == 0;
    }

    /**
     * Merges the rows of another result message into this instance; results
     * for queries beyond the current ones are appended as new queries.
     *
     * @param message
     */
    public void appendGraphProperties(GraphPropertiesResultMessage message)
    {
        int cap = Integer.min(queryCount, message.resultSet.size());
        int additionalRowCount = 0;
        for (int i = 0; i < cap; ++i) {
            graphProperties.get(i).getSecond()
                    .addAll(message.resultSet.get(i).getSecond());
            additionalRowCount += message.resultSet.get(i).getSecond().size();
        }
        for (int i = cap; i < message.resultSet.size(); ++i) {
            graphProperties.add(message.resultSet.get(i));
            additionalRowCount += message.resultSet.get(i).getSecond().size();
        }
        if (cap != message.resultSet.size()) {
            queryCount = message.resultSet.size();
        }
        rowCount += additionalRowCount;
    }

    public int getQueryCount()
    {
        return queryCount;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    /**
     * Manually recounts query and result rows in this instance.
     *
     * @return the combined counts of all query-return-sets
     */
    private Pair<Integer, Integer> getSize()
    {
        int queries = graphProperties.size();
        int rows = 0;
        for (Pair<Map<String, Object>, ArrayList<Map<String, Object>>> queryRows : graphProperties) {
            rows += queryRows.getSecond().size();
        }
        return new Pair<>(queries, rows);
    }

    /**
     * Retrieves all the properties, in the form of JSON maps, for every graph
     * element, in every query, in the order received.
     *
     * @return
     */
    public ArrayList<Pair<Map<String, Object>,
            ArrayList<Map<String, Object>>>> getGraphProperties()
    {
        return graphProperties;
    }

    public ArrayList<ArrayList<Object>> getGraphProperties(
            String... propertiesToGet)
    {
        ArrayList<ArrayList<Object>> properties = new ArrayList<>();
        for (Pair<Map<String, Object>,
                ArrayList<Map<String, Object>>> result : graphProperties) {
            for (Map<String, Object> resultRow : result.getSecond()) {
                ArrayList<Object> propertySet = new ArrayList<>();
                for (String propertyToGet : propertiesToGet) {
                    propertySet.add(resultRow.get(propertyToGet));
                }
                properties.add(propertySet);
            }
        }
        return properties;
    }

    // The properties, in the order received.
    private final ArrayList<Pair<Map<String, Object>, ArrayList<
            Map<String, Object>>>> graphProperties;
    // The number of queries submitted and represented by this instance.
    private int queryCount;
    // The number of rows in the query results, summed over all the queries.
    private int rowCount;
}
