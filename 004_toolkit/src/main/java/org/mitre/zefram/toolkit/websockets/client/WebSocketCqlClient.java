/*
 * Wraps a WebSocketClientEndpoint with blocking request and response calls for graph queries,
 * property queries, time-tree lookups and writes, and can also answer graph requests locally from
 * an OfflineGraph. Most query methods follow one path: send the message, block in waitForResponse
 * on its requestId, then turn the reply into a result object. Each such method records an outcome
 * per requestId in messageStatus, which getQueryStatus reads and removes. Messages sent through
 * the private sendMessage overload are stamped with a per-transactionGroup sequence number held in
 * transactionSequenceNumbers.
 */
package org.mitre.zefram.toolkit.websockets.client;

import jakarta.websocket.DeploymentException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.graphdatamodel.GraphWriteResults;
import org.mitre.zefram.toolkit.graphdatamodel.QueriedGraphProperties;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframNode;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframNodeFactory;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframRelationship;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframRelationshipFactory;
import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;
import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema.MessageType;
import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema.MessageValue;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.ErrorMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.FindNodesInTimeTreeMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.FollowTimeChainMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphParameterizedWriteAndReturnMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphParameterizedWriteMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphPropertiesQueryMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphPropertiesResultMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphQueryMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphResultMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphSerializedParameterizedWriteMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphSynchronizationMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphWriteResultMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.Message;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.StartGraphingMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.WelcomeMessage;
import org.neo4j.graphdb.GraphDatabaseService;

/**
 * Generic over the node and relationship types so that result messages and offline graphs are
 * typed by the factories the caller supplies.
 */
public class WebSocketCqlClient <N extends ZeframNode, R extends ZeframRelationship>{
    private static final Logger LOG = LogManager.getLogger(WebSocketCqlClient.class);
    /**
     * Read once when the class loads, so a log level changed later does not turn the trace
     * statements in this class on or off.
     */
    private static final boolean TRACE = LOG.isTraceEnabled();
    
    /**
     * Builds a client with no offline graph, so processGraphingRequest on this instance returns
     * null for every message.
     */
    public WebSocketCqlClient(URI serverAddress, ZeframNodeFactory<N> nodeFactory, 
            ZeframRelationshipFactory<R> relFactory) throws DeploymentException, IOException {
        websocketClient = new WebSocketClientEndpoint<>(serverAddress, nodeFactory, relFactory);  
        graph = null;
    }
    
    /**
     * Same as the two-factory constructor, but passes hostnamePrefix on to the endpoint; graph
     * stays null.
     */
    public WebSocketCqlClient(URI serverAddress, String hostnamePrefix, ZeframNodeFactory<N> nodeFactory, 
            ZeframRelationshipFactory<R> relFactory) throws DeploymentException, IOException {
        websocketClient = new WebSocketClientEndpoint<>(serverAddress, hostnamePrefix, nodeFactory, relFactory);  
        graph = null;
    }
    
    public boolean isOpen(){
        return websocketClient.isOpen();
    }
    
    public boolean isPaused(){
        return websocketClient.isPaused();
    }
    
    /**
     * The only constructor that stores an OfflineGraph, which is what lets processGraphingRequest
     * answer requests locally instead of returning null.
     */
    public WebSocketCqlClient(URI serverAddress, OfflineGraph<N, R> graph, ZeframNodeFactory<N> nodeFactory, 
            ZeframRelationshipFactory<R> relFactory) throws DeploymentException, IOException {
        websocketClient = new WebSocketClientEndpoint<>(serverAddress, nodeFactory, relFactory);  
        this.graph = graph;
    }

    /**
     * The welcome message is sent before the start message, so the peer receives them in that
     * order; arguments is handed over as is and is not copied.
     */
    public void startExternalGraphing(Map<String, String> arguments) {
        WelcomeMessage welcome = new WelcomeMessage();
        websocketClient.sendMessage(welcome);
        
        StartGraphingMessage msg = new StartGraphingMessage();
        msg.arguments = arguments;
        
        websocketClient.sendMessage(msg);
    }
    
    /**
     * Answers a graph request from the local OfflineGraph; returns null when no graph was
     * supplied, for a plain write (which has no reply), and for any message type not matched
     * below.
     */
    public Message processGraphingRequest(Message graphingMessage){
        if(graph == null) 
            return null;
        
        if(TRACE) LOG.trace("Offline graph handling "+graphingMessage.getClass().getSimpleName());
        // A parameterized write runs the query once for the parameter list and produces no reply,
        // so null is returned here as well.
        if(graphingMessage instanceof GraphParameterizedWriteMessage){
            GraphParameterizedWriteMessage gMessage = (GraphParameterizedWriteMessage) graphingMessage;
            String cql = gMessage.cql;
            ArrayList<Map<String, Object>> parameters = gMessage.parameters;
            graph.execute(cql, parameters);
            return null;
        }else if(graphingMessage instanceof GraphParameterizedWriteAndReturnMessage){
            GraphParameterizedWriteAndReturnMessage gMessage = (GraphParameterizedWriteAndReturnMessage) graphingMessage;
            String cql = gMessage.cql;
            ArrayList<Map<String, Object>> parameters = gMessage.parameters;
            ArrayList<Map<String, Object>> results = graph.executeAndReturn(cql, parameters);
            
            String responseTo = graphingMessage.requestId;
            return new GraphWriteResultMessage(
                    results.isEmpty() ? WebSocketSchema.Status.NoData : WebSocketSchema.Status.Success, 
                    responseTo,
                    results);
        }else if(graphingMessage instanceof GraphPropertiesQueryMessage){
            GraphPropertiesQueryMessage qMessage = (GraphPropertiesQueryMessage) graphingMessage;
            String cql = qMessage.cql;
            ArrayList<Map<String, Object>> parameters = qMessage.parameterSet;
            
            // getProperties yields one pair per parameter set, the parameter map first and its
            // result rows second; the status looks only at whether this outer list is empty, so a
            // pair with no rows still counts as Success.
            ArrayList<Pair<Map<String, Object>, ArrayList<Map<String, Object>>>> resultSet = 
                graph.getProperties(cql, parameters);
            String responseTo = qMessage.requestId;
            return new GraphPropertiesResultMessage(
                    resultSet.isEmpty() ? WebSocketSchema.Status.NoData : WebSocketSchema.Status.Success, 
                    responseTo, 
                    resultSet);
        }else if(graphingMessage instanceof GraphQueryMessage){
            GraphQueryMessage gqMessage = (GraphQueryMessage) graphingMessage;
            String cql = gqMessage.cql;
            ArrayList<Map<String, Object>> parameters = gqMessage.parameters;
            
            // The pair holds the subgraph's nodes first and its relationships second.
            Pair<ArrayList<N>, ArrayList<R>> graphToGo = graph.getSubgraph(cql, parameters);
            String responseTo = gqMessage.requestId;
            // NoData only when both lists are empty; a result with nodes but no relationships is
            // still Success.
            GraphResultMessage<N, R> grMessage = new GraphResultMessage<>(
                    (graphToGo.getFirst().isEmpty() && graphToGo.getSecond().isEmpty()) ? WebSocketSchema.Status.NoData : WebSocketSchema.Status.Success, 
                    responseTo, 
                    graphToGo.getFirst(), 
                    graphToGo.getSecond());
            
            if(TRACE) LOG.trace("Returning "+grMessage.getClass().getSimpleName()+" with status "+grMessage.status);
            
            return grMessage;
        }
        
        return null;
    }
    
    /**
     * Fully configured client; the endpoint is told it is a Client peer and receives the archiving
     * flag and the timing and buffer settings unchanged. No offline graph is kept.
     */
    public WebSocketCqlClient(
            URI serverAddress, 
            boolean messageArchivingEnabled,
            int replayTime, 
            int rebootWaitTime,
            int periodicPing, 
            int maxResponseWaitTime,
            int websocketBufferSize,
            ZeframNodeFactory<N> nodeFactory, 
            ZeframRelationshipFactory<R> relFactory) throws DeploymentException, IOException {
        websocketClient = new WebSocketClientEndpoint<>(
                serverAddress,
                WebSocketSchema.PeerClass.Client,
                messageArchivingEnabled,
                replayTime, 
                rebootWaitTime,
                periodicPing, 
                maxResponseWaitTime,
                websocketBufferSize,
                nodeFactory, 
                relFactory);  
        graph = null;
    }

    /**
     * Fire and forget: no reply is awaited and no status is recorded for this requestId.
     */
    public void synchronizeToOnlineGraph(GraphSynchronizationMessage<N, R> message) {
        sendMessage(message);
        if(TRACE) LOG.trace("Sent graph synchronization message "+message.requestId);
    }
    
    /**
     * Sends each query in list order and waits for its reply before sending the next one. The
     * first graph result creates the OfflineGraph and the later ones are merged into it, so the
     * result is the union of every reply; an empty list returns null.
     */
    public OfflineGraph<N, R> getOfflineGraph(ArrayList<GraphQueryMessage> messages, 
            GraphDatabaseService graphDb, ZeframNodeFactory nodeFactory,
            ZeframRelationshipFactory<R> relFactory){
        if(TRACE) LOG.trace("Got a set of "+messages.size()+" messages with which to build an offline graph.");
        
        // Stays null until the first GraphResultMessage arrives, which is how the loop decides
        // between creating and merging.
        OfflineGraph<N, R> offlineGraph = null;
        for(GraphQueryMessage gqMessage : messages){
            sendMessage(gqMessage);
            if(TRACE) LOG.trace("Sent graph query message "+gqMessage.requestId);

            Message rMessage = websocketClient.waitForResponse(gqMessage.requestId);
            // One error reply abandons the whole build and returns null, discarding any graph
            // merged from earlier queries.
            if(rMessage instanceof ErrorMessage){
                LOG.warn("Neo4j is offline, can't get response.");
                messageStatus.put(gqMessage.requestId, MessageValue.neo4jOffline);
                return null;
            }else if(rMessage instanceof GraphResultMessage){
                GraphResultMessage<N, R> gMessage = (GraphResultMessage<N, R>) rMessage;
                if(TRACE) LOG.trace("Got back graph result message with status "+gMessage.status+": "+
                        gMessage.nodes.size()+" nodes, "+gMessage.rels.size()+" rels");
                // Only the query that created the graph gets a graphData status; queries that were
                // merged record nothing.
                if(offlineGraph==null){
                    offlineGraph = new OfflineGraph<>(graphDb, nodeFactory, relFactory, 
                            gMessage.nodes, gMessage.rels);
                    if(TRACE) LOG.trace(offlineGraph);
                    messageStatus.put(gqMessage.requestId, MessageValue.graphData);
                }else{
                    // A reply that is neither an error nor a graph result is skipped silently and
                    // the loop moves on to the next query.
                    offlineGraph.merge(gMessage.nodes, gMessage.rels);
                    if(TRACE) LOG.trace(offlineGraph);
                }
            }
        }
              
        return offlineGraph;
    }
    
    /**
     * Single-query form: one request, one blocking wait, and a new OfflineGraph built from the
     * reply. Null comes back on an error reply or on any other kind of reply.
     */
    public OfflineGraph<N, R> getOfflineGraph(GraphQueryMessage message, 
            GraphDatabaseService graphDb, ZeframNodeFactory nodeFactory,
            ZeframRelationshipFactory<R> relFactory){
        sendMessage(message);
        if(TRACE) LOG.trace("Sent graph query message "+message.requestId+".");

        Message rMessage = websocketClient.waitForResponse(message.requestId);
        if(rMessage instanceof ErrorMessage){
            LOG.warn("Neo4j is offline, can't get response.");
            messageStatus.put(message.requestId, MessageValue.neo4jOffline);
            return null;
        }else if(rMessage instanceof GraphResultMessage){
            GraphResultMessage<N, R> gMessage = (GraphResultMessage<N, R>) rMessage;
            if(TRACE) LOG.trace("Got back graph result message with status "+gMessage.status+": "+
                    gMessage.nodes.size()+" nodes, "+gMessage.rels.size()+" rels");
            // A reply with NoData status still produces an OfflineGraph, possibly empty, and is
            // recorded as graphData.
            OfflineGraph<N, R> receivedGraph = new OfflineGraph<>(graphDb, nodeFactory, relFactory, 
                    gMessage.nodes, gMessage.rels);
            if(TRACE) LOG.trace(receivedGraph);
            messageStatus.put(message.requestId, MessageValue.graphData);
            return receivedGraph;
        }
        
        return null;
    }
    
    /**
     * Reading removes the entry, so each status can be read once; a second call with the same
     * requestId, or a requestId that never got a status, returns null.
     */
    public MessageValue getQueryStatus(String requestId){
        return this.messageStatus.remove(requestId);
    }
    
    /**
     * Returns the properties and a flag. The flag is true only when paginateResults is set and the
     * server paginated the reply, meaning just the first page is included. Otherwise every page is
     * fetched here and the flag is false. Null means an error, an unrecognised reply, or an empty
     * first page in single-page mode.
     */
    public Pair<QueriedGraphProperties, Boolean> getGraphProperties(GraphPropertiesQueryMessage message,
            boolean paginateResults){
        sendMessage(message);
        if(TRACE) LOG.trace("Sent graph properties query message "+message.requestId+".");

        Message rMessage = websocketClient.waitForResponse(message.requestId);
        if(rMessage instanceof ErrorMessage){
            LOG.warn("Neo4j is offline, can't get response.");
            messageStatus.put(message.requestId, MessageValue.neo4jOffline);
            return null;
        }else if(rMessage instanceof GraphPropertiesResultMessage){
            GraphPropertiesResultMessage gMessage = (GraphPropertiesResultMessage) rMessage;
            
            // isPaginated is set by the server on the first reply; when it is false the whole
            // result is already present and goes to the else branch.
            if(gMessage.isPaginated){
                // Single-page mode hands back only the first page and leaves fetching later pages
                // to the caller.
                if(paginateResults){
                    boolean hasData = false;
                    for(Pair<Map<String, Object>, ArrayList<Map<String, Object>>> result : gMessage.resultSet){
                        ArrayList<Map<String, Object>> listMaps = result.getSecond();
                        for(Map<String, Object> resultRow : listMaps){
                            if(!resultRow.isEmpty()){
                                hasData = true;
                                break;
                            }
                        }
                        if(hasData) break;
                    }
                    // An empty first page returns null without recording any status for the
                    // requestId.
                    if(hasData){
                        messageStatus.put(message.requestId, MessageValue.graphData);
                        
                        QueriedGraphProperties gProps = new QueriedGraphProperties(gMessage);
                        return new Pair<>(gProps, true); 
                    }else
                        return null;
                }
                
                if(TRACE) LOG.trace("These graph properties are paginated.");
                String key = message.requestId;
                
                // Recorded before the following pages are fetched; an error while paging
                // overwrites it with neo4jOffline under the same requestId.
                messageStatus.put(message.requestId, MessageValue.graphData);
                
                QueriedGraphProperties gProps = new QueriedGraphProperties(gMessage);
                if(TRACE) LOG.trace("Properties set for "+gProps.getQueryCount()+" query parameter sets is "+
                        gProps.getRowCount()+" rows.");
                
                // Keep requesting pages until no data comes back or the row count stops growing
                int lastSize = 0;
                // lastSize starts at 0 rather than at the first page's row count. For example,
                // with 100 rows on the first page: if the next page adds 50, the count goes 150
                // against 0 and lastSize becomes 150. If the page after that adds nothing, 150
                // equals 150 and the loop ends. Each follow-up request is answered with its own
                // requestId.
                while(true){
                    // The follow-up query text is a fixed prefix plus the original requestId, so
                    // the server can find the paginated result it kept; the parameter map is
                    // empty.
                    GraphPropertiesQueryMessage qMessage = new GraphPropertiesQueryMessage(
                            "fetchPaginatedResult:"+key, new HashMap<>());
                    // Copies the original routing label so that each page request is routed the
                    // same way as the first query.
                    qMessage.routingLabel = message.routingLabel;
                    sendMessage(qMessage);
                    if(TRACE) LOG.trace("Sent graph properties query message "+message.requestId+" for next page of data.");

                    rMessage = websocketClient.waitForResponse(qMessage.requestId);
                    if(rMessage instanceof ErrorMessage){
                        LOG.warn("Neo4j is offline, can't get response.");
                        messageStatus.put(message.requestId, MessageValue.neo4jOffline);
                        break;
                    }else if(rMessage instanceof GraphPropertiesResultMessage){
                        gMessage = (GraphPropertiesResultMessage) rMessage;

                        // A NoData page marks the end of the pages; it is not appended, and the
                        // properties gathered so far are returned.
                        if(gMessage.status == WebSocketSchema.Status.NoData){
                            if(TRACE) LOG.trace("We've got all the pages of graph properties.");
                            break;
                        }else{
                            gProps.appendGraphProperties(gMessage);
                            if(TRACE) LOG.trace("Now we're at "+gProps.getQueryCount()+" query parameter sets with "+
                                    gProps.getRowCount()+" rows.");
                            // Stops when an appended page adds no rows, so the loop also ends if
                            // the server keeps returning Success with empty pages.
                            if(lastSize != gProps.getRowCount()){
                                lastSize = gProps.getRowCount();
                            }else{
                                break;
                            }
                        }
                    }else{
                        // Any other reply, including a null from the wait, ends paging and returns
                        // what has been collected, without changing the status.
                        break;
                    }
                }
                
                return new Pair<>(gProps, false); 
            }else{
                // Scans the rows of every parameter set and stops at the first non-empty row. For
                // example, pairs whose row lists are [{}] and [{}, {id=1}] give hasData true when
                // the second list is reached.
                boolean hasData = false;
                for(Pair<Map<String, Object>, ArrayList<Map<String, Object>>> result : gMessage.resultSet){
                    ArrayList<Map<String, Object>> listMaps = result.getSecond();
                    for(Map<String, Object> resultRow : listMaps){
                        if(!resultRow.isEmpty()){
                            hasData = true;
                            break;
                        }
                    }
                    if(hasData) break;
                }
                messageStatus.put(message.requestId, 
                        hasData ? MessageValue.graphData : MessageValue.noData);

                // Always returns the properties here, even when every row is empty; only the
                // status distinguishes noData from graphData.
                return new Pair<>(new QueriedGraphProperties(gMessage), false); 
            }
        }
        
        return null;
    }

    /**
     * Passes paginateResults as false, so a paginated reply is fetched in full before it is
     * returned and the flag is dropped.
     */
    public QueriedGraphProperties getGraphProperties(GraphPropertiesQueryMessage message){
        Pair<QueriedGraphProperties, Boolean> result = getGraphProperties(message, false);
        return result == null ? null : result.getFirst();
    }

    /**
     * Same send, wait and scan pattern as the unpaginated properties query. The reply is read as a
     * GraphPropertiesResultMessage and paginated replies are not followed, so only the first
     * reply's rows are returned.
     */
    public QueriedGraphProperties findNodesInTimeTree(FindNodesInTimeTreeMessage message){
        sendMessage(message);
        if(TRACE) LOG.trace("Sent find nodes in time tree message "+message.requestId+".");

        Message rMessage = websocketClient.waitForResponse(message.requestId);
        if(rMessage instanceof ErrorMessage){
            LOG.warn("Neo4j is offline, can't get response.");
            messageStatus.put(message.requestId, MessageValue.neo4jOffline);
            return null;
        }else if(rMessage instanceof GraphPropertiesResultMessage){
            GraphPropertiesResultMessage gMessage = (GraphPropertiesResultMessage) rMessage;

            boolean hasData = false;
            for(Pair<Map<String, Object>, ArrayList<Map<String, Object>>> result : gMessage.resultSet){
                ArrayList<Map<String, Object>> listMaps = result.getSecond();
                for(Map<String, Object> resultRow : listMaps){
                    if(!resultRow.isEmpty()){
                        hasData = true;
                        break;
                    }
                }
                if(hasData) break;
            }
            messageStatus.put(message.requestId, 
                    hasData ? MessageValue.graphData : MessageValue.noData);
            
                return new QueriedGraphProperties(gMessage); 
        }
        
        return null;
    }

    /**
     * Follows the same pattern as findNodesInTimeTree: send, block on the requestId, record
     * graphData or noData from the row scan, and return null on an error or an unexpected reply.
     */
    public QueriedGraphProperties followTimeChain(FollowTimeChainMessage message){
        sendMessage(message);
        if(TRACE) LOG.trace("Sent follow time chain message "+message.requestId+".");

        Message rMessage = websocketClient.waitForResponse(message.requestId);
        if(rMessage instanceof ErrorMessage){
            LOG.warn("Neo4j is offline, can't get response.");
            messageStatus.put(message.requestId, MessageValue.neo4jOffline);
            return null;
        }else if(rMessage instanceof GraphPropertiesResultMessage){
            GraphPropertiesResultMessage gMessage = (GraphPropertiesResultMessage) rMessage;

            boolean hasData = false;
            for(Pair<Map<String, Object>, ArrayList<Map<String, Object>>> result : gMessage.resultSet){
                ArrayList<Map<String, Object>> listMaps = result.getSecond();
                for(Map<String, Object> resultRow : listMaps){
                    if(!resultRow.isEmpty()){
                        hasData = true;
                        break;
                    }
                }
                if(hasData) break;
            }
            messageStatus.put(message.requestId, 
                    hasData ? MessageValue.graphData : MessageValue.noData);
            
            return new QueriedGraphProperties(gMessage); 
        }
        
        return null;
    }

    /**
     * Fire and forget write; a null message is logged at debug level and dropped, and no status is
     * recorded.
     */
    public void writeToGraph(GraphParameterizedWriteMessage message){        
        if(message == null){
            LOG.debug("writeToGraph: received message is null!");
            return;
        }
        
        sendMessage(message);
    }

    /**
     * Same handling as the other fire-and-forget write overload, for the serialized message type.
     */
    public void writeToGraph(GraphSerializedParameterizedWriteMessage message){
        if(message == null){
            LOG.debug("writeToGraph: received message is null!");
            return;
        }
        
        sendMessage(message);
    }

    /**
     * The only write that waits: it blocks for the reply on the message's requestId and returns
     * null for a null message or an error reply.
     */
    public GraphWriteResults writeToGraph(GraphParameterizedWriteAndReturnMessage message){
        if(message == null){
            LOG.debug("writeToGraph: received message is null!");
            return null;
        }
        
        sendMessage(message);
        if(TRACE) LOG.trace("Sent graph write and return message "+message.requestId+".");

        Message rMessage = websocketClient.waitForResponse(message.requestId);
        if(rMessage instanceof ErrorMessage){
            LOG.warn("Neo4j is offline, can't get response.");
            messageStatus.put(message.requestId, MessageValue.neo4jOffline);
            return null;
        }else if(rMessage instanceof GraphWriteResultMessage){
            GraphWriteResultMessage gMessage = (GraphWriteResultMessage) rMessage;

            // graphData is recorded if any returned row map is non-empty; a result list that is
            // empty or holds only empty maps records noData.
            boolean hasData = false;
            for(Map<String, Object> result : gMessage.getResultSet()){
                if(!result.isEmpty()){
                    hasData = true;
                    break;
                }
            }
            messageStatus.put(message.requestId, 
                    hasData ? MessageValue.graphData : MessageValue.noData);

            return new GraphWriteResults(gMessage);
        } else {
            LOG.warn("Could not recognize received websocket message! Its action is " +
                rMessage.action);
            return null;
        }
    }

    /**
     * Sends any GraphMessage as is, stamped with its group sequence number, and waits for nothing.
     */
    public void graphFunctionCall(GraphMessage message){
        sendMessage(message);
    }

    /**
     * Calls within this class that pass a GraphMessage resolve to this overload rather than the
     * public one, so they always receive a sequence number; callers outside the class only reach
     * the public overload, which adds no number.
     */
    private void sendMessage(GraphMessage message){
        // The counter for a group is created on first use and starts at 0, so the first message in
        // a group is stamped 1.
        transactionSequenceNumbers.computeIfAbsent(message.transactionGroup, k -> new AtomicInteger(0));
        
        // For example, two messages in group "a" get 1 and 2, and a later message in group "b"
        // gets 1, because each group keeps its own counter.
        message.transactionSequenceNumber =
            transactionSequenceNumbers.get(message.transactionGroup).incrementAndGet();
        
        websocketClient.sendMessage(message);
    }

    public void shutdown(){
        websocketClient.shutdown();
    }  
    
    /**
     * Sends without touching the sequence counters or messageStatus.
     */
    public void sendMessage(Message message){
        websocketClient.sendMessage(message);
    }
    
    /**
     * Passes the caller's limit straight to the endpoint; the other overload leaves the waiting
     * limit to the endpoint.
     */
    public Message waitForResponseMessage(String requestId, int failAfterSeconds){
        return websocketClient.waitForResponse(requestId, failAfterSeconds);
    }
    
    public Message waitForResponseMessage(String requestId){
        return websocketClient.waitForResponse(requestId);
    }
    
    /**
     * Reads messages from the endpoint's inbox instead of waiting on a requestId, either filtered
     * by message type or unfiltered in the overload below.
     */
    public Message getNextMessageFromInbox(MessageType messageType){
        return websocketClient.getNextMessageFromInbox(messageType);
    }
    
    public Message getNextMessageFromInbox(){
        return websocketClient.getNextMessageFromInbox();
    }
    
    /**
     * Maps a transactionGroup to its last issued sequence number; entries are never removed.
     */
    private final HashMap<String, AtomicInteger> transactionSequenceNumbers = new HashMap<>();
    /**
     * Filled by the query methods and drained one entry at a time by getQueryStatus.
     */
    private final HashMap<String, WebSocketSchema.MessageValue> messageStatus = new HashMap<>();
    /**
     * Owns the connection; every send, wait and inbox read in this class goes through it.
     */
    private final WebSocketClientEndpoint<N, R> websocketClient;
    /**
     * Null unless the OfflineGraph constructor was used; processGraphingRequest checks it before
     * doing anything.
     */
    private final OfflineGraph<N, R> graph;
}
