/*
 * Describes one slot of a tensed verb group, holding one or more part-of-speech tags, an optional
 * dependency relation and an optional lemma, where an empty lemma means none and hasLemma reports
 * whether one was given.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.ArrayList;
import java.util.List;

import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.DependencyRelation;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.PartOfSpeech;

public class TensedVerbGroupComponent
{
  public TensedVerbGroupComponent(DependencyRelation dependency, String lemma, PartOfSpeech... pos)
  {
    for (PartOfSpeech p : pos)
    {
      this.pos.add(p);
    }
    
    this.dependency = dependency;
    this.lemma = lemma;
  }

  /**
   * With only tags given, the lemma is empty and the dependency null, so hasLemma returns false.
   */
  public TensedVerbGroupComponent(PartOfSpeech... pos)
  {
    for (PartOfSpeech p : pos)
    {
      this.pos.add(p);
    }
    
    this.lemma = "";
    this.dependency = null;
  }
  
  public TensedVerbGroupComponent(DependencyRelation dependency, PartOfSpeech... pos)
  {
    for (PartOfSpeech p : pos)
    {
      this.pos.add(p);
    }
    
    this.dependency = dependency;
    this.lemma = "";
  }
  
  public boolean hasLemma()
  {
    return !this.lemma.isEmpty();
  }
  
  @Override
  public String toString()
  {
    // A single tag prints bare, without the list's brackets. Several tags print as the list's
    // bracketed form, followed by the dependency and lemma in parentheses.
    return ((this.pos.size() == 1 ) ? this.pos.get(0) : this.pos) + " (" + this.dependency + " / " + this.lemma + ")";
  }
  
  /**
   * Field initializers run before each constructor body, so this list already exists when the
   * loops add tags. It is filled in argument order, and duplicates are kept.
   */
  public final List<PartOfSpeech> pos = new ArrayList<>();
  public final String lemma;
  public final DependencyRelation dependency;
}
