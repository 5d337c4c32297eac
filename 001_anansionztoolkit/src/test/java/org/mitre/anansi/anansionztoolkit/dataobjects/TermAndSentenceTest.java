/*
 * Checks that Term objects built from graph nodes carry a part of speech and entity tag, and that
 * a Sentence made of such terms answers membership, span and id lookups.
 */
package org.mitre.anansi.anansionztoolkit.dataobjects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.NamedEntity;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.PartOfSpeech;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;

class TermAndSentenceTest {

    /**
     * Sets ElementId to the node id and End to Begin plus the text length, so ':)' at 10 ends at
     * 12.
     */
    private static AnansiNode termNode(long id, String text, String pos, long begin) {
        AnansiNode node = new AnansiNode(id);
        node.setProperty(Property.ElementId, id);
        node.setProperty(Property.Text, text);
        node.setProperty(Property.PartOfSpeech, pos);
        node.setProperty(Property.Begin, begin);
        node.setProperty(Property.End, begin + text.length());
        return node;
    }

    @Test
    void termsFromNodesMakeASentence() {
        AnansiNode smile = termNode(1, ":)", "NFP", 10);
        Term word = new Term(termNode(2, "Thanks", "NNS", 3));
        Term emoticon = new Term(smile);
        // a tag the enum lacks becomes X, as in the String constructors
        assertEquals(PartOfSpeech.X, emoticon.pos);
        assertEquals(NamedEntity.NO_TAG_FOUND, emoticon.entityTag);

        Sentence sentence = new Sentence(7, "Thanks :)", "Thanks :)", new Term[]{word, emoticon});
        // A second Term built from the same node counts as contained, so containsTerm does not
        // need the very same object.
        assertTrue(sentence.containsTerm(new Term(smile)));
        assertFalse(sentence.containsTerm(new Term(termNode(3, "bye", "UH", 20))));
        // The start is 3, the Begin of 'Thanks', and the end is 12, the End of ':)' (10 plus
        // length 2).
        assertEquals(3, sentence.getStart());
        assertEquals(12, sentence.getEnd());
        // The id searched is the node id, 1 for ':)'.
        assertEquals(emoticon, sentence.getTermByID(1));
    }
}
