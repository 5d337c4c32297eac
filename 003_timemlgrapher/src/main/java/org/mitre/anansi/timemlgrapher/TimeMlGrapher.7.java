package org.mitre.anansi.timemlgrapher;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Predicate;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.VerbTime;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.SubordinateRelationship;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.TemporalRelationship;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.linguistics.EventAspect;
import org.mitre.anansi.anansionztoolkit.linguistics.TemporalExpressions.Offset;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;

public class TimeMlGrapher {
    private static final Logger LOG = LogManager.getLogger(TimeMlGrapher.class);
    //Reduce redundant calls to isDebugEnabled with constants.
    private static final boolean DEBUG = LOG.isDebugEnabled();
    private static final boolean TRACE = LOG.isTraceEnabled();
    private OfflineGraph<AnansiNode, AnansiRelationship> graph;
    private void buildTemporalLinks() {
        if (DEBUG) {
            LOG.debug("Linking events to tref...");
        }

        AnansiNode trefNode = null;
        for (AnansiNode node : this.graph.getNodes(NodeType.TimeMLTemporal)) {
            if (node.getText().equals("TREF")) {
                trefNode = node;
                break;
            }
        }

        //First find the TimeML events and link them as present/future to TREF.
        ArrayList<AnansiNode> timeEventNodes = this.graph.getNodes(NodeType.TimeMLEvent);
        Collections.sort(timeEventNodes);
        for (AnansiNode timeEventNode : timeEventNodes) {
            //If the timeML event is "current", tlink it to TREF.
            if (Annotations.VerbTime.isPresent(timeEventNode)) {
                if (TRACE) {
                    LOG.trace("\tFound present verbTime on event " + timeEventNode);
                }
                buildTlink(timeEventNode, trefNode, TemporalRelationship.IS_INCLUDED);
            }
            //If the timeML event is future, tlink it to TREF.
            if (Annotations.VerbTime.isFuture(timeEventNode)) {
                if (TRACE) {
                    LOG.trace("\tFound future verbTime on event " + timeEventNode);
                }
                buildTlink(timeEventNode, trefNode, TemporalRelationship.AFTER);
            }
        }

        if (DEBUG) {
            LOG.debug("Building temporal links...");
        }
        ArrayList<AnansiNode> eventNodes = this.graph.getNodes(NodeType.LinguisticEvent);
        Collections.sort(eventNodes);
        for (AnansiNode eventNode : eventNodes) {
            if (TRACE) {
                LOG.trace("Working on linguistic event node " + eventNode);
            }
            int eventOrdinal = eventNode.hasProperty(Property.VerbTime)
                    ? Annotations.VerbTime.valueOf(eventNode.getProperty(Property.VerbTime).toString()).ordinal()
                    : -1;

            //First, look for temporal markers and try to tlink to those.
            for (AnansiRelationship rel : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.OccursOn, Direction.Outgoing)) {
                AnansiNode temporalNode = this.graph.getNode(rel.getEndNodeId());
                //Skip over any temporal markers linked directly to a data source.
                if (this.graph.hasRelationship(temporalNode, GraphSchema.RelationshipType.OccursOn, Direction.Incoming, NodeType.DataSource)) {
                    continue;
                }
                if (TRACE) {
                    LOG.trace("\tThis event has temporal " + temporalNode + " " + temporalNode.getNamedEntity());
                }
                AnansiNode timeMlTemporalNode = this.graph.getNode(this.graph.getFirstRelationship(temporalNode, GraphSchema.RelationshipType.InstanceOf, Direction.Incoming).getStartNodeId());
                if (TRACE) {
                    LOG.trace("\tThat's TimeML Temporal " + timeMlTemporalNode);
                }
                //Find a TimeML node to connect for this event.
                AnansiNode leadNode = getLeadTimeMlNode(eventNode);
                if (TRACE) {
                    LOG.trace("\tFound lead time ml node for linguistic event as " + leadNode);
                }
                Enum relType = rel.getRelType();
                if (relType != null) {
                    buildTlink(leadNode, timeMlTemporalNode, (TemporalRelationship) relType);
                    if (TRACE) {
                        LOG.trace("Building tlink because the rel type is " + relType);
                    }
                } else {
                    if (leadNode.hasProperty(Property.EventAspect)) {
                        switch (EventAspect.Aspect.valueOf(leadNode.getProperty(Property.EventAspect).toString())) {
                            case Continuation:
                            case Reinitiation:
                                if (TRACE) {
                                    LOG.trace("\tThis is a continuation/reinitiation, so during tlink!");
                                }
                                buildTlink(leadNode, timeMlTemporalNode, TemporalRelationship.DURING);
                                break;
                            case Culmination:
                            case Termination:
                                if (TRACE) {
                                    LOG.trace("\tThis is a termination/culmination, so ends by tlink!");
                                }
                                buildTlink(leadNode, timeMlTemporalNode, TemporalRelationship.ENDED_BY);
                                break;
                            case Initiation:
                                if (TRACE) {
                                    LOG.trace("\tThis is a initiation, so starts by tlink!");
                                }
                                buildTlink(leadNode, timeMlTemporalNode, TemporalRelationship.BEGUN_BY);
                                break;
                        }
                    } else {
                        if (TRACE) {
                            LOG.trace("\tThere is no rel type here. Defaulting to IS_INCLUDED for now!");
                        }
                        //Build a tlink if we can.
                        buildTlink(leadNode, timeMlTemporalNode, TemporalRelationship.IS_INCLUDED);
                    }
                }
            }

            //If this event is a state, tlink it as simultaneous with the first event
            //that takes it as a semantic role.
            if (eventNode.hasProperty(Property.State)) {
                for (AnansiRelationship r : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.SemanticRole, Direction.Incoming, NodeType.LinguisticEvent)) {
                    AnansiNode topic = this.graph.getNode(r.getStartNodeId());
                    if (TRACE) {
                        LOG.trace("\tEvent is a state and has a topic " + topic);
                    }
                    buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(topic), TemporalRelationship.SIMULTANEOUS);
                    break;
                }
            }

            //If the event has a topic argument, build a simultaneous tlink to it. First search for it.
            for (AnansiRelationship r : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.SemanticRole, Direction.Outgoing)) {
                if (!r.getProperty(Property.SemanticCategory).toString().equals(Annotations.SemanticCategory.Topic.name())) {
                    continue;
                }
                AnansiNode state = this.graph.getNode(r.getEndNodeId());
                if (TRACE) {
                    LOG.trace("\tEvent is a topic and has a state" + state);
                }
                buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(state), TemporalRelationship.SIMULTANEOUS);
                break;
            }

            //A causing event comes before the event it causes.
            if (this.graph.hasRelationship(eventNode, GraphSchema.RelationshipType.Cause, Direction.Both)) {
                AnansiRelationship rel = (AnansiRelationship) this.graph.getFirstRelationship(eventNode, GraphSchema.RelationshipType.Cause, Direction.Both);
                AnansiNode refEventNode = rel.getStartNodeId() == eventNode.getId()
                        ? this.graph.getNode(rel.getEndNodeId())
                        : this.graph.getNode(rel.getStartNodeId());
                if (rel.getStartNodeId() == eventNode.getId()) {
                    buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(refEventNode), TemporalRelationship.BEFORE);
                    if (TRACE) {
                        LOG.trace("\tCausative event " + eventNode + " comes before caused event " + refEventNode);
                    }
                } else {
                    buildTlink(getLeadTimeMlNode(refEventNode), getLeadTimeMlNode(eventNode), TemporalRelationship.BEFORE);
                    if (TRACE) {
                        LOG.trace("\tCausative event " + refEventNode + " comes before caused event " + eventNode);
                    }
                }
            }

            //Handle events that are reports or perceptions.
            for (AnansiRelationship rel : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.EventRelation, Direction.Both)) {
                if (rel.getRelType() == SubordinateRelationship.Report) {
                    AnansiNode refEventNode = this.graph.getNode(rel.getOtherNodeId(eventNode));
                    if (rel.getStartNodeId() == eventNode.getId()) {
                        buildTlink(getLeadTimeMlNode(refEventNode), getLeadTimeMlNode(eventNode), TemporalRelationship.BEFORE);
                        if (TRACE) {
                            LOG.trace("\tReported event " + eventNode + " comes before reporting event " + refEventNode);
                        }
                    } else {
                        buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(refEventNode), TemporalRelationship.BEFORE);
                        if (TRACE) {
                            LOG.trace("\tReported event " + refEventNode + " comes before reporting event " + eventNode);
                        }
                    }
                } else if (rel.getRelType() == SubordinateRelationship.Perception) {
                    AnansiNode refEventNode = this.graph.getNode(rel.getOtherNodeId(eventNode));
                    AnansiNode perceptualEvent = rel.getStartNodeId() == eventNode.getId() ? eventNode : refEventNode;
                    AnansiNode perceivedEvent = rel.getStartNodeId() == eventNode.getId() ? refEventNode : eventNode;
                    VerbTime perceptualVerbTime = perceptualEvent.hasProperty(Property.VerbTime)
                            ? VerbTime.valueOf(perceptualEvent.getProperty(Property.VerbTime).toString())
                            : null;
                    VerbTime perceivedVerbTime = perceivedEvent.hasProperty(Property.VerbTime)
                            ? VerbTime.valueOf(perceivedEvent.getProperty(Property.VerbTime).toString())
                            : null;
                    if ((perceptualVerbTime != null) && (perceivedVerbTime != null)) {
                        if (TRACE) {
                            LOG.trace("\tPerceptual is " + perceptualVerbTime + " and perceived is " + perceivedVerbTime);
                        }
                        int perceptualOrdinal = perceptualVerbTime.ordinal();
                        int perceivedOrdinal = perceivedVerbTime.ordinal();
                        if (perceivedOrdinal == VerbTime.Infinitive.ordinal()) {
                            //If the perceived verb is infinitive, we'll treat them as simultaneous.
                            buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(refEventNode), TemporalRelationship.SIMULTANEOUS);
                            if (TRACE) {
                                LOG.trace("\tTreating these as simultaneous since perceived is infinitive.");
                            }
                        }
                        if ((perceptualOrdinal <= VerbTime.Present.ordinal()) && perceptualOrdinal > perceivedOrdinal) {
                            //If the perception verb is at most present and ranks above the perceived verb, perceptual is after perceived.
                            if (TRACE) {
                                LOG.trace("\tTreating perceptual as after perceived.");
                            }
                            buildTlink(getLeadTimeMlNode(perceptualEvent), getLeadTimeMlNode(perceivedEvent), TemporalRelationship.AFTER);
                        }
                        if ((perceptualOrdinal > VerbTime.ContinuousPresent.ordinal()) && (perceivedOrdinal >= VerbTime.Present.ordinal())) {
                            //If the perceived verb is present or later, and the perception verb ranks above continuous present, they are simultaneous.
                            if (TRACE) {
                                LOG.trace("\tTreating these as simultaneous since perceived is non-past and perceptual is present or later.");
                            }
                            buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(refEventNode), TemporalRelationship.SIMULTANEOUS);
                        }
                        if (perceptualVerbTime.ordinal() < perceivedVerbTime.ordinal()) {
                            if (TRACE) {
                                LOG.trace("\tPerceptual before perceived.");
                            }
                            buildTlink(getLeadTimeMlNode(perceptualEvent), getLeadTimeMlNode(perceivedEvent), TemporalRelationship.BEFORE);
                        } else if (perceptualVerbTime.ordinal() > perceivedVerbTime.ordinal()) {
                            if (TRACE) {
                                LOG.trace("\tPerceptual after perceived.");
                            }
                            buildTlink(getLeadTimeMlNode(perceptualEvent), getLeadTimeMlNode(perceivedEvent), TemporalRelationship.AFTER);
                        }
                    }
                    buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(refEventNode), TemporalRelationship.SIMULTANEOUS);
                    if (TRACE) {
                        LOG.trace("\tPerceived event " + refEventNode + " is simultaneous with perceptual event " + eventNode);
                    }
                }
            }

            //If the event is not aspectual and has an argument that is a nominal event, tlink the nominal event to it.
            //Only the first such argument is used.
            if (!eventNode.hasProperty(Property.EventAspect)) {
                argumentSearch:
                for (AnansiRelationship rel : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.SemanticRole, Direction.Incoming)) {
                    AnansiNode argument = this.graph.getNode(rel.getStartNodeId());
                    for (AnansiRelationship aRel : this.graph.getRelationships(argument, GraphSchema.RelationshipType.EventPredicate, Direction.Incoming, NodeType.VerbalNoun)) {
                        AnansiNode verbalNoun = this.graph.getNode(aRel.getStartNodeId());
                        if (TRACE) {
                            LOG.trace("\tThis event has a nominal event " + verbalNoun + " as an argument!");
                        }
                        AnansiNode nominalEvent = this.graph.getNode(this.graph.getFirstRelationship(verbalNoun, GraphSchema.RelationshipType.EventPredicate, Direction.Outgoing).getEndNodeId());
                        if (TRACE) {
                            LOG.trace("\tThe nominal event is " + nominalEvent);
                        }
                        //Determine the temporal relationship.
                        if (nominalEvent.hasProperty(Property.TemporalOffset)) {
                            switch (Offset.valueOf(nominalEvent.getProperty(Property.TemporalOffset).toString())) {
                                case Later:
                                    buildTlink(getLeadTimeMlNode(nominalEvent), getLeadTimeMlNode(eventNode), TemporalRelationship.AFTER);
                                    break;
                                case Current:
                                    buildTlink(getLeadTimeMlNode(nominalEvent), getLeadTimeMlNode(eventNode), TemporalRelationship.INCLUDES);
                                    break;
                                case Earlier:
                                    buildTlink(getLeadTimeMlNode(nominalEvent), getLeadTimeMlNode(eventNode), TemporalRelationship.BEFORE);
                                    break;
                            }
                            if (TRACE) {
                                LOG.trace("Built tlink because of temporal offset");
                            }
                        } else {
                            buildTlink(getLeadTimeMlNode(nominalEvent), getLeadTimeMlNode(eventNode), TemporalRelationship.INCLUDES);
                            if (TRACE) {
                                LOG.trace("Build tlink because no temporal offset!");
                            }
                        }
                        break argumentSearch;
                    }
                }
            }

            //Build conditional tlinks.
            if (eventNode.hasProperty(Property.EventAntecedent)) {
                AnansiNode conditionalEvent = null;
                for (AnansiRelationship rel : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.EventRelation, Direction.Outgoing)) {
                    if (rel.getRelType() == SubordinateRelationship.Conditional) {
                        conditionalEvent = this.graph.getNode(rel.getEndNodeId());
                        break;
                    }
                }
                if (conditionalEvent != null) {
                    VerbTime antecedentVerbTime = eventNode.hasProperty(Property.VerbTime)
                            ? VerbTime.valueOf(eventNode.getProperty(Property.VerbTime).toString())
                            : null;
                    VerbTime consequentVerbTime = conditionalEvent.hasProperty(Property.VerbTime)
                            ? VerbTime.valueOf(conditionalEvent.getProperty(Property.VerbTime).toString())
                            : null;
                    if ((antecedentVerbTime != null) && (consequentVerbTime != null)) {
                        if (TRACE) {
                            LOG.trace("\tAntecedent is " + antecedentVerbTime + " and consequent is " + consequentVerbTime);
                        }
                        if ((antecedentVerbTime.ordinal() >= VerbTime.Present.ordinal())
                                && (antecedentVerbTime.ordinal() <= VerbTime.ContinuousPresent.ordinal())
                                && (consequentVerbTime.ordinal() >= VerbTime.Present.ordinal())
                                && (consequentVerbTime.ordinal() <= VerbTime.ContinuousPresent.ordinal())) {
                            buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(conditionalEvent), TemporalRelationship.INCLUDES);
                            if (TRACE) {
                                LOG.trace("\tTreating them as both present.");
                            }
                        } else if (antecedentVerbTime.ordinal() < consequentVerbTime.ordinal()) {
                            buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(conditionalEvent), TemporalRelationship.BEFORE);
                            if (TRACE) {
                                LOG.trace("\tAntecedent before consequent.");
                            }
                        } else if (antecedentVerbTime.ordinal() > consequentVerbTime.ordinal()) {
                            buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(conditionalEvent), TemporalRelationship.AFTER);
                            if (TRACE) {
                                LOG.trace("\tAntecedent after consequent.");
                            }
                        }
                    }
                }
            }

            //Build tlinks based on temporal relationships.
            for (AnansiRelationship rel : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.EventRelation, Direction.Outgoing)) {
                AnansiNode relatedEventNode = this.graph.getNode(rel.getEndNodeId());
                Enum relType = rel.getRelType();
                if (TRACE) {
                    LOG.trace("\tFound a " + relType + " rel to event " + relatedEventNode);
                }
                if (relType instanceof TemporalRelationship) {
                    //Only tlink when at least one of the two events has neither a start nor an end date.
                    if ((!eventNode.hasProperty(Property.StartDate) && !eventNode.hasProperty(Property.EndDate))
                            || (!relatedEventNode.hasProperty(Property.StartDate) && !relatedEventNode.hasProperty(Property.EndDate))) {
                        buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(relatedEventNode), (TemporalRelationship) relType);
                        if (TRACE) {
                            LOG.trace("I am tlinking based on rel " + relType);
                        }
                    }
                }
            }

            //Now check for filler argument sharing to see if there is an argument in this event that occurs in other events.
            if (eventNode.hasProperty(Property.VerbTime)) {
                if (TRACE) {
                    LOG.trace("\tThis has a verb time " + eventNode.getProperty(Property.VerbTime) + ", let's check if there is a semantic role shared with another event?");
                }
                for (AnansiRelationship rel : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.SemanticRole, Direction.Incoming)) {
                    AnansiNode argument = this.graph.getNode(rel.getStartNodeId());
                    if (TRACE) {
                        LOG.trace("\tHere's an argument " + argument);
                    }
                    int eventCount = this.graph.getRelationships(argument, GraphSchema.RelationshipType.SemanticRole, Direction.Outgoing).size();
                    if (eventCount < 2) {
                        if (TRACE) {
                            LOG.trace("\t\tThis arg is only on this event.");
                        }
                        continue;
                    }
                    if (TRACE) {
                        LOG.trace("\tEvent argument " + argument + " appears on multiple events.");
                    }
                    //Event arguments occur at least once more.
                    for (AnansiRelationship aRel : this.graph.getRelationships(argument, GraphSchema.RelationshipType.SemanticRole, Direction.Outgoing)) {
                        if (aRel.getEndNodeId() == eventNode.getId()) {
                            continue;
                        }
                        AnansiNode refEvent = this.graph.getNode(aRel.getEndNodeId());
                        if (!refEvent.hasProperty(Property.VerbTime)) {
                            continue;
                        }
                        int refEventOrdinal = VerbTime.valueOf(refEvent.getProperty(Property.VerbTime).toString()).ordinal();
                        if (TRACE) {
                            LOG.trace("\tEvent node " + eventNode + " has a VerbTime ordinal " + eventOrdinal + " while reference event " + refEvent + " has a verbtime ordinal of " + refEventOrdinal);
                        }
                        if (refEventOrdinal > eventOrdinal) {
                            if (TRACE) {
                                LOG.trace("\tI think the reference event happened after the event.");
                            }
                            buildTlink(getLeadTimeMlNode(refEvent), getLeadTimeMlNode(eventNode), TemporalRelationship.AFTER);
                        } else if (refEventOrdinal < eventOrdinal) {
                            if (TRACE) {
                                LOG.trace("\tI think the reference event happened before the event.");
                            }
                            buildTlink(getLeadTimeMlNode(eventNode), getLeadTimeMlNode(refEvent), TemporalRelationship.AFTER);
                        }
                    }
                }
            }

            //Finally, tlink the temporal and tempered subevents of temporal events as simultaneous.
            if (eventNode.hasProperty(Property.EventTemporal)) {
                if (TRACE) {
                    LOG.trace("\tThis is a temporal event!");
                }
                AnansiNode temporalNode = null;
                AnansiNode temperedNode = null;
                for (AnansiRelationship rel : this.graph.getRelationships(eventNode, GraphSchema.RelationshipType.EventPredicate, Direction.Incoming, NodeType.LinguisticSubEvent)) {
                    Predicate predicate = Predicate.valueOf(rel.getProperty(Property.Predicate).toString());
                    switch (predicate) {
                        case Temporal:
                            temporalNode = this.graph.getNode(rel.getStartNodeId());
                            break;
                        default:
                            temperedNode = this.graph.getNode(rel.getStartNodeId());
                            break;
                    }
                }
                if (temporalNode != null && temperedNode != null) {
                    buildTlink(getLeadTimeMlNode(temporalNode), getLeadTimeMlNode(temperedNode), TemporalRelationship.SIMULTANEOUS);
                    if (TRACE) {
                        LOG.trace("\tConnecting as simultaneous: " + temporalNode + " and " + temperedNode);
                    }
                }
            }
        }
    }
}
