package org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects;

import java.util.Map;

import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.linguistics.EventAspect;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframRelationship;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframRelationship;
import org.neo4j.graphdb.RelationshipType;

/**
 * Definition of a directional edge connecting two nodes in a property graph. An edge is defined by its two connecting
 * vertices as well as their direction in terms of the vertices. That is, which of the two vertices is the parent, and
 * which is the vertex is the child.
 * <p>
 * Edges in a property graph allow for different types of vertices to be connected together, so the distinct
 * type of edge is also stored.
 *  
 */
public class AnansiRelationship extends ConcreteZeframRelationship implements ZeframRelationship
{
    public AnansiRelationship(long id, RelationshipType type, long startNodeId, long endNodeId)
    {
        super(id, type, startNodeId, endNodeId);
    }

    public AnansiRelationship(long id, RelationshipType type, long startNodeId, long endNodeId,
            Map<Enum, Object> properties)
    {
        super(id, type, startNodeId, endNodeId, properties);
    }
    
    /**
     * Checks whether this Governs edge has one of the given dependencies.
     * 
     * @param dependency Denotes which dependency to search for an equality of. Multiple may be searched for, as long as they all match a bullet in the 'or' sense; e.g., "agent" || "dobj" || "xcomp".
     * @return      TRUE if edge's dependency is one of 'dependency', FALSE otherwise (also when none is given).
     */
    public boolean isDependency(Annotations.DependencyRelation... dependency)
    {
        // Only Governs edges carry dependency labels; any other type answers false even if the
        // properties exist.
        if(!isType(GraphSchema.RelationshipType.Governs))
            return false;
        
        // Check against the best first
        for(Annotations.DependencyRelation d: dependency)
        {
            // Unlike getDependency, every available level is tried: an edge labeled nsubj at
            // enhanced++ but dobj at basic still matches dobj. The pass order only decides which
            // level answers first, not the result. With no arguments every loop is empty and the
            // method returns false.
            if(hasProperty( GraphSchema.Property.EnhancedPlusPlusDependency ) && d == Annotations.DependencyRelation.Find( getProperty(GraphSchema.Property.EnhancedPlusPlusDependency).toString() ))
                return true;
        }
        for(Annotations.DependencyRelation d: dependency)
        {
            if(hasProperty( GraphSchema.Property.EnhancedDependency ) && d == Annotations.DependencyRelation.Find( getProperty(GraphSchema.Property.EnhancedDependency).toString() ))
                return true;
        }
        for(Annotations.DependencyRelation d: dependency)
        {
            if(hasProperty( GraphSchema.Property.Dependency ) && d == Annotations.DependencyRelation.Find( getProperty(GraphSchema.Property.Dependency).toString() ))
                return true;
        }
        
        return false;
    }
    
    /**
     * Returns the dependency of this edge, the highest version available: enhanced++, enhanced, then basic.
     * A dependency can only be returned if the edge is a Governs edge.
     * 
     * @return The dependency for this edge, or null if none was defined, or unsupported type.
     */
    public Annotations.DependencyRelation getDependency()
    {
        // Non-Governs edges return null before any property is read. The first level present wins
        // even when a lower level holds a different label: an edge with enhanced nsubj and basic
        // dobj returns nsubj.
        if(!isType(GraphSchema.RelationshipType.Governs))
            return null;
        
        // Check against the best first
        if( hasProperty( GraphSchema.Property.EnhancedPlusPlusDependency ) )
            return Annotations.DependencyRelation.Find( getProperty(GraphSchema.Property.EnhancedPlusPlusDependency).toString() ); 
        else if( hasProperty( GraphSchema.Property.EnhancedDependency ) )
            return Annotations.DependencyRelation.Find( getProperty(GraphSchema.Property.EnhancedDependency).toString() );
        else if( hasProperty( GraphSchema.Property.Dependency ) )
            return Annotations.DependencyRelation.Find( getProperty(GraphSchema.Property.Dependency).toString() );
        // else return none.
        
        return null;
    }

    /**
     * Returns the dependency of this edge. A dependency can only be returned if the edge is a Governs edge.
     * 
     * @param dependencyType   The dependency property to read. If no type is given, this will get the "best" available,
     *                      @ref getDependency(). If a given type is not found, the method will return NULL.
     *                      
     * @return      The dependency for this edge, or NULL if none were found, or unsupported type.
     */
    public Annotations.DependencyRelation getDependency(GraphSchema.Property dependencyType) 
    {
        // The Governs check comes first, so even an explicit dependencyType yields null on other
        // edge types.
        if(!isType(GraphSchema.RelationshipType.Governs))
            return null;
        
        // User didn't specify, so get the "best" provided available, if any
        if(dependencyType == null)
        {
            return this.getDependency();
        }
        
        // A named level is read alone, with no fallback to other levels; if it is absent the
        // result is null.
        return hasProperty( dependencyType ) ? Annotations.DependencyRelation.Find( getProperty(dependencyType).toString() ) : null;
    }
    
    /**
     * Get the Type of predicate, if any, this predicate is.
     * @return  The type of predicate relationship, or NULL if this wasn't a predicate or an invalid type was found.
     */
    public Annotations.Predicate getPredicateRelType()
    {
        // Passes when the edge is an EventPredicate, or when an edge of any type carries a
        // Predicate property.
        if(!isType(GraphSchema.RelationshipType.EventPredicate) && !hasProperty( GraphSchema.Property.Predicate ))
            return null;
        
        // Any failure reading or parsing the value, such as an unknown name, is swallowed and
        // yields null.
        try
        {
            return Annotations.Predicate.valueOf( getProperty( GraphSchema.Property.Predicate ).toString() );
        }
        catch (Exception e) 
        {
            // Unsupported/invalid Predicate type
        }
        return null;
    }
    
    /**
     * Gets the TYPE of the relationship, or null if this type is not applicable. Use this when trying to get the type from a generic relationship type,
     * that doesn't otherwise have its own getters, such as event predicate/dependency.
     * @return  The type of relationship, guaranteed to be one of the known REL Types, or NULL if not found.
     */
    public Enum getRelType()
    {
        // Only these five relationship types carry a RelType; every other type returns null.
        if(!isType(GraphSchema.RelationshipType.EventRelation) && !isType(GraphSchema.RelationshipType.TLINK) && !isType(GraphSchema.RelationshipType.ALINK) && !isType(GraphSchema.RelationshipType.SLINK) && !isType(GraphSchema.RelationshipType.OccursOn))
            return null;
        
        if( !hasProperty( GraphSchema.Property.RelType ) )
            return null;
        
        // Types can be subordinate, temporal or aspectual.
        try
        {
            // The enums are tried in order: subordinate, temporal, then aspect. A name defined in
            // more than one resolves to the first. A value matching none returns null rather than
            // throwing.
            return GraphSchema.SubordinateRelationship.valueOf( getProperty( GraphSchema.Property.RelType ).toString() );
        }
        catch (Exception e) {}
        
        try
        {
            return GraphSchema.TemporalRelationship.valueOf( getProperty( GraphSchema.Property.RelType ).toString() );
        }
        catch (Exception e) {}
        
        try
        {
            return EventAspect.Aspect.valueOf( getProperty( GraphSchema.Property.RelType ).toString() );
        }
        catch (Exception e) {}
        
        return null;
    }
}
