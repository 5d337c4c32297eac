package org.mitre.anansi.anansionztoolkit.graphdatamodel;

import static org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.PartOfSpeech.COLON;
import static org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.PartOfSpeech.LRB;
import static org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.PartOfSpeech.RRB;
import static org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.PartOfSpeech.SEMICOLON;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.PartOfSpeech;
import org.mitre.zefram.toolkit.dataobjects.Pair;

/**
 *  Defines tokens in Groovy ontology files, and characters that the processor converts when writing proc'd XML.
 *  
 *  
 */
public class TokensAndCharacters 
{    
    public static final LinkedHashMap<String  /* Graph Schema token pattern */, Pair<String /* Replace with (Parser's token) */, String /* PoS */>> SUBSTITUTIONS = new LinkedHashMap<>();
    static
    {        
        SUBSTITUTIONS.put("@@", new Pair(";", SEMICOLON.name()));   // the "@@@" pattern is: both "@@" AND "@ @"
        SUBSTITUTIONS.put("@ @", new Pair(";", SEMICOLON.name()));  // the "@ @@" pattern is: both "@ @" AND "@"
        SUBSTITUTIONS.put("@", new Pair(";", SEMICOLON.name()));
        SUBSTITUTIONS.put("++", new Pair(":", COLON.name()));       // the "+++" pattern is: both "++" AND "+ +"
        SUBSTITUTIONS.put("+ +", new Pair(":", COLON.name()));      // the "+ ++" pattern is: both "+ +" AND "+"
        SUBSTITUTIONS.put("+", new Pair(":", COLON.name()));
        SUBSTITUTIONS.put("^^", new Pair("(", LRB.name()));         // the "^^^" pattern is: both "^^" AND "^ ^"
        SUBSTITUTIONS.put("^ ^", new Pair("(", LRB.name()));        // the "^ ^^" pattern is: both "^ ^" AND "^"
        SUBSTITUTIONS.put("^", new Pair("(", LRB.name()));
        SUBSTITUTIONS.put("__", new Pair(")", RRB.name()));         // the "___" pattern is: both "__" AND "_ _"
        SUBSTITUTIONS.put("_ _", new Pair(")", RRB.name()));        // the "_ __" pattern is: both "_ _" AND "_"
        SUBSTITUTIONS.put("_", new Pair(")", RRB.name()));      
    }
    
    // These characters are converted by the processor (CoreNLP parser) to their translated versions.
    
    // <key, <converted-to string, pos>>
    public static final HashMap<String, Pair<String,PartOfSpeech>> CHARACTER_SUBSTITUTIONS = new HashMap<>();
    public static final String LEFT_ROUNDED_BRACE = "-LRB-";
    public static final String RIGHT_ROUNDED_BRACE = "-RRB-";
    public static final String LEFT_SQUARE_BRACE = "-LSB-";
    public static final String RIGHT_SQUARE_BRACE = "-RSB-";
    public static final String LEFT_CURLY_BRACE = "-LCB-";
    public static final String RIGHT_CURLY_BRACE = "-RCB-";
    public static final String DOUBLE_BACKTICK = "``";
    public static final String DOUBLE_APOSTROPHE = "''";
    static
    {
        CHARACTER_SUBSTITUTIONS.put( LEFT_ROUNDED_BRACE, new Pair<>("(", PartOfSpeech.LRB) );
        CHARACTER_SUBSTITUTIONS.put( RIGHT_ROUNDED_BRACE, new Pair<>(")", PartOfSpeech.RRB) );
        CHARACTER_SUBSTITUTIONS.put( LEFT_SQUARE_BRACE, new Pair<>("[", PartOfSpeech.LRB) );
        CHARACTER_SUBSTITUTIONS.put( RIGHT_SQUARE_BRACE, new Pair<>("]", PartOfSpeech.RRB) );
        CHARACTER_SUBSTITUTIONS.put( LEFT_CURLY_BRACE, new Pair<>("{", PartOfSpeech.LRB) );
        CHARACTER_SUBSTITUTIONS.put( RIGHT_CURLY_BRACE, new Pair<>("}", PartOfSpeech.RRB) );
        CHARACTER_SUBSTITUTIONS.put( DOUBLE_APOSTROPHE, new Pair<>("\"", PartOfSpeech.QUOTE) );
        CHARACTER_SUBSTITUTIONS.put( DOUBLE_BACKTICK, new Pair<>("\"", PartOfSpeech.QUOTE) );
    }

    public static final String NEGATION_SYMBOL = "(-)";
}
