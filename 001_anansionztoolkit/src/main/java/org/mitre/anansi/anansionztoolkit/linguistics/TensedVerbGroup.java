/*
 * Groups the verb components of one tensed verb with its voice, tense, aspect and part-of-speech
 * labels, all fixed in the constructor. Ordering depends only on component count, and toString
 * prints components one per line before the labels.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.List;

import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Aspect;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.PartOfSpeech;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Tense;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Voice;

/**
 * A collection of the tense-inflected verbs labeling an event argument
 */

public class TensedVerbGroup implements Comparable<TensedVerbGroup>
{
	public final List<TensedVerbGroupComponent> components;

	public final PartOfSpeech pos;
	public final Voice voice;
	public final Tense tense;
	public final Aspect aspect;

	public TensedVerbGroup(Voice voice, Tense tense, Aspect aspect, PartOfSpeech pos, List<TensedVerbGroupComponent> components)
	{	this.components = components;
		this.pos = pos;
		this.voice = voice;
		this.tense = tense;
		this.aspect = aspect;
	}

	@Override
	public int compareTo(TensedVerbGroup o)
	{	if (this.components.size() > o.components.size()) return -1;
		if (this.components.size() < o.components.size()) return 1;
		return 0;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (TensedVerbGroupComponent c : components)
		{
			sb.append("\n").append(c);
		}

		// trim drops the newline added before the first component.
		return sb.toString().trim() + ") --> " +voice+"/"+tense+"/"+aspect+" ("+pos+")";
	}
}
