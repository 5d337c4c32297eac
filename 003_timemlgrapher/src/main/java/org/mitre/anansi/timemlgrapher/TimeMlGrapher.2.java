package org.mitre.anansi.timemlgrapher;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.linguistics.EventReport;
import org.mitre.anansi.anansionztoolkit.linguistics.EventTemporal;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.neo4j.graphdb.Label;

public class TimeMlGrapher {

    private static final Logger LOG = LogManager.getLogger(TimeMlGrapher.class);
    private static final boolean TRACE = LOG.isTraceEnabled();

    private OfflineGraph<AnansiNode, AnansiRelationship> graph;

    private AnansiNode getTemperedEvent(AnansiNode timeMlNode) {
        if (TRACE) {
            LOG.trace("Checking if event " + timeMlNode + " is temporal and returning tempered event!");
        }
        if (!timeMlNode.hasProperty(GraphSchema.Property.EventTemporal)) {
            if (TRACE) {
                LOG.trace("\tIts not a temporal!");
            }
            return null;
        }
        AnansiNode temporalEvent = graph.getNode(graph.getFirstRelationship(timeMlNode, GraphSchema.RelationshipType.InstanceOf,
                org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing, new Label[0]).getEndNodeId());
        if (TRACE) {
            LOG.trace("\tIts a temporal and the linguistic event is " + temporalEvent);
        }
        if (!graph.hasRelationship(temporalEvent, GraphSchema.RelationshipType.EventPredicate,
                org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing, new Label[0])) {
            if (TRACE) {
                LOG.trace("\tSeems this is a standalone temporal.");
            }
            return null;
        }
        AnansiNode mergedEvent = graph.getNode(graph.getFirstRelationship(temporalEvent, GraphSchema.RelationshipType.EventPredicate,
                org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing, new Label[0]).getEndNodeId());
        if (TRACE) {
            LOG.trace("\tThe merged event is " + mergedEvent);
        }

        AnansiNode temperedEvent = null;
        for (AnansiRelationship rel : graph.getRelationships(mergedEvent, GraphSchema.RelationshipType.EventPredicate,
                org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming, new Label[0])) {
            if (!rel.hasProperty(GraphSchema.Property.Effective)) {
                continue;
            }
            temperedEvent = graph.getNode(rel.getStartNodeId());
            if (TRACE) {
                LOG.trace("\tTempered event is " + temperedEvent);
            }
            break;
        }
        AnansiNode leadPredicate = findLeadPredicate(temperedEvent);
        if (TRACE) {
            LOG.trace("\tLead predicate is " + leadPredicate);
        }
        AnansiNode leadEvent = null;
        Iterator iterator = graph.getRelationships(leadPredicate,
                new Label[]{GraphSchema.NodeType.LinguisticSubEvent, GraphSchema.NodeType.LinguisticEvent}).iterator();
        if (iterator.hasNext()) {
            AnansiRelationship rel = (AnansiRelationship) iterator.next();
            leadEvent = graph.getNode(rel.getEndNodeId());
        }
        if (leadEvent == null || !graph.hasRelationship(leadEvent,
                GraphSchema.RelationshipType.InstanceOf, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming, new Label[0])) {
            if (TRACE) {
                LOG.trace("\tCouldn't find an event for the predicate??!?");
            }
            return null;
        }

        if (TRACE) {
            LOG.trace("\tFound lead event " + leadEvent);
        }

        AnansiNode temperedTimeMlNode = graph.getNode(
                graph.getFirstRelationship(leadEvent, GraphSchema.RelationshipType.InstanceOf,
                        org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming, new Label[0]).getStartNodeId());

        if (TRACE) {
            LOG.trace("\tTempered timeml node is " + temperedTimeMlNode);
        }

        return temperedTimeMlNode;
    }

    private AnansiNode getPerceivedEvent(AnansiNode timeMlNode) {
        if (TRACE) {
            LOG.trace("Checking if event " + timeMlNode + " is perceptual and returning perceived event!");
        }
        if (!timeMlNode.hasProperty(GraphSchema.Property.EventPerception)) {
            if (TRACE) {
                LOG.trace("\tIts not an perceptual!");
            }
            return null;
        }
        AnansiNode perceptualEvent = graph.getNode(graph.getFirstRelationship(timeMlNode, GraphSchema.RelationshipType.InstanceOf,
                org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing, new Label[0]).getEndNodeId());
        if (TRACE) {
            LOG.trace("\tIts a perceptual and the linguistic event is " + perceptualEvent);
        }

        AnansiNode perceivedEvent = null;
        if (perceptualEvent.hasLabel(GraphSchema.NodeType.LinguisticSubEvent)) {
            AnansiNode superiorEvent = graph.getNode(graph.getFirstRelationship(perceptualEvent,
                    GraphSchema.RelationshipType.EventPredicate, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing,
                    new Label[0]).getEndNodeId());
            if (TRACE) {
                LOG.trace("\tIts part of this superior event: " + superiorEvent);
            }
            for (AnansiRelationship r : graph.getRelationships(superiorEvent, GraphSchema.RelationshipType.EventPredicate,
                    org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming, new Label[0])) {
                if (r.getPredicateRelType() != Annotations.Predicate.Perceptual) {
                    perceivedEvent = graph.getNode(r.getStartNodeId());
                    if (TRACE) {
                        LOG.trace("\tFound perceived event " + perceivedEvent);
                    }

                    AnansiNode perceivedTimeMlEvent = getLeadTimeMlNode(perceivedEvent);

                    if (TRACE) {
                        LOG.trace("\tFound lead time ml event: " + perceivedTimeMlEvent);
                    }

                    return perceivedTimeMlEvent;

                }
            }
        }

        for (AnansiRelationship rel : graph.getRelationships(perceptualEvent,
                GraphSchema.RelationshipType.EventRelation, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing,
                new Label[0])) {
            if (rel.getRelType() != GraphSchema.SubordinateRelationship.Perception) {
                continue;
            }
            perceivedEvent = graph.getNode(rel.getEndNodeId());
            if (TRACE) {
                LOG.trace("\tPerceived event is " + perceivedEvent);
            }
            break;
        }

        if (perceivedEvent == null) {
            if (TRACE) {
                LOG.trace("\tSeems this is a standalone perceptual.");
            }
            return null;
        }

        while (graph.hasRelationship(perceivedEvent, GraphSchema.RelationshipType.EventPredicate,
                org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming,
                new Label[]{GraphSchema.NodeType.LinguisticSubEvent})) {
            ArrayList<AnansiRelationship> rels = graph.getRelationships(perceivedEvent, GraphSchema.RelationshipType.EventPredicate,
                    org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming,
                    new Label[]{GraphSchema.NodeType.LinguisticSubEvent});
            if (rels.size() == 1) {
                perceivedEvent = graph.getNode(rels.get(0).getStartNodeId());
            } else {
                for (AnansiRelationship rel : rels) {
                    if (!rel.hasProperty(GraphSchema.Property.Effective)) {
                        perceivedEvent = graph.getNode(rel.getStartNodeId());
                        break;
                    }
                }
            }
        }

        AnansiNode perceivedTimeMlEvent = graph.getNode(graph.getFirstRelationship(perceivedEvent,
                GraphSchema.RelationshipType.InstanceOf, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming,
                new Label[0]).getStartNodeId());

        if (TRACE) {
            LOG.trace("\tFound perceived timeml event " + perceivedTimeMlEvent);
        }

        return perceivedTimeMlEvent;

    }

    private AnansiNode getConditionalEvent(AnansiNode timeMlNode) {
        if (TRACE) {
            LOG.trace("Checking if event " + timeMlNode + " is antecedent and returning consequent event!");
        }
        if (!timeMlNode.hasProperty(GraphSchema.Property.EventAntecedent)) {
            if (TRACE) {
                LOG.trace("\tIts not an conditional!");
            }
            return null;
        }
        AnansiNode antecedentEvent = graph.getNode(graph.getFirstRelationship(timeMlNode, GraphSchema.RelationshipType.InstanceOf,
                org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing, new Label[0]).getEndNodeId());
        if (TRACE) {
            LOG.trace("\tIts a conditional antecedent and the linguistic event is " + antecedentEvent);
        }

        while (graph.hasRelationship(antecedentEvent, GraphSchema.RelationshipType.EventPredicate,
                org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing, new Label[0])) {
            antecedentEvent = graph.getNode(graph.getFirstRelationship(antecedentEvent, GraphSchema.RelationshipType.EventPredicate,
                    org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing, new Label[0]).getEndNodeId());
        }
        if (!graph.hasRelationship(antecedentEvent, GraphSchema.RelationshipType.EventRelation,
                org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing, new Label[0])) {
            if (TRACE) {
                LOG.trace("\tSeems this is a standalone antecendt?!?");
            }
            return null;
        }
        AnansiNode consequentEvent = null;
        for (AnansiRelationship rel : graph.getRelationships(antecedentEvent,
                GraphSchema.RelationshipType.EventRelation, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing,
                new Label[0])) {
            if (rel.getRelType() != GraphSchema.SubordinateRelationship.Conditional) {
                continue;
            }
            consequentEvent = graph.getNode(rel.getEndNodeId());
            if (TRACE) {
                LOG.trace("\tConsequent event is " + consequentEvent);
            }
            break;
        }
        if (consequentEvent == null) {
            if (TRACE) {
                LOG.trace("\tCouldn't find a conditional event.");
            }
            return null;
        }

        while (graph.hasRelationship(consequentEvent, GraphSchema.RelationshipType.EventPredicate,
                org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming,
                new Label[]{GraphSchema.NodeType.LinguisticSubEvent})) {
            ArrayList<AnansiRelationship> rels = graph.getRelationships(consequentEvent, GraphSchema.RelationshipType.EventPredicate,
                    org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming,
                    new Label[]{GraphSchema.NodeType.LinguisticSubEvent});
            if (rels.size() == 1) {
                consequentEvent = graph.getNode(rels.get(0).getStartNodeId());
            } else {
                for (AnansiRelationship rel : rels) {
                    if (!rel.hasProperty(GraphSchema.Property.Effective)) {
                        consequentEvent = graph.getNode(rel.getStartNodeId());
                        break;
                    }
                }
            }
        }

        AnansiNode consequentTimeMlEvent = graph.getNode(graph.getFirstRelationship(consequentEvent,
                GraphSchema.RelationshipType.InstanceOf, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming,
                new Label[0]).getStartNodeId());

        if (TRACE) {
            LOG.trace("\tFound consequent timeml event " + consequentTimeMlEvent);
        }

        return consequentTimeMlEvent;
    }

    private AnansiNode getReportedEvent(AnansiNode timeMlNode) {
        if (TRACE) {
            LOG.trace("Checking if event " + timeMlNode + " is reporting and returning reported event!");
        }
        if (!timeMlNode.hasProperty(GraphSchema.Property.EventReport)) {
            if (TRACE) {
                LOG.trace("\tIts not a reporting event!");
            }
            return null;
        }
        AnansiNode reportingEvent = graph.getNode(graph.getFirstRelationship(timeMlNode, GraphSchema.RelationshipType.InstanceOf,
                org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing, new Label[0]).getEndNodeId());
        if (TRACE) {
            LOG.trace("\tIts a reporting and the linguistic event is " + reportingEvent);
        }

        AnansiNode reportedEvent = null;
        for (AnansiRelationship rel : graph.getRelationships(reportingEvent,
                GraphSchema.RelationshipType.EventRelation, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing,
                new Label[0])) {
            if (rel.getRelType() != GraphSchema.SubordinateRelationship.Report) {
                continue;
            }
            reportedEvent = graph.getNode(rel.getEndNodeId());
            if (TRACE) {
                LOG.trace("\tReported event is " + reportedEvent);
            }
            break;
        }

        if (reportedEvent == null) {
            for (AnansiRelationship r : graph.getRelationships(reportingEvent,
                    GraphSchema.RelationshipType.SemanticRole, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming,
                    new Label[]{GraphSchema.NodeType.Patient})) {
                if (r.getProperty(GraphSchema.Property.SemanticCategory).toString()
                        .equals(Annotations.SemanticCategory.Patient.name())) {
                    AnansiNode patient = graph.getNode(r.getStartNodeId());
                    if (patient.hasLabel(GraphSchema.NodeType.LinguisticEvent)
                            || patient.hasLabel(GraphSchema.NodeType.LinguisticSubEvent)) {
                        if (TRACE) {
                            LOG.trace("\t\tThe patient of this reporting event is an event, probably the reported event!");
                        }
                        return getLeadTimeMlNode(patient);
                    }
                }
            }
            if (TRACE) {
                LOG.trace("\tSeems this is a standalone reporting event.");
            }
            return null;
        }

        AnansiNode leadPredicate = findLeadPredicate(reportedEvent);
        if (TRACE) {
            LOG.trace("\tLead predicate is " + leadPredicate);
        }
        AnansiNode leadEvent = null;
        Iterator iterator = graph.getRelationships(leadPredicate,
                new Label[]{GraphSchema.NodeType.LinguisticSubEvent, GraphSchema.NodeType.LinguisticEvent}).iterator();
        if (iterator.hasNext()) {
            AnansiRelationship rel = (AnansiRelationship) iterator.next();
            leadEvent = graph.getNode(rel.getEndNodeId());
        }
        if (leadEvent == null || !graph.hasRelationship(leadEvent,
                GraphSchema.RelationshipType.InstanceOf, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming, new Label[0])) {
            if (TRACE) {
                LOG.trace("\tCouldn't find an event for the predicate??!?");
            }
            return null;
        }

        if (TRACE) {
            LOG.trace("\tFound lead event " + leadEvent);
        }

        AnansiNode reportedTimeMlNode = graph.getNode(
                graph.getFirstRelationship(leadEvent, GraphSchema.RelationshipType.InstanceOf,
                        org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Incoming, new Label[0]).getStartNodeId());

        if (TRACE) {
            LOG.trace("\tReported timeml node is " + reportedTimeMlNode);
        }

        return reportedTimeMlNode;

    }
}
