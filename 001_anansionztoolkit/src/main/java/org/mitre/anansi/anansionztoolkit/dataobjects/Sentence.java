package org.mitre.anansi.anansionztoolkit.dataobjects;

import java.util.Arrays;

/**
 * Manages the relevant data of one Sentence
 * 
 *
 */
public class Sentence
{
    // The ID of the sentence (assigned within proc'd document)
    public final int id;
    // Sentence's text from the original document
    public final String text;
    // Sentence's text WITHOUT characters that the processor converted (i.e., paretheses, quotes, remove XML/HTML entities, etc.)
    public final String termText;

    // Terms (and their attributes loaded into memory)
    public final Term[] terms;
    
    public Sentence(int id, String text, String termText, Term[] terms)
    {
        this.id = id;
        this.text = text;
        this.termText = termText;
        this.terms = terms == null ? new Term[0] : terms;
    }
    
    /**
     * Gets the term at the specified index, or null if the index is invalid.
     * ASSUMPTION: The terms array will be in the correct order
     * @param index The index of the term to get.
     */
    public Term getTerm(int index) 
    {
        if(index >= 0 && index < this.terms.length) 
        {
            return this.terms[index];
        }
        return null;
    }

    /**
     * Returns the Term with that ID, or null if no Term was found with that ID.
     * @param id    ID number of the term to retrieve.
     */
    public Term getTermByID( int id )
    {
        for(Term t: terms)
        {
            if(t.id == id)
            {
                return t;
            }
        }
        return null;
    }
    
    public int getStart() 
    {
        if(this.terms.length == 0)
            return -1;
        return this.terms[0].start;
    }
    
    public int getEnd() 
    {
        if(this.terms.length == 0)
            return -1;
        return this.terms[this.terms.length - 1].end;
    }

    // Returns true if term is part of the sentence
    public boolean containsTerm( Term term )
    {
        return Arrays.asList(terms).contains(term);
    }

    // Sentence to string method.
    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        str.append("Sentence ID:\t").append(id).append("\n");
        str.append("\tText:\t").append(text).append("\n");
        str.append("\tTerm text:\t").append(termText).append("\n");
        if(terms != null)
        {
            str.append("\tTerms:\n");
            for(Term term: terms)
                str.append("\t\t").append(term).append("\n");
        }
        return str.toString();
    }
}
