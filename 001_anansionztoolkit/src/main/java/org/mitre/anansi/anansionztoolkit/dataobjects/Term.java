/*
 * Holds one token's offsets, text, part of speech, capitalization, graph node ID and named-entity
 * tag, built either from raw tag strings supplied by a processor or from an AnansiNode's
 * properties. Every field is final except entityTag, which callers may reassign after
 * construction. Sorting uses only the start offset, while equals and hashCode compare every field,
 * so two distinct terms at the same start compare as 0.
 */
package org.mitre.anansi.anansionztoolkit.dataobjects;

import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.NamedEntity;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.PartOfSpeech;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;

/**
 * Manages the relevant data of one Term
 * 
 *
 */
public class Term implements Comparable<Term>
{
    // The ID of the Term
    public final int id;
    // Term's Part of Speech (as determined by the processor)
    public final PartOfSpeech pos;
    // Term's character-index start position within its sentence (as determined by the processor)
    public final int start;
    // Term's character-index end position within its sentence (as determined by the processor)
    public final int end;
    // Term's read text - as provided by the processor
    public final String text;
    // Whether this Term was meant to be capitalized
    public final boolean capitalization;
    // Named entity tag, if any
    public NamedEntity entityTag;   
    // The node ID for this term
    public final long nodeId;
    
    public Term(int id, String pos, int start, int end, String text, String nerTag, long nodeId)
    {
        this.id = id;
        PartOfSpeech p;
        try
        {
            // valueOf needs the exact enum constant name; any other spelling throws, and Find is
            // tried instead.
            p = PartOfSpeech.valueOf(pos);
        } 
        catch (IllegalArgumentException e)
        {
            p = PartOfSpeech.Find(pos);
        }
        
        // The Find fallback can yield null, so an unrecognized tag string ends up as X rather than
        // a null pos.
        if(p == null)
        {
            p = PartOfSpeech.X;
        }
        
        this.pos = p;
        // Enum valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for null, so nerTag must be an exact NamedEntity constant name.
        this.entityTag = NamedEntity.valueOf(nerTag);
        this.start = start;
        this.end = end;
        this.text = text;
        this.capitalization = false;
        this.nodeId = nodeId;
    }
    
    public Term(int id, String pos, int start, int end, String text, String nerTag, boolean capitalization, long nodeId)
    {
        this.id = id;
        PartOfSpeech p;
        try
        {
            p = PartOfSpeech.valueOf(pos);
        } 
        catch (IllegalArgumentException e)
        {
            p = PartOfSpeech.Find(pos);
        }
        
        if(p == null)
        {
            p = PartOfSpeech.X;
        }
        
        this.pos = p;
        this.entityTag = NamedEntity.valueOf(nerTag);
        this.start = start;
        this.end = end;
        this.text = text;
        this.capitalization = capitalization;
        this.nodeId = nodeId;
    }
    
    public Term(AnansiNode graphNode)
    {            
        this.nodeId = graphNode.getId();
        // The ID property is parsed as a double and then truncated, so a stored value printing as
        // "12.0" becomes 12.
        this.id = (int)Double.parseDouble( graphNode.getProperty( GraphSchema.Property.ElementId ).toString() );
        // getPoS gives NO_POS when the property is missing; X only replaces a null returned by
        // Find.
        this.pos = graphNode.getPoS() == null ? PartOfSpeech.X : graphNode.getPoS();
        // getBegin and getEnd return Integer.MAX_VALUE when offsets are missing, and getEnd falls
        // back to begin plus text length.
        this.start = graphNode.getBegin();
        this.end = graphNode.getEnd();
        this.text = graphNode.getText();
        
        if(graphNode.hasProperty(GraphSchema.Property.Capitalization))
        {
            // The stored property must be a Boolean, or this cast throws ClassCastException.
            this.capitalization = (boolean)graphNode.getProperty( GraphSchema.Property.Capitalization );
        }
        else
        {
            this.capitalization = false;
        }
        
        // NO_TAG_FOUND is used when the node has no named-entity property.
        this.entityTag = graphNode.getNamedEntity();
    }
    
    /**
     * Returns the text of this term.
     * 
     * @return      The text of this term.
     */
    public String intern() 
    {
        // Returns the text field itself and does not call String.intern.
        return text;
    }

    @Override
    public int compareTo(Term other)
    {
        // Only start offsets are compared, so a term at offset 3 sorts before one at offset 10
        // whatever their ends or IDs.
        if (this.start < other.start)
        {
            return -1;
        }
        else if(other.start < this.start)
        {
            return 1;
        }
        return 0;
    }
    
    @Override
    public int hashCode()
    {        
        int hash = 7;
        // Mixes the same fields that equals compares, so equal terms always get equal hashes.
        hash = 31 * hash + this.id;
        hash = 31 * hash + this.pos.hashCode();
        hash = 31 * hash + this.start;
        hash = 31 * hash + this.end;
        hash = 31 * hash + this.text.hashCode();
        hash = 31 * hash + Boolean.hashCode(this.capitalization);
        hash = 31 * hash + this.entityTag.hashCode();
        hash = 31 * hash + Long.hashCode(this.nodeId);
        return hash;
    }
    
    @Override
    public boolean equals(Object other)
    {
        if (other == null)
        {
            return false;
        }
        try
        {
            // A non-Term argument makes this cast throw, and the catch turns that into false.
            final Term otherTerm = (Term) other;
            return this.id == otherTerm.id && this.pos == otherTerm.pos && this.start == otherTerm.start && this.end == otherTerm.end
                    && this.text.equals(otherTerm.text) && this.capitalization == otherTerm.capitalization
                    && this.entityTag == otherTerm.entityTag && this.nodeId == otherTerm.nodeId;
        }
        catch (ClassCastException ex)
        {
            return false;
        }
    }
    
    // Term ID, offsets, text, entity tag (if any) and PoS
    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        str.append("Term ID: ").append(id).append("  [").append(start).append(", ").append(end).append("]\t").append(text).append((entityTag == NamedEntity.NO_TAG_FOUND || entityTag == NamedEntity.O) ? "" : "["+entityTag+"]").append(" --> ").append(pos);
        return str.toString();
    }
}
