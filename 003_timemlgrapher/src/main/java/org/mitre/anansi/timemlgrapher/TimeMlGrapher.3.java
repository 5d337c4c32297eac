package org.mitre.anansi.timemlgrapher;

import static org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType.LinguisticSubEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.DataDomain;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.DocumentType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.SubordinateRelationship;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNodeFactory;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationshipFactory;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction;
import org.mitre.zefram.toolkit.graphdatamodel.QueriedGraphProperties;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.mitre.zefram.toolkit.websockets.client.WebSocketCqlClient;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphPropertiesQueryMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphQueryMessage;
import org.neo4j.graphdb.GraphDatabaseService;

public class TimeMlGrapher {
  static private final Logger LOG = LogManager.getLogger(TimeMlGrapher.class);
  static private final boolean TRACE = LOG.isTraceEnabled();

  private WebSocketCqlClient<AnansiNode, AnansiRelationship> websocketClient = null;

  private GraphDatabaseService graphDb = null;

  private OfflineGraph<AnansiNode, AnansiRelationship> graph;

  private String dependentTransaction = null;
  private File jsonDirectory = null;
  private DataDomain dataDomain = null;
  private DocumentType documentType = null;
  private String documentCollection = null;

  private static final String NEO4J_ROUTING_LABEL = System
      .getProperty("neo4j_routing_label");

  private AnansiNode getCognizedEvent(AnansiNode timeMlNode) {
    if (TRACE) {
      LOG.trace("Checking if event " + timeMlNode
          + " is cognitive and returning cognized event!");
    }
    if (!timeMlNode.hasProperty(Property.EventCognitive)) {
      if (TRACE) {
        LOG.trace("\tIts not an cognitive!");
      }
      return null;
    }

    AnansiNode cognitiveEvent = graph.getNode(graph.getFirstRelationship(
        timeMlNode, RelationshipType.InstanceOf, Direction.Outgoing)
        .getEndNodeId());
    if (TRACE) {
      LOG.trace("\tIts a cognitive and the linguistic event is "
          + cognitiveEvent);
    }
    // Cognized event
    AnansiNode cognizedEvent = null;
    for (AnansiRelationship rel : graph.getRelationships(cognitiveEvent,
        RelationshipType.EventRelation, Direction.Outgoing)) {
      if (rel.getRelType() == SubordinateRelationship.Cognition) {
        cognizedEvent = graph.getNode(rel.getEndNodeId());
        if (TRACE) {
          LOG.trace("\tCognized event is " + cognizedEvent);
        }
        break;
      }
    }
    // Means cognitive is standalone
    if (cognizedEvent == null) {
      if (TRACE) {
        LOG.trace("\tSeems this is a standalone cognitive.");
      }
      return null;
    }
    // Check if the TimeMl event is linked to the cognized event
    if (graph.hasRelationship(cognizedEvent, RelationshipType.InstanceOf,
        Direction.Incoming)) {
      AnansiNode cognizedTimeMlEvent = graph.getNode(graph
          .getFirstRelationship(cognizedEvent, RelationshipType.InstanceOf,
              Direction.Incoming).getStartNodeId());
      if (TRACE) {
        LOG.trace("\tFound cognized timeml event " + cognizedTimeMlEvent);
      }
      return cognizedTimeMlEvent;
    }

    // Walk up to the lead linguistic sub event
    AnansiNode currentNode = cognizedEvent;
    while (graph.hasRelationship(currentNode, RelationshipType.EventPredicate,
        Direction.Incoming, LinguisticSubEvent)) {
      for (AnansiRelationship rel : graph.getRelationships(currentNode,
          RelationshipType.EventPredicate, Direction.Incoming,
          LinguisticSubEvent)) {
        if (!rel.hasProperty(Property.Effective)) {
          currentNode = graph.getNode(rel.getStartNodeId());
          if (TRACE) {
            LOG.trace("\tFound lead linguistic sub event " + currentNode);
          }
          break;
        }
      }
    }
    return graph.getNode(graph.getFirstRelationship(currentNode,
        RelationshipType.InstanceOf, Direction.Incoming).getStartNodeId());
  }

  private AnansiNode getAspectedEvent(AnansiNode timeMlNode) {
    if (TRACE) {
      LOG.trace("Checking if event " + timeMlNode
          + " is aspectual and returning aspected event!");
    }
    if (!timeMlNode.hasProperty(Property.EventAspect)) {
      if (TRACE) {
        LOG.trace("\tIts not an aspectual!");
      }
      return null;
    }

    AnansiNode aspectualEvent = graph.getNode(graph.getFirstRelationship(
        timeMlNode, RelationshipType.InstanceOf, Direction.Outgoing)
        .getEndNodeId());
    if (TRACE) {
      LOG.trace("\tIts an aspectual and the linguistic event is "
          + aspectualEvent);
    }

    if (!graph.hasRelationship(aspectualEvent, RelationshipType.EventPredicate,
        Direction.Outgoing)) {
      if (TRACE) {
        LOG.trace("\tSeems this is a standalone as.");
      }
      return null;
    }

    AnansiNode mergedEvent = graph.getNode(graph.getFirstRelationship(
        aspectualEvent, RelationshipType.EventPredicate, Direction.Outgoing)
        .getEndNodeId());
    if (TRACE) {
      LOG.trace("\tThe merged event is " + mergedEvent);
    }

    AnansiNode aspectedEvent = null;
    for (AnansiRelationship rel : graph.getRelationships(mergedEvent,
        RelationshipType.EventPredicate, Direction.Incoming)) {
      if (!rel.hasProperty(Property.Effective)) {
        continue;
      }
      aspectedEvent = graph.getNode(rel.getStartNodeId());
      if (TRACE) {
        LOG.trace("\tAspected event is " + aspectedEvent);
      }
      break;
    }
    // Check if the TimeMl event is linked to the aspected event
    if (graph.hasRelationship(aspectedEvent, RelationshipType.InstanceOf,
        Direction.Incoming)) {
      AnansiNode aspectedTimeMlEvent = graph.getNode(graph
          .getFirstRelationship(aspectedEvent, RelationshipType.InstanceOf,
              Direction.Incoming).getStartNodeId());
      if (TRACE) {
        LOG.trace("\tFound aspected timeml event " + aspectedTimeMlEvent);
      }
      return aspectedTimeMlEvent;
    }

    // Walk up to the lead linguistic sub event
    AnansiNode currentNode = aspectedEvent;
    while (graph.hasRelationship(currentNode, RelationshipType.EventPredicate,
        Direction.Incoming, LinguisticSubEvent)) {
      for (AnansiRelationship rel : graph.getRelationships(currentNode,
          RelationshipType.EventPredicate, Direction.Incoming,
          LinguisticSubEvent)) {
        if (!rel.hasProperty(Property.Effective)) {
          currentNode = graph.getNode(rel.getStartNodeId());
          if (TRACE) {
            LOG.trace("\tFound lead linguistic sub event " + currentNode);
          }
          break;
        }
      }
    }
    return graph.getNode(graph.getFirstRelationship(currentNode,
        RelationshipType.InstanceOf, Direction.Incoming).getStartNodeId());
  }

  private void getSourceData() {
    // Build the file name keys from the first three dot-separated parts
    HashSet<String> keys = new HashSet<>();
    for (File f : jsonDirectory.listFiles()) {
      String[] split = f.getName().split("\\.");
      keys.add(split[0] + "." + split[1] + "." + split[2]);
    }
    String[] filenames = new String[keys.size()];
    int index = -1;
    for (String s : keys) {
      index++;
      filenames[index] = s;
    }

    // Query the sentence ids of the data source
    String cql = "MATCH(docDate:Temporal)<-[do:OccursOn]-" + "(d:"
        + NodeType.DataSource + "{" + Property.DocumentType + ": $"
        + Property.DocumentType + ", " + Property.DocumentCollection + ": $"
        + Property.DocumentCollection + "})-[:"
        + RelationshipType.Contains + "]->" + "(ds:"
        + NodeType.DocumentSection + "{" + Property.DataDomain + ": $"
        + Property.DataDomain + "})-[:" + RelationshipType.Contains + "]->"
        + "(s:" + NodeType.Sentence + ") RETURN COLLECT(s." + Property.SentenceId
        + ") AS sentenceIds";

    HashMap<String, Object> cqlProperties = new HashMap<>();
    cqlProperties.put(Property.DataDomain.name(), dataDomain.name());
    cqlProperties.put(Property.DocumentType.name(), documentType.name());
    cqlProperties.put(Property.DocumentCollection.name(), documentCollection);
    cqlProperties.put(Property.Filename.name(), filenames);

    GraphPropertiesQueryMessage pqMessage = new GraphPropertiesQueryMessage(cql,
        cqlProperties);
    pqMessage.routingLabel = NEO4J_ROUTING_LABEL;
    if (dependentTransaction != null) {
      pqMessage.dependentTransaction = dependentTransaction;
    }

    QueriedGraphProperties gProperties = websocketClient
        .getGraphProperties(pqMessage);

    // Extract the sentenceIds
    int totalLength = 0;
    ArrayList<ArrayList<Object>> rows = gProperties
        .getGraphProperties(new String[] { "sentenceIds" });
    for (ArrayList<Object> row : rows) {
      long[] sIds = (long[]) row.get(0);
      totalLength += sIds.length;
    }
    // Combine sentence ids into one large array
    long[] sentenceIds = new long[totalLength];
    int pos = 0;
    for (ArrayList<Object> row : rows) {
      long[] sIds = (long[]) row.get(0);
      System.arraycopy(sIds, 0, sentenceIds, pos, sIds.length);
      pos += sIds.length;
    }

    // Collect the linguistic nodes of these sentences and the relationships
    // between them
    cql = "MATCH(n:" + NodeType.LinguisticEvent
        + ") WHERE n.SentenceId IN $sentenceIds WITH COLLECT(ID(n)) AS eventIds, COLLECT(ID(n)) AS nodeIds "
        + "MATCH(n:" + NodeType.Predicate
        + ") WHERE n.SentenceId IN $sentenceIds WITH eventIds, COLLECT(ID(n)) AS predicateIds, nodeIds + COLLECT(ID(n)) AS nodeIds "
        + "OPTIONAL MATCH(p)<-[:Predicate]-(n) WHERE ID(p) IN predicateIds WITH eventIds, nodeIds + COLLECT(ID(n)) AS nodeIds "
        + "OPTIONAL MATCH(n:State) WHERE n.SentenceId IN $sentenceIds WITH eventIds, nodeIds + COLLECT(ID(n)) AS nodeIds "
        + "OPTIONAL MATCH(n:" + NodeType.LinguisticSubEvent
        + ") WHERE n.SentenceId IN $sentenceIds WITH eventIds, nodeIds + COLLECT(ID(n)) AS nodeIds "
        + "OPTIONAL MATCH(l)-[:OccursOn]->(n:"
        + GraphSchema.EntityLabel.Temporal
        + ") WHERE ID(l) IN eventIds WITH nodeIds + COLLECT(ID(n)) AS nodeIds "
        + "OPTIONAL MATCH(n:" + NodeType.State
        + ") WHERE n.SentenceId IN $sentenceIds WITH nodeIds + COLLECT(ID(n)) AS nodeIds "
        + "OPTIONAL MATCH(n:" + NodeType.VerbalNoun
        + ") WHERE n.SentenceId IN $sentenceIds WITH nodeIds + COLLECT(ID(n)) AS nodeIds "
        + "OPTIONAL MATCH(n:" + NodeType.Argument
        + ") WHERE n.SentenceId IN $sentenceIds WITH nodeIds + COLLECT(ID(n)) AS nodeIds "
        + "MATCH(n) WHERE ID(n) IN nodeIds WITH COLLECT(n) AS nodes, nodeIds "
        + "MATCH(a)-[r]->(b) WHERE ID(a) IN nodeIds AND ID(b) IN nodeIds RETURN nodes, COLLECT(r) AS rels";

    cqlProperties.clear();
    cqlProperties.put("sentenceIds", sentenceIds);

    ArrayList<GraphQueryMessage> qMessages = new ArrayList<>();

    GraphQueryMessage qMessage = new GraphQueryMessage(cql, cqlProperties);
    qMessage.routingLabel = NEO4J_ROUTING_LABEL;
    qMessages.add(qMessage);

    String cql2 = "MATCH(docDate:Temporal)<-[do:OccursOn]-" + "(d:"
        + NodeType.DataSource + "{" + Property.DocumentType + ": $"
        + Property.DocumentType + ", " + Property.DocumentCollection + ": $"
        + Property.DocumentCollection + "})-[:"
        + RelationshipType.Contains + "]->" + "(ds:"
        + NodeType.DocumentSection + "{" + Property.DataDomain + ": $"
        + Property.DataDomain + "}) RETURN docDate, do, d";

    Map<String, Object> cqlProperties2 = new HashMap<>();
    cqlProperties2.put(Property.DataDomain.name(), dataDomain.name());
    cqlProperties2.put(Property.DocumentType.name(), documentType.name());
    cqlProperties2.put(Property.DocumentCollection.name(), documentCollection);
    cqlProperties2.put(Property.Filename.name(), filenames);

    GraphQueryMessage qMessage2 = new GraphQueryMessage(cql2, cqlProperties2);
    qMessage2.routingLabel = NEO4J_ROUTING_LABEL;
    qMessages.add(qMessage2);

    graph = websocketClient.getOfflineGraph(qMessages, graphDb,
        new AnansiNodeFactory(), new AnansiRelationshipFactory());
    if (TRACE) {
      LOG.trace("Got linguistic event graph: " + graph);
    }
  }
}
