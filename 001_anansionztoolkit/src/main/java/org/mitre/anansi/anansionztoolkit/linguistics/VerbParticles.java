/*
 * Reattaches verb particles in a dependency graph so that a verb listed in a lexicon with one or
 * more particles gets compound_prt edges to those particles. A static initializer loads the
 * lexicon from the classpath resource /vps.txt into a map from verb lemma to particle sequences.
 * getVerbPhrase scans the tokens reached through incoming Follows relationships and picks the
 * fully matched sequence whose last particle lies closest to the verb. rewireVerbPhrase walks the
 * same chain again, moving or creating compound_prt edges and relabelling the particle's former
 * non-verb governor as dobj or nmod of the verb.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.DependencyRelation;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.PartOfSpeech;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.Property;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema.RelationshipType;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.graphdatamodel.GraphSchema.Direction;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;

public class VerbParticles 
{
  private static final Logger LOG = LogManager.getLogger (VerbParticles.class);
  /**
   * These flags are read once at class load, so raising the log level later at runtime does not
   * enable the trace messages they guard.
   */
  private static final boolean DEBUG = LOG.isDebugEnabled();
  private static final boolean TRACE = LOG.isTraceEnabled();
  private static final boolean SUPERTRACE = (TRACE && Boolean.parseBoolean(System.getProperty("supertrace")));
  
  /**
   * A purely lexical test: the token must be tagged as a verb and its lemma must be a key in the
   * lexicon, with no look at the surrounding graph.
   */
  public static boolean isCandidateVerbPhraseHead(AnansiNode term)
  {
    if (!PartOfSpeech.IsVerb(term)) return false;
    
    boolean isCandidate = VERB_PARTICLE_PHRASES.containsKey(term.getLemma());
    
    if (isCandidate && TRACE)
    {
      LOG.trace(term + " is a verb particle candidate!");
    }

    return isCandidate;
  }
  

  /**
   * Edits the graph in place and returns without changes when getVerbPhrase finds no fully matched
   * particle sequence for this token.
   */
  public static void rewireVerbPhrase(OfflineGraph<AnansiNode, AnansiRelationship> graph, AnansiNode term)
  {
    String[] verbPhrase = getVerbPhrase(graph, term);
    
    if (verbPhrase == null) return;
    
    if (TRACE)
    {
      LOG.trace("Building a verb particle phrase for " + term + " with particle(s) " + Arrays.toString(verbPhrase));
    }

    // Stays -1 when the verb has no dobj, and only the first dobj found is used; its begin offset
    // later separates particles from prepositions that come after the object.
    int objectLocation = -1;
    
    for (AnansiRelationship rel : graph.getRelationships(term, RelationshipType.Governs, Direction.Outgoing))
    {
      if (rel.isDependency(DependencyRelation.dobj))
      {
        // need to check for any other objects or objects of conjunctions
        AnansiNode object = graph.getNode(rel.getEndNodeId());
        
        if (TRACE)
        {
          LOG.trace("\tIt has an object " + object + " whose head is at " + object.getBegin());
        }
        
        objectLocation = object.getBegin();
        break;
      }
    }
    
    
    int index = 0;
    AnansiNode currentNode = term;
    // Each map sets the basic, enhanced and enhanced++ labels alike, so a rewired edge reads the
    // same in every layer; the maps are reused for every edge created or relabelled in this call.
    Map<Enum, Object> prtProperties = new HashMap<>(); 
    prtProperties.put(Property.Dependency, DependencyRelation.compound_prt.name());
    prtProperties.put(Property.EnhancedDependency, DependencyRelation.compound_prt.name());
    prtProperties.put(Property.EnhancedPlusPlusDependency, DependencyRelation.compound_prt.name());

    Map<Enum, Object> dobjProperties = new HashMap<>(); 
    dobjProperties.put(Property.Dependency, DependencyRelation.dobj.name());
    dobjProperties.put(Property.EnhancedDependency, DependencyRelation.dobj.name());
    dobjProperties.put(Property.EnhancedPlusPlusDependency, DependencyRelation.dobj.name());

    Map<Enum, Object> nmodProperties = new HashMap<>(); 
    nmodProperties.put(Property.Dependency, DependencyRelation.nmod.name());
    nmodProperties.put(Property.EnhancedDependency, DependencyRelation.nmod.name());
    nmodProperties.put(Property.EnhancedPlusPlusDependency, DependencyRelation.nmod.name());

    
    // index counts particles already attached, and the walk ends once all are matched or the
    // Follows chain runs out; unlike getVerbPhrase, this walk does not stop at a token with a
    // subject.
    while (index != verbPhrase.length &&
            graph.hasRelationship(currentNode, RelationshipType.Follows, Direction.Incoming))
    {
      currentNode = graph.getNode(graph.getFirstRelationship(currentNode, RelationshipType.Follows, Direction.Incoming).getStartNodeId());
      
      // A token that is not the next expected particle is skipped without advancing index, so
      // other words such as the object may sit between the verb and its particles.
      if (currentNode.getLemma().equals(verbPhrase[index]))
      {
        if (TRACE)
        {
          LOG.trace("\tFound " + index + "th particle: " + currentNode);
        }
        

        // an instance of the particle, next_to each other, next_to the object
        // so no need to reconfirm that
        // however, we should make sure that parser didn't already get there
        AnansiRelationship rel = graph.getFirstRelationship(currentNode, RelationshipType.Governs, Direction.Incoming);
        
        // A particle the parser already labelled compound_prt counts as matched, and its edge is
        // moved only when it starts from another verb.
        if (rel.isDependency(DependencyRelation.compound_prt))
        {
          if (TRACE)
          {
            LOG.trace("\t\tThis is already a compound_prt!");
          }
          
          if (rel.getStartNodeId() != term.getId())
          {
            if (TRACE)
            {
              LOG.trace("But its coming from the wrong verb, currently attached to: " + graph.getNode(rel.getStartNodeId()));
            }
            
            graph.updateRelationshipStartNode(rel, term.getId());
          }
          
          ++index;
          continue;
        }
        else if (rel.isDependency(DependencyRelation.Case) &&
                 objectLocation != -1 &&
                 objectLocation < currentNode.getBegin())
        {
          if (TRACE)
          {
            LOG.trace("\tThis appears after the object and is a case, so its probably an oblique preposition.");
          }
          // index is not advanced, so the walk keeps looking further along for another token with
          // this lemma.
          continue;
        }
        else if (!rel.isDependency(DependencyRelation.Case) &&
                 !rel.isDependency(DependencyRelation.advmod) &&
                 !rel.isDependency(DependencyRelation.nmod) &&
                 !rel.isDependency(DependencyRelation.dobj))
        {
          if (TRACE)
          {
            LOG.trace("\t\tThis is not a Case/advmod/nmod off something, not ready to do this!");
          }
          // The particle also stays pending here, because only Case, advmod, nmod or dobj
          // attachments are rewired.
          continue;
        }
        
        AnansiNode governor = graph.getNode(rel.getStartNodeId());

        // Read before the particle edge is deleted; it stays null when the governor has no
        // incoming Governs edge, and then the reattachment below is skipped.
        AnansiRelationship governorRel = null;
        
        if (graph.hasRelationship(governor, RelationshipType.Governs, Direction.Incoming))
        {
          governorRel = graph.getFirstRelationship(governor, RelationshipType.Governs, Direction.Incoming);
        }
        
        // Deleting first detaches the particle's own Case edge from the governor, so the hasCase
        // check below sees only other Case dependents; a governor whose only Case dependent was
        // this particle becomes dobj.
        graph.deleteRelationship(rel);
        
        graph.createRelationship(term,
                                 RelationshipType.Governs,
                                 currentNode,
                                 prtProperties);

        
        if (TRACE)
        {
          LOG.trace("\tExisting governor via " + rel.getDependency() + " is " + governor);
        }
        
        // need to rewire governor to the verb, if it is not verb!
        if (!PartOfSpeech.IsVerb(governor) && governorRel != null)
        {
          // A non-verb governor, such as the noun the particle hung from, is moved under the verb
          // unless it is already there.
          if (governorRel.getStartNodeId() != term.getId())
          {
            // The edge is looked up again through the value the update returns, so the relabelling
            // below works on the graph's current copy.
            governorRel = graph.getRelationship(graph.updateRelationshipStartNode(governorRel, term.getId()));
          }
          
          // need to see if there are any Case dependents of this noun
          // if there are more, then this should be mod
          // otherwise obj
          
          boolean hasCase = false;
          
          // need to verify here if there are any recursive conjs to be made
          // right now, just one layer
          for (AnansiRelationship tRel : graph.getRelationships(graph.getNode(governorRel.getEndNodeId()), RelationshipType.Governs, Direction.Outgoing))
          {
            // Only the governor's direct dependents are checked, one level deep.
            if (tRel.isDependency(DependencyRelation.Case))
            {
              hasCase = true;
              break;
            }
          }
          
          if (hasCase)
          {
            if (TRACE)
            {
              LOG.trace ("\tGovernor is a " + governorRel.getDependency() + ". Updating to nmod");
            }
            graph.setRelationshipProperties(governorRel, nmodProperties);
          }
          else
          {
            if (TRACE)
            {
              LOG.trace ("\tGovernor is a " + governorRel.getDependency() + ". Updating to dobj");
            }
            graph.setRelationshipProperties(governorRel, dobjProperties);
          }
        }

        // Reached only after a rewire; the compound_prt path advances index on its own.
        ++index;
      }
    }
  }
  
  /**
   * Returns the lexicon sequence for this verb that is fully matched along the Follows chain, or
   * null when the token is not a candidate or no sequence completes.
   */
  private static String[] getVerbPhrase(OfflineGraph<AnansiNode, AnansiRelationship> graph, AnansiNode term)
  {
    if (!isCandidateVerbPhraseHead(term)) return null;

    if (TRACE)
    {
      LOG.trace(term + " is a candidate verb phrase head.");
    }
    
    ArrayList<Pair<String[], Pair<Integer, Integer>>> vpCandidates = new ArrayList<>();
    
    for (String[] particles : VERB_PARTICLE_PHRASES.get(term.getLemma()))
    {
      // Each candidate carries a pair of (particles matched so far, begin-offset distance of its
      // latest match from the verb), both starting at zero.
      vpCandidates.add(new Pair<>(particles, new Pair<>(0, 0)));   
      
      if (TRACE)
      {
        LOG.trace("\tAdding candidate particles " + Arrays.toString(particles));
      }
    }
    
    AnansiNode currentTerm = term;
    
    for (;;)
    {
      boolean terminate = false;
      
      if (!graph.hasRelationship(currentTerm, RelationshipType.Follows, Direction.Incoming)) break;
           
      currentTerm = graph.getNode(graph.getFirstRelationship(currentTerm, RelationshipType.Follows, Direction.Incoming).getStartNodeId());
      
      for (AnansiRelationship r : graph.getRelationships(currentTerm, RelationshipType.Governs, Direction.Incoming))
      {
        // A token that is an nsubj or nsubjpass dependent marks another clause, so scanning stops
        // before matching that token.
        if (r.isDependency(DependencyRelation.nsubj, DependencyRelation.nsubjpass))
        {
          // we've hit a new verb
          if (TRACE)
          {
            LOG.trace("\t\tWe've hit a new nsubj, need to stop!");
          }
          terminate = true;
          break;
        }
      }
      
      if (terminate) break;
      
      String lemma = currentTerm.getLemma();
      
      for (Pair<String[], Pair<Integer, Integer>> vpCandidate : vpCandidates)
      {
        // Candidates advance independently and in order; the length check freezes a finished
        // candidate, so its distance stays that of its last particle even if that lemma appears
        // again.
        if ((vpCandidate.getSecond().getFirst() < vpCandidate.getFirst().length) &&
             vpCandidate.getFirst()[vpCandidate.getSecond().getFirst()].equals(lemma))
        {
          int distance = currentTerm.getBegin() - term.getBegin();
          
          if (TRACE)
          {
            LOG.trace("\t\tIts hit #" + (vpCandidate.getSecond().getFirst() + 1) + " at distance " + distance + " for particle set " + Arrays.toString(vpCandidate.getFirst()));
          }
          vpCandidate.getSecond().setFirst(vpCandidate.getSecond().getFirst() + 1);
          vpCandidate.getSecond().setSecond(distance);
        }
      }     
    }
    
    Iterator<Pair<String[], Pair<Integer, Integer>>> iterator = vpCandidates.iterator();
    
    while (iterator.hasNext())
    {
      Pair<String[], Pair<Integer, Integer>> vpCandidate = iterator.next();
      
      // Partly matched candidates are dropped; a lexicon entry with no particles has length zero
      // and so survives with distance zero.
      if (vpCandidate.getSecond().getFirst() != vpCandidate.getFirst().length)
      {
        iterator.remove();
      }
    }

    // The smallest last-particle distance wins, and ties go to the earlier lexicon entry because
    // the comparison is strict; if the chain reaches up at begin 5 and on at begin 8 from give at
    // 0, then [up] finishes at 5 and [up, on] at 8, so [up] is returned.
    int closest = Integer.MAX_VALUE;
    String[] bestVp = null;
    
    for (Pair<String[], Pair<Integer, Integer>> vpCandidate : vpCandidates)
    {
      if (vpCandidate.getSecond().getSecond() < closest)
      {
        closest = vpCandidate.getSecond().getSecond();
        bestVp = vpCandidate.getFirst();
      }
    }

    return bestVp;
  }

  
  public static boolean isVerbPhrase(OfflineGraph<AnansiNode, AnansiRelationship> graph, AnansiNode term)
  {
    // Runs the full candidate scan, so it returns true exactly when rewireVerbPhrase would find a
    // sequence to apply.
    return getVerbPhrase(graph, term) != null;
  }
  
  /**
   * Maps each verb lemma to every particle sequence listed for it, in file order; the static block
   * below fills it after this initializer runs, since static initializers execute in textual
   * order.
   */
  private static final Map<String, List<String[]>> VERB_PARTICLE_PHRASES = new HashMap<>();
  
  static
  {
    // The resource is read as UTF-8 from the classpath root; an IOException is logged and ends the
    // whole JVM with status -1.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(VerbParticles.class.getResourceAsStream("/vps.txt"), StandardCharsets.UTF_8)))
    {
      String line;
      int count = 0;

      while ((line = reader.readLine()) != null)
      {
        // count is lines read, which can exceed the number of verbs logged below because several
        // lines may share one verb.
        ++count;
        // The first whitespace-separated token is the verb lemma and the rest are its particles in
        // order, so a line of give up on maps give to [up, on].
        String[] split = line.split("\\s+");

        VERB_PARTICLE_PHRASES.putIfAbsent(split[0], new ArrayList<>());

        String[] particles = new String[split.length - 1];
        
        for (int i = 1; i < split.length; ++i)
        {
          particles[i - 1] = split[i];
        }
        
        VERB_PARTICLE_PHRASES.get(split[0]).add(particles);
      }

      LOG.info("Loaded " + count + " verb particle phrases for " + VERB_PARTICLE_PHRASES.size() + " verbs from VP lexicon.");
    }
    catch (IOException e)
    {
      LOG.error("Error reading VP lexicon: " + e);
      System.exit(-1);
    }
  }
}
