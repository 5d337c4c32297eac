/*
 * Keeps a working copy of a graph in an embedded Neo4j database and records every change made to
 * it, so the changes can later be pushed to the graph it was copied from. The copy is filled
 * either from lists of ZeframNode and ZeframRelationship objects taken from an online graph, or by
 * running a Cypher query against another OfflineGraph, which makes this one a subgraph of it. Four
 * id maps translate between this database's ids and the source ids, and the created, updated and
 * deleted id sets form a journal kept by journalNode and journalRel. synchronizeToSourceGraph
 * replays the journal onto the source OfflineGraph through its own mutators, while
 * synchronizeToOnlineGraph packs it into a GraphSynchronizationMessage. Both then empty the
 * journal, so each change is sent once.
 */
package org.mitre.zefram.toolkit.graphdatamodel.graphobjects;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.assertj.core.util.Arrays;
import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GraphSynchronizationMessage;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.QueryExecutionException;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

/**
 * N and R are the node and relationship object types that the two factories build whenever a
 * database element is read back out.
 */
public class OfflineGraph<N extends ZeframNode, R extends ZeframRelationship>
{
	/**
	 * The level flags below are read once when the class loads, so changing the log level later
	 * does not change which guarded trace lines run.
	 */
	private static final Logger LOG = LogManager.getLogger(OfflineGraph.class);
	private static final boolean DEBUG = LOG.isDebugEnabled();
	private static final boolean TRACE = LOG.isTraceEnabled();
	/**
	 * The heaviest tracing needs trace logging enabled and also the system property or environment
	 * variable "supertrace" set to a value that Boolean.parseBoolean reads as true.
	 */
	private static final boolean SUPERTRACE = TRACE && (Boolean.parseBoolean(System.getProperty("supertrace")) || Boolean.parseBoolean(System.getenv("supertrace")));

	public enum ExportDetail
	{
		Graph,
		Anansi
	}

	/**
	 * Passed to journalNode and journalRel to say which journal set an id goes into.
	 */
	public enum ChangeType {Create, Update, Delete}

	/**
	 * Counts of elements held in this graph's database, raised on create and lowered on delete;
	 * isEmpty, getNodeCount, getRelCount and toString read them, and clearOfflineGraph resets them
	 * to zero.
	 */
	private int nodeCount = 0;
	private int relCount = 0;

	// These maps translate between the offline graph node/rel ids and the ids of the graph they were imported from.
	private final HashMap<Long,Long> nodeIdMap = new HashMap<Long,Long>();
	/**
	 * Keyed by this graph's id and giving the source id; the sync methods read it to decide
	 * whether an element was imported, and its absence marks an element as made here.
	 */
	private final HashMap<Long,Long> reverseNodeIdMap = new HashMap<Long,Long>();
	private final HashMap<Long,Long> relIdMap = new HashMap<Long,Long>();
	private final HashMap<Long,Long> reverseRelIdMap = new HashMap<Long,Long>();

	/**
	 * Journal of node ids changed since the last sync; journalNode keeps an id out of the updated
	 * set while it is still in the created set.
	 */
	private final HashSet<Long> createdNodeIds = new HashSet<Long>();
	/**
	 * Tombstones: ids of imported nodes deleted here; the create methods refuse new nodes whose id
	 * falls in this set, so a reused id cannot be confused with a deleted one.
	 */
	private final HashSet<Long> deletedNodeIds = new HashSet<Long>();
	private final HashSet<Long> updatedNodeIds = new HashSet<Long>();

	/**
	 * Relationship counterpart of the node journal, kept by journalRel with the same rules.
	 */
	private final HashSet<Long> createdRelIds = new HashSet<Long>();
	private final HashSet<Long> deletedRelIds = new HashSet<Long>();
	private final HashSet<Long> updatedRelIds = new HashSet<Long>();

	// Ids of the nodes and rels currently held in this offline graph.
	private final HashSet<Long> nodeIds = new HashSet<Long>();
	private final HashSet<Long> relIds = new HashSet<Long>();

	/**
	 * The embedded database that holds this graph's own elements; each method opens its own
	 * transaction on it.
	 */
	private final GraphDatabaseService graphDb;
	/**
	 * Set only by the subgraph constructor; synchronizeToSourceGraph writes into this graph, and
	 * toString reports "Offline" when it is present.
	 */
	private final OfflineGraph<N,R> sourceGraph;				// If this is a subgraph, then the "sourceGraph" is the graph this
	// was derived from.  Changes made to this subgraph can be synced to the source graph.
	// Otherwise this is null.

	private final ZeframNodeFactory<N> nodeFactory;
	private final ZeframRelationshipFactory<R> relFactory;

	/**
	 * Guards synchronizeToSourceGraph, which returns at once unless this flag is true.
	 */
	private final boolean localGraph;			// True means that this graph is a subgraph derived from a source graph

	/**
	 * Copies the given nodes, then the given relationships, into graphDb inside one transaction
	 * and records each id translation; if anything throws before the commit, the transaction is
	 * closed uncommitted and nothing is saved.
	 */
	public OfflineGraph(GraphDatabaseService graphDb,
						ZeframNodeFactory<N> nodeFactory,
						ZeframRelationshipFactory<R> relFactory,
						List<N> nodes,
						List<R> rels)
	{
		// The factories are stored first because every read method later uses them to turn
		// database elements back into N and R objects.
		this.nodeFactory = nodeFactory;
		this.relFactory = relFactory;

		// A graph built from plain lists has no source OfflineGraph, so synchronizeToSourceGraph
		// does nothing for it.
		localGraph = false;
		sourceGraph = null;

		this.graphDb = graphDb;
		// All nodes are imported before any relationship because a relationship's ends are looked
		// up in nodeIdMap, which only the node loop fills.
		try (Transaction tx = graphDb.beginTx())
		{
			for (ZeframNode jsonNode : nodes)
			{
				if (SUPERTRACE) LOG.trace("Importing node " + jsonNode.getId());
				// Each imported node gets a fresh id from the database; the id it had in the input
				// list is kept only in the two node id maps.
				Node node = tx.createNode();
				nodeCount++;

				// Properties are copied one by one; an array whose element type is not primitive,
				// such as a String[] or Object[], is skipped by the check below, while a primitive
				// array such as long[] is written.
				for (Map.Entry<String,Object> property : jsonNode.getProperties().entrySet())
				{
					// Arrays of non-primitive values are not copied
					if (Arrays.isArray(property.getValue()) && !Arrays.isArrayTypePrimitive(property.getValue())) continue;

					node.setProperty(property.getKey(), property.getValue());
				}
				// Labels are added after the properties; the order does not matter inside one
				// transaction.
				for (Label label : jsonNode.getLabels())
				{
					node.addLabel(label);
					if (SUPERTRACE) LOG.trace("Added label \"" + label + "\"");
				}
				if (SUPERTRACE) LOG.trace("Imported node " + jsonNode + " from online graph as offline node " + node.getId() + "\t" + jsonNode.getLabels());

				// The new id joins the tracked set, and both maps are filled so lookups work from
				// either side, for example input id 40 imported as id 3 gives nodeIdMap 40 to 3
				// and reverseNodeIdMap 3 to 40.
				nodeIds.add(node.getId());
				nodeIdMap.put(jsonNode.getId(), node.getId());
				reverseNodeIdMap.put(node.getId(), jsonNode.getId());
			}

			// Relationships are not filtered for array properties the way nodes are; every
			// property value is handed to setProperty as it is.
			for (ZeframRelationship r : rels)
			{
				if (SUPERTRACE) LOG.trace("Importing rel " + r.getId() + " from online graph\t(" + r.getStartNodeId() + ") -[:" + r.getType() + "]-> (" + r.getEndNodeId() + ")");

				// Both ends must be among the imported nodes; if an end id is missing from
				// nodeIdMap, the lookup returns null and unboxing it to a long throws, which stops
				// the whole import.
				Relationship rel = tx.getNodeById(nodeIdMap.get(r.getStartNodeId())).createRelationshipTo(tx.getNodeById(nodeIdMap.get(r.getEndNodeId())), r.getType());
				relCount++;

				for (Map.Entry<String,Object> property : r.getProperties().entrySet())
				{
					rel.setProperty(property.getKey(), property.getValue());
					if (SUPERTRACE) LOG.trace("\t" + property.getKey() + " - " + property.getValue().toString());
				}

				relIds.add(rel.getId());
				relIdMap.put(r.getId(), rel.getId());
				reverseRelIdMap.put(rel.getId(), r.getId());

				if (SUPERTRACE) LOG.trace("Imported rel " + r.getId() + " from online graph as offline rel " + rel.getId() + "\t(" + rel.getStartNodeId() + ") -[:" + rel.getType() + "]-> (" + rel.getEndNodeId() + ")");
			}

			// The single commit makes the import all or nothing for nodes and relationships
			// together.
			tx.commit();
		}
	}

	/**
	 * Builds a subgraph by running cql against the source graph's database and copying every node
	 * and relationship it returns into subgraphDb; id maps then translate source ids to subgraph
	 * ids.
	 */
	public OfflineGraph(ZeframNodeFactory<N> nodeFactory,
						ZeframRelationshipFactory<R> relFactory,
						OfflineGraph<N,R> sourceGraph,
						GraphDatabaseService subgraphDb,
						String cql,
						Map<String,Object> cqlProperties)
	{
		if (SUPERTRACE) LOG.trace("Constructing offline subgraph with cql:\n" + cql + "\nand property map:\n" + cqlProperties);

		this.nodeFactory = nodeFactory;
		this.relFactory = relFactory;

		// Marks this graph as a subgraph so synchronizeToSourceGraph can later write its journal
		// back into sourceGraph.
		localGraph = true;
		this.graphDb = subgraphDb;
		this.sourceGraph = sourceGraph;

		// The neo4j database doesn't abide enums in property maps, so I need to convert any that I find into Strings
		for (Map.Entry<String,Object> property : cqlProperties.entrySet())
		{
			// The conversion rewrites values in the caller's own map, so after this call any Enum
			// value the caller passed has become its toString text.
			if (property.getValue() instanceof Enum)
			{
				property.setValue(property.getValue().toString());
			}
		}

		// Query the (source) database to retrieve the requested subgraph
		try (Transaction tx = sourceGraph.graphDb.beginTx(); Result resultSet = tx.execute(cql, cqlProperties))
		{
			// Sets collapse a node or relationship that comes back in several rows or columns, so
			// each is imported once.
			HashSet<Node> nodes = new HashSet<Node>();
			HashSet<Relationship> rels = new HashSet<Relationship>();

			// The source transaction stays open while the subgraph is written, so the source Node
			// and Relationship objects can still be read when their properties are copied below.
			while (resultSet.hasNext())
			{
				Map<String,Object> result = resultSet.next();

				if (SUPERTRACE) LOG.trace("Row:");
				for (Map.Entry<String,Object> entry : result.entrySet())
				{
					if (SUPERTRACE) LOG.trace("Got \"" + entry.getKey() + "\" --> " + (entry.getValue() == null ? "null" : entry.getValue().getClass().getSimpleName()));
					Object obj = entry.getValue();

					// A column may hold a single node, a single relationship, or an ArrayList of
					// them, such as a path returned as a list; any other value, including null, is
					// ignored.
					if (obj instanceof Node)
					{
						nodes.add((Node)obj);
					}
					else if (obj instanceof Relationship)
					{
						rels.add((Relationship)obj);
					}
					else if (obj instanceof ArrayList)
					{
						// The first element decides how the whole list is treated, so a list that
						// mixes nodes and relationships is cast element by element on that basis;
						// an empty list is skipped.
						ArrayList list = (ArrayList)obj;
						if (!list.isEmpty())
						{
							// For example, a list whose first element is a Node is read as a list
							// of nodes and each element is cast to Node.
							Object o = list.get(0);
							if (o instanceof Node)
							{
								for (Object ob : list)
								{
									nodes.add((Node)ob);
								}
							}
							else if (o instanceof Relationship)
							{
								for (Object ob : list)
								{
									rels.add((Relationship)ob);
								}
							}
						}
					}
				}
			}

			// The nested transaction on subgraphDb writes the copies; it is committed before the
			// outer read transaction on the source closes.
			try (Transaction subTx = subgraphDb.beginTx())
			{
				// Import nodes
				for (Node n : nodes)
				{
					if (SUPERTRACE) LOG.trace("Importing node " + n.getId());
					// As in the list constructor, every source property is copied without an
					// array-type check.
					Node node = subTx.createNode();
					nodeCount++;

					for (Map.Entry<String,Object> property : n.getAllProperties().entrySet())
					{
						node.setProperty(property.getKey(), property.getValue());
						if (SUPERTRACE) LOG.trace("\tSetting property \"" + property.getKey() + "\" as " + property.getValue());
					}
					for (Label label : n.getLabels())
					{
						node.addLabel(label);
						if (SUPERTRACE) LOG.trace("\tAdded label \"" + label + "\"");
					}

					if (SUPERTRACE) LOG.trace("Imported node " + n.getId() + " from main graph as subgraph node " + node.getId() + "\t" + n.getLabels());

					// Here the maps run between source-graph ids and subgraph ids;
					// synchronizeToSourceGraph reads them in that sense.
					nodeIds.add(node.getId());
					nodeIdMap.put(n.getId(), node.getId());
					reverseNodeIdMap.put(node.getId(), n.getId());
				}

				// Import relationships
				for (Relationship r : rels)
				{
					if (SUPERTRACE) LOG.trace("Importing rel " + r.getId() + " from main graph\t(" + r.getStartNodeId() + ") -[:" + r.getType() + "]-> (" + r.getEndNodeId() + ")");
					// A returned relationship whose start or end node was not also returned by the
					// query has no entry in nodeIdMap, and the null unboxing throws.
					Relationship rel = subTx.getNodeById(nodeIdMap.get(r.getStartNodeId())).createRelationshipTo(subTx.getNodeById(nodeIdMap.get(r.getEndNodeId())), r.getType());
					relCount++;

					for (Map.Entry<String,Object> property : r.getAllProperties().entrySet())
					{
						rel.setProperty(property.getKey(), property.getValue());
						if (SUPERTRACE) LOG.trace("\tSet property \"" + property.getKey() + "\" as " + property.getValue());
					}

					relIds.add(rel.getId());
					relIdMap.put(r.getId(), rel.getId());
					reverseRelIdMap.put(rel.getId(), r.getId());

					if (SUPERTRACE) LOG.trace("Imported rel " + r.getId() + " from main graph as subgraph rel " + rel.getId() + "\t(" + rel.getStartNodeId() + ") -[:" + rel.getType() + "]-> (" + rel.getEndNodeId() + ")");
				}

				// Commits the subgraph; the source transaction is only read from and is closed
				// without a commit.
				subTx.commit();
			}
		}
	}

	// Adds the given nodes and relationships that are not yet tracked to this graph, recording
	// the id translations between the online ids and this graph's ids (both ways).
	public void merge(List<N> nodes, List<R> rels)
	{
		if (SUPERTRACE) LOG.trace("Merging graph query into existing offline graph...");
		// Runs in one transaction, so a failure part-way through leaves nothing new in the
		// database, although the id maps and counters may already hold entries for elements that
		// were rolled back.
		try (Transaction tx = graphDb.beginTx())
		{
			// Nodes come first so that new relationships can find both ends in nodeIdMap.
			for (ZeframNode n : nodes)
			{
				// Membership is tested by the incoming online id, so re-merging an element already
				// imported does nothing, even if its labels or properties have changed since.
				if (nodeIdMap.containsKey(n.getId())) continue;		// If we already have this node, skip it.

				// Unlike the constructor, merge copies every node property without skipping arrays
				// of non-primitive values.
				Node node = tx.createNode();
				nodeCount++;
				for (Label label : n.getLabels())
				{
					node.addLabel(label);
				}
				for (Map.Entry<String,Object> property : n.getProperties().entrySet())
				{
					node.setProperty(property.getKey(), property.getValue());
				}

				if (SUPERTRACE) LOG.trace("Imported node " + n.getId() + " from online graph as offline node " + node.getId() + "\t" + n.getLabels());

				// Track translations between this node and the corresponding online node -- translate both ways
				nodeIds.add(node.getId());
				nodeIdMap.put(n.getId(), node.getId());
				reverseNodeIdMap.put(node.getId(), n.getId());
			}

			// A new relationship may join nodes imported earlier or nodes added in this same call,
			// since both are in nodeIdMap by now.
			for (ZeframRelationship r : rels)
			{
				if (relIdMap.containsKey(r.getId())) continue;		// If we already have this rel, skip it.

				if (SUPERTRACE) LOG.trace("Importing rel " + r.getId() + " from online graph\t(" + r.getStartNodeId() + ") -[:" + r.getType() + "]-> (" + r.getEndNodeId() + ")");
				// If an end node is neither already mapped nor in this batch, the map lookup
				// yields null and unboxing throws.
				Relationship rel = tx.getNodeById(nodeIdMap.get(r.getStartNodeId())).createRelationshipTo(tx.getNodeById(nodeIdMap.get(r.getEndNodeId())), r.getType());
				relCount++;

				for (Map.Entry<String,Object> property : r.getProperties().entrySet())
				{
					rel.setProperty(property.getKey(), property.getValue());
				}

				// Track translations between this rel and the corresponding online rel -- translate both ways
				relIds.add(rel.getId());
				relIdMap.put(r.getId(), rel.getId());
				reverseRelIdMap.put(rel.getId(), r.getId());

				if (SUPERTRACE)  LOG.trace("Imported rel " + r.getId() + " from online graph as offline rel " + rel.getId() + "\t(" + rel.getStartNodeId() + ") -[:" + rel.getType() + "]-> (" + rel.getEndNodeId() + ")");
			}

			// One commit covers all nodes and relationships added by this merge.
			tx.commit();
		}
	}

	// Runs the same query once for each parameter map and returns the tracked nodes and relationships it found.
	public Pair<ArrayList<N>,ArrayList<R>> getSubgraph(String cql, List<Map<String,Object>> parameters)
	{
		if (SUPERTRACE) LOG.debug("Running subgraph query:\n" + cql);

		// LinkedHashSets drop ids seen in more than one row or parameter run while keeping the
		// order in which they were first found.
		LinkedHashSet<Long> nodes = new LinkedHashSet<Long>();
		LinkedHashSet<Long> rels = new LinkedHashSet<Long>();
		ArrayList<N> jsonNodes = new ArrayList<N>();
		ArrayList<R> jsonRels = new ArrayList<R>();

		// Elapsed time in nanoseconds for the supertrace summary below; for example 2,500,000,000
		// ns is logged as 2.5 seconds.
		double start = System.nanoTime();
		// The query transaction is never committed, so the queries are meant for reading; an empty
		// parameters list runs no query at all and the method returns two empty lists.
		try (Transaction tx = graphDb.beginTx())
		{
			// Loop through each set of parameters and run the query over and over.
			for (Map<String,Object> params : parameters)
			{
				// Each run is closed before the next starts, so only one Result is open at a time
				// within the transaction.
				try (Result txResultSet = tx.execute(cql, params))
				{
					while (txResultSet.hasNext())
					{
						Map<String,Object> result = txResultSet.next();
						for (Map.Entry<String,Object> column : result.entrySet())
						{
							if (column.getValue() == null) continue;		// Rows with null values are possible whenever you have an OPTIONAL MATCH

							// Subgraph element was returned as a node or relationship
							if (column.getValue() instanceof Node)
							{
								// Only the id is kept here; the element is read again in a second
								// transaction after filtering.
								nodes.add(((Node)column.getValue()).getId());		// Store the id so we can later check if it is tracked in this offline graph instance
							}
							else if (column.getValue() instanceof Relationship)
							{
								rels.add(((Relationship)column.getValue()).getId());
							}
							// Subgraph element was returned as a list of nodes and relationships
							else if (column.getValue() instanceof List)
							{
								// Any List is accepted here, and each element is tested on its
								// own, so a list mixing nodes and relationships is split
								// correctly.
								List list = (List)column.getValue();
								int iSize = list.size();
								for (int i = 0; i < iSize; i++)
								{
									if (list.get(i) instanceof Node)
									{
										nodes.add(((Node)list.get(i)).getId());
									}
									else if (list.get(i) instanceof Relationship)
									{
										rels.add(((Relationship)list.get(i)).getId());
									}
								}
							}
						}
					}
				}
			}
		}
		catch (QueryExecutionException e)
		{
			// This would be a Cypher error
			LOG.fatal("This query failed: " + cql);
			LOG.fatal(" - " + e);
			// A Cypher error is logged and then rethrown to the caller after the transaction is
			// closed.
			throw e;
		}
		catch (Exception e)			// Any other DB exception
		{
			// Database error
			LOG.error("Database error: " + e);
			StringWriter stringWriter = new StringWriter();
			try (PrintWriter printWriter = new PrintWriter(stringWriter))
			{
				e.printStackTrace(printWriter);
			}
			try
			{
				stringWriter.close();
			}
			catch (IOException e1) {}
			LOG.error(stringWriter.toString());
			// Any other failure is logged with its full stack trace and then rethrown.
			throw e;
		}

		// Make sure that ids are already tracked in this instance of offline graph (if they are not, they have either not been
		// created OR they were deleted and tombstoned).
		Iterator<Long> nodeIterator = nodes.iterator();
		// Drops every id that is not in nodeIds, so elements deleted through this graph's methods,
		// or never tracked by it, are never returned.
		while (nodeIterator.hasNext())
		{
			long nodeId = nodeIterator.next();
			if (!nodeIds.contains(nodeId))
				nodeIterator.remove();
		}

		Iterator<Long> relIterator = rels.iterator();
		while (relIterator.hasNext())
		{
			long relId = relIterator.next();
			if (!relIds.contains(relId))
				relIterator.remove();
		}

		// Convert these nodes and relationships to jsonNodes and jsonRels
		try (Transaction tx = graphDb.beginTx())
		{
			// The returned objects carry this graph's own ids, not source ids; relationship ends
			// are also this graph's node ids.
			for (long id : nodes)
			{
				Node n = tx.getNodeById(id);
				// The N object is built fresh by the factory and then filled with the node's
				// current labels and properties.
				N jNode = nodeFactory.create(id);
				if (SUPERTRACE) LOG.trace(" - Exporting node " + id);

				java.util.Iterator<Label> nodeLabels = n.getLabels().iterator();
				while (nodeLabels.hasNext())
				{
					Label l = nodeLabels.next();
					if (SUPERTRACE) LOG.trace(" - Adding label " + l);
					jNode.addLabel(l);
				}

				for (Map.Entry<String,Object> entry : n.getAllProperties().entrySet())
				{
					jNode.setProperty(entry.getKey(), entry.getValue());
					if (SUPERTRACE) LOG.trace(" - Setting property " + entry.getKey());
				}
				jsonNodes.add(jNode);
				if (SUPERTRACE) LOG.trace(jNode);
			}

			for (long id : rels)
			{
				if (SUPERTRACE) LOG.trace(" - Exporting rel " + id);
				Relationship r = tx.getRelationshipById(id);
				// R objects are made with the type and both end ids read from the database
				// relationship.
				R rel = relFactory.create(id, r.getType(), r.getStartNodeId(), r.getEndNodeId());

				for (Map.Entry<String,Object> property : r.getAllProperties().entrySet())
				{
					rel.setProperty(property.getKey(), property.getValue());
					if (SUPERTRACE) LOG.trace(" - Setting property " + property.getKey());
				}
				jsonRels.add(rel);
				if (SUPERTRACE) LOG.trace(rel);
			}
		}
		catch (QueryExecutionException e)
		{
			// This would be a Cypher error
			LOG.fatal(" - This query failed: " + cql);
			LOG.fatal(" - " + e);
			// A Cypher error while reading back the filtered elements ends the process with exit
			// status -50.
			System.exit(-50);
		}
		catch (Exception e)			// Any other DB exception
		{
			// Database error
			LOG.error("Database error: " + e);
			StringWriter stringWriter = new StringWriter();
			try (PrintWriter printWriter = new PrintWriter(stringWriter))
			{
				e.printStackTrace(printWriter);
			}
			try
			{
				stringWriter.close();
			}
			catch (IOException e1) {}
			LOG.error(stringWriter.toString());
		}

		double end = System.nanoTime();
		// Counts logged here are those of the filtered id sets, which equal the sizes of the
		// returned lists when no read error occurred.
		if (SUPERTRACE) LOG.debug(" - Got " + nodes.size() + " nodes and " + rels.size() + " relationships in " + (end - start)/1000000000 + " seconds.");

		// Nodes come first in the pair and relationships second.
		return new Pair<ArrayList<N>,ArrayList<R>>(jsonNodes, jsonRels);
	}

	/**
	 * Runs the same query once per parameter map and pairs each map with all rows it produced, in
	 * the order the maps were given.
	 */
	public ArrayList<Pair<Map<String,Object>,ArrayList<Map<String,Object>>>> getProperties(String cql, ArrayList<Map<String,Object>> parameters)
	{
		if (SUPERTRACE) LOG.trace("Pulling properties from graph with cql: " + cql);
		if (SUPERTRACE) LOG.trace("Parameter map: " + parameters.size() + " maps.");

		// With an empty list, an empty map is added to the caller's list itself, so the query
		// still runs once without parameters.
		if (parameters.isEmpty()) parameters.add(new HashMap<String,Object>());

		ArrayList<Pair<Map<String,Object>,ArrayList<Map<String,Object>>>> resultData = new ArrayList<Pair<Map<String,Object>,ArrayList<Map<String,Object>>>>();
		// The transaction is not committed, so any writes in cql are discarded when it closes.
		try (Transaction tx = graphDb.beginTx())
		{
			for (Map<String,Object> params : parameters)
			{
				try (Result resultSet = tx.execute(cql, params))
				{
					ArrayList<Map<String, Object>> rowResults = new ArrayList<Map<String, Object>>();
					while (resultSet.hasNext())
					{
						Map<String,Object> result = resultSet.next();
						rowResults.add(result);
					}
					// Each row is the map handed back by the Result, keyed by column name, and the
					// pair holds the caller's own parameter map.
					resultData.add(new Pair<Map<String,Object>,ArrayList<Map<String,Object>>>(params, rowResults));
				}
			}
		}

		return resultData;
	}

	/**
	 * Runs cql once per parameter map and merges each row's columns into the map that produced it,
	 * then returns the caller's list, now carrying the results.
	 */
	public ArrayList<Map<String,Object>> executeAndReturn(String cql, ArrayList<Map<String,Object>> parameters)
	{
		if (SUPERTRACE) LOG.trace("Executing cql " + cql + " with " + parameters.size() + " parameter maps.");

		try (Transaction tx = graphDb.beginTx())
		{
			// An empty list gets one empty map added inside the transaction, so the query runs
			// once and its output lands in that new map.
			if (parameters.isEmpty()) parameters.add(new HashMap<String,Object>());

			for (Map<String,Object> params : parameters)
			{
				try (Result resultSet = tx.execute(cql, params))
				{
					while (resultSet.hasNext())
					{
						Map<String,Object> result = resultSet.next();
						// putAll overwrites keys already present, so with several rows the columns
						// of the last row win; for example rows {x:1} then {x:2} leave x as 2.
						params.putAll(result);
					}
				}
			}

			// Unlike getProperties, this commits, so writes made by cql are kept.
			tx.commit();
		}

		// The same list object the caller passed is returned, not a copy.
		return parameters;
	}

	/**
	 * Runs a write query once per parameter map and discards any results.
	 */
	public void execute(String cql, ArrayList<Map<String,Object>> parameters)
	{
		if (SUPERTRACE) LOG.trace("Executing cql " + cql + " with " + parameters.size() + " parameter maps.");

		// As elsewhere, an empty list gains one empty map so the query still runs once.
		if (parameters.isEmpty()) parameters.add(new HashMap<String,Object>());
		// All runs share one transaction and one commit, so if any run throws, none of the runs
		// are saved.
		try (Transaction tx = graphDb.beginTx())
		{
			for (Map<String,Object> params : parameters)
			{
				tx.execute(cql, params);
			}
			tx.commit();
		}
	}

	/**
	 * Single-map form: returns every row of one run, and the transaction is not committed.
	 */
	public ArrayList<Map<String, Object>> getProperties(String cql, Map<String, Object> parameters)
	{
		if (SUPERTRACE) LOG.trace("Pulling properties from graph with cql: " + cql);
		if (SUPERTRACE) LOG.trace("Parameter map: " + parameters);

		ArrayList<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		// count only feeds the supertrace line; it always equals results.size().
		int count = 0;

		// This try() block ensures that both tx and resultSet are closed after use
		try (   Transaction tx = graphDb.beginTx();
				Result resultSet = tx.execute(cql, parameters); )
		{
			while (resultSet.hasNext())
			{
				Map<String, Object> result = resultSet.next();
				results.add(result);
				count++;
			}
		}

		if (SUPERTRACE) LOG.trace("Pulled " + count + " rows of properties.");

		return results;
	}

	/**
	 * Keeps the node journal consistent for the sync methods; callers must call it after each
	 * change, since nothing records changes automatically.
	 */
	protected void journalNode(ChangeType changeType, long nodeId)
	{
		// For example, creating node 7, updating it, then deleting it leaves 7 in no journal set,
		// while imported node 3 updated then deleted ends up only in deletedNodeIds.
		switch (changeType)
		{
			case Create:
				createdNodeIds.add(nodeId);
				nodeIds.add(nodeId);
				break;
			case Update:
				// A node still listed as created is sent whole at sync time, so an update to it
				// needs no separate entry.
				if (!createdNodeIds.contains(nodeId))
				{
					updatedNodeIds.add(nodeId);
				}
				break;
			case Delete:
				// A node created and then deleted here never needs to be synced
				if (!createdNodeIds.remove(nodeId))
				{
					deletedNodeIds.add(nodeId);
				}
				// A deleted node must not also be sent as an update, and it no longer counts as
				// held by this graph.
				updatedNodeIds.remove(nodeId);
				nodeIds.remove(nodeId);
				break;
			default:
				break;
		}
	}

	/**
	 * Same rules as journalNode, applied to the relationship journal and relIds.
	 */
	protected void journalRel(ChangeType changeType, long relId)
	{
		switch (changeType)
		{
			case Create:
				createdRelIds.add(relId);
				relIds.add(relId);
				break;
			case Update:
				if (!createdRelIds.contains(relId))
				{
					updatedRelIds.add(relId);
				}
				break;
			case Delete:
				// A rel created and then deleted here never needs to be synced
				if (!createdRelIds.remove(relId))
				{
					deletedRelIds.add(relId);
				}
				updatedRelIds.remove(relId);
				relIds.remove(relId);
				break;
			default:
				break;
		}
	}

	// Returns the tracked nodes found by a cql query
	public ArrayList<N> getNodes(String cql, Map<String, Object> parameters)
	{
		// A HashSet of N objects, so duplicates collapse only as far as N's equals and hashCode
		// treat two objects as equal; the returned order is that of the set, not of the query.
		HashSet<N> nodes = new HashSet<N>();

		// This try() block ensures that both tx and resultSet are closed after use
		try (   Transaction tx = graphDb.beginTx();
				Result resultSet = tx.execute(cql, parameters); )
		{
			while (resultSet.hasNext())
			{
				Map<String,Object> result = resultSet.next();
				for (Map.Entry<String,Object> entry : result.entrySet())
				{
					// Note that the database can hand me back nodes and lists of nodes.
					if (entry.getValue() instanceof Node)
					{
						Node n = (Node)entry.getValue();
						// getNode opens its own transaction while this one is still open and
						// builds the N object from the node's current labels and properties.
						nodes.add(getNode(n.getId()));
					}
					else if (entry.getValue() instanceof ArrayList)
					{
						// Only an ArrayList value is searched for nodes; non-node elements in it
						// are ignored.
						ArrayList list = (ArrayList)entry.getValue();
						for (Object o : list)
						{
							if (o instanceof Node)
							{
								Node n = (Node)o;
								nodes.add(getNode(n.getId()));
							}
						}
					}
				}
			}
		}

		// Make sure they are tracked in this instance of the graph (if they are not, they have either not been created OR they were deleted and tombstoned).
		Iterator<N> iterator = nodes.iterator();
		// Removes nodes not in nodeIds, so results never include elements deleted or not tracked
		// here.
		while (iterator.hasNext())
		{
			long id = iterator.next().getId();
			if (!nodeIds.contains(id))
			{
				iterator.remove();
			}
		}

		// Convert the hash set to an array list
		ArrayList<N> nodesToReturn = new ArrayList<N>();
		// Copies the filtered set into the list that is returned.
		for (N node : nodes)
		{
			nodesToReturn.add(node);
		}
		return nodesToReturn;
	}

	/**
	 * Returns every tracked node, read fresh from the database, so the N objects reflect its
	 * current labels and properties.
	 */
	public ArrayList<N> getNodes()
	{
		ArrayList<N> jNodes = new ArrayList<N>();

		try (Transaction tx = graphDb.beginTx())
		{
			// Every id in nodeIds must still exist in the database; a missing one makes
			// getNodeById throw.
			for (long nodeId : nodeIds)
			{
				Node n = tx.getNodeById(nodeId);
				N node = nodeFactory.create(n.getId());

				for (Label label : n.getLabels())
				{
					node.addLabel(label);
				}
				for (Map.Entry<String,Object> entry : n.getAllProperties().entrySet())
				{
					node.setProperty(entry.getKey(), entry.getValue());
				}

				jNodes.add(node);
			}
		}
		return jNodes;
	}

	/**
	 * Returns every tracked relationship with its current type, ends and properties, all as this
	 * graph's ids.
	 */
	public ArrayList<R> getRelationships()
	{
		ArrayList<R> jRels = new ArrayList<R>();

		try (Transaction tx = graphDb.beginTx())
		{
			for (long relId : relIds)
			{
				Relationship r = tx.getRelationshipById(relId);
				R rel = relFactory.create(r.getId(), r.getType(), r.getStartNodeId(), r.getEndNodeId());

				for (Map.Entry<String,Object> property : r.getAllProperties().entrySet())
				{
					rel.setProperty(property.getKey(), property.getValue());
				}

				jRels.add(rel);
			}
		}

		return jRels;
	}

	/**
	 * Only the node's id is used; the check goes to the database, not to the tracked nodeIds set.
	 */
	public boolean nodeExists(N node)
	{
		return nodeExists(node.getId());
	}

	/**
	 * Returns false only when the database reports NotFoundException for the id.
	 */
	public boolean nodeExists(long nodeId)
	{
		try (Transaction tx = graphDb.beginTx())
		{
			tx.getNodeById(nodeId);
			return true;
		}
		catch (NotFoundException e)
		{
			return false;
		}
	}

	/**
	 * A node is returned only if it carries every given label, compared by name; with no labels,
	 * every tracked node is returned.
	 */
	public ArrayList<N> getNodes(Label... labels)
	{
		ArrayList<N> jNodes = new ArrayList<N>();

		try (Transaction tx = graphDb.beginTx())
		{
			for (long nodeId : nodeIds)
			{
				Node n = tx.getNodeById(nodeId);
				ArrayList<String> labelSet = new ArrayList<String>();
				for (Label label : n.getLabels())
				{
					labelSet.add(label.name());
				}

				// For example, asking for labels A and B skips a node that has only A and keeps
				// one that has A, B and C.
				boolean allLabels = true;
				for (Label label : labels)
				{
					if (!labelSet.contains(label.name()))
					{
						allLabels = false;
						break;
					}
				}

				if (allLabels)
				{
					N node = nodeFactory.create(nodeId);
					for (Label label : n.getLabels())
					{
						node.addLabel(label);
					}
					for (Map.Entry<String, Object> entry : n.getAllProperties().entrySet())
					{
						node.setProperty(entry.getKey(), entry.getValue());
					}

					jNodes.add(node);
				}
			}
		}

		// Returns a new list copied from jNodes.
		return new ArrayList<N>(jNodes);
	}

	/**
	 * Returns null, after logging an error, when the database has no node with this id; otherwise
	 * an N built from the node's labels and properties. It does not check nodeIds.
	 */
	public N getNode(long id)
	{
		try (Transaction tx = graphDb.beginTx())
		{
			Node n = null;
			try
			{
				n = tx.getNodeById(id);
			}
			catch (NotFoundException e)
			{
				LOG.error("Could not find node " + id + " in graph!");
				return null;
			}
			N node = nodeFactory.create(id);
			for (Label label : n.getLabels())
			{
				node.addLabel(label);
			}
			for (Map.Entry<String,Object> entry : n.getAllProperties().entrySet())
			{
				node.setProperty(entry.getKey(), entry.getValue());
			}
			return node;
		}
	}

	// This returns a single relevant object, or null if it was not found
	public R getFirstRelationship(N n, RelationshipType relType, GraphSchema.Direction direction, Label... labels)
	{
		// With no labels any matching relationship qualifies; with labels, the node at the other
		// end must carry at least one of them.
		boolean filterOnLabel = labels.length != 0;
		R rel = null;
		try (Transaction tx = graphDb.beginTx())
		{
			Node node = tx.getNodeById(n.getId());

			// Do we even have one to return?  (if not, just return null)
			if (!node.hasRelationship(GraphSchema.DIRECTION_MAP.get(direction), relType)) return null;

			Relationship r = null;
			// Walks the relationships of the given type and direction, as mapped through
			// GraphSchema.DIRECTION_MAP, and stops at the first whose other node has any listed
			// label.
			if (filterOnLabel)
			{
				// Once set true the loop breaks straight away, so the flag never carries over to a
				// later relationship.
				boolean rightLabel = false;
				for (Relationship rel1 : node.getRelationships(GraphSchema.DIRECTION_MAP.get(direction), relType))
				{
					Node otherNode = rel1.getOtherNode(node);
					for (Label label : labels)
					{
						if (otherNode.hasLabel(label))
						{
							rightLabel = true;
							break;
						}
					}

					if (rightLabel)
					{
						r = rel1;
						break;
					}
				}
			}
			else
			{
				// The hasRelationship check above ensures this iterator has at least one element.
				r = node.getRelationships(GraphSchema.DIRECTION_MAP.get(direction), relType).iterator().next();
			}

			// r stays null only when labels were given and no other node matched any of them.
			if (r == null)
				return null;
			else
			{
				rel = relFactory.create(r.getId(), r.getType(), r.getStartNodeId(), r.getEndNodeId());
				for (Map.Entry<String,Object> property : r.getAllProperties().entrySet())
				{
					rel.setProperty(property.getKey(), property.getValue());
				}
			}
		}

		return rel;
	}

	/**
	 * Returns every relationship of the given type and direction whose other node has any of the
	 * labels, or all of them when no labels are given.
	 */
	public ArrayList<R> getRelationships(N n, RelationshipType relType, GraphSchema.Direction direction, Label... labels)
	{
		// Labels are combined with OR here, unlike getNodes(Label...), which needs every label.
		boolean filterByLabel = labels.length != 0;
		ArrayList<R> jRels = new ArrayList<R>();
		try (Transaction tx = graphDb.beginTx())
		{
			Node thisNode = tx.getNodeById(n.getId());
			Iterator<Relationship> rels = thisNode.getRelationships(GraphSchema.DIRECTION_MAP.get(direction), relType).iterator();
			while (rels.hasNext())
			{
				Relationship r = rels.next();

				if (filterByLabel)
				{
					Node otherNode = r.getOtherNode(thisNode);
					boolean hasLabel = false;
					for (Label l : labels)
					{
						if (otherNode.hasLabel(l))
						{
							hasLabel = true;
							break;
						}
					}

					if (!hasLabel) continue;
				}

				// The R object takes its type from relType; that is the relationship's own type,
				// since the query above selects only that type.
				R rel = relFactory.create(r.getId(), relType, r.getStartNodeId(), r.getEndNodeId());
				for (Map.Entry<String,Object> property : r.getAllProperties().entrySet())
				{
					rel.setProperty(property.getKey(), property.getValue());
				}

				jRels.add(rel);
			}
		}
		return jRels;
	}

	/**
	 * Like the method above but over relationships of every type and both directions.
	 */
	public ArrayList<R> getRelationships(N n, Label... labels)
	{
		boolean filterByLabel = labels.length != 0;
		ArrayList<R> jRels = new ArrayList<R>();
		try (Transaction tx = graphDb.beginTx())
		{
			Node thisNode = tx.getNodeById(n.getId());
			// A relationship from the node to itself is judged by the node itself, since
			// getOtherNode then returns the same node.
			Iterator<Relationship> rels = thisNode.getRelationships().iterator();
			while (rels.hasNext())
			{
				Relationship r = rels.next();

				if (filterByLabel)
				{
					Node otherNode = r.getOtherNode(thisNode);
					boolean hasLabel = false;
					for (Label l : labels)
					{
						if (otherNode.hasLabel(l))
						{
							hasLabel = true;
							break;
						}
					}

					if (!hasLabel) continue;
				}

				R rel = relFactory.create(r.getId(), r.getType(), r.getStartNodeId(), r.getEndNodeId());
				for (Map.Entry<String,Object> property : r.getAllProperties().entrySet())
				{
					rel.setProperty(property.getKey(), property.getValue());
				}

				jRels.add(rel);
			}
		}
		return jRels;
	}

	/**
	 * Returns null, with a warning, if reading the relationship throws for any reason, including
	 * an unknown id.
	 */
	public R getRelationship(long relId)
	{
		R rel = null;
		try (Transaction tx = graphDb.beginTx())
		{
			Relationship r = tx.getRelationshipById(relId);
			rel = relFactory.create(r.getId(), r.getType(), r.getStartNodeId(), r.getEndNodeId());
			for (Map.Entry<String,Object> property : r.getAllProperties().entrySet())
			{
				rel.setProperty(property.getKey(), property.getValue());
			}
		}
		catch (Exception e)
		{
			LOG.warn("Couldn't find relationship " + relId);
		}
		return rel;
	}

	/**
	 * True if the node has a relationship of the given type and direction whose other node carries
	 * any of the labels, or any such relationship when no labels are given.
	 */
	public boolean hasRelationship(N n, RelationshipType relType, GraphSchema.Direction direction, Label... labels)
	{
		try (Transaction tx = graphDb.beginTx())
		{
			// Without labels the database answers directly, with no need to walk the
			// relationships.
			if (labels.length == 0)
			{
				return tx.getNodeById(n.getId()).hasRelationship(GraphSchema.DIRECTION_MAP.get(direction), relType);
			}
			else
			{
				// With labels, the first match returns true at once; walking through every
				// relationship without a match falls to false.
				Node node = tx.getNodeById(n.getId());
				for (Relationship r : node.getRelationships(GraphSchema.DIRECTION_MAP.get(direction), relType))
				{
					Node otherNode = r.getOtherNode(node);
					for (Label label : labels)
					{
						if (otherNode.hasLabel(label))
						{
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Creates one node per pair in propertiesSet, using its labels and its Enum-keyed properties,
	 * and returns the new ids in input order.
	 */
	public ArrayList<Long> createNodes(List<Pair<Label[],Map<Enum,Object>>> propertiesSet)
	{
		int nodesToCreate = propertiesSet.size();
		int nodesLeftToCreate = nodesToCreate;

		ArrayList<Long> newNodeIds = new ArrayList<Long>();

		if (SUPERTRACE) LOG.trace("Creating " + nodesToCreate + " nodes in offline graph...");
		// Accepted nodes, in the order they are matched to entries in propertiesSet.
		ArrayList<Node> newNodes = new ArrayList<Node>();
		// All nodes, including rejected ones, are made and removed within this one transaction.
		try (Transaction tx = graphDb.beginTx())
		{
			// Neo4j may reuse ids.  Keep creating nodes until the id is not a tombstoned one, nor 0, which the
			// online graph could not tell from its own node 0 (created nodes are named by -1 * their id),
			// then delete the rejected nodes.
			ArrayList<Long> nodesToDelete = new ArrayList<Long>();
			int i;
			// For example, if the database hands out 0, then tombstoned 5, then 6, the first entry
			// gets node 6 and nodes 0 and 5 wait in nodesToDelete.
			while (nodesLeftToCreate-- > 0)
			{
				Node n = null;
				// Rejected nodes are not deleted until every good node is created, so each retry
				// is a new node with a new id.
				do
				{
					n = tx.createNode();
					if (SUPERTRACE) LOG.trace("Created node " + n.getId());
					if (deletedNodeIds.contains(n.getId()) || n.getId() == 0)
					{
						nodesToDelete.add(n.getId());
						if (SUPERTRACE) LOG.trace("This is a tombstoned node id!  Trying again...");
					}
				} while (nodesToDelete.contains(n.getId()));
				newNodes.add(n);
			}

			// The rejected nodes are deleted only now; they were never counted, tracked or
			// journaled.
			for (long badNode : nodesToDelete)
			{
				if (SUPERTRACE) LOG.trace("Deleting bad node " + badNode);
				tx.getNodeById(badNode).delete();
			}

			// Entry i of propertiesSet is applied to accepted node i, so the output ids line up
			// with the input.
			for (i = 0; i < nodesToCreate; i++)
			{
				nodeCount++;

				Node n = newNodes.get(i);
				for (Label label : propertiesSet.get(i).getFirst())
				{
					n.addLabel(label);
				}

				for (Map.Entry<Enum,Object> property : propertiesSet.get(i).getSecond().entrySet())
				{
					n.setProperty(property.getKey().name(), property.getValue());
				}

				long id = n.getId();
				newNodeIds.add(id);
				nodeIds.add(id);
				// journalNode also puts the id in nodeIds and the created set, so the next sync
				// sends it as a new node.
				journalNode(ChangeType.Create, id);
			}

			tx.commit();
		}

		// Ids are this graph's own; a caller needing online ids must translate them after a sync.
		return newNodeIds;
	}

	/**
	 * Converts the label list to an array and passes it on to the array form.
	 */
	public long createNode(List<Label> labels, Map<Enum,Object> properties)
	{
		Label[] l = new Label[labels.size()];
		l = labels.toArray(l);
		return createNode(l, properties);
	}

	/**
	 * List form of the String-keyed creator, used by synchronizeToSourceGraph when it creates
	 * nodes in the source graph.
	 */
	private long createNodeWithStringPropertyKey(List<Label> labels, Map<String,Object> properties)
	{
		Label[] l = new Label[labels.size()];
		l = labels.toArray(l);
		return createNodeWithStringPropertyKey(l, properties);
	}

	/**
	 * Same as createNode(Label[], Map) but with property keys that are already strings, as read
	 * from a database node.
	 */
	protected long createNodeWithStringPropertyKey(Label[] labels, Map<String,Object> properties)
	{
		long id;
		if  (SUPERTRACE) LOG.trace("Creating node in offline graph...");

		try (Transaction tx = graphDb.beginTx())
		{
			// Neo4j may reuse ids.  Keep creating nodes until the id is not a tombstoned one, nor 0, which the
			// online graph could not tell from its own node 0 (created nodes are named by -1 * their id),
			// then delete the rejected nodes.
			ArrayList<Node> nodesToDelete = new ArrayList<Node>();
			// n ends as the first node whose id is neither tombstoned nor 0.
			Node n = null;
			do
			{
				n = tx.createNode();
				if (SUPERTRACE) LOG.trace("Created node " + n.getId());
				if (deletedNodeIds.contains(n.getId()) || n.getId() == 0)
				{
					nodesToDelete.add(n);
					if (SUPERTRACE) LOG.trace("This is a tombstoned node id!  Trying again...");
				}
			} while (nodesToDelete.contains(n));

			// Rejected nodes are removed in the same transaction, before the labels and properties
			// are set.
			for (Node badNode : nodesToDelete)
			{
				if (SUPERTRACE) LOG.trace("Deleting bad node " + badNode.getId());
				badNode.delete();
			}

			// Only the accepted node is counted.
			nodeCount++;

			for (Label label : labels)
			{
				n.addLabel(label);
			}

			for (Map.Entry<String,Object> property : properties.entrySet())
			{
				n.setProperty(property.getKey(), property.getValue());
			}

			id = n.getId();
			tx.commit();
		}
		// Tracking and journaling happen after the commit, so a failed commit leaves this graph's
		// sets unchanged.
		nodeIds.add(id);
		journalNode(ChangeType.Create, id);

		return id;
	}

	/**
	 * Creates one node with the given labels and properties, each key written under its Enum
	 * name(), and journals it as created.
	 */
	public long createNode(Label[] labels, Map<Enum,Object> properties)
	{
		long id;
		if  (SUPERTRACE) LOG.trace("Creating node in offline graph...");

		try (Transaction tx = graphDb.beginTx())
		{
			// Neo4j may reuse ids.  Keep creating nodes until the id is not a tombstoned one, nor 0, which the
			// online graph could not tell from its own node 0 (created nodes are named by -1 * their id),
			// then delete the rejected nodes.
			ArrayList<Node> nodesToDelete = new ArrayList<Node>();
			Node n = null;
			do
			{
				n = tx.createNode();
				if (SUPERTRACE) LOG.trace("Created node " + n.getId());
				if (deletedNodeIds.contains(n.getId()) || n.getId() == 0)
				{
					nodesToDelete.add(n);
					if (SUPERTRACE) LOG.trace("This is a tombstoned node id!  Trying again...");
				}
			} while (nodesToDelete.contains(n));

			for (Node badNode : nodesToDelete)
			{
				if (SUPERTRACE) LOG.trace("Deleting bad node " + badNode.getId());
				badNode.delete();
			}

			nodeCount++;

			for (Label label : labels)
			{
				n.addLabel(label);
			}

			for (Map.Entry<Enum,Object> property : properties.entrySet())
			{
				n.setProperty(property.getKey().name(), property.getValue());
			}

			id = n.getId();
			tx.commit();
		}
		nodeIds.add(id);
		journalNode(ChangeType.Create, id);

		return id;
	}

	/**
	 * Private id-based form used by synchronizeToSourceGraph, through sourceGraph, to delete a
	 * node there.
	 */
	private void detachDeleteNode(long nodeId)
	{
		Map<String,Object> parameters = new HashMap<String,Object>();
		parameters.put("nodeId", nodeId);

		// Journal the node's rels before the detach delete removes them
		try (Transaction tx = graphDb.beginTx())
		{
			// Each attached relationship is untracked, journaled as deleted and uncounted before
			// the DETACH DELETE, which removes them without any journal entry.
			Iterator<Relationship> rels = tx.getNodeById(nodeId).getRelationships().iterator();
			while (rels.hasNext())
			{
				Relationship r = rels.next();

				relIds.remove(r.getId());
				journalRel(ChangeType.Delete, r.getId());
				relCount--;
			}
			// The Cypher statement deletes the node and every relationship still attached to it,
			// in the same transaction as the reads above.
			tx.execute("MATCH(n) WHERE ID(n) = $nodeId DETACH DELETE(n)", parameters);
			tx.commit();
			nodeCount--;
		}

		if (SUPERTRACE) LOG.trace("Detach deleted node " + nodeId);
		// The node's own journal entry comes last; journalNode tombstones it only if it was not
		// created here since the last sync.
		nodeIds.remove(nodeId);
		journalNode(ChangeType.Delete, nodeId);
	}

	/**
	 * Public form taking an N; it behaves exactly like the id form using node.getId().
	 */
	public void detachDeleteNode(N node)
	{
		Map<String,Object> parameters = new HashMap<String,Object>();
		parameters.put("nodeId", node.getId());

		// Journal the node's rels before the detach delete removes them
		try (Transaction tx = graphDb.beginTx())
		{
			Iterator<Relationship> rels = tx.getNodeById(node.getId()).getRelationships().iterator();
			while (rels.hasNext())
			{
				Relationship r = rels.next();

				relIds.remove(r.getId());
				journalRel(ChangeType.Delete, r.getId());
				relCount--;
			}
			tx.execute("MATCH(n) WHERE ID(n) = $nodeId DETACH DELETE(n)", parameters);
			tx.commit();
			nodeCount--;
		}

		if (SUPERTRACE) LOG.trace("Detach deleted node " + node.getId());
		nodeIds.remove(node.getId());
		journalNode(ChangeType.Delete, node.getId());
	}

	/**
	 * The three overloads below only extract ids from node objects and call the id-only form.
	 */
	public long createRelationship(ZeframNode startNode, RelationshipType relType, long endNodeId, Map<Enum,Object>... properties)
	{
		return createRelationship(startNode.getId(), relType, endNodeId, properties);
	}

	public long createRelationship(long startNodeId, RelationshipType relType, ZeframNode endNode, Map<Enum,Object>... properties)
	{
		return createRelationship(startNodeId, relType, endNode.getId(), properties);
	}

	public long createRelationship(ZeframNode startNode, RelationshipType relType, ZeframNode endNode, Map<Enum,Object>... properties)
	{
		return createRelationship(startNode.getId(), relType, endNode.getId(), properties);
	}

	/**
	 * Creates one relationship between two nodes of this graph and journals it as created; only
	 * the first properties map, if any, is used.
	 */
	public long createRelationship(long startNodeId, RelationshipType relType, long endNodeId, Map<Enum,Object>... properties)
	{
		long id;
		if  (SUPERTRACE) LOG.trace("Creating rel in offline graph...");

		try (Transaction tx = graphDb.beginTx())
		{
			// Neo4j may reuse ids.  Keep creating rels until the id is not a tombstoned one,
			// then delete the rejected rels.
			ArrayList<Relationship> relsToDelete = new ArrayList<Relationship>();
			// As with nodes, new relationships are made until one does not reuse a tombstoned id;
			// only tombstones are rejected here, not id 0.
			Relationship r = null;
			do
			{
				r = tx.getNodeById(startNodeId).createRelationshipTo(tx.getNodeById(endNodeId), relType);
				// For example, if relationship 9 was imported and deleted, a new relationship
				// given id 9 is put aside and another is made.
				if (deletedRelIds.contains(r.getId()))
				{
					if (SUPERTRACE) LOG.trace("Created rel " + r.getId());
					relsToDelete.add(r);
					if (SUPERTRACE) LOG.trace("This is a tombstoned rel id!  Trying again...");
				}
			} while (relsToDelete.contains(r));

			for (Relationship badRel : relsToDelete)
			{
				if (SUPERTRACE) LOG.trace("Deleting bad rel " + badRel.getId());
				badRel.delete();
			}

			// Counted once, for the accepted relationship only.
			relCount++;

			// A second or later map in the varargs array is ignored.
			if (properties.length != 0)
			{
				for (Map.Entry<Enum, Object> property : properties[0].entrySet())
				{
					r.setProperty(property.getKey().name(), property.getValue());
				}
			}

			id = r.getId();
			tx.commit();
		}

		if (SUPERTRACE) LOG.trace("Created rel " + id + "\t" + startNodeId + " -[:" + relType + "]-> " + endNodeId);
		// Like the node creators, tracking and journaling wait until after the commit.
		relIds.add(id);
		journalRel(ChangeType.Create, id);

		return id;
	}

	/**
	 * Same as the Enum-keyed form but with string keys; synchronizeToSourceGraph calls it on the
	 * source graph.
	 */
	private long createRelationshipWithStringPropertyKey(long startNodeId, RelationshipType relType, long endNodeId, Map<String,Object>... properties)
	{
		long id;
		if  (SUPERTRACE) LOG.trace("Creating rel in offline graph...");

		try (Transaction tx = graphDb.beginTx())
		{
			// Neo4j may reuse ids.  Keep creating rels until the id is not a tombstoned one,
			// then delete the rejected rels.
			ArrayList<Relationship> relsToDelete = new ArrayList<Relationship>();
			Relationship r = null;
			do
			{
				r = tx.getNodeById(startNodeId).createRelationshipTo(tx.getNodeById(endNodeId), relType);
				if (deletedRelIds.contains(r.getId()))
				{
					if (SUPERTRACE) LOG.trace("Created rel " + r.getId());
					relsToDelete.add(r);
					if (SUPERTRACE) LOG.trace("This is a tombstoned rel id!  Trying again...");
				}
			} while (relsToDelete.contains(r));

			for (Relationship badRel : relsToDelete)
			{
				if (SUPERTRACE) LOG.trace("Deleting bad rel " + badRel.getId());
				badRel.delete();
			}

			relCount++;

			if (properties.length != 0)
			{
				for (Map.Entry<String, Object> property : properties[0].entrySet())
				{
					r.setProperty(property.getKey(), property.getValue());
				}
			}

			id = r.getId();
			tx.commit();
		}

		if (SUPERTRACE) LOG.trace("Created rel " + id + "\t" + startNodeId + " -[:" + relType + "]-> " + endNodeId);
		relIds.add(id);
		journalRel(ChangeType.Create, id);

		return id;
	}

	/**
	 * Creates relationship i from startNodeIds[i] to endNodeIds[i], all of one type, in one
	 * transaction, using properties[0].get(i) for each one's properties when given.
	 */
	public ArrayList<Long> createRelationships(List<Long> startNodeIds, RelationshipType relType, List<Long> endNodeIds, List<Map<Enum,Object>>... properties)
	{
		// Returns null, creating nothing, when the start and end lists differ in size.
		if (startNodeIds.size() != endNodeIds.size()) return null;
		// Also returns null when a properties list is given but its size does not match the number
		// of relationships.
		if (properties.length != 0 && startNodeIds.size() != properties[0].size()) return null;

		// This local list shadows the journal field of the same name; the field is reached below
		// through this.
		ArrayList<Long> createdRelIds = new ArrayList<Long>();

		try (Transaction tx = graphDb.beginTx())
		{
			int iSize = startNodeIds.size();
			for (int i = 0; i < iSize; i++)
			{
				// Each relationship gets the id the database gives it, with no retry loop.
				Relationship r = tx.getNodeById(startNodeIds.get(i)).createRelationshipTo(tx.getNodeById(endNodeIds.get(i)), relType);
				relCount++;

				if (properties.length != 0)
				{
					for (Map.Entry<Enum,Object> property : properties[0].get(i).entrySet())
					{
						r.setProperty(property.getKey().name(), property.getValue());
					}
				}

				createdRelIds.add(r.getId());
				if (SUPERTRACE) LOG.trace("Created rel " + r.getId() + "\t" + startNodeIds.get(i) + " -[:" + relType + "]-> " + endNodeIds.get(i));
			}

			tx.commit();
		}

		// The new ids enter the journal field, then journalRel records each as created and tracks
		// it in relIds.
		this.createdRelIds.addAll(createdRelIds);
		for (long relId : createdRelIds)
		{
			journalRel(ChangeType.Create, relId);
		}
		return createdRelIds;
	}

	/**
	 * Deletes the given relationships in one transaction; ones already gone are skipped without
	 * counting or journaling.
	 */
	public void deleteRelationships(List<R> relsToDelete)
	{
		try (Transaction tx = graphDb.beginTx())
		{
			for (R rel : relsToDelete)
			{
				Relationship r = null;
				// NotFoundException here means the relationship is no longer in the database, so
				// it is skipped.
				try
				{
					r = tx.getRelationshipById(rel.getId());
				}
				catch(NotFoundException e)
				{
					if (SUPERTRACE) LOG.trace("Was to delete rel " + rel.getId() + " but its not found. Already deleted it, I guess.");
					continue;
				}

				relCount--;

				r.delete();
				if (SUPERTRACE) LOG.trace("Deleted rel " + rel.getId() + "\t" + rel.getStartNodeId() + " -[:" + rel.getType() + "]-> " + rel.getEndNodeId());
				relIds.remove(rel.getId());
				journalRel(ChangeType.Delete, rel.getId());
			}
			// Journaling happens inside the loop, before this commit.
			tx.commit();
		}
	}

	/**
	 * Private id form; returns quietly, without journaling, when the relationship is already gone.
	 */
	private void deleteRelationship(long relId)
	{
		try (Transaction tx = graphDb.beginTx())
		{
			Relationship r = null;

			try
			{
				r = tx.getRelationshipById(relId);
			}
			catch(NotFoundException e)
			{
				if (SUPERTRACE) LOG.trace("Was to delete rel " + relId + " but its not found. Already deleted it, I guess.");
				return;
			}
			relCount--;

			r.delete();
			tx.commit();
		}

		if (SUPERTRACE) LOG.trace("Deleted rel " + relId);
		relIds.remove(relId);
		journalRel(ChangeType.Delete, relId);
	}

	/**
	 * Private batch form taking ids; synchronizeToSourceGraph calls it on the source graph with
	 * source relationship ids.
	 */
	private void deleteRelationships(Set<Long> relIdsToDelete)
	{
		try (Transaction tx = graphDb.beginTx())
		{
			for (long relId : relIdsToDelete)
			{
				Relationship r = null;

				try
				{
					r = tx.getRelationshipById(relId);
				}
				catch(NotFoundException e)
				{
					if (SUPERTRACE) LOG.trace("Was to delete rel " + relId + " but its not found. Already deleted it, I guess.");
					continue;
				}
				relCount--;

				r.delete();
				if (SUPERTRACE) LOG.trace("Deleted rel " + relId);
				relIds.remove(relId);
				journalRel(ChangeType.Delete, relId);
			}
			tx.commit();
		}
	}

	/**
	 * Deletes one relationship given as an R; it behaves like the id form with rel.getId().
	 */
	public void deleteRelationship(R rel)
	{
		try (Transaction tx = graphDb.beginTx())
		{
			Relationship r = null;

			try
			{
				r = tx.getRelationshipById(rel.getId());
			}
			catch(NotFoundException e)
			{
				if (SUPERTRACE) LOG.trace("Was to delete rel " + rel.getId() + " but its not found. Already deleted it, I guess.");
				return;
			}
			relCount--;

			r.delete();
			tx.commit();
		}

		if (SUPERTRACE) LOG.trace("Deleted rel " + rel.getId() + "\t" + rel.getStartNodeId() + " -[:" + rel.getType() + "]-> " + rel.getEndNodeId());
		relIds.remove(rel.getId());
		journalRel(ChangeType.Delete, rel.getId());
	}

	/**
	 * Writes each entry to both the database node and the given N object, so the caller's copy
	 * stays in step; the update is journaled once even if nothing changed.
	 */
	public void setNodeProperties(N n, Map<Enum,Object> properties)
	{
		try (Transaction tx = graphDb.beginTx())
		{
			Node node = tx.getNodeById(n.getId());

			for (Map.Entry<Enum, Object> property : properties.entrySet())
			{
				// A null value means remove: for example {NAME: "x", AGE: null} sets NAME and
				// removes AGE, while a null for a key the node lacks is ignored.
				if (property.getValue() != null)
				{
					node.setProperty(property.getKey().name(), property.getValue());
					n.setProperty(property.getKey(), property.getValue());
				}
				else if (node.hasProperty(property.getKey().name()))
				{
					node.removeProperty(property.getKey().name());
					n.removeProperty(property.getKey());
				}
			}
			tx.commit();
		}

		if (SUPERTRACE) LOG.trace("Updated node " + n.getId());
		journalNode(ChangeType.Update, n.getId());
	}

	/**
	 * String-keyed form used by synchronizeToSourceGraph to copy a subgraph node's properties into
	 * the source graph.
	 */
	private void setNodePropertiesWithStringPropertyKey(N n, Map<String,Object> properties)
	{
		try (Transaction tx = graphDb.beginTx())
		{
			Node node = tx.getNodeById(n.getId());

			for (Map.Entry<String, Object> property : properties.entrySet())
			{
				if (property.getValue() != null)
				{
					node.setProperty(property.getKey(), property.getValue());
					n.setProperty(property.getKey(), property.getValue());
				}
				else if (node.hasProperty(property.getKey()))
				{
					node.removeProperty(property.getKey());
					n.removeProperty(property.getKey());
				}
			}
			tx.commit();
		}

		if (SUPERTRACE) LOG.trace("Updated node " + n.getId());
		journalNode(ChangeType.Update, n.getId());
	}

	/**
	 * Merges the given properties into the relationship with Cypher SET +=; keys not in the map
	 * are left as they are, and a null value removes that property.
	 */
	public void setRelationshipProperties(R r, Map<Enum,Object> properties)
	{
		StringBuilder str = new StringBuilder();
		// The relationship is found by its internal id, passed as a parameter, and the property
		// map is passed as one parameter rather than written into the query text.
		str.append("MATCH()-[r]-() WHERE ID(r) = $relId SET r += $props");

		// Keys are converted to their Enum name() so the database receives plain strings.
		Map<String,Object> relProps = new HashMap<String,Object>();
		for (Map.Entry<Enum,Object> property : properties.entrySet())
		{
			relProps.put(property.getKey().name(), property.getValue());
		}

		Map<String,Object> props = new HashMap<String,Object>();
		props.put("relId", r.getId());
		props.put("props", relProps);

		try (Transaction tx = graphDb.beginTx())
		{
			tx.execute(str.toString(), props);
			tx.commit();
		}
		// The given R object itself is not changed; only the database relationship and the journal
		// are.
		journalRel(ChangeType.Update, r.getId());
	}

	/**
	 * String-keyed form called by synchronizeToSourceGraph on the source graph.
	 */
	private void setRelationshipPropertiesWithStringPropertyKeys(R r, Map<String,Object> properties)
	{
		StringBuilder str = new StringBuilder();
		str.append("MATCH()-[r]-() WHERE ID(r) = $relId SET r += $props");

		Map<String,Object> relProps = new HashMap<String,Object>();
		for (Map.Entry<String,Object> property : properties.entrySet())
		{
			relProps.put(property.getKey(), property.getValue());
		}

		Map<String,Object> props = new HashMap<String,Object>();
		props.put("relId", r.getId());
		props.put("props", relProps);

		try (Transaction tx = graphDb.beginTx();)
		{
			tx.execute(str.toString(), props);
			tx.commit();
		}
		journalRel(ChangeType.Update, r.getId());
	}

	/**
	 * Decides from the N object whether the label is new, not from the database; when it is, both
	 * are updated and the node is journaled as updated.
	 */
	public void addLabel(N node, Label labelToAdd)
	{
		if (node.hasLabel(labelToAdd)) return;		// Node already has this label, so do nothing

		try (Transaction tx = graphDb.beginTx())
		{
			Node n = tx.getNodeById(node.getId());

			// Update offline graph
			n.addLabel(labelToAdd);

			// Update Anansi object so it can be synced properly when change events are fired
			node.addLabel(labelToAdd);
			tx.commit();
		}

		if (SUPERTRACE) LOG.trace("Updated node " + node.getId());
		journalNode(ChangeType.Update, node.getId());
	}

	/**
	 * Adds each label the N object lacks, to both the N object and the database node, and journals
	 * one update only if at least one label was added.
	 */
	public void addLabels(N node, Label[] labelsToAdd)
	{
		boolean update = false;
		try (Transaction tx = graphDb.beginTx())
		{
			Node n = tx.getNodeById(node.getId());
			for (Label labelToAdd : labelsToAdd)
			{
				// The check uses the N object, so a label present in the database but missing from
				// the N object is added again.
				if (!node.hasLabel(labelToAdd))			// Don't update unless there is a change
				{
					node.addLabel(labelToAdd);
					update = true;
					// Update offline graph
					n.addLabel(labelToAdd);
				}
			}
			tx.commit();
		}

		if (update)
		{
			if (SUPERTRACE) LOG.trace("Updated node " + node.getId());
			journalNode(ChangeType.Update, node.getId());
		}
	}

	/**
	 * List form of addLabels, with the same rules.
	 */
	public void addLabels(N node, List<Label> labelsToAdd)
	{
		boolean update = false;
		try (Transaction tx = graphDb.beginTx())
		{
			Node n = tx.getNodeById(node.getId());
			for (Label labelToAdd : labelsToAdd)
			{
				if (!node.hasLabel(labelToAdd))			// Don't update unless there is a change
				{
					node.addLabel(labelToAdd);
					update = true;
					// Update offline graph
					n.addLabel(labelToAdd);
				}
			}
			tx.commit();
		}

		if (update)
		{
			if (SUPERTRACE) LOG.trace("Updated node " + node.getId());
			journalNode(ChangeType.Update, node.getId());
		}
	}

	/**
	 * Removes the label from the database node and the N object only when the N object has it,
	 * then journals an update.
	 */
	public void removeLabel(N node, Label labelToRemove)
	{
		if (!node.hasLabel(labelToRemove)) return;		// Node does not have label, so do nothing

		try (Transaction tx = graphDb.beginTx())
		{
			Node n = tx.getNodeById(node.getId());

			// Update offline graph
			n.removeLabel(labelToRemove);

			// Update Anansi object so it can be synced properly when change events are fired
			node.removeLabel(labelToRemove);
			tx.commit();
		}

		if (SUPERTRACE) LOG.trace("Updated node " + node.getId());
		journalNode(ChangeType.Update, node.getId());
	}

	/**
	 * Array form: only labels the N object carries are removed, and one update is journaled if any
	 * were.
	 */
	public void removeLabels(N node, Label[] labelsToRemove)
	{
		if (labelsToRemove.length == 0) return;			// Nothing to do

		boolean update = false;

		try (Transaction tx = graphDb.beginTx())
		{
			Node n = tx.getNodeById(node.getId());
			for (Label labelToRemove : labelsToRemove)
			{
				if (node.hasLabel(labelToRemove))		// Don't update unless there is a change
				{
					update = true;
					// Update offline graph
					n.removeLabel(labelToRemove);

					// Update Anansi object so it can be synced properly when change events are fired
					node.removeLabel(labelToRemove);
				}
			}
			tx.commit();
		}

		if (update)
		{
			if (SUPERTRACE) LOG.trace("Updated node " + node.getId());
			journalNode(ChangeType.Update, node.getId());
		}
	}

	/**
	 * List form: unlike the array form, whether a label is present is checked on the database
	 * node, not on the N object.
	 */
	public void removeLabels(N node, List<Label> labelsToRemove)
	{
		if (labelsToRemove.isEmpty()) return;			// Nothing to do

		boolean update = false;

		try (Transaction tx = graphDb.beginTx())
		{
			Node n = tx.getNodeById(node.getId());
			for (Label label : labelsToRemove)
			{
				// Testing the database node means a label the database has is removed even if the
				// caller's N object lacks it.
				if (n.hasLabel(label))					// Don't update unless there is a change
				{
					if (SUPERTRACE) LOG.trace("Removing label " + label + " from node " + node.getId());
					update = true;
					// Update offline graph
					n.removeLabel(label);

					// Update Anansi object so it can be synced properly when change events are fired
					node.removeLabel(label);
				}
			}
			tx.commit();
		}

		if (update)
		{
			if (SUPERTRACE) LOG.trace("Updated node " + node.getId());
			journalNode(ChangeType.Update, node.getId());
		}
	}

	/**
	 * Removes the labels from many nodes in one transaction; each node that lost at least one
	 * label is journaled once.
	 */
	public void removeLabels(List<N> nodes, List<Label> labelsToRemove)
	{
		if (labelsToRemove.isEmpty()) return;			// Nothing to do

		try (Transaction tx = graphDb.beginTx())
		{
			for (N node : nodes)
			{
				// The update flag is reset for each node, so one changed node does not cause the
				// others to be journaled.
				boolean update = false;
				Node n = tx.getNodeById(node.getId());
				for (Label label : labelsToRemove)
				{
					if (n.hasLabel(label))					// Don't update unless there is a change
					{
						update = true;
						// Update offline graph
						n.removeLabel(label);

						// Update Anansi object so it can be synced properly when change events are fired
						node.removeLabel(label);
					}
				}

				if (update)
				{
					if (SUPERTRACE) LOG.trace("Updated node " + node.getId());
					journalNode(ChangeType.Update, node.getId());
				}
			}
			// Journaling happens inside the loop before this commit, so if the commit fails, the
			// journal already lists the nodes.
			tx.commit();
		}
	}

	/**
	 * Points a relationship at a new end node and returns the id that now stands for it, or -1 if
	 * it could not be read; an equivalent existing relationship is reused rather than duplicated.
	 */
	public long updateRelationshipEndNode(R relationship, long newEndNodeId)
	{
		if (SUPERTRACE) LOG.trace("Updating relationship " + relationship.getId() + " from end node " + relationship.getEndNodeId() + " to new end node " + newEndNodeId);

		// existingRelId is only used when alreadyExists ends true.
		boolean alreadyExists = false;
		long existingRelId = -1;

		try (Transaction tx = graphDb.beginTx())
		{
			// Candidates are the start node's outgoing relationships of the same type that already
			// end at newEndNodeId.
			Node startNode = tx.getNodeById(relationship.getStartNodeId());
			search:
			for (Relationship rel : startNode.getRelationships(Direction.OUTGOING))
			{
				// For example, moving 12 (A)-[:T {k:1}]->(B) to C finds 15 (A)-[:T {k:1}]->(C); 12
				// is deleted and 15 is returned.
				if (rel.getEndNodeId() == newEndNodeId && rel.isType(relationship.getType()))
				{
					// Ok, the rel already exists, but I need to make sure all properties match; sometimes there are multiple
					// but different rels -- we don't want to collapse them.
					alreadyExists = true;
					// Only properties on the given R object are compared; extra properties on the
					// candidate do not stop a match.
					for (Map.Entry<String,Object> entry : relationship.getProperties().entrySet())
					{
						// Values are compared by toString, so a candidate with k:2 instead of k:1
						// resets the flag and the search moves to the next candidate.
						if (!rel.hasProperty(entry.getKey()) || !rel.getProperty(entry.getKey()).toString().equals(entry.getValue().toString()))
						{
							alreadyExists = false;
							continue search;
						}
					}
					existingRelId = rel.getId();
					break search;
				}
			}
		}

		// When a match exists, the old relationship is deleted and journaled rather than replaced.
		if (alreadyExists)
		{
			// Delete 1st relationship
			try (Transaction tx = graphDb.beginTx())
			{
				// If the old relationship is no longer in the database, this lookup throws
				// NotFoundException out of the method, since this branch has no catch.
				Relationship r = tx.getRelationshipById(relationship.getId());

				relIds.remove(relationship.getId());
				journalRel(ChangeType.Delete, relationship.getId());

				r.delete();

				tx.commit();
			}

			if (SUPERTRACE) LOG.trace("Deleted old rel " + relationship.getId());

			// It already existed, so return the rel it points at.
			return existingRelId;
		}
		else
		{
			// Replace the rel with a new one to the new end node, keeping its type and properties
			try (Transaction tx = graphDb.beginTx())
			{
				// The replacement takes the type and properties from the database copy, not from
				// the R object the caller passed.
				Relationship relToDelete = tx.getRelationshipById(relationship.getId());
				RelationshipType relType = relToDelete.getType();
				Map<String,Object> props = relToDelete.getAllProperties();
				long startNodeId = relToDelete.getStartNodeId();

				// The old relationship is deleted before the new one is made, within the same
				// transaction.
				relToDelete.delete();

				ArrayList<Relationship> relsToDelete = new ArrayList<Relationship>();
				Relationship r;
				// Same tombstone retry as createRelationship, so the new id never reuses a deleted
				// imported id.
				do
				{
					r = tx.getNodeById(startNodeId).createRelationshipTo(tx.getNodeById(newEndNodeId), relType);
					if (deletedRelIds.contains(r.getId()))
					{
						if (SUPERTRACE) LOG.trace("Created rel " + r.getId());
						relsToDelete.add(r);
						if (SUPERTRACE) LOG.trace("This is a tombstoned rel id!  Trying again...");
					}
				} while (relsToDelete.contains(r));

				for (Relationship badRel : relsToDelete)
				{
					if (SUPERTRACE) LOG.trace("Deleting bad rel " + badRel.getId());
					badRel.delete();
				}

				// The saved properties are copied onto the accepted relationship only.
				for (Map.Entry<String,Object> property : props.entrySet())
				{
					r.setProperty(property.getKey(), property.getValue());
				}

				tx.commit();

				if (SUPERTRACE) LOG.trace("Replaced rel " + relationship.getId() + " with relationship " + r.getId());

				// The old relationship is journaled as deleted and the new one as created, so a
				// sync sends a delete and a create rather than an update.
				relIds.remove(relationship.getId());
				journalRel(ChangeType.Delete, relationship.getId());
				relIds.add(r.getId());
				journalRel(ChangeType.Create, r.getId());

				return r.getId();
			}
			catch (NotFoundException e)
			{
				// The rel or one of its nodes no longer exists
				if (SUPERTRACE) LOG.warn("I was asked to update a relationship that doesn't exist anymore?!?!");

				// Returns -1 when the old relationship or either node is missing.
				return -1;
			}
		}
	}

	/**
	 * Mirror of updateRelationshipEndNode for the start node: matches the end node's incoming
	 * relationships from newStartNodeId with the same type and properties, otherwise replaces the
	 * relationship.
	 */
	public long updateRelationshipStartNode(R relationship, long newStartNodeId)
	{
		if (SUPERTRACE) LOG.trace("Updating relationship " + relationship.getId() + " from start node " + relationship.getStartNodeId() + " to new start node " + newStartNodeId);

		boolean alreadyExists = false;
		long existingRelId = -1;

		try (Transaction tx = graphDb.beginTx())
		{
			Node endNode = tx.getNodeById(relationship.getEndNodeId());
			search:
			for (Relationship rel : endNode.getRelationships(Direction.INCOMING))
			{
				if (rel.getStartNodeId() == newStartNodeId && rel.isType(relationship.getType()))
				{
					// Ok, the rel already exists, but I need to make sure all properties match; sometimes there are multiple
					// but different rels -- we don't want to collapse them.
					alreadyExists = true;
					for (Map.Entry<String,Object> entry : relationship.getProperties().entrySet())
					{
						if (!rel.hasProperty(entry.getKey()) || !rel.getProperty(entry.getKey()).toString().equals(entry.getValue().toString()))
						{
							alreadyExists = false;
							continue search;
						}
					}
					existingRelId = rel.getId();
					break search;
				}
			}
		}

		if (alreadyExists)
		{
			// Delete 1st relationship
			try (Transaction tx = graphDb.beginTx())
			{
				Relationship r = tx.getRelationshipById(relationship.getId());

				relIds.remove(r.getId());
				journalRel(ChangeType.Delete, r.getId());

				r.delete();

				tx.commit();
			}

			if (SUPERTRACE) LOG.trace("Deleted old rel " + relationship.getId());

			// It already existed, so return the rel it points at.
			return existingRelId;
		}
		else
		{
			// Replace the rel with a new one from the new start node, keeping its type and properties
			try (Transaction tx = graphDb.beginTx())
			{
				Relationship relToDelete = tx.getRelationshipById(relationship.getId());
				RelationshipType relType = relToDelete.getType();
				Map<String,Object> props = relToDelete.getAllProperties();
				long endNodeId = relToDelete.getEndNodeId();

				relToDelete.delete();

				ArrayList<Relationship> relsToDelete = new ArrayList<Relationship>();
				Relationship r;
				do
				{
					r = tx.getNodeById(newStartNodeId).createRelationshipTo(tx.getNodeById(endNodeId), relType);
					if (deletedRelIds.contains(r.getId()))
					{
						if (SUPERTRACE) LOG.trace("Created rel " + r.getId());
						relsToDelete.add(r);
						if (SUPERTRACE) LOG.trace("This is a tombstoned rel id!  Trying again...");
					}
				} while (relsToDelete.contains(r));

				for (Relationship badRel : relsToDelete)
				{
					if (SUPERTRACE) LOG.trace("Deleting bad rel " + badRel.getId());
					badRel.delete();
				}

				for (Map.Entry<String,Object> property : props.entrySet())
				{
					r.setProperty(property.getKey(), property.getValue());
				}

				tx.commit();

				if (SUPERTRACE) LOG.trace("Replaced rel " + relationship.getId() + " with relationship " + r.getId());

				relIds.remove(relationship.getId());
				journalRel(ChangeType.Delete, relationship.getId());
				relIds.add(r.getId());
				journalRel(ChangeType.Create, r.getId());

				return r.getId();
			}
			catch (NotFoundException e)
			{
				// The rel or one of its nodes no longer exists
				if (SUPERTRACE) LOG.warn("I was asked to update a relationship that doesn't exist anymore?!?!");

				return -1;
			}
		}
	}

	/**
	 * Deletes every tracked element from the database and resets every map, journal and counter;
	 * nothing is journaled, so a later sync reports none of these deletions.
	 */
	public void clearOfflineGraph()
	{
		if (DEBUG) LOG.trace("Clearing offline graph...");

		// Deletes are committed in batches of transactions
		int txCount;
		// Relationships go first, by id, so the node pass below has fewer attached relationships
		// left to detach.
		ArrayList<Long> relIdsToDelete = new ArrayList<Long>(relIds);
		if (!relIdsToDelete.isEmpty())
		{
			if (TRACE) LOG.trace("There are " + relIdsToDelete.size() + " rels to delete.");
			int iSize = relIdsToDelete.size();
			// The for loop starts a new transaction for each batch, and the inner while advances i
			// through the list.
			for (int i = 0; i < iSize; i++)
			{
				txCount = 0;
				// Stepping i back lets the pre-increment below start at the right index; each
				// batch holds at most 2501 items, so 6000 ids are deleted as 2501, 2501 and 998.
				i--;
				try (Transaction tx = graphDb.beginTx())
				{
					// txCount is tested first, so when a batch is full i is not advanced and the
					// next batch restarts from the same point.
					while ((txCount <= 2500) && ++i < iSize)
					{
						try
						{
							tx.getRelationshipById(relIdsToDelete.get(i)).delete();
						}
						catch (NotFoundException e) {}		// Already deleted, so ignore it
						txCount++;
					}
					tx.commit();
					if (TRACE) LOG.trace("\tDeleted " + i + " rels.");
				}
			}
		}

		Map<String,Object> parameters = new HashMap<String,Object>();
		ArrayList<Long> nodeIdsToDelete = new ArrayList<Long>(nodeIds);
		if (!nodeIdsToDelete.isEmpty())
		{
			// DETACH DELETE also removes any relationships still attached to a node, such as ones
			// not in relIds.
			String cql = "MATCH(n) WHERE ID(n) = $nodeId DETACH DELETE n";
			if (TRACE) LOG.trace("There are " + nodeIdsToDelete.size() + " nodes to delete.");
			int iSize = nodeIdsToDelete.size();
			for (int i = 0; i < iSize; i++)
			{
				txCount = 0;
				i--;
				try (Transaction tx = graphDb.beginTx())
				{
					while ((txCount <= 2500) && ++i < iSize)
					{
						parameters.put("nodeId", nodeIdsToDelete.get(i));
						tx.execute(cql, parameters);
						txCount++;
					}
					tx.commit();
					if (TRACE) LOG.trace("\tDeleted " + i + " nodes.");
				}
			}
		}

		// Clearing the journal and tombstones means ids freed here are no longer rejected by the
		// create methods.
		nodeIds.clear();
		relIds.clear();
		nodeIdMap.clear();
		reverseNodeIdMap.clear();
		relIdMap.clear();
		reverseRelIdMap.clear();
		createdNodeIds.clear();
		deletedNodeIds.clear();
		updatedNodeIds.clear();
		createdRelIds.clear();
		deletedRelIds.clear();
		updatedRelIds.clear();
		nodeCount = 0;
		relCount = 0;
	}

	/**
	 * Replays this subgraph's journal onto sourceGraph through its public and private mutators,
	 * which journal the same changes in the source so its own later sync passes them on.
	 */
	public void synchronizeToSourceGraph()			// Sync graph changes back to the source
	{
		if (!localGraph) return;				// This means that this is not a subgraph

		if (DEBUG) LOG.debug("Synchronizing offline subgraph to source offline graph...");

		// Remove rels from source graph that have been deleted in this subgraph
		HashSet<Long> ids = new HashSet<Long>();
		// Only relationships with a source mapping were imported, so only those have a source
		// relationship to delete.
		for (long relId : deletedRelIds)
		{
			if (reverseRelIdMap.containsKey(relId))
			{
				if (SUPERTRACE) LOG.trace("\tDeleting rel " + relId + " (source rel " + reverseRelIdMap.get(relId) + ")");
				ids.add(reverseRelIdMap.get(relId));
			}
		}
		// One batch call deletes all source relationships in a single source transaction.
		sourceGraph.deleteRelationships(ids);
		if (TRACE) LOG.trace("\tSync'ed " + ids.size() + " deleted relationships.");
		ids.clear();

		// Remove nodes from source graph that have been deleted in this subgraph
		for (long id : deletedNodeIds)
		{
			if (reverseNodeIdMap.containsKey(id))
			{
				if (SUPERTRACE) LOG.trace("\tDeleting node " + id + " (source node " + reverseNodeIdMap.get(id) + ")");
				// Deleted nodes are removed one at a time, each with DETACH DELETE in the source.
				sourceGraph.detachDeleteNode(reverseNodeIdMap.get(id));
			}
		}
		if (TRACE) LOG.trace("\tSync'ed " + ids.size() + " deleted nodes.");

		// Add nodes to source graph that have been created in this subgraph
		HashMap<Long,Long> createdNodeIdMap = new HashMap<Long,Long>();			// Tracks the sync'ed node ids in both this offline subgraph and the source graph
		// labels and properties are reused for each element and cleared at the top of each
		// iteration.
		ArrayList<Label> labels = new ArrayList<Label>();
		Map<String,Object> properties = new HashMap<String,Object>();
		try (Transaction tx = graphDb.beginTx())
		{
			// Created nodes go before created relationships, because the relationship step needs
			// the source ids these nodes receive.
			for (long id : createdNodeIds)
			{
				labels.clear();
				properties.clear();
				Node n = tx.getNodeById(id);
				for (Label l : n.getLabels())
				{
					labels.add(l);
				}
				for (Map.Entry<String,Object> property : n.getAllProperties().entrySet())
				{
					properties.put(property.getKey(), property.getValue());
				}
				// The node is created in the source graph with its labels and string-keyed
				// properties as read from this subgraph's database.
				long newId = sourceGraph.createNodeWithStringPropertyKey(labels, properties);
				createdNodeIdMap.put(id, newId);
				// Both maps now link the new source id with this subgraph id, so a later sync
				// treats the node as imported.
				nodeIdMap.put(newId, id);
				reverseNodeIdMap.put(id, newId);
				if (SUPERTRACE) LOG.trace("Created node " + newId + " in source graph from node " + id + " in this offline graph.");
			}
		}
		if (TRACE) LOG.trace("\tSync'ed " + createdNodeIds.size() + " created nodes.");

		// Add rels to source graph that have been created in this subgraph
		HashMap<Long,Long> createdRelIdMap = new HashMap<Long,Long>();			// Tracks the sync'ed rel ids in both this offline subgraph and the source graph
		// Each created relationship is recreated in the source graph between the translated end
		// nodes.
		try (Transaction tx = graphDb.beginTx())
		{
			// A relationship created and then deleted here is no longer in this set, since
			// journalRel removed it on delete.
			for (long id : createdRelIds)
			{
				properties.clear();
				Relationship r = tx.getRelationshipById(id);
				long startNodeId = r.getStartNodeId();
				long endNodeId = r.getEndNodeId();
				for (Map.Entry<String,Object> property : r.getAllProperties().entrySet())
				{
					properties.put(property.getKey(), property.getValue());
				}

				// Translate the subgraph's start and end nodes to those of the source graph
				long mappedStartNodeId = createdNodeIdMap.containsKey(startNodeId) ? createdNodeIdMap.get(startNodeId) : reverseNodeIdMap.get(startNodeId);
				// Each end is translated through createdNodeIdMap if it was created in this sync,
				// otherwise through reverseNodeIdMap; an end with neither mapping yields null and
				// unboxing throws.
				long mappedEndNodeId = createdNodeIdMap.containsKey(endNodeId) ? createdNodeIdMap.get(endNodeId) : reverseNodeIdMap.get(endNodeId);

				// Only the type and properties are copied; the source graph may give the
				// relationship any id.
				long newId = sourceGraph.createRelationshipWithStringPropertyKey(mappedStartNodeId, r.getType(), mappedEndNodeId, properties);
				createdRelIdMap.put(id, newId);
				relIdMap.put(newId, id);
				reverseRelIdMap.put(id, newId);
				if (SUPERTRACE) LOG.trace("Created rel " + newId + " in source graph from rel " + id + " in this offline graph.");
			}
		}
		if (TRACE) LOG.trace("\tSync'ed " + createdRelIds.size() + " created rels.");

		// Label differences are worked out against the source node's current labels for each
		// updated node.
		ArrayList<Label> labelsToAdd = new ArrayList<Label>();
		ArrayList<Label> labelsToRemove = new ArrayList<Label>();
		try (Transaction tx = graphDb.beginTx())
		{
			// Every id here has a source mapping, because journalNode keeps ids that are still
			// marked as created out of the updated set.
			for (long updatedNodeId : updatedNodeIds)
			{
				labelsToAdd.clear();
				labelsToRemove.clear();

				properties.clear();
				Node n = tx.getNodeById(updatedNodeId);

				// Fetches the source copy as an N, whose labels and properties are compared
				// against this subgraph's node below.
				N targetNode = sourceGraph.getNode(reverseNodeIdMap.get(updatedNodeId));

				// Sync labels
				for (Label label : targetNode.getLabels())
				{
					if (!n.hasLabel(label))
					{
						labelsToRemove.add(label);
					}
				}
				// Labels the source has but this subgraph's node lacks are removed first.
				sourceGraph.removeLabels(targetNode, labelsToRemove);

				for (Label label : n.getLabels())
				{
					if (!targetNode.hasLabel(label))
					{
						labelsToAdd.add(label);
					}
				}
				// Then labels this subgraph's node has but the source lacks are added.
				sourceGraph.addLabels(targetNode, labelsToAdd);

				// Sync properties; a null value removes a property that this subgraph no longer has
				for (String key : targetNode.getProperties().keySet())
				{
					properties.put(key, null);
				}
				// Every source key starts as null and is then overwritten by the subgraph's
				// values; for example source {a:1, b:2} and subgraph {a:3} give {a:3, b:null}, so
				// a becomes 3 and b is removed.
				for (Map.Entry<String,Object> entry : n.getAllProperties().entrySet())
				{
					properties.put(entry.getKey(), entry.getValue());
				}
				// setNodePropertiesWithStringPropertyKey reads a null value as remove and writes
				// every other value.
				sourceGraph.setNodePropertiesWithStringPropertyKey(targetNode, properties);
				if (SUPERTRACE) LOG.trace("Updated node " + targetNode.getId() + " in source graph from node " + updatedNodeId + " in this offline graph.");
			}
		}
		if (TRACE) LOG.trace("\tSync'ed " + updatedNodeIds.size() + " updated nodes.");

		try (Transaction tx = graphDb.beginTx())
		{
			// Updated relationships get the same null-then-overwrite property merge against their
			// source copies.
			for (long updatedRelId : updatedRelIds)
			{
				properties.clear();
				Relationship rel = tx.getRelationshipById(updatedRelId);

				// getRelationship returns null when the source relationship cannot be read, and
				// the keySet call below would then throw.
				R relToUpdate = sourceGraph.getRelationship(reverseRelIdMap.get(updatedRelId));

				// Sync properties; a null value removes a property that this subgraph no longer has
				for (String key : relToUpdate.getProperties().keySet())
				{
					properties.put(key, null);
				}
				for (Map.Entry<String,Object> entry : rel.getAllProperties().entrySet())
				{
					properties.put(entry.getKey(), entry.getValue());
				}
				// Cypher SET += removes properties mapped to null, so keys the subgraph no longer
				// has disappear from the source.
				sourceGraph.setRelationshipPropertiesWithStringPropertyKeys(relToUpdate, properties);
				if (SUPERTRACE) LOG.trace("Updated rel " + relToUpdate.getId() + " in source graph from rel " + updatedRelId + " in this offline graph.");
			}
		}
		if (TRACE) LOG.trace("\tSync'ed " + updatedRelIds.size() + " updated rels.");

		// Now that this has been synced to source, clear these
		createdNodeIds.clear();
		// The journal is cleared only after every step has run; an exception earlier leaves it
		// intact, and sync could be run again.
		createdRelIds.clear();
		updatedNodeIds.clear();
		updatedRelIds.clear();
		deletedNodeIds.clear();
		deletedRelIds.clear();
	}

	/**
	 * Packs the journal into a GraphSynchronizationMessage for the online graph, using online ids
	 * where this graph knows them, then clears the journal; it does not update the id maps.
	 */
	public GraphSynchronizationMessage<N,R> synchronizeToOnlineGraph()
	{
		// These nodes and rels contain the latest source data and properties that will update the corresponding online graph
		ArrayList<N> nodesToCreate = new ArrayList<N>();
		// Created nodes below keep this graph's ids, while updated nodes and relationship ends use
		// online ids when known.
		ArrayList<N> nodesToUpdate = new ArrayList<N>();
		ArrayList<Long> nodesToDelete = new ArrayList<Long>();
		ArrayList<R> relsToCreate = new ArrayList<R>();
		ArrayList<R> relsToUpdate = new ArrayList<R>();
		ArrayList<Long> relsToDelete = new ArrayList<Long>();

		if (DEBUG) LOG.debug("Generating sync message from offline graph...");

		// All element reads happen in one transaction, which is never committed since nothing is
		// written.
		try (Transaction tx = graphDb.beginTx())
		{
			// A created node is sent with its offline id, positive, and its full labels and
			// properties.
			for (long id : createdNodeIds)
			{
				if (SUPERTRACE) LOG.trace("Sync created node " + id);

				Node n = tx.getNodeById(id);
				N node = nodeFactory.create(id);
				for (Label label : n.getLabels())
				{
					node.addLabel(label);
				}
				for (Map.Entry<String,Object> property : n.getAllProperties().entrySet())
				{
					node.setProperty(property.getKey(), property.getValue());
				}
				nodesToCreate.add(node);
			}
			if (TRACE) LOG.trace("\tFound " + nodesToCreate.size() + " nodes to create in source graph.");
			// Updated nodes carry their online id when mapped, otherwise the offline id times -1.
			for (long id : updatedNodeIds)
			{
				if (SUPERTRACE) LOG.trace("Sync updated node " + id);

				Node n = tx.getNodeById(id);
				// For example, imported node 3 mapped to online 40 is sent as 40, and an unmapped
				// node 7 as -7.
				N node = nodeFactory.create(reverseNodeIdMap.containsKey(n.getId()) ? reverseNodeIdMap.get(n.getId()) : -1 * n.getId());
				for (java.util.Iterator<Label> iterator = n.getLabels().iterator(); iterator.hasNext();)
				{
					node.addLabel(iterator.next());
				}
				for (Map.Entry<String,Object> property : n.getAllProperties().entrySet())
				{
					node.setProperty(property.getKey(), property.getValue());
				}
				nodesToUpdate.add(node);
			}
			if (TRACE) LOG.trace("\tFound " + nodesToUpdate.size() + " nodes to update in source graph.");

			// Each created relationship keeps its own offline id, while its ends use online ids or
			// negated offline ids.
			for (long id : createdRelIds)
			{
				if (SUPERTRACE) LOG.trace("Sync created rel " + id);

				try
				{
					Relationship r = tx.getRelationshipById(id);
					// For example, a relationship from imported node 2 (online 40) to created node
					// 7 is sent with start 40 and end -7.
					R rel = relFactory.create(id,
												r.getType(),
												reverseNodeIdMap.containsKey(r.getStartNodeId()) ? reverseNodeIdMap.get(r.getStartNodeId()) : -1 * r.getStartNodeId(),
												reverseNodeIdMap.containsKey(r.getEndNodeId()) ? reverseNodeIdMap.get(r.getEndNodeId()) : -1 * r.getEndNodeId());
					for (Map.Entry<String,Object> property : r.getAllProperties().entrySet())
					{
						rel.setProperty(property.getKey(), property.getValue());
					}
					relsToCreate.add(rel);
				}
				catch (NotFoundException e)
				{
					// If the rel to create no longer exists, forget about it
				}
			}
			if (TRACE) LOG.trace("\tFound " + relsToCreate.size() + " rels to create in source graph.");
			// Updated relationship ids are always in the update set without a created entry, so
			// reverseRelIdMap gives their online id.
			for (long id : updatedRelIds)
			{
				if (SUPERTRACE) LOG.trace("Sync updated rel " + id);

				try
				{
					Relationship r = tx.getRelationshipById(id);
					// A relationship that cannot be read is skipped by the catch and left out of
					// the message.
					R rel = relFactory.create(reverseRelIdMap.get(id),
							r.getType(),
							reverseNodeIdMap.containsKey(r.getStartNodeId()) ? reverseNodeIdMap.get(r.getStartNodeId()) : -1 * r.getStartNodeId(),
							reverseNodeIdMap.containsKey(r.getEndNodeId()) ? reverseNodeIdMap.get(r.getEndNodeId()) : -1 * r.getEndNodeId());
					for (Map.Entry<String,Object> property : r.getAllProperties().entrySet())
					{
						rel.setProperty(property.getKey(), property.getValue());
					}
					relsToUpdate.add(rel);
				}
				catch (NotFoundException e)
				{
					// If the rel to update no longer exists, forget about it
				}
			}
			if (TRACE) LOG.trace("\tFound " + relsToUpdate.size() + " rels to update in source graph.");
		}

		// Deleted elements are sent by online id; ones with no mapping were never online and are
		// dropped.
		for (long id : deletedNodeIds)
		{
			if (SUPERTRACE) LOG.trace("Sync deleted node " + id);
			if (reverseNodeIdMap.containsKey(id))		// If we don't track this node, there is nothing to do!
			{
				nodesToDelete.add(reverseNodeIdMap.get(id));
			}
		}
		if (TRACE) LOG.trace("\tFound " + nodesToDelete.size() + " nodes to delete in source graph.");
		for (long id : deletedRelIds)
		{
			if (SUPERTRACE) LOG.trace("Sync deleted rel " + id);
			if (reverseRelIdMap.containsKey(id))		// If we don't track this rel, there is nothing to do!
			{
				relsToDelete.add(reverseRelIdMap.get(id));
			}
		}
		if (TRACE) LOG.trace("\tFound " + relsToDelete.size() + " rels to delete in source graph.");

		// now that the changes have been synced, clear these
		createdNodeIds.clear();
		// After clearing, online ids for created elements must come back through setOnlineNodeId,
		// since this method does not record them.
		createdRelIds.clear();
		updatedNodeIds.clear();
		updatedRelIds.clear();
		deletedNodeIds.clear();
		deletedRelIds.clear();

		// The six lists are passed in a fixed order: nodes to create, update and delete, then
		// relationships to create, update and delete.
		return new GraphSynchronizationMessage<N,R>(nodesToCreate, nodesToUpdate, nodesToDelete, relsToCreate, relsToUpdate, relsToDelete);
	}

	/**
	 * Translates an online or source id to this graph's id, returning -1 when it was never
	 * imported.
	 */
	public long getOfflineNodeId(long onlineNodeId)
	{
		if (nodeIdMap.containsKey(onlineNodeId))
		{
			return nodeIdMap.get(onlineNodeId);
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Translates this graph's id to its online or source id, returning -1 when there is none, such
	 * as for a node created here and not yet synced.
	 */
	public long getOnlineNodeId(long offlineNodeId)
	{
		if (reverseNodeIdMap.containsKey(offlineNodeId))
		{
			return reverseNodeIdMap.get(offlineNodeId);
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Only the reverse map is updated, so getOfflineNodeId will not find this online id.
	 */
	public void setOnlineNodeId(long offlineNodeId, long onlineNodeId)
	{
		reverseNodeIdMap.put(offlineNodeId, onlineNodeId);
	}

	/**
	 * Based on the node counter, not on a database query.
	 */
	public boolean isEmpty()
	{
		return nodeCount == 0;
	}

	/**
	 * True only for imported nodes deleted here since the last sync or clear, since both empty the
	 * tombstone set.
	 */
	public boolean isNodeTombstoned(long id)
	{
		return deletedNodeIds.contains(id);
	}

	/**
	 * Relationship form of isNodeTombstoned with the same lifetime.
	 */
	public boolean isRelTombstoned(long id)
	{
		return deletedRelIds.contains(id);
	}

	public int getNodeCount()
	{
		return nodeCount;
	}

	public int getRelCount()
	{
		return relCount;
	}

	/**
	 * Reports "Offline" for a subgraph of another OfflineGraph and "Online" for a graph built from
	 * plain lists.
	 */
	@Override
	public String toString()
	{
		return nodeCount + " nodes and " + relCount + " relationships (" + (sourceGraph != null ? "Offline" : "Online") + " source)";
	}

	private static final Gson GSON = new Gson();
}
