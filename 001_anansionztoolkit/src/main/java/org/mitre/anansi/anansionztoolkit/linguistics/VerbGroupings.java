/*
 * Fills a static table of verb-group patterns once, at class load, then sorts it. Each pattern
 * pairs a voice, a tense, an aspect and a part-of-speech tag with an ordered component list:
 * auxiliaries first (dependency relation, lemma, tag), then the tags allowed for the head term.
 * BuildCqlForVerbGroups turns one pattern into a Cypher query string for the Neo4j sentence graph.
 * In that query the head becomes variable a, each auxiliary becomes b, c, d in list order, joined
 * to a by a Governs edge carrying its relation, and the head's tags become a WHERE test. The
 * method reads only its argument, and every pattern passed to it must keep the head as its last
 * component.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Aspect;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.DependencyRelation;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.PartOfSpeech;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Tense;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Voice;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.NodeType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType;

/**
 * This class creates standard groupings of verb tense, voice, and aspect
 * using components from our CoreNLP-derived enhanced++ universal dependencies.
 * This data then allows us to perform mappings between verb groups in sentences
 * and Neo4j data models
 *
 */
public class VerbGroupings {

	/**
	 * Standard verb groupings, each made of the auxiliary components and the
	 * governing term. The collection is sorted once it has been built.
	 */
	public static final ArrayList<TensedVerbGroup> VERB_GROUPINGS = new ArrayList<>();
	public static final int IRRATIONAL_NUMBER_OF_TERMS = 6;

	static {
		
		// ACTIVE VOICE
		
		// BASIC NON-INFINITIVE KEYWORD PASTS AND PRESENTS
		
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Past, Aspect.None, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "do", PartOfSpeech.VBD),
						new TensedVerbGroupComponent(PartOfSpeech.VB))));
		
		// Present forms come in pairs, one with a VBZ auxiliary and one with VBP. The generated
		// query compares the auxiliary's tag to a single value, so "does go" and "do go" each need
		// their own entry.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.None, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "do", PartOfSpeech.VBP),
						new TensedVerbGroupComponent(PartOfSpeech.VB))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.None, PartOfSpeech.VBZ,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "do", PartOfSpeech.VBZ),
						new TensedVerbGroupComponent(PartOfSpeech.VB))));

		// PERFECT PROGRESSIVES
		
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Past, Aspect.PerfectiveProgressive,
				PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBD),
						new TensedVerbGroupComponent(DependencyRelation.aux, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.VBG))));

		// The auxiliary "have" is tagged VBZ here and VBP in the next entry, covering "has been
		// going" and "have been going". The VBN tag on "be" is what picks out the participle
		// "been".
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.PerfectiveProgressive,
				PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBZ),
						new TensedVerbGroupComponent(DependencyRelation.aux, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.VBG))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.PerfectiveProgressive,
				PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBP),
						new TensedVerbGroupComponent(DependencyRelation.aux, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.VBG))));

		// PAST PERFECTS AND PRESENT PERFECTS

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Past, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBD),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		// Same VBZ/VBP split as above, here for the perfect. Only the auxiliary's tag differs
		// between the two entries, and the fourth constructor argument stays VBD in both.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBZ),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBP),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		// PAST PROGRESSIVE
		
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Past, Aspect.Progressive, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "be", PartOfSpeech.VBD),
						new TensedVerbGroupComponent(PartOfSpeech.VBG))));

		// PAST SIMPLE
		
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Past, Aspect.None, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(PartOfSpeech.VBD))));


		// PRESENT PROGRESSIVES

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.Progressive, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "be", PartOfSpeech.VBZ),
						new TensedVerbGroupComponent(PartOfSpeech.VBG))));

		// Together with the VBZ entry above, both heads are VBG. A VBG head with a "be" auxiliary
		// is therefore told apart only by which auxiliary tag is present.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.Progressive, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "be", PartOfSpeech.VBP),
						new TensedVerbGroupComponent(PartOfSpeech.VBG))));
		
		// PRESENT SIMPLE

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.None, PartOfSpeech.VBZ,
				List.of(new TensedVerbGroupComponent(PartOfSpeech.VBZ))));
		
		// Single-component patterns such as this one test only the head's tag. The query requires
		// the listed auxiliaries to exist but never rejects extra ones, so a head that also has
		// auxiliaries still matches here, and one head can satisfy several patterns.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.None, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(PartOfSpeech.VBP))));

		// PASSIVE VOICE
		
		// PAST PASSIVES

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Past, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBD),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		// For "was being taken": aux "be" carries the past tense as VBD, auxpass "be" as VBG marks
		// the progressive, and the head is the VBN participle. Three components give the query
		// variables b and c.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Past, Aspect.Progressive, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "be", PartOfSpeech.VBD),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VBG),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		// For "was taken": one auxpass auxiliary plus a VBN head. Heads of the longer passive
		// patterns with a VBD "be" also meet this one, since extra auxiliaries are not excluded.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Past, Aspect.None, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VBD),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		// PRESENT PASSIVES

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBZ),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		// Same as the previous entry but with "have" tagged VBP, covering "have been taken"
		// alongside "has been taken".
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBP),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.Progressive, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "be", PartOfSpeech.VBZ),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VBG),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.Progressive, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "be", PartOfSpeech.VBP),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VBG),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.None, PartOfSpeech.VBZ,
				List.of(new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VBZ),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.None, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VBP),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		// GET PASSIVES

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Past, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBD),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "get", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		// The get-passive block mirrors the be-passive block entry for entry, differing only in
		// the auxpass lemma. The lemma is matched exactly in the query, so "got" forms need their
		// own entries.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Past, Aspect.Progressive, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "be", PartOfSpeech.VBD),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "get", PartOfSpeech.VBG),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Past, Aspect.None, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.auxpass, "get", PartOfSpeech.VBD),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBZ),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "get", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBP),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "get", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.Progressive, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "be", PartOfSpeech.VBZ),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "get", PartOfSpeech.VBG),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.Progressive, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "be", PartOfSpeech.VBP),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "get", PartOfSpeech.VBG),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));


		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.None, PartOfSpeech.VBZ,
				List.of(new TensedVerbGroupComponent(DependencyRelation.auxpass, "get", PartOfSpeech.VBZ),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.None, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.auxpass, "get", PartOfSpeech.VBP),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));


		// BASE FORMS
		
		// ACTIVE VOICE

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.None, Aspect.None, PartOfSpeech.VB,
				List.of(new TensedVerbGroupComponent(PartOfSpeech.VB))));

		// Base-form auxiliary, as in "be going" after a modal, with "be" tagged VB.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.Progressive, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "be", PartOfSpeech.VB),
						new TensedVerbGroupComponent(PartOfSpeech.VBG))));

		// Same shape as the previous entry but with the cop relation. The Governs edge's relation
		// is matched exactly, so an aux and a cop attachment of "be" each need their own entry.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.Progressive, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.cop, "be", PartOfSpeech.VB),
						new TensedVerbGroupComponent(PartOfSpeech.VBG))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VB),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		// For "have been going" after a modal. Three components, so the query binds b for "have"
		// and c for "be".
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.PerfectiveProgressive, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VB),
						new TensedVerbGroupComponent(DependencyRelation.aux, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.VBG))));
		
		// PASSIVE VOICE

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.None, Aspect.None, PartOfSpeech.VBN,
				List.of(new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VB),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.None, Aspect.None, PartOfSpeech.VBN,
				List.of(new TensedVerbGroupComponent(DependencyRelation.auxpass, "get", PartOfSpeech.VB),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		// For a passive perfect after a modal, "have been taken": "have" as VB, auxpass "be" as
		// VBN, head VBN.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VB),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VB),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "get", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		// PARTICIPLES

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.None, Aspect.Progressive, PartOfSpeech.VBG,
				List.of(new TensedVerbGroupComponent(PartOfSpeech.VBG))));

		// For "having taken": the auxiliary "have" is tagged VBG rather than a finite tag.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBG),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		// Bare past participle: any VBN head matches here. That includes the heads of the longer
		// passive and perfect patterns, because auxiliaries are never excluded.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.PastParticiple, Aspect.None, PartOfSpeech.VBN,
				List.of(new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		// For "being taken": auxpass "be" in its VBG form with a VBN head.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.Progressive, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VBG),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBG),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		// INFINITIVES
		
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.None, Tense.Infinitive, Aspect.None, PartOfSpeech.VB,
				List.of(new TensedVerbGroupComponent(DependencyRelation.mark, "to", PartOfSpeech.TO),
						new TensedVerbGroupComponent(PartOfSpeech.VB))));	
		
		// The infinitive marker "to" is matched like an auxiliary, through a mark edge from the
		// head. In list order it becomes variable b and the aux "be" becomes c.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.Progressive, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.mark, "to", PartOfSpeech.TO),
						new TensedVerbGroupComponent(DependencyRelation.aux, "be", PartOfSpeech.VB),
						new TensedVerbGroupComponent(PartOfSpeech.VBG))));	
		
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.mark, "to", PartOfSpeech.TO),
						new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VB),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		// Differs from the previous entry only in tagging "have" VBG instead of VB, with a
		// different tense recorded for the group.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Past, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.mark, "to", PartOfSpeech.TO),
						new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBG),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.None, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.mark, "to", PartOfSpeech.TO),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VB),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));	
		
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.Progressive, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.mark, "to", PartOfSpeech.TO),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VBG),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		// The longest component lists in the table have four entries, as this one does. The query
		// binds b, c and d for "to", "have" and "be" and returns them after a and x.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Past, Aspect.Progressive, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.mark, "to", PartOfSpeech.TO),
						new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBG),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Past, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.mark, "to", PartOfSpeech.TO),
						new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VB),
						new TensedVerbGroupComponent(DependencyRelation.auxpass, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.VBN))));
		
		

		// COPULA CONSTRUCTIONS

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.None, PartOfSpeech.VBZ,
				List.of(new TensedVerbGroupComponent(DependencyRelation.cop, "be", PartOfSpeech.VBZ),
						new TensedVerbGroupComponent(PartOfSpeech.JJ, PartOfSpeech.JJR, PartOfSpeech.JJS,
								PartOfSpeech.NN, PartOfSpeech.NNS, PartOfSpeech.NNP, PartOfSpeech.RB, PartOfSpeech.RBR,
								PartOfSpeech.RBS))));

		// The predicate is the head a, and "be" depends on it through cop, so the head is the
		// adjective, noun or adverb. Its nine allowed tags make the WHERE clause use IN rather
		// than =.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.None, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.cop, "be", PartOfSpeech.VBP),
						new TensedVerbGroupComponent(PartOfSpeech.JJ, PartOfSpeech.JJR, PartOfSpeech.JJS,
								PartOfSpeech.NN, PartOfSpeech.NNS, PartOfSpeech.NNP, PartOfSpeech.RB, PartOfSpeech.RBR,
								PartOfSpeech.RBS))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Past, Aspect.None, PartOfSpeech.VBD, 
				List.of(new TensedVerbGroupComponent(DependencyRelation.cop, "be", PartOfSpeech.VBD),
						new TensedVerbGroupComponent(PartOfSpeech.JJ, PartOfSpeech.JJR, PartOfSpeech.JJS,
								PartOfSpeech.NN, PartOfSpeech.NNS, PartOfSpeech.NNP, PartOfSpeech.RB, PartOfSpeech.RBR,
								PartOfSpeech.RBS))));
		
		// For "has been" plus a predicate: aux "have" as VBZ and cop "be" as VBN both hang off the
		// non-verbal head.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.PerfectiveProgressive, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBZ),
						new TensedVerbGroupComponent(DependencyRelation.cop, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.JJ, PartOfSpeech.JJR, PartOfSpeech.JJS, PartOfSpeech.NN, 
								PartOfSpeech.NNS, PartOfSpeech.NNP, PartOfSpeech.RB, PartOfSpeech.RBR, PartOfSpeech.RBS))));
		
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.PerfectiveProgressive, PartOfSpeech.VBP,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBP),
						new TensedVerbGroupComponent(DependencyRelation.cop, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.JJ, PartOfSpeech.JJR, PartOfSpeech.JJS, PartOfSpeech.NN, 
								PartOfSpeech.NNS, PartOfSpeech.NNP, PartOfSpeech.RB, PartOfSpeech.RBR, PartOfSpeech.RBS))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Past, Aspect.PerfectiveProgressive, PartOfSpeech.VBD,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBD),
						new TensedVerbGroupComponent(DependencyRelation.cop, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.JJ, PartOfSpeech.JJR, PartOfSpeech.JJS, PartOfSpeech.NN, 
								PartOfSpeech.NNS, PartOfSpeech.NNP, PartOfSpeech.RB, PartOfSpeech.RBR, PartOfSpeech.RBS))));

		// A bare VB copula with no "to" marker, recorded as an infinitive group.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.None, Tense.Infinitive, Aspect.None, PartOfSpeech.VB,
				List.of(new TensedVerbGroupComponent(DependencyRelation.cop, "be", PartOfSpeech.VB),
						new TensedVerbGroupComponent(PartOfSpeech.JJ, PartOfSpeech.JJR, PartOfSpeech.JJS,
								PartOfSpeech.NN, PartOfSpeech.NNS, PartOfSpeech.NNP, PartOfSpeech.RB, PartOfSpeech.RBR,
								PartOfSpeech.RBS))));

		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Active, Tense.Present, Aspect.Perfective, PartOfSpeech.VBN,
				List.of(new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VB),
						new TensedVerbGroupComponent(DependencyRelation.cop, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.JJ, PartOfSpeech.JJR, PartOfSpeech.JJS,
								PartOfSpeech.NN, PartOfSpeech.NNS, PartOfSpeech.NNP, PartOfSpeech.RB, PartOfSpeech.RBR,
								PartOfSpeech.RBS))));

		// For "to be" plus a predicate: three components, so "to" binds b, "be" binds c, and the
		// head's nine tags go into the IN list.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.None, Tense.Infinitive, Aspect.None, PartOfSpeech.VBD,
				List.of(
						new TensedVerbGroupComponent(DependencyRelation.mark, "to",  PartOfSpeech.TO),
						new TensedVerbGroupComponent(DependencyRelation.cop, "be", PartOfSpeech.VB),
						new TensedVerbGroupComponent(PartOfSpeech.JJ, PartOfSpeech.JJR, PartOfSpeech.JJS,
								PartOfSpeech.NN, PartOfSpeech.NNS, PartOfSpeech.NNP, PartOfSpeech.RB, PartOfSpeech.RBR,
								PartOfSpeech.RBS))));	
		
		// The copula "be" is tagged VBG here, following the "to" marker.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.Progressive, PartOfSpeech.VBP,
				List.of(
						new TensedVerbGroupComponent(DependencyRelation.mark, "to",  PartOfSpeech.TO),
						new TensedVerbGroupComponent(DependencyRelation.cop, "be", PartOfSpeech.VBG),
						new TensedVerbGroupComponent(PartOfSpeech.JJ, PartOfSpeech.JJR, PartOfSpeech.JJS,
								PartOfSpeech.NN, PartOfSpeech.NNS, PartOfSpeech.NNP, PartOfSpeech.RB, PartOfSpeech.RBR,
								PartOfSpeech.RBS))));	
	
		// Four components: "to", "have" as VBG, copula "be" as VBN, then the non-verbal head.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.PerfectiveProgressive, PartOfSpeech.VBD,
				List.of(
						new TensedVerbGroupComponent(DependencyRelation.mark, "to",  PartOfSpeech.TO),
						new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VBG),
						new TensedVerbGroupComponent(DependencyRelation.cop, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.JJ, PartOfSpeech.JJR, PartOfSpeech.JJS,
								PartOfSpeech.NN, PartOfSpeech.NNS, PartOfSpeech.NNP, PartOfSpeech.RB, PartOfSpeech.RBR,
								PartOfSpeech.RBS))));	
	
		// Same as the previous entry except that "have" is tagged VB, so both forms of "have"
		// after "to" are covered.
		VERB_GROUPINGS.add(new TensedVerbGroup(Voice.Passive, Tense.Present, Aspect.Perfective, PartOfSpeech.VBD,
				List.of(
						new TensedVerbGroupComponent(DependencyRelation.mark, "to",  PartOfSpeech.TO),
						new TensedVerbGroupComponent(DependencyRelation.aux, "have", PartOfSpeech.VB),
						new TensedVerbGroupComponent(DependencyRelation.cop, "be", PartOfSpeech.VBN),
						new TensedVerbGroupComponent(PartOfSpeech.JJ, PartOfSpeech.JJR, PartOfSpeech.JJS,
								PartOfSpeech.NN, PartOfSpeech.NNS, PartOfSpeech.NNP, PartOfSpeech.RB, PartOfSpeech.RBR,
								PartOfSpeech.RBS))));			
		
		// Sorting runs once, after every entry is added, so the final order comes from
		// TensedVerbGroup's natural ordering rather than from the add calls above.
		// Collections.sort is stable, so entries that compare equal keep their add order.
		Collections.sort(VERB_GROUPINGS);

	}

	/**
	 * Builds a read query for one pattern. The component list must be non-empty: the last entry is
	 * read with get(lastIndex), and an empty list gives index -1, which List.get rejects with
	 * IndexOutOfBoundsException. Trace for the "did go" pattern [aux do VBD, VB]: lastIndex is 1,
	 * the loop adds node b with tag VBD and lemma do governed by a through aux, the WHERE tests
	 * a's tag against VB, and the query ends with RETURN a, x, b.
	 */
	public static String BuildCqlForVerbGroups(TensedVerbGroup verbGroup) {
		final StringBuilder cql = new StringBuilder();
		
		// Letter used to name generated nodes. The pre-increment in the loop makes the first
		// auxiliary b, which leaves a for the head.
		char currentTermChar = 'a';
		// Binds the head term a to a sentence s through Contains. s is never returned, so this
		// only requires a to belong to some sentence.
		cql.append("MATCH(s:").append(NodeType.Sentence).append(")-[:").append(RelationshipType.Contains).append("]->(a:")
				.append(NodeType.Term).append(")");

		// every component but the last is matched as a term governed by (a)
		final int lastIndex = verbGroup.components.size() - 1;
		// Runs lastIndex times, once per auxiliary. For a single-component pattern it runs zero
		// times and only a is matched.
		for (int i = 0; i < lastIndex; i++) {
			// Only pos.get(0) is written, so an auxiliary's first tag is the only tag tested.
			// Every auxiliary in the table is built with exactly one tag.
			cql.append(", (").append(Character.toString(++currentTermChar)).append(":")
					.append(NodeType.Term).append("{").append(Property.PartOfSpeech.name())
					.append(": \"").append(verbGroup.components.get(i).pos.get(0)).append("\"");
			
			// Components built from tags alone skip this branch, and their property map then holds
			// the tag only.
			if(verbGroup.components.get(i).hasLemma()) {
				cql.append(", ").append(Property.Lemma.name()).append(": \"")
				.append(verbGroup.components.get(i).lemma).append("\"");
			}
			
			cql.append("})");
			
			// The arrow runs from a to the auxiliary, so the auxiliary must be a dependent of the
			// head through exactly this enhanced++ relation. The trailing space separates this
			// pattern from the next one or from WHERE.
			cql.append("<-[:").append(RelationshipType.Governs).append("{")
					.append(Property.EnhancedPlusPlusDependency).append(": \"")
					.append(verbGroup.components.get(i).dependency).append("\"}]-(a) ");
		}
		
		cql.append("WHERE a.").append(Property.PartOfSpeech).append(" ");
		// One allowed tag produces an equality test. The copula patterns list nine tags and take
		// the IN branch.
		if(verbGroup.components.get(lastIndex).pos.size() == 1) {
			cql.append("= \"").append(verbGroup.components.get(lastIndex).pos.get(0)).append("\" ");
		} else {
			cql.append("IN [");
			for(PartOfSpeech p : verbGroup.components.get(lastIndex).pos) {
				// Each tag is quoted and followed by a comma and space, including the last one.
				cql.append("\"").append(p).append("\", ");
			}
			// Removes the comma and space left after the last tag, so the list closes cleanly on
			// the following line.
			cql.setLength(cql.length() - 2);
			cql.append("] ");
		}
		
		// Excludes heads that are themselves the dependent of an amod edge. OPTIONAL MATCH then
		// binds x to a term that a governs through compound_prt, leaving x null when there is
		// none, so heads without such a term are still returned.
		cql.append(" AND NOT(")
		.append("a").append(")<-[:").append(RelationshipType.Governs).append("{")
		.append(Property.EnhancedPlusPlusDependency).append(": \"").append(DependencyRelation.amod)
		.append("\"}]-() OPTIONAL MATCH (a)-[:").append(RelationshipType.Governs)
		.append("{").append(Property.EnhancedPlusPlusDependency).append(": \"").append(DependencyRelation.compound_prt).
		append("\"}]->(x) ");
		
		// x is returned on every row, null where nothing matched, so a and x are always the first
		// two columns.
		cql.append(" RETURN a, x");

		// adds b, c, d... to the returned terms
		currentTermChar = 'a';
		// Resetting to 'a' and walking the letters again reproduces the names made in the first
		// loop.
		final int componentCount = verbGroup.components.size();
		// Runs size minus one times, the same count as the first loop, so it lists exactly b, c, d
		// for the variables bound there. The two loops must stay in step, or the RETURN would name
		// variables the MATCH never bound.
		for (int i = 1; i < componentCount; i++) {
			cql.append(", ").append(++currentTermChar);
		}

		// The string is built fresh on each call and uses no query parameters; every tag, lemma
		// and relation is written inline between double quotes.
		return cql.toString();
	}
}
