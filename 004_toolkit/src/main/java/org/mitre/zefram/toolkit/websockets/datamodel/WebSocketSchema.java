/*
 * Groups eight nested enums that name the peers, server kinds, statuses, message keys and values,
 * actions, queue labels and channels of a WebSocket message exchange. It holds no state or
 * methods, so each constant carries only its name() and its declaration-order ordinal().
 */
package org.mitre.zefram.toolkit.websockets.datamodel;

// Lists enums for WebSockets message transfer
public class WebSocketSchema 
{
    // CLIENT = 0
    // SERVER = 1
    public enum PeerClass 
    {
        /**
         * Ordinal follows declaration order, so swapping these two changes the numbers noted
         * above.
         */
        Client,
        Server
    }
    
    // Used for announcement messages
    public enum ServerType 
    {
        Neo4j,
        Messaging,
        Application
    }    
    
    // Message status values
    public enum Status 
    {
        Success,
        NoData,
        Error,
        Online,
        Offline,
        Flooded
    }    
    
    // Message keys for both Requests and Responses
    public enum MessageKey 
    {
        /**
         * Constants are camel-case, so name() gives strings such as "requestId"; the trailing
         * comma after cql is legal Java.
         */
        requestId,
        responseTo,
        action,
        clientId,
        status,
        responseBody,
        responseData,
        errorCode,
        errorDesc,
        subscriptionId,
        subscriberId,
        parameterSet,
        responseType, 
        cql,
    }
    
    /**
     * Lower-case constants, unlike Status, so name() of success is "success" while Status.Success
     * gives "Success".
     */
    public enum MessageValue
    {
        success,
        error,
        noData,
        active,
        inactive,
        neo4jOffline,
        neo4jOnline,
        cTakesOffline,
        cTakesOnline,
        graphData,
        serverOffline
    }
    
    // Each message has an action, these are the possible values
    public enum MessageType 
    {
        /**
         * Kept alphabetical; inserting a constant shifts ordinal() of every later one.
         */
        AnnounceServer,
        ApplicationRequest,
        ApplicationCheck,
        ApplicationStatus,
        ApplicationResponse,
        DataSubscription,
        Error,
        FindNodesInTimeTree,
        FollowTimeChain,
        GetGraphProperties,
        Goodbye,
        GraphBuild,
        GraphBuildResult,
        GraphParameterizedWrite,
        GraphParameterizedWriteAndReturn,
        GraphResults,     
        GraphSerializedParameterizedWrite,
        GraphWriteResultMessage,     
        GraphPropertiesResult,     
        MessagingPause,
        MessagingPauseAcknowledgement,
        MessagingResume,
        QueryGraph,
        ResumeRequest,
        StartGraphing,
        StopGraphing,
        Subscribe,
        SynchronizeGraph,  
        TieNodesToTimeTree,  
        Unsubscribe,
        Welcome
    }
    
    public enum QueueLabel
    {
        Default,
        ReadOnly
    }
    
    /**
     * Two constants, with ordinals 0 and 1.
     */
    public enum Channel
    {
        Signaling,
        Data
    }
}
