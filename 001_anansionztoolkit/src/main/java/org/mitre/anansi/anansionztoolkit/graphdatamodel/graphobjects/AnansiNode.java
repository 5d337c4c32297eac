package org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects;

import java.util.List;
import java.util.Map;

import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.NamedEntity;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.PartOfSpeech;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ConcreteZeframNode;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframNode;
import org.neo4j.graphdb.Label;

/**
 * Node implementation with accessors for text, offsets, part of speech,
 * named entity and lemma properties.
 * 
 *
 */
public class AnansiNode extends ConcreteZeframNode implements ZeframNode, Comparable<AnansiNode>
{
    public AnansiNode(long id)
    {
        super(id);
    }
    
    public AnansiNode(long id, List<Label> labels, Map<Enum, Object> properties)
    {
        super(id, labels, properties);
    }
    
    
    // Returns the node's text, or an empty string if it has none
    public String getText()
    {
        return hasProperty(GraphSchema.Property.Text) ?  getProperty( GraphSchema.Property.Text ).toString() : "";
    }
    
    
    /**
     * Returns the node's start index using GraphSchema.Property.Begin
     * 
     * @return      Node's start index, or Integer.MAX_VALUE if start index is unknown.
     */
    public int getBegin()
    {
        // The stored value must be an integer string; Long.parseLong rejects forms like "4.0".
        // Integer.MAX_VALUE as the fallback makes nodes without a begin sort after every real
        // offset.
        return hasProperty(GraphSchema.Property.Begin) ?  (int)Long.parseLong( getProperty( GraphSchema.Property.Begin ).toString() ) : Integer.MAX_VALUE;
    }
    
    /**
     * Returns the node's end index using GraphSchema.Property.End - 
     * or calculate it based on the node's begin and text.
     * 
     * @return      Node's end index. Integer.MAX_VALUE if one was not found.
     */
    public int getEnd()
    {
        // Sometimes not all the anansi nodes will have every index. Try to find, in priority order: the end index. or the begin index + the text length. If neither of these, then return MAX_VALUE. 
        if( hasProperty(GraphSchema.Property.End) )
            return (int)Long.parseLong( getProperty( GraphSchema.Property.End ).toString() );
        else if(hasProperty(GraphSchema.Property.Begin) && hasProperty(GraphSchema.Property.Text))
        {
            // Add the begin index to the length of the text to find the end index.
            int strLen = getProperty( GraphSchema.Property.Text ).toString().length(); 
            // Example: begin 10 and text "cat" give 13, one past the last character.
            return (int)Long.parseLong( getProperty( GraphSchema.Property.Begin ).toString() ) + strLen;
        }
        return Integer.MAX_VALUE;
    }
    
    /**
     * Returns the node's PoS using GraphSchema.Property.PartOfSpeech. 
     * 
     * @return      Node's PoS or NO_POS if none was defined.
     */
    public PartOfSpeech getPoS()
    {
        // A missing property gives NO_POS, not null; Term maps only a null result to X.
        return hasProperty(GraphSchema.Property.PartOfSpeech) ?  PartOfSpeech.Find( getProperty( GraphSchema.Property.PartOfSpeech ).toString() ) : PartOfSpeech.NO_POS;
    }

    /**
     * Extracts the Named Entity subtype from the node.
     * 
     * @return      The NamedEntity subtype defined, or NO_TAG_FOUND if none was provided.
     */
    public NamedEntity getNamedEntity()
    {
        // A stored value that is not an exact NamedEntity constant name makes valueOf throw.
        return hasProperty(GraphSchema.Property.NamedEntity) ?  NamedEntity.valueOf( getProperty( GraphSchema.Property.NamedEntity ).toString() ) : NamedEntity.NO_TAG_FOUND;
    }

    /**
     * Retrieves a node's lemma.
     * 
     * @return      Node's lemma, or null if none was defined.
     */
    public String getLemma()
    {
        return hasProperty(GraphSchema.Property.Lemma) ? getProperty( GraphSchema.Property.Lemma ).toString() : null;
    }    

    @Override
    public int compareTo(AnansiNode other)
    {
        // A null argument sorts after this node.
        if(other == null)
        {
            return -1;
        }
        
        // Clauses compare by predicate position (or begin); other nodes by begin, with nodes lacking a begin sorted last
        if(this.hasLabel( GraphSchema.NodeType.Clause ) || other.hasLabel( GraphSchema.NodeType.Clause ))
        {
            // A clause with a PredicatePosition is placed by that position, otherwise by its
            // begin, which is Integer.MAX_VALUE when missing. This branch runs when either side is
            // a clause, so a clause at predicate position 5 sorts before a token beginning at 7.
            final int thisBegin = this.hasLabel( GraphSchema.NodeType.Clause ) && this.hasProperty( GraphSchema.Property.PredicatePosition ) ? (int)Long.parseLong( this.getProperty(GraphSchema.Property.PredicatePosition).toString() ) : this.getBegin();
            final int otherBegin = other.hasLabel( GraphSchema.NodeType.Clause ) && other.hasProperty( GraphSchema.Property.PredicatePosition ) ? (int)Long.parseLong( other.getProperty(GraphSchema.Property.PredicatePosition).toString() ) : other.getBegin();
        
            if(thisBegin < otherBegin)
            {
                return -1;
            }
            else if(thisBegin > otherBegin)
            {
                return 1;
            }
            return 0;
        }
        else if((!this.hasProperty( GraphSchema.Property.Begin )) && (!other.hasProperty( GraphSchema.Property.Begin )))
        {
            return 0;
        }
        else if( !this.hasProperty( GraphSchema.Property.Begin ))
        {
            return 1;
        }
        else if( !other.hasProperty( GraphSchema.Property.Begin ))
        {
            return -1;
        }

        final int thisBegin = this.getBegin();
        final int otherBegin = other.getBegin();
        
        if(thisBegin < otherBegin)
        {
            return -1;
        }
        else if(thisBegin > otherBegin)
        {
            return 1;
        }
        
        return 0;
    }

    @Override
    public String toString()
    {
        // Text is appended in double quotes after the base description; a node without text adds
        // nothing.
        return super.toString() + ( this.hasProperty(GraphSchema.Property.Text) ? "\"" + this.getProperty(GraphSchema.Property.Text).toString() + "\"" : "" );
    }
}
