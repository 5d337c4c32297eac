package org.mitre.anansi.timemlgrapher;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.linguistics.TemporalExpressions;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.neo4j.graphdb.Label;

public class TimeMlGrapher
{
    private static final Logger LOG = LogManager.getLogger(TimeMlGrapher.class);

    private static final boolean DEBUG = LOG.isDebugEnabled();
    private static final boolean TRACE = LOG.isTraceEnabled();

    
    
    private OfflineGraph<AnansiNode, AnansiRelationship> graph;
    

    
    private void literalDateGraphing()
    {
        if(DEBUG)
            LOG.debug("Connecting timeml temporals to each other via date literals...");

        ArrayList<AnansiNode> timeMlTemporalNodes = graph.getNodes(new Label[]{GraphSchema.NodeType.TimeMLTemporal});
        ArrayList<AnansiNode> before = new ArrayList<>();
        ArrayList<AnansiNode> subsume = new ArrayList<>();
        ArrayList<AnansiNode> overlap = new ArrayList<>();
        ArrayList<AnansiNode> after = new ArrayList<>();
        ArrayList<AnansiNode> equal = new ArrayList<>();

        //lets find tref!
        AnansiNode tref = null;
        for(AnansiNode timeMlTemporalNode:timeMlTemporalNodes)
            if(timeMlTemporalNode.getText().equalsIgnoreCase("TREF"))
            {
                tref = timeMlTemporalNode;
                break;
            }

        for(AnansiNode timeMlTemporalNode:timeMlTemporalNodes)
        {
            //skip over set data
            if(timeMlTemporalNode.getProperty(GraphSchema.Property.type).toString().equals(Annotations.NamedEntity.SET.name()))
                continue;


            LocalDate startDate = (LocalDate) timeMlTemporalNode.getProperty(GraphSchema.Property.StartDate);
            LocalDate endDate = (LocalDate) timeMlTemporalNode.getProperty(GraphSchema.Property.EndDate);

            if(startDate==null && endDate==null)
            {
                //no dates: only references get tied loosely to tref for now
                if(timeMlTemporalNode.hasProperty(GraphSchema.Property.value))
                {
                    if(TRACE)
                        LOG.trace(timeMlTemporalNode + " has no temporal resolution, we will just loosely connect it for now.");
                    String normalizedNer = timeMlTemporalNode.getProperty(GraphSchema.Property.value).toString();

                    if(TRACE)
                        LOG.trace("\tIts ner is " + normalizedNer);
                    //lets see if it references some event in the document..
                    if(normalizedNer.startsWith("REF_"))
                    {
                        if(TRACE)
                            LOG.trace("Its a reference to some established moment or event. I'll assume its before the TREF and thats it.");
                        buildTlink(timeMlTemporalNode, tref, GraphSchema.TemporalRelationship.BEFORE);
                    }

                }
                continue; //no date literal
            }

            if(TRACE)
                LOG.trace("Finding best TimeML temporals to attach " + timeMlTemporalNode + " " + timeMlTemporalNode.getProperty(GraphSchema.Property.value) + " to with start/end: " + startDate + "/" + endDate);

            equal.clear();
            before.clear();
            subsume.clear();
            overlap.clear();
            after.clear();

            for(AnansiNode refTimeMlTemporalNode:timeMlTemporalNodes)
            {
                if(refTimeMlTemporalNode.equals(timeMlTemporalNode))
                    continue; //skip ourselves.

                //skip over set data
                if(!refTimeMlTemporalNode.hasProperty(GraphSchema.Property.type))
                    continue;
                else if(refTimeMlTemporalNode.getProperty(GraphSchema.Property.type).toString().equals(Annotations.NamedEntity.SET.name()))
                    continue;

                LocalDate refStartDate = (LocalDate) refTimeMlTemporalNode.getProperty(GraphSchema.Property.StartDate);
                LocalDate refEndDate = (LocalDate) refTimeMlTemporalNode.getProperty(GraphSchema.Property.EndDate);

                if(refStartDate==null && refEndDate==null)
                    continue; //no date literal on this guy, skip.

                if(TRACE)
                    LOG.trace("\tTesting reference temporal " + refTimeMlTemporalNode + " with start/end: " + refStartDate + "/" + refEndDate);


                if(refStartDate.isEqual(startDate) && refEndDate.isEqual(endDate))
                {
                    if(TRACE)
                        LOG.trace("\tReference temporal " + refTimeMlTemporalNode + " is equal to " + endDate);
                    //might be equal but if we have some offets applied we have to be careful....
                    TemporalExpressions.Offset offset = timeMlTemporalNode.hasProperty(GraphSchema.Property.TemporalOffset)?TemporalExpressions.Offset.valueOf(timeMlTemporalNode.getProperty(GraphSchema.Property.TemporalOffset).toString()):null;
                    TemporalExpressions.Offset refOffset = refTimeMlTemporalNode.hasProperty(GraphSchema.Property.TemporalOffset)?TemporalExpressions.Offset.valueOf(refTimeMlTemporalNode.getProperty(GraphSchema.Property.TemporalOffset).toString()):null;

                    if(offset==TemporalExpressions.Offset.Earlier && refOffset!=TemporalExpressions.Offset.Earlier)
                    {
                        if(TRACE)
                            LOG.trace("Temporal is offset earlier, so its before and ref is after!");
                        after.add(refTimeMlTemporalNode);
                    }
                    else if(offset==TemporalExpressions.Offset.Later && refOffset!=TemporalExpressions.Offset.Later)
                    {
                        if(TRACE)
                            LOG.trace("Temporal is offset later, so its after and ref is before!");
                        before.add(refTimeMlTemporalNode);
                    }
                    else
                        equal.add(refTimeMlTemporalNode);
                }
                else if(refStartDate.isAfter(endDate) || refStartDate.isEqual(endDate))
                {
                    if(TRACE)
                        LOG.trace("\tReference temporal " + refTimeMlTemporalNode + " starts on " + refStartDate + " which is after the end date of the event " + endDate);
                    after.add(refTimeMlTemporalNode);
                }
                else if(refEndDate.isBefore(startDate) || refEndDate.isEqual(startDate))
                {
                    if(TRACE)
                        LOG.trace("\tReference temporal " + refTimeMlTemporalNode + " ends on " + refEndDate + " which is before the start date of the event " + startDate);
                    before.add(refTimeMlTemporalNode);
                }
                //either the entire thing is swallowed
                else if((startDate.isEqual(refStartDate) && endDate.isBefore(refEndDate)) //either the ref swallows just the end
                 || (startDate.isAfter(refStartDate) && endDate.isEqual(refEndDate)) //or the ref swallows just the front
                 || (startDate.isAfter(refStartDate) && endDate.isBefore(refEndDate))) //or the ref swallows both
                {
                    if(TRACE)
                        LOG.trace("\tReference temporal " + refTimeMlTemporalNode + " subsumes the event");
                    subsume.add(refTimeMlTemporalNode);
                }
            }

            if(TRACE)
                LOG.trace("\tHere's the tally:\n\tBefores: " + before.size() + "\n\tOverlaps: " + overlap.size()
                            + "\n\tSubsumes: " + subsume.size() + "\n\tAfters: " + after.size());

            //now we check and see what we have...

            //sometimes theres ones thats just equal
            if(!equal.isEmpty())
            {
                //just link it to the first equal one as simultaneous for now
                if(TRACE)
                    LOG.trace("Since this is equal to another timeml temporal i will just set it simultaneous for now.");
                buildTlink(equal.get(0), timeMlTemporalNode, GraphSchema.TemporalRelationship.SIMULTANEOUS);
            }
            //ok, time to subsume
            else if(!subsume.isEmpty())
            {
                if(subsume.size()==1)
                {
                    if(TRACE)
                        LOG.trace("\tThere is only one subsuming event so linking " + timeMlTemporalNode + " to " + subsume.get(0));
                    buildTlink(subsume.get(0), timeMlTemporalNode, GraphSchema.TemporalRelationship.INCLUDES);
                }
                else
                {
                    AnansiNode maxSubsumingNode = null;
                    double bestOverlap = 0; //between 0 and 1

                    double duration = endDate.toEpochSecond(LocalTime.MIDNIGHT, ZoneOffset.UTC) - startDate.toEpochSecond(LocalTime.MIDNIGHT, ZoneOffset.UTC);

                    if(TRACE)
                        LOG.trace("\tThere are multiple subsumes, finding max overlap with event duration over " + startDate + "/" + endDate + " of " + duration);

                    for(AnansiNode subsumingNode:subsume)
                    {
                        LocalDate refStartDate = (LocalDate) subsumingNode.getProperty(GraphSchema.Property.StartDate);
                        LocalDate refEndDate = (LocalDate) subsumingNode.getProperty(GraphSchema.Property.EndDate);

                        double ref = refEndDate.toEpochSecond(LocalTime.MIDNIGHT, ZoneOffset.UTC) - refStartDate.toEpochSecond(LocalTime.MIDNIGHT, ZoneOffset.UTC);

                        if(TRACE)
                            LOG.trace("\t\t" + subsumingNode + " over " + refStartDate + "/" + refEndDate + " has duration" + ref);

                        if(duration==0)
                        {
                            //if the event is a zero-length event then the shortest overlap gets priority using an inverse
                            if((1/ref)>bestOverlap)
                            {
                                maxSubsumingNode = subsumingNode;
                                bestOverlap = 1/ref;
                            }
                        }
                        else if(duration/ref>bestOverlap)
                        {
                            maxSubsumingNode = subsumingNode;
                            bestOverlap = duration/ref;
                        }
                    }
                    if(TRACE)
                        LOG.trace("\tThe max subsuming event to link from " + timeMlTemporalNode + " to "  + maxSubsumingNode + " with an overlap of " + bestOverlap);
                    buildTlink(maxSubsumingNode, timeMlTemporalNode, GraphSchema.TemporalRelationship.INCLUDES);

                }
            }
            else
            {
                //now if its possible to identify a before or after event
                if(before.size()==1)
                {
                    if(TRACE)
                        LOG.trace("\tThere is only one before event so linking " + timeMlTemporalNode + " to " + before.get(0));
                    buildTlink(timeMlTemporalNode, before.get(0), GraphSchema.TemporalRelationship.AFTER);
                }
                else if(before.size()>1)
                {
                    //ok, we'll find the one whos date is closest
                    LocalDate nearestBeforeDate = null;
                    AnansiNode nearestBeforeNode = null;
                    for(AnansiNode beforeNode:before)
                    {
                        LocalDate refEndDate = (LocalDate) beforeNode.getProperty(GraphSchema.Property.EndDate);
                        if(nearestBeforeDate == null || ChronoUnit.DAYS.between(refEndDate, startDate) < ChronoUnit.DAYS.between(nearestBeforeDate, startDate))
                        {
                            nearestBeforeDate = refEndDate;
                            nearestBeforeNode = beforeNode;
                        }
                    }

                    //and now link with that one.
                    buildTlink(timeMlTemporalNode, nearestBeforeNode, GraphSchema.TemporalRelationship.AFTER);
                    if(TRACE)
                        LOG.trace("Closest before date from temporal is " + nearestBeforeDate + " from " + nearestBeforeNode);
                }

                if(after.size()==1)
                {
                    if(TRACE)
                        LOG.trace("\tThere is only one after event so linking " + timeMlTemporalNode + " to " + after.get(0));
                    buildTlink(timeMlTemporalNode, after.get(0), GraphSchema.TemporalRelationship.BEFORE);
                }
                else if(after.size()>1)
                {
                    //ok, we'll find the one whos date is closest
                    LocalDate nearestAfterDate = null;
                    AnansiNode nearestAfterNode = null;
                    for(AnansiNode afterNode:after)
                    {
                        LocalDate refStartDate = (LocalDate) afterNode.getProperty(GraphSchema.Property.StartDate);
                        if(nearestAfterDate == null || ChronoUnit.DAYS.between(endDate, refStartDate) < ChronoUnit.DAYS.between(endDate, nearestAfterDate) )
                        {
                            nearestAfterDate = refStartDate;
                            nearestAfterNode = afterNode;
                        }
                    }

                    //and now link with that one.
                    buildTlink(timeMlTemporalNode, nearestAfterNode, GraphSchema.TemporalRelationship.BEFORE);
                    if(TRACE)
                        LOG.trace("Closest after date from temporal is " + nearestAfterDate + " from " + nearestAfterNode);
                }
            }
        }

        //now clean up duplicates: scan each temporal with a date literal
        //and see if there's another one with the same dates...
        if(TRACE)
            LOG.trace("Looking for duplicate temporals...");
        HashSet<AnansiNode> alreadyProcessedPairs = new HashSet<>();

        for(AnansiNode temporal:graph.getNodes(new Label[]{GraphSchema.NodeType.TimeMLTemporal}))
        {
            //this one's a special case, we dont want it
            if(alreadyProcessedPairs.contains(temporal) || temporal.getText().equals("TREF"))
                continue;

            if(TRACE)
                LOG.trace("Scanning t-links on " + temporal + ":\n" + temporal.getProperties());

            LocalDate startDate = temporal.hasProperty(GraphSchema.Property.StartDate)?(LocalDate) temporal.getProperty(GraphSchema.Property.StartDate):null;
            LocalDate endDate = temporal.hasProperty(GraphSchema.Property.EndDate)?(LocalDate) temporal.getProperty(GraphSchema.Property.EndDate):null;

            if(startDate==null && endDate==null)
            {
                if(TRACE)
                    LOG.trace("\tNo date literals here!");
                continue; //wont have dates.
            }

            for(AnansiNode refTemporal:graph.getNodes(new Label[]{GraphSchema.NodeType.TimeMLTemporal}))
            {
                //this one's a special case, we dont want it
                if(refTemporal.getText().equals("TREF") || refTemporal.equals(temporal))
                    continue;

                LocalDate refStartDate = refTemporal.hasProperty(GraphSchema.Property.StartDate)?(LocalDate) refTemporal.getProperty(GraphSchema.Property.StartDate):null;
                LocalDate refEndDate = refTemporal.hasProperty(GraphSchema.Property.EndDate)?(LocalDate) refTemporal.getProperty(GraphSchema.Property.EndDate):null;

                if((refStartDate!=null && refStartDate.isEqual(startDate)) || (refStartDate==null && startDate==null))
                {
                    if((refEndDate!=null && refEndDate.isEqual(endDate)) || (refEndDate==null && endDate==null))
                    {
                        if(TRACE)
                            LOG.trace("Temporal " + temporal + " and temporal " + refTemporal + " are the same.");

                        //ok, now the question is who's earlier?
                        //note that this is stupid hard if you have the same text
                        //for both

                        alreadyProcessedPairs.add(temporal);
                        alreadyProcessedPairs.add(refTemporal);

                        String timexText = temporal.hasProperty(GraphSchema.Property.value)?temporal.getProperty(GraphSchema.Property.value).toString():"";
                        TemporalExpressions.Offset offset = temporal.hasProperty(GraphSchema.Property.TemporalOffset)?TemporalExpressions.Offset.valueOf(temporal.getProperty(GraphSchema.Property.TemporalOffset).toString()):TemporalExpressions.Offset.Current;

                        String refTimexText = refTemporal.hasProperty(GraphSchema.Property.value)?refTemporal.getProperty(GraphSchema.Property.value).toString():"";
                        TemporalExpressions.Offset refOffset = refTemporal.hasProperty(GraphSchema.Property.TemporalOffset)?TemporalExpressions.Offset.valueOf(refTemporal.getProperty(GraphSchema.Property.TemporalOffset).toString()):TemporalExpressions.Offset.Current;

                        int comparison = offset==refOffset?timexText.compareTo(refTimexText):offset.compareTo(refOffset);

                        if(comparison<0)
                        {
                            if(TRACE)
                                LOG.trace("\tOne is really earlier than the other: " + timexText + " < " + refTimexText);
                            //clean up start=start or end=end related tlinks.
                            refLinks:
                            for(AnansiRelationship refTRel:graph.getRelationships(refTemporal, GraphSchema.RelationshipType.TLINK, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Both, new Label[]{GraphSchema.NodeType.TimeMLTemporal}))
                            {
                                long refOtherNode = refTRel.getOtherNodeId(refTemporal);

                                for(AnansiRelationship tRel:graph.getRelationships(temporal, GraphSchema.RelationshipType.TLINK, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Both, new Label[]{GraphSchema.NodeType.TimeMLTemporal}))
                                {
                                    long otherNode = tRel.getOtherNodeId(temporal);

                                    //if both guys share the same other node we need to delete the less likely one..
                                    if(otherNode == refOtherNode)
                                    {
                                        if(TRACE)
                                            LOG.trace("\tNode " + otherNode + " is attached to both. Getting rid of wrong ones.");
                                        GraphSchema.TemporalRelationship relType = (GraphSchema.TemporalRelationship)tRel.getRelType();
                                        if(tRel.getStartNodeId()==temporal.getId())
                                        {
                                            switch (relType)
                                            {
                                                case BEFORE:
                                                case IBEFORE:
                                                    graph.deleteRelationship(tRel);
                                                    continue refLinks;
                                                case AFTER:
                                                case IAFTER:
                                                    graph.deleteRelationship(refTRel);
                                                    continue refLinks;
                                            }
                                        }
                                        else
                                        {
                                            switch (relType)
                                            {
                                                case AFTER:
                                                case IAFTER:
                                                    graph.deleteRelationship(tRel);
                                                    continue refLinks;
                                                case BEFORE:
                                                case IBEFORE:
                                                    graph.deleteRelationship(refTRel);
                                                    continue refLinks;
                                            }
                                        }
                                    }
                                }
                            }

                            buildTlink(refTemporal, temporal, GraphSchema.TemporalRelationship.AFTER);
                            if(TRACE)
                                LOG.trace("OK tlinked as an AFTER!");
                        }
                        //if comparison = 0 then they're the same miss.
                        else if(comparison==0)
                        {
                            if(TRACE)
                                LOG.trace("\tThese are the same timex text.  I will mark them simultaneous and clean up tlinks.");

                            //if equal then drop the ref's tlinks to shared nodes and set it simultaneous.
                            for(AnansiRelationship refTRel:graph.getRelationships(refTemporal, GraphSchema.RelationshipType.TLINK, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Both, new Label[]{GraphSchema.NodeType.TimeMLTemporal}))
                            {
                                long refOtherNode = refTRel.getStartNodeId()==refTemporal.getId()?refTRel.getEndNodeId():refTRel.getStartNodeId();

                                for(AnansiRelationship tRel:graph.getRelationships(temporal, GraphSchema.RelationshipType.TLINK, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Both, new Label[]{GraphSchema.NodeType.TimeMLTemporal}))
                                {
                                    long otherNode = tRel.getStartNodeId()==temporal.getId()?tRel.getEndNodeId():tRel.getStartNodeId();

                                    //if both guys share the same other node we need to delete the less likely one..
                                    if(otherNode == refOtherNode)
                                    {
                                        if(TRACE)
                                            LOG.trace("\tNode " + otherNode + " is attached to both. Getting rid of second.");
                                            graph.deleteRelationship(refTRel);
                                        break;
                                    }
                                }
                            }

                            buildTlink(refTemporal, temporal, GraphSchema.TemporalRelationship.SIMULTANEOUS);
                        }
                        else
                        {
                            if(TRACE)
                                LOG.trace("\tOne is really earlier than the other: " + timexText + " > " + refTimexText);
                            //clean up start=start or end=end related tlinks.
                            refLinks:
                            for(AnansiRelationship refTRel:graph.getRelationships(refTemporal, GraphSchema.RelationshipType.TLINK, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Both, new Label[]{GraphSchema.NodeType.TimeMLTemporal}))
                            {
                                long refOtherNode = refTRel.getStartNodeId()==refTemporal.getId()?refTRel.getEndNodeId():refTRel.getStartNodeId();

                                for(AnansiRelationship tRel:graph.getRelationships(temporal, GraphSchema.RelationshipType.TLINK, org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction.Both, new Label[]{GraphSchema.NodeType.TimeMLTemporal}))
                                {
                                    long otherNode = tRel.getStartNodeId()==temporal.getId()?tRel.getEndNodeId():tRel.getStartNodeId();

                                    //if both guys share the same other node we need to delete the less likely one..
                                    if(otherNode == refOtherNode)
                                    {
                                        if(TRACE)
                                            LOG.trace("\tNode " + otherNode + " is attached to both. Getting rid of wrong ones.");
                                        GraphSchema.TemporalRelationship relType = (GraphSchema.TemporalRelationship)tRel.getRelType();
                                        if(tRel.getStartNodeId()==temporal.getId())
                                        {
                                            switch (relType)
                                            {
                                                case AFTER:
                                                case IAFTER:
                                                    graph.deleteRelationship(tRel);
                                                    continue refLinks;
                                                case BEFORE:
                                                case IBEFORE:
                                                    graph.deleteRelationship(refTRel);
                                                    continue refLinks;
                                            }
                                        }
                                        else
                                        {
                                            switch (relType)
                                            {
                                                case AFTER:
                                                case IAFTER:
                                                    graph.deleteRelationship(refTRel);
                                                    continue refLinks;
                                                case BEFORE:
                                                case IBEFORE:
                                                    graph.deleteRelationship(tRel);
                                                    continue refLinks;
                                            }
                                        }
                                    }
                                }
                            }

                            buildTlink(refTemporal, temporal, GraphSchema.TemporalRelationship.BEFORE);
                        }

                    }
                }
            }
        }
    }
}
