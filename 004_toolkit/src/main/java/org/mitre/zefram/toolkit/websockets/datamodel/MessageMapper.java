/*
 * Converts websocket JSON text into typed Message objects and back, and sorts message types into
 * graph, data and signalling sets. MapToMessage parses the text twice: once as a base Message to
 * read its action, then again into the concrete class chosen for that action. Two of those
 * classes, for graph results and graph synchronization, come from the node factory given at
 * construction. MapToJson goes the other way, looking up the action's class in
 * MESSAGE_TYPE_CLASS_MAPPER before handing the message to Gson. Each instance builds its own
 * ZeframGson from its two factories and uses it for every conversion, while the static sets and
 * map are shared by all instances.
 */
package org.mitre.zefram.toolkit.websockets.datamodel;

import java.util.HashMap;
import java.util.HashSet;

import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframNode;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframNodeFactory;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframRelationship;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframRelationshipFactory;
import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema.MessageType;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.AnnounceServerMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.ApplicationCheckMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.ApplicationRequestMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.ApplicationResponseMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.ApplicationStatusMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.DataSubscriptionMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.ErrorMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.FindNodesInTimeTreeMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.FollowTimeChainMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GoodbyeMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphBuildMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphBuildResultMessage;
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
import org.mitre.zefram.toolkit.websockets.datamodel.messages.PauseAcknowledgementMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.PauseMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.ResumeMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.ResumeRequestMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.StartGraphingMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.StopGraphingMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.SubscribeMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.TieNodesToTimeTreeMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.UnsubscribeMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.WelcomeMessage;

/**
 * N and R are the node and relationship types of the factories passed to the constructor; the
 * static sets and map below do not depend on them, so they are the same for every instance.
 */
public class MessageMapper<N extends ZeframNode, R extends ZeframRelationship> 
{
    /**
     * Fourteen graph-related types, each of which also appears in DATA_MESSAGE_TYPES, so a type
     * found here is always a data type too; GraphBuild and GraphBuildResult are in the data set
     * but not in this one.
     */
    public static final HashSet<WebSocketSchema.MessageType> GRAPH_MESSAGE_TYPES;
    /**
     * Static blocks run once, in source order, when the class is initialized, so the sets and map
     * are already filled by the time any instance or caller reads them.
     */
    static
    {
        GRAPH_MESSAGE_TYPES = new HashSet<>();
        GRAPH_MESSAGE_TYPES.add(MessageType.FindNodesInTimeTree);
        GRAPH_MESSAGE_TYPES.add(MessageType.FollowTimeChain);
        GRAPH_MESSAGE_TYPES.add(MessageType.GetGraphProperties);
        GRAPH_MESSAGE_TYPES.add(MessageType.GraphParameterizedWrite);
        GRAPH_MESSAGE_TYPES.add(MessageType.GraphParameterizedWriteAndReturn);
        GRAPH_MESSAGE_TYPES.add(MessageType.GraphPropertiesResult);
        GRAPH_MESSAGE_TYPES.add(MessageType.GraphResults);     
        GRAPH_MESSAGE_TYPES.add(MessageType.GraphSerializedParameterizedWrite);
        GRAPH_MESSAGE_TYPES.add(MessageType.GraphWriteResultMessage);    
        GRAPH_MESSAGE_TYPES.add(MessageType.QueryGraph);
        GRAPH_MESSAGE_TYPES.add(MessageType.StartGraphing);
        GRAPH_MESSAGE_TYPES.add(MessageType.StopGraphing);
        GRAPH_MESSAGE_TYPES.add(MessageType.SynchronizeGraph);
        GRAPH_MESSAGE_TYPES.add(MessageType.TieNodesToTimeTree); 
    }
    
    /**
     * Twenty-three types: all fourteen graph types plus subscription, error, graph-build and
     * application request, check and response types. ApplicationStatus appears in none of the
     * three sets even though it has a class mapping and a case in MapToMessage.
     */
    public static final HashSet<WebSocketSchema.MessageType> DATA_MESSAGE_TYPES;
    static
    {
        DATA_MESSAGE_TYPES = new HashSet<>();
        DATA_MESSAGE_TYPES.add(MessageType.DataSubscription);
        DATA_MESSAGE_TYPES.add(MessageType.Error);
        DATA_MESSAGE_TYPES.add(MessageType.FindNodesInTimeTree);
        DATA_MESSAGE_TYPES.add(MessageType.FollowTimeChain);
        DATA_MESSAGE_TYPES.add(MessageType.GetGraphProperties);
        DATA_MESSAGE_TYPES.add(MessageType.GraphParameterizedWrite);
        DATA_MESSAGE_TYPES.add(MessageType.GraphParameterizedWriteAndReturn);
        DATA_MESSAGE_TYPES.add(MessageType.GraphPropertiesResult);
        DATA_MESSAGE_TYPES.add(MessageType.GraphBuild);
        DATA_MESSAGE_TYPES.add(MessageType.GraphBuildResult);
        DATA_MESSAGE_TYPES.add(MessageType.GraphResults);     
        DATA_MESSAGE_TYPES.add(MessageType.GraphSerializedParameterizedWrite);
        DATA_MESSAGE_TYPES.add(MessageType.GraphWriteResultMessage);    
        DATA_MESSAGE_TYPES.add(MessageType.QueryGraph);
        DATA_MESSAGE_TYPES.add(MessageType.StartGraphing);
        DATA_MESSAGE_TYPES.add(MessageType.StopGraphing);
        DATA_MESSAGE_TYPES.add(MessageType.Subscribe);
        DATA_MESSAGE_TYPES.add(MessageType.SynchronizeGraph);
        DATA_MESSAGE_TYPES.add(MessageType.TieNodesToTimeTree); 
        DATA_MESSAGE_TYPES.add(MessageType.Unsubscribe);
        DATA_MESSAGE_TYPES.add(MessageType.ApplicationRequest); 
        DATA_MESSAGE_TYPES.add(MessageType.ApplicationCheck); 
        DATA_MESSAGE_TYPES.add(MessageType.ApplicationResponse); 
    } 
    
    /**
     * Seven types that manage the connection itself, such as welcome, goodbye, pause and resume;
     * none of them appears in the graph or data sets, so this set shares no member with either.
     */
    public static final HashSet<WebSocketSchema.MessageType> SIGNALLING_MESSAGE_TYPES;
    static
    {
        SIGNALLING_MESSAGE_TYPES = new HashSet<>();
        SIGNALLING_MESSAGE_TYPES.add(MessageType.AnnounceServer);
        SIGNALLING_MESSAGE_TYPES.add(MessageType.Goodbye);
        SIGNALLING_MESSAGE_TYPES.add(MessageType.MessagingPause);
        SIGNALLING_MESSAGE_TYPES.add(MessageType.MessagingPauseAcknowledgement);
        SIGNALLING_MESSAGE_TYPES.add(MessageType.MessagingResume);
        SIGNALLING_MESSAGE_TYPES.add(MessageType.ResumeRequest);
        SIGNALLING_MESSAGE_TYPES.add(MessageType.Welcome);
    }
    
    // Maps each WebSocketSchema message type to its message class
    public static final HashMap<MessageType, Class> MESSAGE_TYPE_CLASS_MAPPER;
    /**
     * Holds 31 entries, one for each case in the MapToMessage switch. GraphResults and
     * SynchronizeGraph map to the fixed classes GraphResultMessage and GraphSynchronizationMessage
     * here, whereas MapToMessage reads those two actions with types supplied by the node factory.
     */
    static
    {
        MESSAGE_TYPE_CLASS_MAPPER = new HashMap<>();
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.AnnounceServer, AnnounceServerMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.ApplicationRequest, ApplicationRequestMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.ApplicationCheck, ApplicationCheckMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.ApplicationStatus, ApplicationStatusMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.ApplicationResponse, ApplicationResponseMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.DataSubscription, DataSubscriptionMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.Error, ErrorMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.FindNodesInTimeTree, FindNodesInTimeTreeMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.FollowTimeChain, FollowTimeChainMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.GetGraphProperties, GraphPropertiesQueryMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.Goodbye, GoodbyeMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.GraphParameterizedWrite, GraphParameterizedWriteMessage.class);        
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.GraphParameterizedWriteAndReturn, GraphParameterizedWriteAndReturnMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.GraphPropertiesResult, GraphPropertiesResultMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.GraphResults, GraphResultMessage.class);     
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.GraphBuild, GraphBuildMessage.class);  
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.GraphBuildResult, GraphBuildResultMessage.class);     
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.GraphSerializedParameterizedWrite, GraphSerializedParameterizedWriteMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.GraphWriteResultMessage, GraphWriteResultMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.MessagingPause, PauseMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.MessagingPauseAcknowledgement, PauseAcknowledgementMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.MessagingResume, ResumeMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.QueryGraph, GraphQueryMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.ResumeRequest, ResumeRequestMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.StartGraphing, StartGraphingMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.StopGraphing, StopGraphingMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.Subscribe, SubscribeMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.SynchronizeGraph, GraphSynchronizationMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.TieNodesToTimeTree, TieNodesToTimeTreeMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.Unsubscribe, UnsubscribeMessage.class);
        MESSAGE_TYPE_CLASS_MAPPER.put(MessageType.Welcome, WelcomeMessage.class);        
    }
    
    // Maps JSON received from websockets to the message class matching its action
    public Message MapToMessage(String json)
    {
        // The first pass reads the text only as the base Message to learn its action; Gson skips
        // JSON fields that Message does not declare, so the subclass fields are dropped here and
        // are picked up by the second parse in the switch.
        Message plainMessage = zeframGson.gson.fromJson(json, Message.class);
        // Returns null, rather than throwing, when Gson yields no object or the JSON carries no
        // action, so every caller must check for null. Malformed JSON is not caught in this
        // method, so the exception from Gson reaches the caller.
        if (plainMessage == null || plainMessage.action == null) return null;
        
        // The same json string is parsed a second time into the class matching the action. For
        // example, text whose action field reads as MessageType.Welcome passes the null checks
        // above, falls to the Welcome case and comes back as a WelcomeMessage with all of its own
        // fields filled.
        switch(plainMessage.action)
        {
            case AnnounceServer:
                return zeframGson.gson.fromJson(json, AnnounceServerMessage.class);
            case FindNodesInTimeTree:
                return zeframGson.gson.fromJson(json, FindNodesInTimeTreeMessage.class);
            case FollowTimeChain:
                return zeframGson.gson.fromJson(json, FollowTimeChainMessage.class);
            case GraphParameterizedWrite:
                return zeframGson.gson.fromJson(json, GraphParameterizedWriteMessage.class);
            case GraphParameterizedWriteAndReturn:
                return zeframGson.gson.fromJson(json, GraphParameterizedWriteAndReturnMessage.class);
            case GraphWriteResultMessage:
                return zeframGson.gson.fromJson(json, GraphWriteResultMessage.class);
            case GraphSerializedParameterizedWrite:
                return zeframGson.gson.fromJson(json, GraphSerializedParameterizedWriteMessage.class);
            case QueryGraph:
                return zeframGson.gson.fromJson(json, GraphQueryMessage.class);
            case GraphBuild:
                return zeframGson.gson.fromJson(json, GraphBuildMessage.class);
            case GraphBuildResult:
                return zeframGson.gson.fromJson(json, GraphBuildResultMessage.class);
            case GraphResults:
                // The target type comes from nodeFactory, so graph results are read into whatever
                // type the factory for N reports, which lets the result carry nodes of type N
                // rather than the GraphResultMessage class listed in MESSAGE_TYPE_CLASS_MAPPER.
                return zeframGson.gson.fromJson(json, nodeFactory.getResultType());            
            case Error:
                return zeframGson.gson.fromJson(json, ErrorMessage.class);
            case GetGraphProperties:
                return zeframGson.gson.fromJson(json, GraphPropertiesQueryMessage.class);
            case GraphPropertiesResult:
                return zeframGson.gson.fromJson(json, GraphPropertiesResultMessage.class);
            case TieNodesToTimeTree:
                return zeframGson.gson.fromJson(json, TieNodesToTimeTreeMessage.class);
            case Welcome:
                return zeframGson.gson.fromJson(json, WelcomeMessage.class);  
            case Subscribe:
                return zeframGson.gson.fromJson(json, SubscribeMessage.class);
            case Unsubscribe:
                return zeframGson.gson.fromJson(json, UnsubscribeMessage.class);
            case DataSubscription:
                return zeframGson.gson.fromJson(json, DataSubscriptionMessage.class);
            case Goodbye:
                return zeframGson.gson.fromJson(json, GoodbyeMessage.class);
            case SynchronizeGraph:
                // As with GraphResults, the sync type is taken from nodeFactory, so the message
                // built here depends on the factory passed to the constructor and not on the
                // GraphSynchronizationMessage entry in the static map.
                return zeframGson.gson.fromJson(json, nodeFactory.getSyncType());
            case MessagingPause:
                return zeframGson.gson.fromJson(json, PauseMessage.class);
            case MessagingPauseAcknowledgement:
                return zeframGson.gson.fromJson(json, PauseAcknowledgementMessage.class);
            case MessagingResume:
                return zeframGson.gson.fromJson(json, ResumeMessage.class);
            case ResumeRequest:
                return zeframGson.gson.fromJson(json, ResumeRequestMessage.class);
            case StartGraphing:
                return zeframGson.gson.fromJson(json, StartGraphingMessage.class);
            case StopGraphing:
                return zeframGson.gson.fromJson(json, StopGraphingMessage.class);
            case ApplicationRequest:
                return zeframGson.gson.fromJson(json, ApplicationRequestMessage.class);
            case ApplicationCheck:  
                return zeframGson.gson.fromJson(json, ApplicationCheckMessage.class);
            case ApplicationStatus:      
                return zeframGson.gson.fromJson(json, ApplicationStatusMessage.class);
            case ApplicationResponse:  
                return zeframGson.gson.fromJson(json, ApplicationResponseMessage.class);
           // Reached only for an action value that has no case above. Every key in
           // MESSAGE_TYPE_CLASS_MAPPER has a matching case, so only actions outside that map end
           // up here and return null, the same result as a missing action.
           default:
                // TODO: log something here - or  maybe we should try sending
                // malformed messages to appropriate subscribers
                return null;                
        }
    }    
  
    // Calls Gson to transform a message into a String that can be deciphered on
    // the other side
    public String MapToJson(Message message)
    {
        // The action picks the class from MESSAGE_TYPE_CLASS_MAPPER, and the cast checks at run
        // time that the message really is an instance of that class, throwing ClassCastException
        // if not. An action with no entry, including a null action, makes get return null, so the
        // cast call throws NullPointerException instead. For example, a WelcomeMessage whose
        // action is Welcome looks up WelcomeMessage.class, passes the cast and is serialized by
        // this mapper's Gson.
        return zeframGson.gson.toJson(MESSAGE_TYPE_CLASS_MAPPER.get(message.action).cast(message));
    }      

    // Each MessageMapper needs to know what type of objects to map to
    private final ZeframGson<N, R> zeframGson;
    /**
     * Read by MapToMessage only for the GraphResults and SynchronizeGraph actions, where it
     * supplies the target type for Gson.
     */
    private final ZeframNodeFactory<N> nodeFactory;
    private final ZeframRelationshipFactory<R> relFactory;
    
    public MessageMapper(ZeframNodeFactory<N> nodeFactory, ZeframRelationshipFactory<R> relFactory)
    {
        // One ZeframGson is built per mapper from both factories and never replaced, because the
        // field is final; every parse and serialization in this class goes through its gson field.
        zeframGson = new ZeframGson<>(nodeFactory, relFactory);
        this.nodeFactory = nodeFactory;
        this.relFactory = relFactory;
    }
}
