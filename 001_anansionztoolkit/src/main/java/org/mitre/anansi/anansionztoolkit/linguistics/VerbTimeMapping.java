/*
 * Holds one row of the verb-time lookup table: the aspect, tense and voice to match, and the
 * annotation returned when all three are equal. Its fields are public and mutable, and the lookup
 * reads them directly.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Aspect;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Tense;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Voice;

class VerbTimeMapping
{
  public VerbTimeMapping(Aspect aspect, Tense tense, Voice voice, Annotations.VerbTime verbTime)
  {
    this.aspect = aspect;
    this.tense = tense;
    this.voice = voice;
    this.verbTime = verbTime;
  }
  
  public Aspect aspect;
  public Tense tense;
  public Voice voice;
  public Annotations.VerbTime verbTime;
}
