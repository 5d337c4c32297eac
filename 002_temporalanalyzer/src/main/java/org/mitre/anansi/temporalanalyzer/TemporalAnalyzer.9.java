package org.mitre.anansi.temporalanalyzer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;

/**
 * Analyzes all events in a document and resolves issues of event start
 * and end dates, and relationships between events.
 */
public class TemporalAnalyzer {
    private static final Logger LOG = LogManager.getLogger(TemporalAnalyzer.class);
    private static final boolean TRACE = LOG.isTraceEnabled();
    private OfflineGraph<AnansiNode, AnansiRelationship> graph;
    private final Map<Long,LocalDate> documentDates = new HashMap<>();
    private final ArrayList<Map<String, Object>> eventTemporalPropertiesCollection = new ArrayList<>();
    private final ArrayList<Long> eventsStartingAtPresent = new ArrayList<>();
    private final Map<Long,LocalDate>eventStartDates = new HashMap<>();
    private final Map<Long, Pair<LocalDate,String>> eventStartAndDurations = new HashMap<>();
    private final ArrayList<Pair<Pair<Long,Long>,GraphSchema.TemporalRelationship>> eventRelations = new ArrayList<>();  

    private final ArrayList<Pair<Long,Long>> synchronizedStartDates = new ArrayList<>();
    private final ArrayList<Pair<Long,Long>> synchronizedEndStartDates = new ArrayList<>();
    private final Map<Enum, Object> properties = new HashMap<>();

    
    /**
     * Makes document temporal relationships
     * Determines the document tlink of each event given the event verb time.
     * Reported past-tense events get an "IBEFORE" document tlink.
     * Distant past events are additionally related by "BEFORE" to the recent past events
     * in the same sentence.
     */
    private void makeEventLinksToDocumentTemporal()
    {
        for(var eventTemporalProperties : eventTemporalPropertiesCollection)
        {
            var eventNodeId = ((Long)eventTemporalProperties.get("eventNodeId")).longValue();
            
            if (!eventTemporalProperties.containsKey(GraphSchema.Property.VerbTime.name())) continue;     //  if no verb time, then you need no document tlink.
            
            var verbTime = Annotations.VerbTime.valueOf(eventTemporalProperties.get(GraphSchema.Property.VerbTime.name()).toString());
            var eventType = eventTemporalProperties.containsKey(GraphSchema.Property.EventType.name()) ? eventTemporalProperties.get(GraphSchema.Property.EventType.name()).toString() : null;
            
            if (eventType != null)
            {
                if (eventType.equals(GraphSchema.EventType.Report.name()))                             //  handle special case of reported past-tense events.
                {
                    if (verbTime == Annotations.VerbTime.Past)
                    {
                        if (TRACE) LOG.trace("Event node "+eventNodeId+" is a " + "Past Report, setting its document TLink to "+GraphSchema.TemporalRelationship.IBEFORE);
                        continue;
                    }
                }
            }

            //  default cases
            switch(verbTime)
            {
            case DistantPast : 
                if (TRACE) LOG.trace("Event node "+eventNodeId+" is distant past so document tlink is "+GraphSchema.TemporalRelationship.BEFORE);

                //  Also, find all recent past events in the same sentence as the current event.  They will relate to this event by "BEFORE".
                final long currentSentenceBegin = eventTemporalProperties.get("sentenceBegin") instanceof Long ? ((Long)eventTemporalProperties.get("sentenceBegin")).longValue() : ((Integer)eventTemporalProperties.get("sentenceBegin")).intValue();
                for (var properties : eventTemporalPropertiesCollection)
                {
                    final var eventNode2Id = ((Long)properties.get("eventNodeId")).longValue();
                    final var thisSentenceBegin = properties.get("sentenceBegin") instanceof Long ? ((Long)properties.get("sentenceBegin")).longValue() : ((Integer)properties.get("sentenceBegin")).intValue();
                    if (thisSentenceBegin != currentSentenceBegin) continue;
                    if (!properties.containsKey(GraphSchema.Property.VerbTime.name())) continue;
                    if (!properties.get(GraphSchema.Property.VerbTime.name()).toString().equals(Annotations.VerbTime.RecentPast.name())) continue;
                    if (TRACE) LOG.trace("Event node "+eventNode2Id+" is in the same sentence as event node "+eventNodeId+" and is "+Annotations.VerbTime.RecentPast+", so creating event rel of "+GraphSchema.TemporalRelationship.BEFORE);
                    eventRelations.add(new Pair(new Pair(eventNodeId,eventNode2Id),GraphSchema.TemporalRelationship.BEFORE));
                }
                break;
            case Future:
                if (TRACE) LOG.trace("Event node "+eventNodeId+" is "+Annotations.VerbTime.Future+" so marking document tlink as "+GraphSchema.TemporalRelationship.AFTER);
                break;
            default:
                break;            
            }
        }
    }
    
    private void makeIntrasententialRelations(Map<String,Object>eventTemporalProperties)
    {
        if (TRACE) LOG.trace("Working with eventTemporalProperties map "+eventTemporalProperties);
        if(!eventTemporalProperties.containsKey("relatedEvent"))
        {
            return;
        }
        
        final ArrayList<Pair<Long,String>> compounds = (ArrayList<Pair<Long,String>>)eventTemporalProperties.get("relatedEvent");
        
        for(var map : compounds)
        {
            final long event1Id = ((Long)eventTemporalProperties.get("eventNodeId") ).longValue();
            final long event2Id = ((Long)map.getFirst()).longValue();
            final var event2 = (AnansiNode) graph.getNode(event2Id);

            if (TRACE) LOG.trace("event 2 is "+event2); 

            if (event2.hasProperty(GraphSchema.Property.VerbTime)) LOG.trace("Verb time is "+event2.getProperty(GraphSchema.Property.VerbTime));
            if (event2.hasProperty(GraphSchema.Property.VerbTime))
            {
                if (event2.getProperty(GraphSchema.Property.VerbTime).toString().equals(Annotations.VerbTime.Nominal.name()))
                {
                    //too bad, we're not going with nominal links yet.
                    continue;
                }
            }
            
            var compoundBreak = (String)map.getSecond();
            compoundBreak = compoundBreak.replace(Annotations.DependencyRelation.advcl+"_","");
            compoundBreak = compoundBreak.replace(Annotations.DependencyRelation.nmod+"_","");
            compoundBreak = compoundBreak.replace(Annotations.DependencyRelation.conj+"_","");
            compoundBreak = compoundBreak.replace(Annotations.DependencyRelation.acl_relcl+"_","");
            compoundBreak = compoundBreak.replace(Annotations.DependencyRelation.obl+"_","");
            
            if (TRACE) LOG.trace("Compound break of \""+compoundBreak+"\" between node "+event1Id+" and  node "+event2Id);
            
            switch(compoundBreak)
            {
            case "after" : 
            case "following" : 
            case "because" : 
                eventRelations.add(new Pair(new Pair(event1Id,event2Id),GraphSchema.TemporalRelationship.AFTER));
                if (TRACE) LOG.trace("Setting Event node "+event1Id+" as relating to event node "+event2Id+" with "+GraphSchema.TemporalRelationship.AFTER);
                break;
            case "when" :
            case "throughout" :
            case "but" :
            case "or" :
                eventRelations.add(new Pair(new Pair(event1Id,event2Id),GraphSchema.TemporalRelationship.SIMULTANEOUS));
                if (TRACE) LOG.trace("Setting Event node "+event1Id+" as relating to event node "+event2Id+" with "+GraphSchema.TemporalRelationship.SIMULTANEOUS);
                break;
            case "during" :
            case "while" :
            case "as" :
                eventRelations.add(new Pair(new Pair(event1Id,event2Id),GraphSchema.TemporalRelationship.IS_INCLUDED));
                if (TRACE) LOG.trace("Setting Event node "+event1Id+" as relating to event node "+event2Id+" with "+GraphSchema.TemporalRelationship.IS_INCLUDED);
                break;
            case "before" :
            case "prior_to" :
                eventRelations.add(new Pair(new Pair(event1Id,event2Id),GraphSchema.TemporalRelationship.BEFORE));
                if (TRACE) LOG.trace("Setting Event node "+event1Id+" as relating to event node "+event2Id+" with "+GraphSchema.TemporalRelationship.BEFORE);
                break;
            case "and" :
                //  unless the verb time of the first node is nominal, this is a link back
                if (eventTemporalProperties.containsKey(GraphSchema.Property.VerbTime.name()))
                {
                    if (eventTemporalProperties.get(GraphSchema.Property.VerbTime.name()).toString().equals(Annotations.VerbTime.Nominal.name())) continue;
                }
                //  else, go ahead and assign 'AFTER'
                eventRelations.add(new Pair(new Pair(event2Id,event1Id),GraphSchema.TemporalRelationship.AFTER));
                if (TRACE) LOG.trace("Setting Event node "+event2Id+" as relating to event node "+event1Id+" with "+GraphSchema.TemporalRelationship.AFTER);
                break;
            case "until" :
                eventRelations.add(new Pair(new Pair(event1Id,event2Id),GraphSchema.TemporalRelationship.ENDED_BY));
                if (TRACE) LOG.trace("Setting Event node "+event1Id+" as relating to event node "+event2Id+" with "+GraphSchema.TemporalRelationship.ENDED_BY);
                break;
            case "since" : 
            case "upon" : 
                eventRelations.add(new Pair(new Pair(event1Id,event2Id),GraphSchema.TemporalRelationship.BEGINS));
                if (TRACE) LOG.trace("Setting Event node "+event1Id+" as relating to event node "+event2Id+" with "+GraphSchema.TemporalRelationship.BEGINS);
                break;
            default:
                break;
            }
        }
    }
    

    /**
     * find eventNode preceeding the eventNode in argument
     *
     * The below logic tries to find the NEAREST preceeding event within the same sentence,
     * or the last event of the preceding sentence if there is no other preceding event
     * in the same sentence.
     * @param eventTemporalProperties properties of the event to link from
     * @return properties of the linked event, or null if none was found
     */
    private Map<String,Object> findLinkedEvent(Map<String,Object> eventTemporalProperties)
    {        
        final long sentenceBegin = eventTemporalProperties.get("sentenceBegin") instanceof Long ? ((Long)eventTemporalProperties.get("sentenceBegin")).longValue() : ((Integer)eventTemporalProperties.get("sentenceBegin")).intValue();
        final long eventBegin = eventTemporalProperties.get("eventBegin") instanceof Long ? ((Long)eventTemporalProperties.get("eventBegin")).longValue() : ((Integer)eventTemporalProperties.get("eventBegin")).intValue();
        
        long nearestEventBegin = -1;
        long nearestEventNodeId = -1;
        Map<String,Object> nearestEventMap = null;

        for (var properties : eventTemporalPropertiesCollection)
        {
            final long thisSentenceBegin = properties.get("sentenceBegin") instanceof Long ? ((Long)properties.get("sentenceBegin")).longValue() : ((Integer)properties.get("sentenceBegin")).intValue();

            if (thisSentenceBegin != sentenceBegin) continue;
            
            final long thisEventBegin = properties.get("eventBegin") instanceof Long ? ((Long)properties.get("eventBegin")).longValue() : ((Integer)properties.get("eventBegin")).intValue();
            
            if (thisEventBegin >= eventBegin) continue;    //  if the event doesn't appear before the event being considered, skip it.

            if (!properties.containsKey("tId")) continue;

            nearestEventBegin = Long.max(nearestEventBegin,thisEventBegin);

            if (nearestEventBegin == thisEventBegin)
            {
                nearestEventNodeId = ((Long)properties.get("eventNodeId")).longValue();
                nearestEventMap = properties;
            }
        }
        
        if (nearestEventNodeId != -1) return nearestEventMap;    //  in THEORY, there should always be an event found within the sentence of the event in question
        
        //  nothing found?  climb up a level of event structure!
        long previousSentenceBegin = -1;
        for (var properties : eventTemporalPropertiesCollection)
        {
            final var thisSentenceBegin = properties.get("sentenceBegin") instanceof Long ? ((Long)properties.get("sentenceBegin")).longValue() : ((Integer)properties.get("sentenceBegin")).intValue();
            if (thisSentenceBegin >= sentenceBegin) continue;
            previousSentenceBegin = Long.max(previousSentenceBegin, thisSentenceBegin);
        }
        
        if (previousSentenceBegin == -1) return nearestEventMap;    //  doesn't make sense.  Abort.

        //  operate on the previous sentence.
        for (var properties : eventTemporalPropertiesCollection)
        {
            if (!properties.containsKey("tId")) continue;
            
            final var thisSentenceBegin = properties.get("sentenceBegin") instanceof Long ? ((Long)properties.get("sentenceBegin")).longValue() : ((Integer)properties.get("sentenceBegin")).intValue();
            if (thisSentenceBegin != previousSentenceBegin) continue;                
            final long thisEventBegin = properties.get("eventBegin") instanceof Long ? ((Long)properties.get("eventBegin")).longValue() : ((Integer)properties.get("eventBegin")).intValue();
            nearestEventBegin = Long.max(nearestEventBegin, thisEventBegin);
            if (nearestEventBegin == thisEventBegin)
            {
                nearestEventNodeId = ((Long)properties.get("eventNodeId")).longValue();
                nearestEventMap = properties;
            }
        }

        //what happens if non present in preceding seentence?  abort!
        return nearestEventMap;
    }
    
    

    /**
     * find eventNode preceeding the eventNode in argument, considering only events
     * whose normalized NER is anchored to a year (begins with "19" or "20")
     *
     * The below logic tries to find the NEAREST preceeding event within the same sentence,
     * or the last event of the preceding sentence if there is no other preceding event
     * in the same sentence.
     * @param eventTemporalProperties properties of the event to link from
     * @return properties of the linked event, or null if none was found
     */
    //  TODO this duplicates the above method.  need to combine this logic and ALSO
    //  perform a date range comparison to make sure the time period does not intersect!
    private Map<String,Object> findLinkedEventWithYear(Map<String,Object> eventTemporalProperties)
    {  
        final long sentenceBegin = ((Long)eventTemporalProperties.get("sentenceBegin")).longValue() ;
        final long eventBegin = ((Long)eventTemporalProperties.get("eventBegin")).longValue();

        if (TRACE) LOG.trace("Looking for event preceeding character index "+eventBegin+" which is in sentence beginning at "+sentenceBegin);

        long nearestEventBegin = -1;
        long nearestEventNodeId = -1;
        Map<String,Object> nearestEventMap = null;

        for (var properties : eventTemporalPropertiesCollection)
        {
            final long thisSentenceBegin = ((Long)properties.get("sentenceBegin")).longValue();

            if (thisSentenceBegin != sentenceBegin) continue;
            
            final long thisEventBegin = ((Long)properties.get("eventBegin")).longValue();
            
            if (thisEventBegin >= eventBegin) continue;    //  if the event doesn't appear before the event being considered, skip it.

            if (!properties.containsKey("tId")) continue;

            if (!properties.containsKey(GraphSchema.Property.NormalizedNER.name())) continue;

            String normalizedNer = properties.get(GraphSchema.Property.NormalizedNER.name()).toString();

            if (TRACE) LOG.trace("\tHere's an event "+normalizedNer+" that begins at "+thisEventBegin+" as opposed to ref event "+eventBegin);
            
            if (normalizedNer.startsWith("19") || normalizedNer.startsWith("20"))
            {
                nearestEventBegin = Long.max(nearestEventBegin,thisEventBegin);
            }
            else
            {
                if (TRACE) LOG.trace("\tNot a year-anchored NER!");
                continue;
            }

            if (nearestEventBegin == thisEventBegin)
            {
                nearestEventNodeId = ((Long)properties.get("eventNodeId")).longValue();
                nearestEventMap = properties;
            }
        }
    
        if (TRACE) LOG.trace("In current sentence, nearest preceeding event was: "+nearestEventNodeId);
        
        if (nearestEventNodeId != -1) return nearestEventMap;    //  in THEORY, there should always be an event found within the sentence of the event in question
        
        //  nothing found?  climb up a level of event structure!
        long previousSentenceBegin = -1;
        
        if (TRACE) LOG.trace("Looking for a preceeding sentence!");
        
        for (var properties : eventTemporalPropertiesCollection)
        {
            final var thisSentenceBegin = ((Long)properties.get("sentenceBegin")).longValue();
            if (thisSentenceBegin >= sentenceBegin) continue;
            previousSentenceBegin = Long.max(previousSentenceBegin, thisSentenceBegin);
        }
        
        if (TRACE) LOG.trace("\tPreceding sentence begins at "+previousSentenceBegin);
        
        if (previousSentenceBegin == -1) return nearestEventMap;    //  doesn't make sense.  Abort.

        //  operate on the previous sentence.
        for (var properties : eventTemporalPropertiesCollection)
        {
            if (!properties.containsKey("tId")) continue;
            
            if (!properties.containsKey(GraphSchema.Property.NormalizedNER.name())) continue;

            String normalizedNer = properties.get(GraphSchema.Property.NormalizedNER.name()).toString();
            
            if (normalizedNer.startsWith("19") || normalizedNer.startsWith("20"))
            {
                if (TRACE) LOG.trace("\tHow about event with normalized ner "+normalizedNer);
            }
            else
            {
                continue;
            }
            
            final var thisSentenceBegin = ((Long)properties.get("sentenceBegin")).longValue();
            if (thisSentenceBegin != previousSentenceBegin) continue;                
            final long thisEventBegin = ((Long)properties.get("eventBegin")).longValue();
            nearestEventBegin = Long.max(nearestEventBegin, thisEventBegin);
            if (nearestEventBegin == thisEventBegin)
            {
                nearestEventMap = properties;
            }
        }
        if (TRACE) LOG.trace("Found nearest event "+nearestEventBegin);
        //what happens if non present in preceding seentence?  abort!
        return nearestEventMap;
    }
    

    /**
     * Makes relations between events in the same sentence.
     */
    private void makeRelationsBetweenEvents()
    {
        for(var eventTemporalProperties : eventTemporalPropertiesCollection)
        {
            makeIntrasententialRelations(eventTemporalProperties);
        }        
    }
    
    /**
     * Given an event node identifier, build a string representing the event's
     * start date.
     * @param eventNodeId the event node identifier
     * @return Canonical START date for the event node, or null if none is known
     */
    private String getEventStartDate(long eventNodeId)
    {
        String startDate = eventStartDates.containsKey(eventNodeId) ? eventStartDates.get(eventNodeId).toString() :
                         eventStartAndDurations.containsKey(eventNodeId) ? eventStartAndDurations.get(eventNodeId).getFirst().toString() :
                         eventsStartingAtPresent.contains(eventNodeId) && documentDates.containsKey(eventNodeId) && documentDates.get(eventNodeId) != null ? documentDates.get(eventNodeId).toString() : null;

        if (startDate == null)
        {
            //  okay, how about if our event node Id has its start synchronized to another event's start?
            for (var nodeIds : synchronizedStartDates)
            {
                if (nodeIds.getSecond().longValue() == eventNodeId) 
                {
                    startDate = getEventStartDate(nodeIds.getFirst().longValue());
                    break;
                }
            }
        }
        
        if (startDate == null)
        {
            //  okay, how about if our event node Id has its start synchronized to another event's END?
            for (var nodeIds : synchronizedEndStartDates)
            {
                if (nodeIds.getSecond().longValue() == eventNodeId) 
                {
                    startDate = getEventEndDate(nodeIds.getFirst().longValue());
                    break;
                }
            }
        }

        return startDate;
    }
    
}
