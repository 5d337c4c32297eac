package org.mitre.anansi.timemlgrapher;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.VerbTime;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.SubordinateRelationship;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.anansi.anansionztoolkit.linguistics.EventAspect.Aspect;
import org.mitre.anansi.anansionztoolkit.linguistics.EventFactive;
import org.mitre.anansi.anansionztoolkit.linguistics.EventFactive.Implicature;
import org.mitre.anansi.anansionztoolkit.linguistics.EventReport.Report;
import org.mitre.anansi.anansionztoolkit.linguistics.EventTemporal.Temporal;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;

public class TimeMlGrapher
{
    private static final Logger LOG = LogManager.getLogger(TimeMlGrapher.class);
    private static final boolean DEBUG = LOG.isDebugEnabled();
    private static final boolean TRACE = LOG.isTraceEnabled();
    
    private OfflineGraph<AnansiNode, AnansiRelationship> graph ;

    private void buildStructuralRelations( )
    {
        if( DEBUG ) LOG.debug( "Building structural TimeML relationships..." ) ;

        ArrayList<AnansiNode> timeMlNodes = graph.getNodes(NodeType.TimeMLEvent) ;
        
        for( AnansiNode timeMlNode : timeMlNodes )
        {
            if( TRACE ) LOG.trace( "Working on links for timeml node " + timeMlNode ) ;

            //handle purpose relationships. Find the underlying event and
            //mark all of its purpose relationships as a modal SLINK to the target event.
            if( graph.hasRelationship(
                    timeMlNode,
                    RelationshipType.InstanceOf,
                    Direction.Outgoing,
                    NodeType.LinguisticSubEvent) )
            {
                AnansiNode eventNode = graph.getNode(graph.getFirstRelationship(
                        timeMlNode,
                        RelationshipType.InstanceOf,
                        Direction.Outgoing,
                        NodeType.LinguisticSubEvent).getEndNodeId()) ;

                for( AnansiRelationship r : graph.getRelationships(
                        eventNode,
                        RelationshipType.EventRelation,
                        Direction.Outgoing) )
                {
                    if( r.getRelType() == SubordinateRelationship.Purpose )
                    {
                        AnansiNode otherEvent = graph.getNode( r.getEndNodeId() ) ;
                        AnansiNode otherTimemlNode = getLeadTimeMlNode( otherEvent ) ;

                        buildSlink(
                                timeMlNode,
                                otherTimemlNode,
                                SubordinateRelationship.Modal) ;
                        
                        if( TRACE ) LOG.trace( "Purpose relationship between " + timeMlNode + " and " + otherTimemlNode );
                    }
                }
                
                //if we have a complement, connect this event to the related event
                if( graph.hasRelationship(
                        eventNode,
                        RelationshipType.EventRelation,
                        Direction.Outgoing ) &&
                    graph.getFirstRelationship(
                            eventNode,
                            RelationshipType.EventRelation,
                            Direction.Outgoing).getRelType() == SubordinateRelationship.Complement )
                {
                    AnansiNode relatedSubEventNode = graph.getNode( graph.getFirstRelationship(
                            eventNode,
                            RelationshipType.EventRelation,
                            Direction.Outgoing).getEndNodeId() );
                    
                    AnansiNode relatedTimeMlNode = graph.getNode(
                            graph.getFirstRelationship(
                                    relatedSubEventNode,
                                    RelationshipType.InstanceOf,
                                    Direction.Incoming).getStartNodeId() );
                    
                    if( TRACE ) LOG.trace( "Found subevent complement pair: " + timeMlNode + " and " + relatedTimeMlNode ) ;
                
                    buildSlink(
                            timeMlNode,
                            relatedTimeMlNode,
                            SubordinateRelationship.Modal);
                }
            }
                
            //handle event antecedents. Just mark all event antecedents as a conditional SLINK.
            if( timeMlNode.hasProperty(Property.EventAntecedent) )
            {
                AnansiNode conditionalEvent = getConditionalEvent( timeMlNode ) ;
                buildSlink(
                        timeMlNode,
                        conditionalEvent,
                        SubordinateRelationship.Conditional) ;
            }

            //handle temporal events. If the event is real, then set it to factive.
            //If it is modal, set it to modal.
            if( timeMlNode.hasProperty( Property.EventTemporal) )
            {
                Temporal temporal = Temporal.valueOf(
                        timeMlNode.getProperty(Property.EventTemporal).toString() ) ;
                
                if( TRACE ) LOG.trace( "\t" + "This event is a " + temporal + " temporal event!" );

                AnansiNode temperedEvent = getTemperedEvent(timeMlNode) ;
                
                if( temperedEvent != null )
                {
                    switch( temporal )
                    {
                        case Modal:
                            if( TRACE ) LOG.trace( "\t" + "The tempered event is modal." );
                            
                            buildSlink(
                                    timeMlNode,
                                    temperedEvent,
                                    SubordinateRelationship.Modal) ;
                            
                            break ;
                            
                        case Real:
                            if( TRACE ) LOG.trace( "\t" + "The tempered event is real." );
                            
                            buildSlink(
                                    timeMlNode,
                                    temperedEvent,
                                    SubordinateRelationship.Factive) ;
                            
                            break ;

                        default:
                            break ;
                    }
                }
            }
            
            //TODO: add condition to set nominal event as modal if event predicate modality is future!

            //if we are a cognitive event, create a cognitive SLINK to the cognized event
            if( timeMlNode.hasProperty( Property.EventCognitive ) )
            {
                if( TRACE ) LOG.trace( "\t" + "This event is a cognitive event." );
                
                AnansiNode cognizedEvent = getCognizedEvent( timeMlNode ) ;                

                buildCognitiveSlink(timeMlNode, cognizedEvent) ;
            }
            
            //if we are a negative action, mark this event as counterfactive to any related event
            Implicature implicature = EventFactive.FindImplicatureFromLemma( timeMlNode.getLemma() ) ;
            
            if( implicature != null )
            {
                if( TRACE ) LOG.trace( "\t" + "This event will produce a " + implicature + " slink to a related event if there is one.");

                AnansiNode affectedEvent = getAffectedEvent( timeMlNode ) ;

                if( affectedEvent != null )
                {
                    switch( implicature )
                    {
                        case Counterfactive:
                            
                            buildSlink(
                                    timeMlNode,
                                    affectedEvent,
                                    SubordinateRelationship.Counterfactive) ;

                            if( TRACE ) LOG.trace( "\t" + "Modal link to intended timeml event " + affectedEvent );
                            
                            break ;
                            
                        default:
                            break ;
                    }
                }
            }
            //intent is mutually exclusive to the negative implicature
            else if( timeMlNode.hasProperty( Property.EventIntent ) )
            {
                AnansiNode intendedTimeMlNode = getIntendedEvent( timeMlNode ) ;
                
                buildIntentionalSlink( timeMlNode, intendedTimeMlNode ) ;
            }

            //if we are a perception event, create an evidential SLINK to the perceived event
            if( timeMlNode.hasProperty( Property.EventPerception ) )
            {
                if( TRACE ) LOG.trace( "\t" + "This is a perception event, does it perceive anything?" );
                
                AnansiNode perceivedTimeMlEvent = getPerceivedEvent( timeMlNode ) ;
                
                if( perceivedTimeMlEvent != null )
                {
                    buildSlink(
                            timeMlNode,
                            perceivedTimeMlEvent,
                            SubordinateRelationship.Evidential) ;

                    if( TRACE ) LOG.trace( "\t" + "Evidential link to perceived timeml event " + perceivedTimeMlEvent );
                }
            }

            //if we are a reporting event, create an evidential or negative evidential 
            //SLINK to the reported event, depending on the report type
            if( timeMlNode.hasProperty( Property.EventReport ) )
            {
                Report report = Report.valueOf( timeMlNode.getProperty( Property.EventReport ).toString() ) ;
                
                if( TRACE ) LOG.trace( "\t" + "This is a reporting event, does it report on anything?" );
                
                AnansiNode reportedTimeMlEvent = getReportedEvent( timeMlNode ) ;
                
                if( reportedTimeMlEvent != null )
                {
                    buildSlink(
                            timeMlNode,
                            reportedTimeMlEvent,
                            report == Report.PositiveReport ?
                                SubordinateRelationship.Evidential :
                                SubordinateRelationship.NegativeEvidential ) ;

                    if( TRACE ) LOG.trace( "\t" + "Evidential link to reported timeml event " + reportedTimeMlEvent );
                }
            }

            //if we are an effective, non-aspectual event, we might take a nominal event as an argument
            if( isEffectiveEvent( timeMlNode ) && !timeMlNode.hasProperty( Property.EventAspect ) )
            {
                if( TRACE ) LOG.trace( "\t" + "Checking for nominal event argument on " + timeMlNode );
                
                AnansiNode linguisticEvent = graph.getNode(
                        graph.getFirstRelationship(
                                timeMlNode, 
                                RelationshipType.ComponentOf,
                                Direction.Outgoing).getEndNodeId() ) ;
                
                if( TRACE ) LOG.trace( "\t\t" + "Linguistic event is " + linguisticEvent );
                
                for( AnansiRelationship rel : graph.getRelationships(linguisticEvent,
                        RelationshipType.SemanticRole, Direction.Incoming, NodeType.LinguisticEvent))
                {
                    AnansiNode nominalEvent = graph.getNode( rel.getStartNodeId() ) ;
                    
                    if( nominalEvent.hasProperty( Property.VerbTime ) &&
                        nominalEvent.getProperty(Property.VerbTime).toString().equals(VerbTime.Nominal.name()))
                    {
                        if( TRACE ) LOG.trace( "\t\t" + "Nominal event argument found: " + nominalEvent );
                        
                        //get the effective timeml event for this nominal event.
                        AnansiNode nominalTimeMlEvent = null ;
                        
                        if( graph.hasRelationship(
                                nominalEvent, 
                                RelationshipType.EventPredicate,
                                Direction.Incoming,
                                NodeType.LinguisticSubEvent ) )
                        {   
                            for( AnansiRelationship r : graph.getRelationships(
                                    nominalEvent,
                                    RelationshipType.EventPredicate,
                                    Direction.Incoming,
                                    NodeType.LinguisticSubEvent ) )
                            {
                                if( r.hasProperty( Property.Effective ) )
                                {
                                    nominalTimeMlEvent = graph.getNode( r.getStartNodeId() ) ;
                                    
				    //found the effective event now break out of r rel loop
                                    break ;
                                }
                            }
                        }
                        else
                        {
                            nominalTimeMlEvent = graph.getNode(
                                    graph.getFirstRelationship(
                                            nominalEvent,
                                            RelationshipType.InstanceOf,
                                            Direction.Incoming,
                                            NodeType.TimeMLEvent).getStartNodeId() ) ;
                        }
                        
                        
                        if( TRACE ) LOG.trace( "\t\t" + "Nominal event timeml event: " + nominalTimeMlEvent );
                        
                        if( !buildIntentionalSlink( timeMlNode, nominalTimeMlEvent ) )
                        {
                            buildSlink( timeMlNode,
                                    nominalTimeMlEvent,
                                    SubordinateRelationship.Factive ) ;
                        }
                        
                        if( TRACE ) LOG.trace( "\t" + "Nominal event " + nominalEvent + " is an argument of " + linguisticEvent +
                                ". Marking a factive." );
                    }
                }
            }
        }
        
        ArrayList<AnansiNode> eventNodes = graph.getNodes( NodeType.LinguisticEvent ) ;

        for( AnansiNode eventNode : eventNodes )
        {
            //handle subordinating relationships. Complements become modal SLINKs.
            for( AnansiRelationship rel : graph.getRelationships(
                    eventNode,
                    RelationshipType.EventRelation,
                    Direction.Outgoing) )
            {
                AnansiNode relatedEventNode = graph.getNode( rel.getEndNodeId() ) ;
                
                if( relatedEventNode == null ) continue ;
                
                Enum<?> relType = rel.getRelType() ;
                
                if( TRACE ) LOG.trace( "\t" + "Found a " + rel.getRelType() + " rel to event " + relatedEventNode );
                
                if( relType instanceof SubordinateRelationship )
                {
                    SubordinateRelationship subordinateRelType = (SubordinateRelationship) relType ;

                    switch( subordinateRelType )
                    {
                        case Complement:

                            AnansiNode sourceNode = getLeadTimeMlNode( eventNode ) ;
                            AnansiNode targetNode = getLeadTimeMlNode( relatedEventNode ) ;
                            
                            buildSlink( sourceNode, targetNode, SubordinateRelationship.Modal ) ;
                            
                            if( TRACE ) LOG.trace( "Built a modal slink for complement rel between " +
                               sourceNode + " and " + targetNode);
                            
                            break ;

                        default:
                            break ;
                    }
                }
            }
        }
    }
    
    private void buildAspectualLinks( )
    {
        if( DEBUG ) LOG.debug( "Building aspectual links..." ) ;

        ArrayList<AnansiNode> timeMlNodes = graph.getNodes( NodeType.TimeMLEvent ) ;
        
        for( AnansiNode timeMlNode : timeMlNodes )
        {
            if( TRACE ) LOG.trace( "Checking on timeml event " + timeMlNode );

            //create alinks for any aspectual assignments
            if( timeMlNode.hasProperty( Property.EventAspect ) )
            {
                if( TRACE ) LOG.trace( "\t" + "This is an aspectual event, does it affect anything?" );
                
                AnansiNode aspectedTimeMlEvent = getAspectedEvent( timeMlNode ) ;
                
                if( aspectedTimeMlEvent != null )
                {
                    Aspect aspect = Aspect.valueOf( timeMlNode.getProperty( Property.EventAspect ).toString() ) ;

                    buildAlink(
                            timeMlNode,
                            aspectedTimeMlEvent,
                            aspect ) ;

                    if( TRACE ) LOG.trace( "\t" + "Aspectual " + aspect + " link to aspected timeml event " + aspectedTimeMlEvent );
                }
            }
        }
        
        //check for nominal events
        for( AnansiNode timeMlNode : graph.getNodes( NodeType.TimeMLEvent ) )
        {
            if( isEffectiveEvent( timeMlNode ) && timeMlNode.hasProperty( Property.EventAspect ) )
            {
                if( TRACE ) LOG.trace( "\t" + "Checking for nominal event argument on " + timeMlNode );
                
                AnansiNode linguisticEvent = graph.getNode(
                        graph.getFirstRelationship(
                                timeMlNode, 
                                RelationshipType.ComponentOf,
                                Direction.Outgoing).getEndNodeId() ) ;
                
                if( TRACE ) LOG.trace( "\t\t" + "Linguistic event is " + linguisticEvent );
                
                for( AnansiRelationship rel : graph.getRelationships(linguisticEvent,
                        RelationshipType.SemanticRole, Direction.Incoming, NodeType.LinguisticEvent))
                {
                    AnansiNode nominalEvent = graph.getNode( rel.getStartNodeId() ) ;
                    
                    if( nominalEvent.hasProperty( Property.VerbTime ) &&
                        nominalEvent.getProperty(Property.VerbTime).toString().equals(VerbTime.Nominal.name()))
                    {
                        if( TRACE ) LOG.trace( "\t\t" + "Nominal event argument found: " + nominalEvent );
                        
                        //get the effective timeml event for this nominal event.
                        AnansiNode nominalTimeMlEvent = null ;
                        
                        if( graph.hasRelationship(
                                nominalEvent, 
                                RelationshipType.EventPredicate,
                                Direction.Incoming,
                                NodeType.LinguisticSubEvent ) )
                        {   
                            for( AnansiRelationship r : graph.getRelationships(
                                    nominalEvent,
                                    RelationshipType.EventPredicate,
                                    Direction.Incoming,
                                    NodeType.LinguisticSubEvent ) )
                            {
                                if( r.hasProperty( Property.Effective ) )
                                {
                                    nominalTimeMlEvent = graph.getNode( r.getStartNodeId() ) ;
                                    
				    //found the effective event now break out of r rel loop
                                    break ;
                                }
                            }
                        }
                        else
                        {
                            nominalTimeMlEvent = graph.getNode(
                                    graph.getFirstRelationship(
                                            nominalEvent,
                                            RelationshipType.InstanceOf,
                                            Direction.Incoming,
                                            NodeType.TimeMLEvent).getStartNodeId() ) ;
                        }
                        
                        if( TRACE ) LOG.trace( "\t\t" + "Nominal event timeml event: " + nominalTimeMlEvent );
                        
                        Aspect aspect = Aspect.valueOf(
                                timeMlNode.getProperty( Property.EventAspect ).toString() ) ;
                        
                        buildAlink(timeMlNode, nominalTimeMlEvent, aspect);
                        
                        if( TRACE ) LOG.trace( "\t" + "Nominal event " + nominalEvent + " is an argument of " + linguisticEvent +
                                ". Marking a factive." );
                    }
                }
            }
        }
        
        ArrayList<AnansiNode> eventNodes = graph.getNodes( NodeType.LinguisticEvent ) ;

        for( AnansiNode eventNode : eventNodes )
        {
            if( TRACE ) LOG.trace( "Checking " + eventNode + " for aspectual links..." ) ;            
            
            //aspectual event relations become ALINKs between the lead timeml events
            for( AnansiRelationship rel : graph.getRelationships(
                    eventNode,
                    RelationshipType.EventRelation,
                    Direction.Outgoing) )
            {
                AnansiNode relatedEventNode = graph.getNode( rel.getEndNodeId() ) ;
                
                Enum<?> relType = rel.getRelType() ;
                
                if( TRACE ) LOG.trace( "\t" + "Found a " + relType + " rel to event " + relatedEventNode );
                
                if( relType instanceof Aspect )
                {
                    Aspect aspectualRelType = (Aspect) relType ;
                    
                    buildAlink(
                            getLeadTimeMlNode( eventNode ),
                            getLeadTimeMlNode( relatedEventNode ),
                            aspectualRelType) ;
                }
            }
        }
    }

}
