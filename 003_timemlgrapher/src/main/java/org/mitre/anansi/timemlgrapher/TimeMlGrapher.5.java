package org.mitre.anansi.timemlgrapher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.linguistics.EventCognitive;
import org.mitre.anansi.anansionztoolkit.linguistics.EventIntent;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;

public class TimeMlGrapher {

    private static final Logger LOG = LogManager.getLogger(TimeMlGrapher.class);
    private static final boolean TRACE = LOG.isTraceEnabled();

    private OfflineGraph<AnansiNode, AnansiRelationship> graph;

    private boolean buildIntentionalSlink(AnansiNode intentionalTimeMlEvent, AnansiNode intendedTimeMlEvent) {
        if ((intentionalTimeMlEvent != null) && (intendedTimeMlEvent != null)) {
            EventIntent.Intent intent = EventIntent.FindIntentFromLemma(intentionalTimeMlEvent.getLemma());
            if (intent == null) {
                return false;
            }
            switch(intent) {
                case AspirationalIAction:
                case AnticipatoryIState:
                buildSlink(intentionalTimeMlEvent, intendedTimeMlEvent, GraphSchema.SubordinateRelationship.Modal);
                if (TRACE) {
                    LOG.trace("\tModal link to intended timeml event " + intendedTimeMlEvent);
                }
                break;
                case Achievement:
                case PositiveIAction:
                case PositiveIState:
                // If it doesn't have a modality assigned then +assumed
                if (!(intentionalTimeMlEvent.hasProperty(GraphSchema.Property.Modality))) {
                    buildSlink(intentionalTimeMlEvent, intendedTimeMlEvent, GraphSchema.SubordinateRelationship.Factive);
                    if (TRACE) {
                        LOG.trace("\tFactive link to intended timeml event " + intendedTimeMlEvent);
                    }
                } else {
                    buildSlink(intentionalTimeMlEvent, intendedTimeMlEvent, GraphSchema.SubordinateRelationship.Modal);
                    if (TRACE) {
                        LOG.trace("\tModal link to intended timeml event " + intendedTimeMlEvent);
                    }
                }
                break;
                case NegativeIAction:
                case NegativeIState:
                buildSlink(intentionalTimeMlEvent, intendedTimeMlEvent, GraphSchema.SubordinateRelationship.Counterfactive);
                if (TRACE) {
                    LOG.trace("\tCounter-factive link to intended timeml event " + intendedTimeMlEvent);
                }
                break;
            }
            return true;

        }

        return false;
    }

    private boolean buildCognitiveSlink(AnansiNode cognitiveTimeMlEvent, AnansiNode cognizedTimeMlEvent) {

        if ((cognitiveTimeMlEvent != null) && (cognizedTimeMlEvent != null)) {
            EventCognitive.Cognition cognitive = EventCognitive.Cognition.valueOf(cognitiveTimeMlEvent.getProperty(GraphSchema.Property.EventCognitive).toString());
            if (cognitive == null) {
                return false;
            }
            switch(cognitive) {
                case Comprehension:
                case Analysis:
                    buildSlink(cognitiveTimeMlEvent, cognizedTimeMlEvent, GraphSchema.SubordinateRelationship.Factive);
                    break;
                case PositiveRetrieval:
                    if (TRACE) {
                        LOG.trace("\tThe cognized event happened or is happening so this is a factive");
                    }
                    buildSlink(cognitiveTimeMlEvent, cognizedTimeMlEvent, GraphSchema.SubordinateRelationship.Factive);
                    break;
                case NegativeRetrieval:
                    // A cognized event set before the future is factive, anything else is counterfactive
                    if (cognizedTimeMlEvent.hasProperty(GraphSchema.Property.VerbTime) &&
                        (Annotations.VerbTime.valueOf(cognizedTimeMlEvent.getProperty(GraphSchema.Property.VerbTime).toString()).ordinal() < Annotations.VerbTime.Future.ordinal())) {
                        if (TRACE) {
                            LOG.trace("\tThe cognized event happened or is happening so this is a factive");
                        }
                        buildSlink(cognitiveTimeMlEvent, cognizedTimeMlEvent, GraphSchema.SubordinateRelationship.Factive);
                        break;
                    } else {
                        if (TRACE) {
                            LOG.trace("\tThe cognized event is infinitive or has no tense or happens in the future, so counterfactive");
                        }
                        buildSlink(cognitiveTimeMlEvent, cognizedTimeMlEvent, GraphSchema.SubordinateRelationship.Counterfactive);
                        break;
                    }
                case Utilisation:
                    if (cognitiveTimeMlEvent.hasProperty(GraphSchema.Property.EventIntent) && (EventIntent.Intent.valueOf(cognitiveTimeMlEvent.getProperty(GraphSchema.Property.EventIntent).toString()) == EventIntent.Intent.AnticipatoryIState)) {
                        if (TRACE) {
                            LOG.trace("\tThe cognition event is an iState so it imagines the cognized event, therefore its not factive or counterfactive, its modal.");
                        }
                        buildSlink(cognitiveTimeMlEvent, cognizedTimeMlEvent, GraphSchema.SubordinateRelationship.Modal);
                    } else {
                        if (TRACE) {
                            LOG.trace("\tThe cognition event happened already so this is a factive");
                        }
                        buildSlink(cognitiveTimeMlEvent, cognizedTimeMlEvent, GraphSchema.SubordinateRelationship.Factive);
                    }
                    break;
            }
            return true;
        }
        return false;
    }

    private boolean isEffectiveEvent(AnansiNode timemlEvent) {
        if (timemlEvent == null) {
            return false;
        }
        if (graph.hasRelationship(timemlEvent, GraphSchema.RelationshipType.InstanceOf, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing, GraphSchema.NodeType.LinguisticEvent)) {
            return true;
        }
        // Every predicate along the chain must carry the effective flag
        AnansiRelationship r;
        AnansiNode linguisticEvent = graph.getNode(graph.getFirstRelationship(timemlEvent, GraphSchema.RelationshipType.InstanceOf, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing).getEndNodeId());
        while (graph.hasRelationship(linguisticEvent, GraphSchema.RelationshipType.EventPredicate, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing)) {
            r = graph.getFirstRelationship(linguisticEvent, GraphSchema.RelationshipType.EventPredicate, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Outgoing);
            if (!(r.hasProperty(GraphSchema.Property.Effective))) {
                return false;
            }
            linguisticEvent = graph.getNode(r.getEndNodeId());
        }
        return true;
    }
}
