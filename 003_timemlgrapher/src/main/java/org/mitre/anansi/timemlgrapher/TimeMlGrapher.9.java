package org.mitre.anansi.timemlgrapher;

import jakarta.websocket.DeploymentException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNodeFactory;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationshipFactory;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.mitre.zefram.toolkit.websockets.client.WebSocketCqlClient;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphSynchronizationMessage;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;

public class TimeMlGrapher {
  
  private static final Logger LOG = LogManager.getLogger(TimeMlGrapher.class);
  private static final boolean DEBUG = LOG.isDebugEnabled();
  private static final boolean TRACE = LOG.isTraceEnabled();
  private static final boolean SUPERTRACE = TRACE && Boolean.parseBoolean(System.getProperty("supertrace"));
  
  private WebSocketCqlClient<AnansiNode,AnansiRelationship> websocketClient = null;
  
  private String graphDirectoryFilepath;
  
  private DatabaseManagementService graphDbms = null;
  private GraphDatabaseService graphDb = null;
  
  private OfflineGraph<AnansiNode,AnansiRelationship> graph;
  private String dependentTransaction = null;
  
  private File jsonDirectory = null;
  private GraphSchema.DataDomain dataDomain = null;
  private GraphSchema.DocumentType documentType = null;
  private String documentCollection = null;
  private boolean isConfigured = false;
  
  private static final Map<Enum, Object> REL_PROPERTIES = new HashMap<>();
  
  private static final File LOG_PATH = new File(System.getProperty("log_path"));
  private static final File TEMP_DIR = new File(System.getProperty("java.io.tmpdir"));
  private static final String MESSAGING_SERVER_URL = System.getProperty("messaging_server_url");
  private static URI WEBSOCKET_SERVER_URI;
  private static final boolean DONT_EXIT = Boolean.parseBoolean(System.getProperty("dont_exit"));
  private static final String NEO4J_ROUTING_LABEL = System.getProperty("neo4j_routing_label");
  
  

  //##############BUILD THE '-TLINK->' relationships##################################
  
  private void looseIntersentenceRelations() {
    if ( DEBUG ) LOG.debug("Reviewing untethered timeml nodes for intrasentence relations...");
    final ArrayList<AnansiNode> timeMlNodes = graph.getNodes(GraphSchema.NodeType.TimeMLEvent);
    //remove any directly connected to temporals
    for (int i=timeMlNodes.size()-1;i >=0;i--) {
      if (graph.hasRelationship(timeMlNodes.get(i), GraphSchema.RelationshipType.TLINK, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Both, GraphSchema.NodeType.TimeMLTemporal)) {
        if ( TRACE ) LOG.trace("\t"+timeMlNodes.get(i)+" is directly connected to a TimeMLTemporal. Removing it from list.");
        timeMlNodes.remove(i);
      }
    }
    //remove any connected to a timeml event that is no longer in the list
    boolean change = false;
    do {
      change = false;
      for (int i=timeMlNodes.size()-1;i >=0;i--) {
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
      if (graph.hasRelationship(timeMlNode, GraphSchema.RelationshipType.ALINK, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming)) {
        if ( TRACE ) LOG.trace("\t"+timeMlNode+" has an incoming alink, so removing.");
        timeMlNodes.remove(i);
      } else if (graph.hasRelationship(timeMlNode, GraphSchema.RelationshipType.SLINK, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming)) {
        if ( TRACE ) LOG.trace("\t"+timeMlNode+" has an incoming slink, so removing.");
        timeMlNodes.remove(i);
      }
    }
    
    //retrieve the linguistic events from the timeML events and create a map
    final TreeMap <AnansiNode,AnansiNode> lingTimemlMap = new TreeMap<>();
    final ArrayList <AnansiNode> linguisticEvents = new ArrayList<>();
    for (final AnansiNode timeMlEvent : graph.getNodes(GraphSchema.NodeType.TimeMLEvent)) {
      final AnansiNode lingEvent = graph.getNode(graph.getFirstRelationship(timeMlEvent, GraphSchema.RelationshipType.InstanceOf, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing).getEndNodeId());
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
      final int position = linguisticEvents.indexOf(entry.getKey());
      if ( TRACE ) LOG.trace("\tThis is the "+position+"th event in the text");
      if (position  == 0) {
        if ( TRACE ) LOG.trace("Don't know what to do here.  Oh well!");
        continue;
      }
      final AnansiNode thisEvent = entry.getKey();
      final AnansiNode preceedingEvent = linguisticEvents.get(position-1);
      AnansiNode mainPreceedingEvent = preceedingEvent;
      //follow outgoing event predicates down to the main event
      while (graph.hasRelationship(mainPreceedingEvent, GraphSchema.RelationshipType.EventPredicate, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing)) {
        mainPreceedingEvent = graph.getNode(graph.getFirstRelationship(mainPreceedingEvent, GraphSchema.RelationshipType.EventPredicate, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing).getEndNodeId());
      }
      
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
    if (!this.isConfigured) {
      LOG.error("This TimeMlGrapher is not properly configured.");
      throw new IllegalStateException("There are errors with the properties and/or arguments provided to the TimeMlGrapher. Please check the logs for details.");
    }
    //startup websocket client for message broker connectivity
    if (this.websocketClient == null) {
      try {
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
      websocketClient.synchronizeToOnlineGraph(sMessage);
    
    //clear the offline graph
    this.graph.clearOfflineGraph();
    
    
    //clean up
    if (this.graphDbms != null) {
      this.shutdownNeo4j();
      this.websocketClient.shutdown();
    }
    
    return sMessage.transactionGroup;
  }
  
  private AnansiNode findLeadPredicate(AnansiNode eventNode) {
    if ( TRACE ) LOG.trace("Finding lead predicate for linguistic event " + eventNode);
    AnansiNode currentNode = eventNode;
    while (graph.hasRelationship(currentNode, GraphSchema.RelationshipType.EventPredicate, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming)) {
      AnansiNode modifier = null;
      AnansiNode effective = null;
      for(AnansiRelationship rel : graph.getRelationships(currentNode, GraphSchema.RelationshipType.EventPredicate, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming)) {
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
    this.graphDirectoryFilepath = TEMP_DIR.getAbsolutePath()+File.separator+"timemlgrapher."+Math.abs(new Random().nextInt())+File.separator+"tmpDb";
    this.graphDbms = new DatabaseManagementServiceBuilder(new File(this.graphDirectoryFilepath).toPath())
    .setConfig(GraphDatabaseSettings.read_only_database_default,false)
    .build();
    this.graphDb = this.graphDbms.database("neo4j");
    LOG.info("Initialized new graph at " + this.graphDirectoryFilepath);
  }
    
  private void shutdownNeo4j () {
    this.graphDbms.shutdown();
    LOG.info("Neo4j embedded graph database shutdown complete.");
    
    //delete the database files
    deleteFiles(new File(this.graphDirectoryFilepath));
  }
      
  private static void deleteFiles(File f) {
    //recursively delete, children before their directories
    try {
      Files.walk(f.toPath())
      .sorted(Comparator.reverseOrder())
      .forEach((final Path sourcePath) -> {
          final File file = sourcePath.toFile();
          file.delete();
        });
    } catch (IOException e) {
      LOG.error("Error deleting contents in " + f + ": "+e);
    }
  }
  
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
  
  public boolean configure(final String[] args) throws IOException {
    boolean propertiesOk = verifyProperties();
    if (TRACE) LOG.trace("Received args: "+Arrays.toString(args));
    boolean argsOk = processArgs(args);
    isConfigured = (propertiesOk && argsOk);
    return isConfigured;
  }
  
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
  
  
   private static void exitJvm(final int code) {
    final File f = new File(LOG_PATH,"return"+code);
    try {
      Files.createFile(f.toPath());
    } catch (IOException e) {
    }
    System.exit(code);
  }
}
