// Example document for the gate stand-in: one PsychEval note of the demo collection, its sentences and
// the linguistic graph that TemporalAnalyzer and TimeMlGrapher read.
// "The patient was admitted on March 8, 2021. She was discharged two days later. She is taking metformin.
//  She began walking again and plans to call her doctor."
CREATE (client:Client {clientKey: 'C1', dateOfBirth: date('1980-05-01')})
CREATE (doc:DataSource {DocumentCollection: 'demo', DocumentType: 'PsychEval', Filename: 'demo.PsychEval.note1', DocumentDate: date('2021-03-12')})
CREATE (docDate:Temporal {Text: 'March 12, 2021', NamedEntity: 'DATE', NormalizedNER: date('2021-03-12')})
CREATE (section:DocumentSection {DataDomain: 'PhysicalCondition', Filename: 'demo.PsychEval.note1'})
CREATE (doc)-[:ReportsOn]->(client), (doc)-[:OccursOn]->(docDate), (doc)-[:Contains]->(section)

CREATE (s1:Sentence {SentenceId: 1, Begin: 0, End: 42, Text: 'The patient was admitted on March 8, 2021.'})
CREATE (s2:Sentence {SentenceId: 2, Begin: 43, End: 77, Text: 'She was discharged two days later.'})
CREATE (s3:Sentence {SentenceId: 3, Begin: 78, End: 102, Text: 'She is taking metformin.'})
CREATE (s4:Sentence {SentenceId: 4, Begin: 103, End: 156, Text: 'She began walking again and plans to call her doctor.'})
CREATE (section)-[:Contains]->(s1), (section)-[:Contains]->(s2), (section)-[:Contains]->(s3), (section)-[:Contains]->(s4)

// Sentence 1: an event with an explicit date
CREATE (admitted:LinguisticEvent {SentenceId: 1, Begin: 16, End: 24, Text: 'admitted', Lemma: 'admit', VerbTime: 'SimplePast'})
CREATE (march8:Entity:Temporal {SentenceId: 1, Begin: 28, End: 41, Text: 'March 8, 2021', NamedEntity: 'DATE', NormalizedNER: '2021-03-08'})
CREATE (admittedTerm:Term {SentenceId: 1, Begin: 16, Text: 'admitted', Lemma: 'admit', PartOfSpeech: 'VBN'})
CREATE (admittedPredicate:Predicate {SentenceId: 1, Begin: 16, Text: 'admitted', Lemma: 'admit'})
CREATE (clause1:Clause {SentenceId: 1})
CREATE (s1)-[:Contains]->(admitted), (clause1)-[:Contains]->(admitted), (admitted)-[:OccursOn {Preposition: 'on'}]->(march8)
CREATE (admittedTerm)-[:Predicate]->(admittedPredicate), (admittedPredicate)-[:EventPredicate {Predicate: 'Verbal', Effective: true}]->(admitted)

// Sentence 2: a date relative to the one before
CREATE (discharged:LinguisticEvent {SentenceId: 2, Begin: 51, End: 61, Text: 'discharged', Lemma: 'discharge', VerbTime: 'SimplePast'})
CREATE (twoDaysLater:Entity:Temporal {SentenceId: 2, Begin: 62, End: 76, Text: 'two days later', NamedEntity: 'DATE', NormalizedNER: 'OFFSET P2D'})
CREATE (later:Term {SentenceId: 2, Begin: 71, Text: 'later', Lemma: 'later', PartOfSpeech: 'RB'})
CREATE (dischargedPredicate:Predicate {SentenceId: 2, Begin: 51, Text: 'discharged', Lemma: 'discharge'})
CREATE (clause2:Clause {SentenceId: 2})
CREATE (s2)-[:Contains]->(discharged), (clause2)-[:Contains]->(discharged), (discharged)-[:OccursOn]->(twoDaysLater)
CREATE (later)-[:ElementOf]->(twoDaysLater), (dischargedPredicate)-[:EventPredicate {Predicate: 'Verbal', Effective: true}]->(discharged)

// Sentence 3: continuous present, its subject is the client
CREATE (taking:LinguisticEvent {SentenceId: 3, Begin: 85, End: 91, Text: 'taking', Lemma: 'take', VerbTime: 'ContinuousPresent'})
CREATE (she3:Argument {SentenceId: 3, Begin: 78, Text: 'She'})
CREATE (takingPredicate:Predicate {SentenceId: 3, Begin: 85, Text: 'taking', Lemma: 'take'})
CREATE (clause3:Clause {SentenceId: 3})
CREATE (s3)-[:Contains]->(taking), (clause3)-[:Contains]->(taking)
CREATE (she3)-[:SemanticRole {SyntacticCategory: 'SUBJECT'}]->(taking), (she3)-[:IsClient]->(client)
CREATE (takingPredicate)-[:EventPredicate {Predicate: 'Verbal', Effective: true}]->(taking)

// Sentence 4: an aspectual sub-event over 'walking', an intentional one over the infinitive 'call'
CREATE (beganWalking:LinguisticEvent {SentenceId: 4, Begin: 107, End: 120, Text: 'began walking', Lemma: 'walk', VerbTime: 'SimplePast'})
CREATE (began:LinguisticSubEvent {SentenceId: 4, Begin: 107, End: 112, Text: 'began', Lemma: 'begin', VerbTime: 'SimplePast', EventAspect: 'Initiation'})
CREATE (walking:LinguisticSubEvent {SentenceId: 4, Begin: 113, End: 120, Text: 'walking', Lemma: 'walk'})
CREATE (beganPredicate:Predicate {SentenceId: 4, Begin: 107, Text: 'began', Lemma: 'begin'})
CREATE (walkingPredicate:Predicate {SentenceId: 4, Begin: 113, Text: 'walking', Lemma: 'walk'})
CREATE (began)-[:EventPredicate {Predicate: 'Aspectual'}]->(beganWalking), (walking)-[:EventPredicate {Predicate: 'Verbal', Effective: true}]->(beganWalking)
CREATE (beganPredicate)-[:EventPredicate {Predicate: 'Aspectual'}]->(began), (walkingPredicate)-[:EventPredicate {Predicate: 'Verbal', Effective: true}]->(walking)

CREATE (plansToCall:LinguisticEvent {SentenceId: 4, Begin: 131, End: 144, Text: 'plans to call', Lemma: 'call', VerbTime: 'Present'})
CREATE (plans:LinguisticSubEvent {SentenceId: 4, Begin: 131, End: 136, Text: 'plans', Lemma: 'plan', VerbTime: 'Present', EventIntent: 'AnticipatoryIState'})
CREATE (call:LinguisticSubEvent {SentenceId: 4, Begin: 140, End: 144, Text: 'call', Lemma: 'call', VerbTime: 'Infinitive'})
CREATE (plansPredicate:Predicate {SentenceId: 4, Begin: 131, Text: 'plans', Lemma: 'plan'})
CREATE (callPredicate:Predicate {SentenceId: 4, Begin: 140, Text: 'call', Lemma: 'call'})
CREATE (plans)-[:EventPredicate {Predicate: 'Intentional'}]->(plansToCall), (call)-[:EventPredicate {Predicate: 'Verbal', Effective: true}]->(plansToCall)
CREATE (plansPredicate)-[:EventPredicate {Predicate: 'Intentional'}]->(plans), (callPredicate)-[:EventPredicate {Predicate: 'Verbal', Effective: true}]->(call)

CREATE (clause4:Clause {SentenceId: 4})
CREATE (s4)-[:Contains]->(beganWalking), (s4)-[:Contains]->(plansToCall), (clause4)-[:Contains]->(beganWalking), (clause4)-[:Contains]->(plansToCall);
