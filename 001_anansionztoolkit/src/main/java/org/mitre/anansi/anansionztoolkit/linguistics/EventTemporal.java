package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.List;

import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Aspect;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.PartOfSpeech;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Tense;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.VerbTime;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Voice;
import org.mitre.zefram.toolkit.dataobjects.Pair;

/**
 * Make use of syntactic and lexical features to estimate the temporal status of the mention along the real/modal axis, as well as
 * to restrict the list of possible time labels
 */

public class EventTemporal
{	
	public enum Temporal
	{	Real,
		Modal
	}

	/**
	 *
	 * @param modality - An optional modal verb that co-occurs with the verb mention
	 * @param predicatePos - part of speech of the predicate
	 * @return the real/modal status and the verb time, or null when no rule applies
	 */
	@SuppressWarnings("DuplicateExpressions")
	public static Pair<Temporal, VerbTime> getTemporal(// mention parts of speech
													   String modality, Voice temporalVoice, Tense temporalTense, Aspect temporalAspect, PartOfSpeech temporalPos, PartOfSpeech predicatePos)
	{	if (!PartOfSpeech.IsNoun(predicatePos) && predicatePos != PartOfSpeech.VB)
		{	if ((PartOfSpeech.IsNoun(predicatePos) || predicatePos==PartOfSpeech.VBN) && modality==null)	// not might, will
			{	if (temporalVoice==Voice.None && temporalTense==Tense.Infinitive && temporalAspect==Aspect.None)
					return new Pair<>(Temporal.Modal, VerbTime.Infinitive);	// the car company were going to sell the car | his unrelenting quest to eradicate terrorism he plans to pursue | I am expected to go to the post office
				else if (temporalVoice==Voice.Active && temporalTense==Tense.Past && temporalAspect==Aspect.None)
					return new Pair<>(Temporal.Real, VerbTime.Past);
			}
		}
		else if (modality==null)	// no modality
		{	if (temporalVoice==Voice.None && temporalTense==Tense.Infinitive && temporalAspect==Aspect.None)
				return new Pair<>(Temporal.Real, VerbTime.Infinitive);	// listen [and report] | I am expected to go to the post office to
			else if (temporalVoice==Voice.Active && temporalTense==Tense.Present && temporalAspect==Aspect.None)
				return new Pair<>(Temporal.Real, VerbTime.ContinuousPresent);	// I write [my report], I am expected to go
			else  if (temporalVoice==Voice.Active && temporalTense==Tense.Past && temporalAspect==Aspect.None)
				return new Pair<>(Temporal.Real, VerbTime.RecentPast);		// If the car company were to sell the car
			else if (temporalVoice==Voice.Passive && temporalTense==Tense.None && temporalAspect==Aspect.None)	// becoming elected
				return new Pair<>(Temporal.Real, VerbTime.Future);	// [I am considering] becoming elected
			else if (temporalVoice==Voice.Active && temporalTense==Tense.Present && temporalAspect==Aspect.Progressive)	// Pers is looking for witnesses
				return new Pair<>(Temporal.Real, VerbTime.Future);	// the car company were going to sell the car
			else if (temporalVoice==Voice.Active && temporalTense==Tense.Past && temporalAspect==Aspect.Progressive)	// Pers tried to cover up bad news
				return new Pair<>(Temporal.Modal, VerbTime.RecentPast);	// was preparing to leave
			else if (temporalVoice==Voice.Active && temporalTense==Tense.Present && temporalAspect==Aspect.Perfective)	// I have eaten
				return new Pair<>(Temporal.Real, VerbTime.Past);		// If the car company were to sell the car
			else if (temporalVoice==Voice.Active && temporalTense==Tense.Past && temporalAspect==Aspect.Perfective)	// I had eaten
				return new Pair<>(Temporal.Real, VerbTime.DistantPast);		// If the car company were to sell the car
			else if (temporalVoice==Voice.Active && temporalTense==Tense.Present && temporalAspect==Aspect.PerfectiveProgressive)	// I have been walking
				return new Pair<>(Temporal.Real, VerbTime.RecentPast);		// If the car company were to sell the car
			else if (temporalVoice==Voice.Active && temporalTense==Tense.Past && temporalAspect==Aspect.PerfectiveProgressive)	// I had been walking
				return new Pair<>(Temporal.Real, VerbTime.Past);		// If the car company were to sell the car
		}
		else
		{	switch (modality)
			{	case "could":
				case "would":
					// Only reached when modality is "could" or "would". temporalPos must be
					// non-null here, because a switch on a null enum throws NullPointerException.
					switch (temporalPos)
					{	case VB:
						case VBG: return new Pair<>(Temporal.Modal, VerbTime.Present);				// thought that I resolve the issue
						case VBN: return new Pair<>(Temporal.Modal, VerbTime.Past);				// thought that I had resolved the issue
					}
					// Any tag other than VB, VBG or VBN breaks out here and ends in the null
					// return below.
					break;
				case "must":
				case "shall":
				case "might":
				// Same VB/VBG versus VBN split as could/would, but these modals yield Real instead
				// of Modal.
				case "ought": switch (temporalPos)
				{	case VB:
					case VBG: return new Pair<>(Temporal.Real, VerbTime.Present); 				// he must resolve the issue soon
					case VBN: return new Pair<>(Temporal.Real, VerbTime.Past); 					// he must have left the hotel
				}
					break;
				// "can" and every unlisted modal give Modal/Present whatever temporalPos is. The
				// string match is case-sensitive, so "Can" falls to default.
				case "can": return new Pair<>(Temporal.Modal, VerbTime.Present);					// I can
				default: return new Pair<>(Temporal.Modal, VerbTime.Present);
			}
		}
		// Null means no rule covered this mix of voice, tense, aspect and modality, so callers
		// must handle it.
		return null;
	}

	/**
	 * List.of is immutable and its contains(null) throws NullPointerException, so IsTemporal needs
	 * a non-null lemma. Matching is exact and case-sensitive.
	 */
	public static final List<String> TEMPORAL_TERMS = List.of("get", "go", "have", "use");

	/**
	 * Returns a new array on each call, in the order of TEMPORAL_TERMS.
	 */
	public static String[] GetTextWhereClauseArray()
	{	return TEMPORAL_TERMS.toArray(new String[TEMPORAL_TERMS.size()]);
	}

	// this is currently a fall back for temporal mentions, mostly nouns and verbs that incidentally carry temporal meaning
	public static boolean IsTemporal(String lemma, Temporal temporal)
	{	return TEMPORAL_TERMS.contains(lemma);
	}
}
