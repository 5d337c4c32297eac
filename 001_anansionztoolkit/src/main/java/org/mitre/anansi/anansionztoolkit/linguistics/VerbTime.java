/*
 * Turns an aspect, tense and voice triple into a verb-time annotation by a linear search over a
 * fixed table that a static initializer builds once. An Infinitive tense short-circuits before the
 * search. Any other combination missing from the table yields null, so callers must handle a
 * missing result. Rows are VerbTimeMapping entries compared field by field, and the first matching
 * row in insertion order wins.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.ArrayList;

import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Aspect;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Tense;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Voice;

public class VerbTime
{
  public static Annotations.VerbTime GetVerbTime (Aspect aspect, Tense tense, Voice voice)
  {
    // Checked before the table, so (Progressive, Infinitive, Active) still yields Infinitive,
    // though the table's Infinitive row needs Aspect.None and Voice.None.
    if (tense == Tense.Infinitive)
    {
      return Annotations.VerbTime.Infinitive;
    }
    
    // No row holds a null field, so a null aspect or voice never matches and falls through to
    // null.
    for (VerbTimeMapping mapping : MAPPINGS)
    {
      if (aspect == mapping.aspect && tense == mapping.tense && voice == mapping.voice)
      {
        return mapping.verbTime;
      }
    }
    
    // Reached for unlisted triples such as (Perfective, Future, Active), or (Progressive, Present,
    // None), since Voice.None rows exist only for Infinitive and PastParticiple.
    return null;
  }
  
  /**
   * Filled only by the static block below and searched in insertion order.
   */
  private static final ArrayList<VerbTimeMapping> MAPPINGS = new ArrayList<VerbTimeMapping>();
  
  static
  {
    MAPPINGS.add(new VerbTimeMapping(Aspect.None, Tense.Present, Voice.Active, Annotations.VerbTime.Present));
    MAPPINGS.add(new VerbTimeMapping(Aspect.Progressive, Tense.Present, Voice.Active, Annotations.VerbTime.ContinuousPresent));
    // Present tense with perfective aspect is classed as RecentPast, while past tense with
    // perfective aspect becomes DistantPast.
    MAPPINGS.add(new VerbTimeMapping(Aspect.Perfective, Tense.Present, Voice.Active, Annotations.VerbTime.RecentPast));

    MAPPINGS.add(new VerbTimeMapping(Aspect.Progressive, Tense.Past, Voice.Active, Annotations.VerbTime.ContinuousPast));
    MAPPINGS.add(new VerbTimeMapping(Aspect.None, Tense.Past, Voice.Active, Annotations.VerbTime.SimplePast));
    MAPPINGS.add(new VerbTimeMapping(Aspect.Perfective, Tense.Past, Voice.Active, Annotations.VerbTime.DistantPast));
    MAPPINGS.add(new VerbTimeMapping(Aspect.PerfectiveProgressive, Tense.Past, Voice.Active, Annotations.VerbTime.ContinuousDistantPast));
    MAPPINGS.add(new VerbTimeMapping(Aspect.PerfectiveProgressive, Tense.Present, Voice.Active, Annotations.VerbTime.ContinuousRecentPast));

    
    MAPPINGS.add(new VerbTimeMapping(Aspect.None, Tense.Present, Voice.Passive, Annotations.VerbTime.Present));
    MAPPINGS.add(new VerbTimeMapping(Aspect.Progressive, Tense.Present, Voice.Passive, Annotations.VerbTime.ContinuousPresent));
    MAPPINGS.add(new VerbTimeMapping(Aspect.Perfective, Tense.Present, Voice.Passive, Annotations.VerbTime.RecentPast));
    
    MAPPINGS.add(new VerbTimeMapping(Aspect.Progressive, Tense.Past, Voice.Passive, Annotations.VerbTime.ContinuousPast));
    MAPPINGS.add(new VerbTimeMapping(Aspect.None, Tense.Past, Voice.Passive, Annotations.VerbTime.SimplePast));
    MAPPINGS.add(new VerbTimeMapping(Aspect.Perfective, Tense.Past, Voice.Passive, Annotations.VerbTime.DistantPast));

    // With no tense, only Progressive and Perfective active forms resolve, and (None, None,
    // Active) has no row and yields null.
    MAPPINGS.add(new VerbTimeMapping(Aspect.Progressive, Tense.None, Voice.Active, Annotations.VerbTime.ContinuousPresent));
    MAPPINGS.add(new VerbTimeMapping(Aspect.Perfective, Tense.None, Voice.Active, Annotations.VerbTime.RecentPast));

    // A tenseless, aspectless passive maps to Past rather than SimplePast.
    MAPPINGS.add(new VerbTimeMapping(Aspect.None, Tense.None, Voice.Passive, Annotations.VerbTime.Past));
    MAPPINGS.add(new VerbTimeMapping(Aspect.Perfective, Tense.None, Voice.Passive, Annotations.VerbTime.RecentPast));
    
    MAPPINGS.add(new VerbTimeMapping(Aspect.PerfectiveProgressive, Tense.Present, Voice.Active, Annotations.VerbTime.ContinuousRecentPast));
    
    MAPPINGS.add(new VerbTimeMapping(Aspect.None, Tense.Infinitive, Voice.None, Annotations.VerbTime.Infinitive));

    // Future collapses aspect: None and Progressive active, and None passive, all give Future.
    // Perfective future has no row.
    MAPPINGS.add(new VerbTimeMapping(Aspect.None, Tense.Future, Voice.Active, Annotations.VerbTime.Future));
    MAPPINGS.add(new VerbTimeMapping(Aspect.Progressive, Tense.Future, Voice.Active, Annotations.VerbTime.Future));
    MAPPINGS.add(new VerbTimeMapping(Aspect.None, Tense.Future, Voice.Passive, Annotations.VerbTime.Future));
    
    // past participles (VBN) as heads
    MAPPINGS.add(new VerbTimeMapping(Aspect.None, Tense.PastParticiple, Voice.None, Annotations.VerbTime.Past));
    // A past participle with Voice.None or Passive gives Past. With Voice.Active it has no row and
    // yields null.
    MAPPINGS.add(new VerbTimeMapping(Aspect.None, Tense.PastParticiple, Voice.Passive, Annotations.VerbTime.Past));
  }
}
