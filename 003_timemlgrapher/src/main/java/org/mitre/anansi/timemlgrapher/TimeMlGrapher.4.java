package org.mitre.anansi.timemlgrapher;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.neo4j.graphdb.Label;

public class TimeMlGrapher {
    private static final Logger LOG = LogManager.getLogger( TimeMlGrapher.class );
    private static final boolean DEBUG = LOG.isDebugEnabled();
    private static final boolean TRACE = LOG.isTraceEnabled();

    private OfflineGraph<AnansiNode, AnansiRelationship> graph;

    private void initializeTimeMlGraph() {
        if( DEBUG ) {
            LOG.debug( "Initializing timeml graph..." );
        }

        AnansiNode documentObject = graph.getNodes( GraphSchema.NodeType.DataSource ).get( 0 );
        AnansiNode documentDate = graph.getNode( graph.getFirstRelationship( documentObject, GraphSchema.RelationshipType.OccursOn, Direction.Outgoing ).getEndNodeId() );
        LocalDate documentCreationDate = ( LocalDate ) documentDate.getProperty( GraphSchema.Property.NormalizedNER );
        Map<Enum, Object> properties = new HashMap<>();
        properties.put( GraphSchema.Property.eventId, "TREF" );
        properties.put( GraphSchema.Property.Text, "TREF" );
        properties.put( GraphSchema.Property.Lemma, "TREF" );
        properties.put( GraphSchema.Property.StartDate, documentCreationDate );
        properties.put( GraphSchema.Property.EndDate, documentCreationDate.plusDays( 1 ) );
        properties.put( GraphSchema.Property.type, "DATE" );
        properties.put( GraphSchema.Property.value, documentCreationDate.getYear() + "-" + documentCreationDate.getMonthValue() + "-" + documentCreationDate.getDayOfMonth() );
        long trefNodeId = graph.createNode( new Label[]{ GraphSchema.NodeType.TimeMLTemporal }, properties );
        AnansiNode trefNode = graph.getNode( trefNodeId );
        graph.createRelationship( trefNode, GraphSchema.RelationshipType.References, documentDate );
        if( TRACE ) {
            LOG.trace( "Created TREF timeml node for document authoring date " + documentCreationDate );
        }

        ArrayList<AnansiNode> events = graph.getNodes( GraphSchema.NodeType.LinguisticEvent );
        Collections.sort( events );
        for( AnansiNode event : events ) {
            int instances = 1;
            boolean isDuration = false;
            if( TRACE ) {
                LOG.trace( "Working on linguistic event " + event + "..." );
            }
            ArrayList<AnansiRelationship> occursOnRels = graph.getRelationships( event, GraphSchema.RelationshipType.OccursOn, Direction.Outgoing );
            boolean isSpan = false;
            if( occursOnRels.size() == 1 ) {
                if( TRACE ) {
                    LOG.trace( "\tThis event has a single OccursOn, so that temporal will set the context." );
                }
            } else {
                if( occursOnRels.size() > 1 ) {
                    if( TRACE ) {
                        LOG.trace( "\tThis event has multiple OccursOns.  Need to see if its a span or individual occurrences." );
                    }
                    boolean hasBegin = false;
                    boolean hasEnd = false;
                    for( AnansiRelationship occursOnRel : occursOnRels ) {
                        if( occursOnRel.getRelType() == GraphSchema.TemporalRelationship.BEGUN_BY || occursOnRel.getRelType() == GraphSchema.TemporalRelationship.BEGINS ) {
                            if( TRACE ) {
                                LOG.trace( "\t\tIt has a beginning occurs on." );
                            }
                            hasBegin = true;
                        } else if ( occursOnRel.getRelType() == GraphSchema.TemporalRelationship.ENDED_BY || occursOnRel.getRelType() == GraphSchema.TemporalRelationship.ENDS ) {
                            if( TRACE ) {
                                LOG.trace( "\t\tIt has an ending occurs on." );
                            }
                            hasEnd = true;
                        }
                    }
                    if( hasBegin && hasEnd ) {
                        if( TRACE ) {
                            LOG.trace( "\t\tYes, this is a span." );
                        }
                        isSpan = true;
                    }
                }
            }
            for( AnansiRelationship rel : occursOnRels ) {
                AnansiNode temporal = graph.getNode( rel.getEndNodeId() );
                if( graph.hasRelationship( temporal, GraphSchema.RelationshipType.OccursOn, Direction.Incoming, GraphSchema.NodeType.DataSource ) ) {
                    continue;
                }
                if( TRACE ) {
                    LOG.trace( "\tThis event has an occurs on: " + temporal );
                }
                switch( temporal.getNamedEntity() ) {
                    case SET:
                        if( TRACE ) {
                            LOG.trace( "\t\tThis is part of a set: " + temporal );
                        }
                        if( temporal.hasProperty( GraphSchema.Property.NormalizedNER ) ) {
                            try {
                                instances =  (int) Double.valueOf( temporal.getProperty( GraphSchema.Property.NormalizedNER ).toString().replace( "P", "" ).replace( "X", "" ) ).doubleValue();
                                if( TRACE ) {
                                    LOG.trace( "OK there are " + instances + " instances in this set!" );
                                }
                            } catch( Exception e ) {
                                LOG.warn( "Couldn't parse out number of instances from " + temporal.getProperty( GraphSchema.Property.NormalizedNER ) );
                            }
                        }
                        break;
                    case DURATION:
                        isDuration = true;
                        if( TRACE ) {
                            LOG.trace( "\t\tThis is a duration!" );
                        }
                        break;
                    default:
                        break;
                }
                properties.clear();
                if( temporal.hasProperty( GraphSchema.Property.TemporalOffset ) ) {
                    properties.put( GraphSchema.Property.TemporalOffset, temporal.getProperty( GraphSchema.Property.TemporalOffset ) );
                }
                if( temporal.hasProperty( GraphSchema.Property.NamedEntity ) ) {
                    properties.put( GraphSchema.Property.type, temporal.getProperty( GraphSchema.Property.NamedEntity ) );
                }
                if( temporal.hasProperty( GraphSchema.Property.NormalizedNER ) ) {
                    properties.put( GraphSchema.Property.value, temporal.getProperty( GraphSchema.Property.NormalizedNER ) );
                }
                //a set value of the form P...X gets no dates, but its temporal is still created
                if( !properties.containsKey( GraphSchema.Property.value ) || !properties.get( GraphSchema.Property.value ).toString().startsWith( "P" ) || !properties.get( GraphSchema.Property.value ).toString().endsWith( "X" ) ) {
                    LocalDate startDate = event.hasProperty( GraphSchema.Property.StartDate ) ? ( LocalDate ) event.getProperty( GraphSchema.Property.StartDate ) : null;
                    LocalDate endDate = event.hasProperty( GraphSchema.Property.EndDate ) ? ( LocalDate ) event.getProperty( GraphSchema.Property.EndDate ) : null;
                    if( startDate != null && endDate != null ) {
                        properties.put( GraphSchema.Property.StartDate, startDate );
                        properties.put( GraphSchema.Property.EndDate, endDate );
                    }
                    if( startDate != null && endDate == null ) {
                        properties.put( GraphSchema.Property.StartDate, startDate );
                        switch( temporal.getProperty( GraphSchema.Property.NormalizedNER ).toString().length() ) {
                            case 4 :
                                properties.put( GraphSchema.Property.EndDate, startDate.plusYears( 1 ) );
                                break;
                            case 7 :
                                properties.put( GraphSchema.Property.EndDate, startDate.plusMonths( 1 ) );
                                break;
                            case 9 :
                                properties.put( GraphSchema.Property.EndDate, startDate.plusDays( 1 ) );
                                break;
                            default :
                                properties.put( GraphSchema.Property.EndDate, startDate.plusDays( 1 ) );
                                break;
                        }
                    }
                    if( startDate == null && endDate != null ) {
                        properties.put( GraphSchema.Property.StartDate, endDate.minusDays( 1 ) );
                        properties.put( GraphSchema.Property.EndDate, endDate );
                    }
                    if( isSpan ) {
                        if( TRACE ) {
                            LOG.trace( "\t\tThis is a spanned temporal, so we should reduce it from the full span to just the boundary date." );
                        }
                        if( rel.getRelType() == GraphSchema.TemporalRelationship.BEGINS || rel.getRelType() == GraphSchema.TemporalRelationship.BEGUN_BY ) {
                            switch( temporal.getProperty( GraphSchema.Property.NormalizedNER ).toString().length() ) {
                                case 4 :
                                    properties.put( GraphSchema.Property.EndDate, startDate.plusYears( 1 ) );
                                    break;
                                case 7 :
                                    properties.put( GraphSchema.Property.EndDate, startDate.plusMonths( 1 ) );
                                    break;
                                case 9 :
                                    properties.put( GraphSchema.Property.EndDate, startDate.plusDays( 1 ) );
                                    break;
                                default :
                                    properties.put( GraphSchema.Property.EndDate, startDate.plusDays( 1 ) );
                                    break;
                            }
                        } else {
                            properties.put( GraphSchema.Property.StartDate, endDate );
                            switch( temporal.getProperty( GraphSchema.Property.NormalizedNER ).toString().length() ) {
                                case 4 :
                                    properties.put( GraphSchema.Property.EndDate, startDate.plusYears( 1 ) );
                                    break;
                                case 7 :
                                    properties.put( GraphSchema.Property.EndDate, startDate.plusMonths( 1 ) );
                                    break;
                                case 9 :
                                    properties.put( GraphSchema.Property.EndDate, startDate.plusDays( 1 ) );
                                    break;
                                default :
                                    properties.put( GraphSchema.Property.EndDate, startDate.plusDays( 1 ) );
                                    break;
                            }
                        }
                    } else {
                        if( TRACE ) {
                            LOG.trace( "\t\tThis was not a span, so this is an individual date, let's set it correctly." );
                        }
                        try {
                            LocalDate date = LocalDate.parse( temporal.getProperty( GraphSchema.Property.NormalizedNER ).toString() );
                            properties.put( GraphSchema.Property.StartDate, date );
                            switch( temporal.getProperty( GraphSchema.Property.NormalizedNER ).toString().length() ) {
                                case 4 :
                                    properties.put( GraphSchema.Property.EndDate, date.plusYears( 1 ) );
                                    break;
                                case 7 :
                                    properties.put( GraphSchema.Property.EndDate, date.plusMonths( 1 ) );
                                    break;
                                case 9 :
                                    properties.put( GraphSchema.Property.EndDate, date.plusDays( 1 ) );
                                    break;
                                default :
                                    properties.put( GraphSchema.Property.EndDate, date.plusDays( 1 ) );
                                    break;
                            }
                            properties.put( GraphSchema.Property.value, endDate.toString() );
                        } catch( Exception e ) {
                            if( TRACE ) {
                                LOG.trace( "\t\tSorry, couldn't parse date from temporal normalized ner: " + temporal.getProperty( GraphSchema.Property.NormalizedNER ) );
                            }
                        }
                    }
                }
                long timeMlTemporalNodeId = graph.createNode( new Label[]{ GraphSchema.NodeType.TimeMLTemporal },  properties );
                graph.createRelationship( timeMlTemporalNodeId, GraphSchema.RelationshipType.InstanceOf, temporal );
                if( TRACE ) {
                    AnansiNode timeMlTemporalNode = graph.getNode( timeMlTemporalNodeId );
                    if( TRACE ) {
                        LOG.trace( "\t\tCreated TimeML temporal node " + timeMlTemporalNode + " \"" + timeMlTemporalNode.getProperty( GraphSchema.Property.value ) + "\"" );
                    }
                }
            }            
            ArrayList<AnansiNode> timemlEvents = getTimeMlEventsToGraph( event );
            for( int j = 0; j < timemlEvents.size(); j++ ) {
                AnansiNode eventToGraph = timemlEvents.get( j );
                if( TRACE ) {
                    LOG.trace( "Preparing to build event for " + eventToGraph );
                }
                properties.clear();
                properties.put( GraphSchema.Property.eventId, eventToGraph.getProperty( GraphSchema.Property.SentenceId ).toString() + "." + eventToGraph.getProperty( GraphSchema.Property.Begin ) );

                String eventText = eventToGraph.getText();
                if( TRACE ) {
                    LOG.trace( "\tDefault event text: " + eventText );
                }
                for( AnansiRelationship rel : graph.getRelationships( eventToGraph, GraphSchema.RelationshipType.EventPredicate, Direction.Incoming ) ){
                    if( !rel.hasProperty( GraphSchema.Property.Effective ) ) {
                        continue;
                    }
                    AnansiNode predicate = graph.getNode( rel.getStartNodeId() );
                    if( TRACE ) {
                        LOG.trace( "Effective predicate is " + predicate );
                    }
                    if( graph.hasRelationship( predicate, GraphSchema.RelationshipType.Predicate, Direction.Incoming ) ) {
                        AnansiNode term = graph.getNode( graph.getFirstRelationship( predicate, GraphSchema.RelationshipType.Predicate, Direction.Incoming ).getStartNodeId() );
                        eventText = term.getText();
                        if( TRACE ) {
                            LOG.trace( "\tTrimmed event text: " + eventText );
                        }
                    } else if( predicate.hasLabel( GraphSchema.NodeType.State ) || predicate.hasLabel( GraphSchema.NodeType.VerbalNoun ) ){
                        eventText = predicate.getLemma();
                        if( TRACE ) {
                            LOG.trace( "\tTrimmed event text: " + eventText );
                        }
                    }
                    break;
                }
                properties.put( GraphSchema.Property.Text, eventText );
                properties.put( GraphSchema.Property.Lemma, eventToGraph.getLemma() );

                AnansiNode currentNode = eventToGraph;

                if( !eventToGraph.hasProperty( GraphSchema.Property.StartDate ) && !eventToGraph.hasProperty( GraphSchema.Property.EndDate ) && j == 0 && eventToGraph.hasLabel( GraphSchema.NodeType.LinguisticSubEvent ) ) {
                    if( TRACE ) {
                        LOG.trace( "\tEvent to graph has no start/end dates, maybe full event does..." );
                    }
                    while( graph.hasRelationship( currentNode, GraphSchema.RelationshipType.EventPredicate, Direction.Outgoing ) ) {
                        currentNode = graph.getNode( graph.getFirstRelationship( currentNode, GraphSchema.RelationshipType.EventPredicate, Direction.Outgoing ).getEndNodeId() );
                    }
                }
                LocalDate startDate = currentNode.hasProperty( GraphSchema.Property.StartDate ) ? ( LocalDate ) currentNode.getProperty( GraphSchema.Property.StartDate ) : null;
                LocalDate endDate = currentNode.hasProperty( GraphSchema.Property.EndDate ) ? ( LocalDate ) currentNode.getProperty( GraphSchema.Property.EndDate ) : null;
                if( startDate != null ) {
                    properties.put( GraphSchema.Property.StartDate, startDate );
                }
                if( endDate != null ) {
                    properties.put( GraphSchema.Property.EndDate, endDate );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.VerbTime ) ) {
                    properties.put( GraphSchema.Property.VerbTime, eventToGraph.getProperty( GraphSchema.Property.VerbTime ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.EventTemporal ) ) {
                    properties.put( GraphSchema.Property.EventTemporal, eventToGraph.getProperty( GraphSchema.Property.EventTemporal ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.EventReport ) ) {
                    properties.put( GraphSchema.Property.EventReport, eventToGraph.getProperty( GraphSchema.Property.EventReport ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.EventAspect ) ) {
                    properties.put( GraphSchema.Property.EventAspect, eventToGraph.getProperty( GraphSchema.Property.EventAspect ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.EventAntecedent ) ) {
                    properties.put( GraphSchema.Property.EventAntecedent, eventToGraph.getProperty( GraphSchema.Property.EventAntecedent ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.EventConsequent ) ) {
                    properties.put( GraphSchema.Property.EventConsequent, eventToGraph.getProperty( GraphSchema.Property.EventConsequent ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.EventIntent ) ) {
                    properties.put( GraphSchema.Property.EventIntent, eventToGraph.getProperty( GraphSchema.Property.EventIntent ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.EventPerception ) ) {
                    properties.put( GraphSchema.Property.EventPerception, eventToGraph.getProperty( GraphSchema.Property.EventPerception ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.EventCognitive ) ) {
                    properties.put( GraphSchema.Property.EventCognitive, eventToGraph.getProperty( GraphSchema.Property.EventCognitive ) );
                }
                if( eventToGraph.hasProperty( GraphSchema.Property.Modality ) ) {
                    properties.put( GraphSchema.Property.Modality, eventToGraph.getProperty( GraphSchema.Property.Modality ) );
                }
                if( eventToGraph.hasLabel( GraphSchema.NodeType.Negated ) ) {
                    properties.put( GraphSchema.Property.Polarity, GraphSchema.Polarity.NEG.name() );
                }
                if( instances != 1 && j == 0 ) {
                    properties.put( GraphSchema.Property.Cardinality, instances );
                }
                long timeMlNode = graph.createNode( new Label[]{ GraphSchema.NodeType.TimeMLEvent }, properties );
                graph.createRelationship( timeMlNode, GraphSchema.RelationshipType.InstanceOf, eventToGraph );
                graph.createRelationship( timeMlNode, GraphSchema.RelationshipType.ComponentOf, event );
                if( TRACE ) {
                    LOG.trace( "Created timeml node " + timeMlNode + " for event " + eventToGraph );
                }
            }
        }
    }

}
