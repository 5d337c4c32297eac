package org.mitre.anansi.anansionztoolkit.graphdatamodel;

/**
 * Defines a location within a document, at the sentence level.
 * 
 *
 */
public class DocLocation 
{
    // Global sentence ID
    public final int sentenceID;    
    // Start and end index values in the sentence
    public final int start;
    public final int end;
    
    public DocLocation(int sentenceID, int start, int end)
    {
        this.sentenceID = sentenceID;
        this.start      = start;
        this.end        = end;
    }
    
    @Override
    public String toString() 
    {
        return "Sentence " + this.sentenceID + " [" + this.start + ", "+ this.end+"]";
    }
}
