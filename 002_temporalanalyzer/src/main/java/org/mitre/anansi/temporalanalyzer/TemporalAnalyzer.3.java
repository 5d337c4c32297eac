package org.mitre.anansi.temporalanalyzer;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.DependencyRelation;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.NamedEntity;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.PartOfSpeech;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.VerbTime;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.EntityLabel;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.linguistics.EventAspect.Aspect;
import org.mitre.anansi.anansionztoolkit.linguistics.TemporalExpressions;
import org.mitre.anansi.anansionztoolkit.linguistics.TemporalExpressions.Offset;
import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;

public class TemporalAnalyzer {

    private static final Logger LOG = LogManager.getLogger(TemporalAnalyzer.class);
    private static final boolean DEBUG = LOG.isDebugEnabled();
    private static final boolean TRACE = LOG.isTraceEnabled();

    private OfflineGraph<AnansiNode, AnansiRelationship> graph;

    private void applyTemporalOffsetsToTemporals() {

        if (DEBUG) LOG.debug("Applying temporal offsets to event temporals...");

        Map<Enum, Object> props = new HashMap<>();

        temporalIterator:
        for (AnansiNode temporal : graph.getNodes(EntityLabel.Temporal)) {

            // Collect the terms that make up this temporal, expanding compound and subsumed terms
            HashSet<AnansiNode> terms = new HashSet<>();
            for (AnansiRelationship rel : graph.getRelationships(temporal, RelationshipType.ElementOf, Direction.Incoming)) {

                AnansiNode term = graph.getNode(rel.getStartNodeId());

                if (term.hasLabel(NodeType.CompoundTerm)) {
                    for (AnansiRelationship r : graph.getRelationships(term, RelationshipType.Contains, Direction.Outgoing))
                        terms.add(graph.getNode(r.getEndNodeId()));
                } else if (term.hasLabel(NodeType.SubsumedTerm)) {

                    AnansiNode compoundTerm = graph.getNode(
                            graph.getFirstRelationship(
                                    term,
                                    RelationshipType.Contains,
                                    Direction.Incoming,
                                    NodeType.CompoundTerm
                            ).getStartNodeId()
                    );

                    for (AnansiRelationship r : graph.getRelationships(compoundTerm, RelationshipType.Contains, Direction.Outgoing))
                        terms.add(graph.getNode(r.getEndNodeId()));
                } else {
                    terms.add(term);
                }
            }

            for (AnansiNode term : terms) {

                if (!(PartOfSpeech.IsAdjective(term) || term.getPoS() == PartOfSpeech.RB || term.getPoS() == PartOfSpeech.RBR || term.getPoS() == PartOfSpeech.RBS))
                    continue;

                Offset offset = TemporalExpressions.FindOffsetFromLemma(term.getLemma());

                if (offset == null)
                    continue;

                if (TRACE) LOG.trace("\t\tThe lemma of " + term + " is " + offset);
                props.put(Property.TemporalOffset, offset.name());

                if (temporal.getNamedEntity() != NamedEntity.DATE) {
                    // Make this effectively a DATE timex
                    props.put(Property.NamedEntity, NamedEntity.DATE.toString());
                    props.put(Property.TimexType, NamedEntity.DATE.toString());

                    if (temporal.hasProperty(Property.NormalizedNER)) {
                        // Put the offset in front of the existing normalizedNER
                        props.put(
                                Property.NormalizedNER,
                                "OFFSET " + (offset == Offset.Earlier ? "-" : "") + temporal.getProperty(Property.NormalizedNER).toString()
                        );
                        props.put(
                                Property.TimexText,
                                "OFFSET " + (offset == Offset.Earlier ? "-" : "") + temporal.getProperty(Property.NormalizedNER).toString()
                        );
                    }
                }

                graph.setNodeProperties(temporal, props);
                if (TRACE) LOG.trace("\t\tApplied temporal offset " + offset + " to temporal " + temporal);
                continue temporalIterator;
            }

            if (temporal.hasProperty(Property.TemporalAdverb)) {
                switch (temporal.getProperty(Property.TemporalAdverb).toString()) {
                    case "during":
                        props.put(Property.TemporalOffset, Offset.Earlier.name());
                        graph.setNodeProperties(temporal, props);
                        if (TRACE) LOG.trace("\t\tApplied temporal offset Earlier to temporal " + temporal);
                        break;
                }
            }
        }
    }

    private void applyTemporalOffsetsToNominals() {

        if (DEBUG) LOG.debug("Applying temporal offsets to nominal events...");

        Map<Enum, Object> props = new HashMap<>();

        for (AnansiNode event : graph.getNodes(NodeType.LinguisticEvent)) {

            if (event.hasProperty(Property.VerbTime) && event.getProperty(Property.VerbTime).toString().equals(VerbTime.Nominal.name())) {

                if (TRACE) LOG.trace("\tChecking nominal event " + event + " for temporal offset...");

                for (AnansiRelationship rel : graph.getRelationships(event, RelationshipType.EventPredicate, Direction.Incoming)) {

                    AnansiNode term = graph.getNode(rel.getStartNodeId());
                    if (term.hasLabel(NodeType.CompoundTerm)) {
                        for (AnansiRelationship r : graph.getRelationships(term, RelationshipType.Contains, Direction.Outgoing)) {

                            AnansiNode subTerm = graph.getNode(r.getEndNodeId());

                            if (!PartOfSpeech.IsAdjective(subTerm))
                                continue;

                            Offset offset = TemporalExpressions.FindOffsetFromLemma(subTerm.getLemma());

                            if (offset == null)
                                continue;

                            if (TRACE) LOG.trace("\t\tThe lemma of subterm " + subTerm + " is " + offset);
                            props.put(Property.TemporalOffset, offset.name());
                            graph.setNodeProperties(event, props);
                        }
                    } else if (!PartOfSpeech.IsAdjective(term))
                        continue;
                    else {
                        Offset offset = TemporalExpressions.FindOffsetFromLemma(term.getLemma());

                        if (offset == null)
                            continue;

                        if (TRACE) LOG.trace("\t\tThe lemma of " + term + " is " + offset);
                        props.put(Property.TemporalOffset, offset.name());
                        graph.setNodeProperties(event, props);
                    }
                }
            }
        }
    }

    private Offset findTemporalOffset(AnansiNode node) {
        if (graph.hasRelationship(node, RelationshipType.EventPredicate, Direction.Incoming)) {
            for (AnansiRelationship rel : graph.getRelationships(node, RelationshipType.EventPredicate, Direction.Incoming)) {
                AnansiNode subNode = graph.getNode(rel.getStartNodeId());
                Offset offset = findTemporalOffset(subNode);
                if (offset != null)
                    return offset;
            }
        } else {
            for (AnansiRelationship rel : graph.getRelationships(node, RelationshipType.Governs, Direction.Outgoing)) {
                if (rel.isDependency(DependencyRelation.advmod)) {
                    AnansiNode adverb = graph.getNode(rel.getEndNodeId());
                    Offset offset = TemporalExpressions.FindOffsetFromLemma(adverb.getLemma());
                    if (offset != null)
                        return offset;
                }
            }
        }

        return null;
    }

    private void applyTemporalOffsetsToEvents() {

        if (DEBUG) LOG.debug("Applying temporal offsets to verbal events...");

        Map<Enum, Object> props = new HashMap<>();

        for (AnansiNode event : graph.getNodes(NodeType.LinguisticEvent)) {

            if (event.hasProperty(Property.VerbTime) && event.getProperty(Property.VerbTime).toString().equals(VerbTime.Nominal.name()))
                continue;

            if (TRACE) LOG.trace("\tChecking verbal event " + event);

            Offset offset = findTemporalOffset(event);

            if (offset == null)
                continue;

            if (TRACE) LOG.trace("\t\tEvent " + event + " has an offset of " + offset + "!");

            props.put(Property.TemporalOffset, offset.name());
            graph.setNodeProperties(event, props);
        }
    }

    private boolean isReferential(String normalizedNer) {
        return normalizedNer.startsWith("X") ||
                normalizedNer.startsWith("OFFSET") ||
                normalizedNer.startsWith("NEXT") ||
                normalizedNer.startsWith("T") ||
                (normalizedNer.startsWith("P") && !normalizedNer.startsWith("PX") && !normalizedNer.endsWith("X"));
    }

    private Pair<LocalDate, LocalDate> determineTemporalReference(
            Offset offset, Aspect eventAspect, VerbTime verbTime, LocalDate tref,
            VerbTime referenceVerbTime, LocalDate referenceStartDate, LocalDate referenceEndDate,
            Pair<String, String> normalizedNer
    ) {
        if (TRACE) LOG.trace("Calculating reference dates from " + referenceStartDate + "/" + referenceEndDate + " and " + normalizedNer + (offset == null ? "" : " and offset " + offset));
        String ner = normalizedNer.getFirst();

        Pair<LocalDate, LocalDate> newDates = null;

        boolean isIntersection = ner.contains("INTERSECT");
        String[] intersection = ner.split("\\s+INTERSECT\\s+");

        if (isIntersection) {
            if (TRACE) LOG.trace("This NER is an intersection of " + intersection[0] + " and " + intersection[1]);

            // Resolve the happening portion against the reference dates
            if (TRACE) LOG.trace("\tI believe this happened on " + intersection[0] + " and lasted " + intersection[1]);
            newDates = resolveNer(tref, referenceStartDate, referenceEndDate, referenceVerbTime, intersection[0], offset, verbTime);
            if (TRACE) LOG.trace("\tHappening resolved to " + newDates.getFirst() + " through " + newDates.getSecond());

            // The duration portion is resolved relative to the happening dates, but only logged
            Pair<LocalDate, LocalDate> duration = resolveNer(tref, newDates.getFirst(), newDates.getSecond(), verbTime, intersection[1], offset, verbTime);
            if (TRACE) LOG.trace("\tIf I process the duration portion, I get " + duration.getFirst() + " to " + duration.getSecond());
        } else {
            newDates = resolveNer(tref, referenceStartDate, referenceEndDate, referenceVerbTime, ner, offset, verbTime);
            if (TRACE) LOG.trace("\tReference resolved to " + newDates.getFirst() + "/" + newDates.getSecond());
        }

        if (eventAspect == null)
            return newDates;

        switch (eventAspect) {
            case Initiation:
            case Reinitiation:
                newDates.setSecond(null);
                break;
            case Culmination:
            case Termination:
                newDates.setFirst(null);
                break;
            default:
                // Leave the references unchanged
        }

        return newDates;
    }

}
