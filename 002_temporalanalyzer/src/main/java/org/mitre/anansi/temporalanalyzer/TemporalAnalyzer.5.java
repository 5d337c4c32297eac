package org.mitre.anansi.temporalanalyzer;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.EntityLabel;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.linguistics.EventAspect;
import org.mitre.anansi.anansionztoolkit.linguistics.TemporalExpressions;
import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.neo4j.graphdb.Label;

public class TemporalAnalyzer {

    private static final Logger LOG = LogManager.getLogger(TemporalAnalyzer.class);
    private static final boolean DEBUG = LOG.isDebugEnabled();
    private static final boolean TRACE = LOG.isTraceEnabled();

    /////// Graph ///////
    private OfflineGraph<AnansiNode, AnansiRelationship> graph;

    /////// Temporal Flow ///////
    /**
     * Processes the temporal flow through the narrative.
     */
    private void performTemporalFlow() {

        if(DEBUG) LOG.debug("Performing temporal flow through narrative...");

        // Fetch the original document that may be associated with this event set
        AnansiNode documentSection = graph.getNodes(GraphSchema.NodeType.DataSource).isEmpty() ? null : graph.getNodes(GraphSchema.NodeType.DataSource).get(0);
        LocalDate documentDate = documentSection == null ? null : (LocalDate)documentSection.getProperty(GraphSchema.Property.DocumentDate);

        // Instantiate this to the document date
        if(TRACE) LOG.trace("The initial reference date is the document date for this event set, which is " + documentDate);
        LocalDate tref = documentDate;

        // Order events
        ArrayList<AnansiNode> events = graph.getNodes(GraphSchema.NodeType.LinguisticEvent);
        Collections.sort(events);

        // Initially, set the reference date to the document date for this narrative
        LocalDate referenceStartDate = documentDate;
        LocalDate referenceEndDate = documentDate == null ? null : documentDate.plusDays(1);

        LocalDate sentenceReferenceStartDate = null;
        LocalDate sentenceReferenceEndDate = null;

        Map<Enum,Object> props = new HashMap<>();

        // Track the reference verb time so referential dates, etc. can be sorted out
        Annotations.VerbTime referenceVerbTime = null;
        long lastSentenceNodeId = -1;

        // Define the relationship direction
        Direction d = Direction.Outgoing;

        for(int i = 0; i < events.size(); i++) {

            AnansiNode event = events.get(i);

            // If we have moved sentences, reset our date baseline
            if(graph.hasRelationship(event, RelationshipType.Contains, Direction.Incoming, NodeType.Sentence)) {

                if(lastSentenceNodeId == -1) {

                    // Get the actual sentence node ID
                    lastSentenceNodeId = graph.getFirstRelationship(event, RelationshipType.Contains, Direction.Incoming, NodeType.Sentence).getStartNodeId();

                } else if(graph.hasRelationship(event, RelationshipType.Contains, Direction.Incoming, NodeType.Sentence)) {

                    long sentenceNodeId = graph.getFirstRelationship(event, RelationshipType.Contains, Direction.Incoming, NodeType.Sentence).getStartNodeId();

                    // If this has changed sentences, we can reset the baseline date
                    if(sentenceNodeId != lastSentenceNodeId) {

                        // Set this to our last sentence start/end date for now
                        lastSentenceNodeId = sentenceNodeId;
                        if(sentenceReferenceStartDate != null && sentenceReferenceEndDate != null) {

                            referenceStartDate = sentenceReferenceStartDate;
                            referenceEndDate = sentenceReferenceEndDate;
                        }
                    }
                }
            }

            if(TRACE) LOG.trace("Current temporal baseline is " + referenceStartDate + " to " + referenceEndDate + " and reference VerbTime is " + referenceVerbTime);

            // Check if temporal adjustment is necessary
            TemporalExpressions.Offset offset = null;

            if(TRACE) LOG.trace("Checking for temporal offset info on event " + event);
            for(AnansiRelationship r : graph.getRelationships(event, RelationshipType.OccursOn, d)) {

                AnansiNode temporal = graph.getNode(r.getEndNodeId());

                if(TRACE) LOG.trace("\tFound temporal " + temporal);

                if(!temporal.hasProperty(GraphSchema.Property.TemporalOffset)) continue;

                offset = TemporalExpressions.Offset.valueOf(temporal.getProperty(GraphSchema.Property.TemporalOffset).toString());
                if(TRACE) LOG.trace("\tGot offset: " + offset);
                break;
            }

            EventAspect.Aspect eventAspect = event.hasProperty(GraphSchema.Property.EventAspect) ? EventAspect.Aspect.valueOf(event.getProperty(GraphSchema.Property.EventAspect).toString()) : null;
            LocalDate startDate = event.hasProperty(GraphSchema.Property.StartDate) ? (LocalDate)event.getProperty(GraphSchema.Property.StartDate) : null;
            LocalDate endDate = event.hasProperty(GraphSchema.Property.EndDate) ? (LocalDate)event.getProperty(GraphSchema.Property.EndDate) : null;

            Annotations.VerbTime verbTime = event.hasProperty(GraphSchema.Property.VerbTime) ? Annotations.VerbTime.valueOf(event.getProperty(GraphSchema.Property.VerbTime).toString()) : null;
            ArrayList<Pair<String,String>> normalizedNers = new ArrayList<>();

            //check for normalized ner
            for(AnansiRelationship rel : graph.getRelationships(event, RelationshipType.OccursOn, d)) {
                AnansiNode temporal = graph.getNode(rel.getEndNodeId());

                if(TRACE) LOG.trace("\tChecking temporal " + temporal);

                String normalizedNer = temporal.hasProperty(GraphSchema.Property.NormalizedNER) ? temporal.getProperty(GraphSchema.Property.NormalizedNER).toString() : null;
                String preposition = rel.hasProperty(GraphSchema.Property.Preposition) ? rel.getProperty(GraphSchema.Property.Preposition).toString() : null;

                if(normalizedNer != null) {

                    if(TRACE) LOG.trace("\tNormalized ner is " + normalizedNer);

                    if(normalizedNer.endsWith("MO")) {

                        if(TRACE) LOG.trace("This is a morning reference, setting offset as earlier.");

                        // this is a morning time. default offset is earlier.
                        props.clear();
                        props.put(GraphSchema.Property.TemporalOffset, TemporalExpressions.Offset.Earlier.name());
                        graph.setNodeProperties(temporal, props);
                        props.clear();

                    } else if(normalizedNer.endsWith("NI")) {

                        if(TRACE) LOG.trace("This is a night reference, setting offset as later.");

                        // If there is an explicit night reference, default offset is later.
                        props.clear();
                        props.put(GraphSchema.Property.TemporalOffset, TemporalExpressions.Offset.Later.name());
                        graph.setNodeProperties(temporal, props);
                        props.clear();
                    }

                    normalizedNers.add(new Pair(normalizedNer,preposition));
                }
            }

            // Without any normalized NER so far, fall back to the temporal entities this event occurs on
            if(normalizedNers.isEmpty()) {
                for(AnansiRelationship rel : graph.getRelationships(event, RelationshipType.OccursOn, d, EntityLabel.Temporal)) {
                    AnansiNode temporal = graph.getNode(rel.getEndNodeId());
                    String normalizedNer = temporal.hasProperty(GraphSchema.Property.NormalizedNER) ?
                            temporal.getProperty(GraphSchema.Property.NormalizedNER).toString() : null;
                    if(normalizedNer != null) {
                        normalizedNers.add(new Pair<>(normalizedNer, null));
                    }
                }
            }

            if(TRACE) LOG.trace("Event " + event + " " + (startDate == null ? "has no start date " : "starts on " + startDate + " ") + (startDate != null && endDate != null ? "and " : "") + (endDate == null ? "no end date" : "ends on " + endDate) + (verbTime != null ? " with verbtime " + verbTime : "") + (!normalizedNers.isEmpty() ? " and normalized ner(s) " + normalizedNers : ""));

            // If we still do not have a start or end date, check normalized NER
            if(startDate == null && endDate == null) {
                if(!normalizedNers.isEmpty()) {

                    for(Pair<String,String> normalizedNer : normalizedNers) {

                        if(isReferential(normalizedNer.getFirst())) {

                            if(TRACE) LOG.trace("\t\t" + normalizedNer.getFirst() + " " + normalizedNer.getSecond() + " is referential!");

                            Pair<LocalDate,LocalDate> dates = determineTemporalReference(offset, eventAspect, verbTime, tref, referenceVerbTime, referenceStartDate, referenceEndDate, normalizedNer);
                            if(dates.getFirst() == null && dates.getSecond() == null) continue;

                            if(TRACE) LOG.trace("Assigning " + (dates.getFirst() == null ? "" : " start date " + dates.getFirst()) + ((dates.getFirst() != null && dates.getSecond() != null) ? " and " : "") + (dates.getSecond() == null ? "" : " end date " + dates.getSecond()) + " to " + event);

                            props.clear();

                            if(dates.getFirst() != null) {
                                referenceStartDate = dates.getFirst();
                                if(dates.getSecond() == null) referenceEndDate = referenceStartDate.plusDays(1);
                                props.put(GraphSchema.Property.StartDate, dates.getFirst());
                            }
                            if(dates.getSecond() != null) {
                                referenceEndDate = dates.getSecond();
                                if(dates.getFirst() == null) referenceStartDate = referenceEndDate.minusDays(1);
                                props.put(GraphSchema.Property.EndDate, dates.getSecond());
                            }

                            // Set the ends first in case either is empty
                            if(sentenceReferenceEndDate != null && referenceEndDate != null && referenceEndDate.isAfter(sentenceReferenceEndDate)) {

                                // Only reset the baseline if we actually have an end date
                                sentenceReferenceEndDate = referenceEndDate;
                                if(referenceStartDate != null) sentenceReferenceStartDate = referenceStartDate;

                            } else if(sentenceReferenceStartDate != null && referenceStartDate != null && referenceStartDate.isAfter(sentenceReferenceStartDate)) {

                                // Only reset the baseline if we actually have a start date
                                sentenceReferenceStartDate = referenceStartDate;
                                if(referenceEndDate != null) sentenceReferenceEndDate = referenceEndDate;
                            }

                            if(sentenceReferenceEndDate == null && referenceEndDate != null) {
                                sentenceReferenceEndDate = referenceEndDate;
                                if(referenceStartDate != null) sentenceReferenceStartDate = referenceStartDate;
                            }

                            if(sentenceReferenceStartDate == null && referenceStartDate != null) {
                                sentenceReferenceStartDate = referenceStartDate;
                                if(referenceEndDate != null) sentenceReferenceEndDate = referenceEndDate;
                            }

                            graph.setNodeProperties(event, props);

                            if(TRACE) LOG.trace("\tBaseline is now " + referenceStartDate + "/" + referenceEndDate);

                            if(verbTime != null) {
                                referenceVerbTime = verbTime;
                                if(TRACE) LOG.trace("\tBaseline VerbTime is now " + verbTime);
                            }

                            break;

                        } else if(normalizedNer.getFirst().startsWith("REF_") && TRACE) LOG.trace("This ner is a reference to some established time of " + normalizedNer.getFirst());
                    }
                }
            } else {

                if(TRACE) LOG.trace("\tThis event is temporally resolved.");

                // If this event is temporally resolved, change our reference to the newly identified temporal values
                if(startDate != null) {

                    referenceStartDate = startDate;
                    if(endDate == null) referenceEndDate = startDate.plusDays(1);
                    if(TRACE) LOG.trace("\tBaseline is now " + startDate + "/" + endDate);
                }
                if(endDate != null) {

                    referenceEndDate = endDate;
                    if(startDate == null) referenceStartDate = endDate.minusDays(1);
                    if(TRACE) LOG.trace("\tBaseline is now " + startDate + "/" + endDate);
                }
                if(verbTime != null) {
                    referenceVerbTime = verbTime;
                    if(TRACE) LOG.trace("\tBaseline VerbTime is now " + verbTime);
                }

                // Set the ends first in case either is empty
                if(sentenceReferenceEndDate != null && referenceEndDate != null && referenceEndDate.isAfter(sentenceReferenceEndDate)) {

                    // Only reset the baseline if we actually have an end date
                    sentenceReferenceEndDate = referenceEndDate;
                    if(referenceStartDate != null) sentenceReferenceStartDate = referenceStartDate;

                } else if(sentenceReferenceStartDate != null && referenceStartDate != null && referenceStartDate.isAfter(sentenceReferenceStartDate)) {

                    // Only reset the baseline if we actually have a start date
                    sentenceReferenceStartDate = referenceStartDate;
                    if(referenceEndDate != null) sentenceReferenceEndDate = referenceEndDate;
                }

                // If we didn't find either, set these as the latest start/end dates
                if(sentenceReferenceEndDate == null && referenceEndDate != null) {
                    sentenceReferenceEndDate = referenceEndDate;
                    if(referenceStartDate != null) sentenceReferenceStartDate = referenceStartDate;
                }

                if(sentenceReferenceStartDate == null && referenceStartDate != null) {
                    sentenceReferenceStartDate = referenceStartDate;
                    if(referenceEndDate != null) sentenceReferenceEndDate = referenceEndDate;
                }
            }
        }
    }

}
