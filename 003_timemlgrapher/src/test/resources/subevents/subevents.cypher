// A second PsychEval note of the demo collection, for ExampleDocumentTest: compound events within compound
// events, a purpose relation between two compound events and one temporal that two events occur on.
// "He tried to find work so he can begin paying rent. He wants to quit drinking next month.
//  He was fined and jailed on May 2, 2019."
CREATE (client:Client {clientKey: 'C2', dateOfBirth: date('1975-02-14')})
CREATE (doc:DataSource {DocumentCollection: 'demo', DocumentType: 'PsychEval', Filename: 'demo.PsychEval.note2', DocumentDate: date('2020-11-20')})
CREATE (docDate:Temporal {Text: 'November 20, 2020', NamedEntity: 'DATE', NormalizedNER: date('2020-11-20')})
CREATE (section:DocumentSection {DataDomain: 'PhysicalCondition', Filename: 'demo.PsychEval.note2'})
CREATE (doc)-[:ReportsOn]->(client), (doc)-[:OccursOn]->(docDate), (doc)-[:Contains]->(section)

CREATE (s11:Sentence {SentenceId: 11, Begin: 0, End: 50, Text: 'He tried to find work so he can begin paying rent.'})
CREATE (s12:Sentence {SentenceId: 12, Begin: 51, End: 88, Text: 'He wants to quit drinking next month.'})
CREATE (s13:Sentence {SentenceId: 13, Begin: 89, End: 128, Text: 'He was fined and jailed on May 2, 2019.'})
CREATE (section)-[:Contains]->(s11), (section)-[:Contains]->(s12), (section)-[:Contains]->(s13)

// Sentence 11: two compound events, the first one's effective sub-event is the purpose of the second
CREATE (triedToFind:LinguisticEvent {SentenceId: 11, Begin: 3, End: 16, Text: 'tried to find', Lemma: 'find', VerbTime: 'SimplePast'})
CREATE (tried:LinguisticSubEvent {SentenceId: 11, Begin: 3, End: 8, Text: 'tried', Lemma: 'try', VerbTime: 'SimplePast', EventIntent: 'AspirationalIAction'})
CREATE (find:LinguisticSubEvent {SentenceId: 11, Begin: 12, End: 16, Text: 'find', Lemma: 'find', VerbTime: 'Infinitive'})
CREATE (beginPaying:LinguisticEvent {SentenceId: 11, Begin: 32, End: 44, Text: 'begin paying', Lemma: 'pay', VerbTime: 'Present'})
CREATE (begin:LinguisticSubEvent {SentenceId: 11, Begin: 32, End: 37, Text: 'begin', Lemma: 'begin', VerbTime: 'Present', EventAspect: 'Initiation'})
CREATE (paying:LinguisticSubEvent {SentenceId: 11, Begin: 38, End: 44, Text: 'paying', Lemma: 'pay'})
CREATE (triedTerm:Term {SentenceId: 11, Begin: 3, Text: 'tried', Lemma: 'try', PartOfSpeech: 'VBD'})
CREATE (triedPredicate:Predicate {SentenceId: 11, Begin: 3, Text: 'tried', Lemma: 'try'})
CREATE (findPredicate:Predicate {SentenceId: 11, Begin: 12, Text: 'find', Lemma: 'find'})
CREATE (beginPredicate:Predicate {SentenceId: 11, Begin: 32, Text: 'begin', Lemma: 'begin'})
CREATE (payingPredicate:Predicate {SentenceId: 11, Begin: 38, Text: 'paying', Lemma: 'pay'})
CREATE (clause11:Clause {SentenceId: 11})
CREATE (s11)-[:Contains]->(triedToFind), (s11)-[:Contains]->(beginPaying), (clause11)-[:Contains]->(triedToFind), (clause11)-[:Contains]->(beginPaying)
CREATE (tried)-[:EventPredicate {Predicate: 'Intentional'}]->(triedToFind), (find)-[:EventPredicate {Predicate: 'Verbal', Effective: true}]->(triedToFind)
CREATE (begin)-[:EventPredicate {Predicate: 'Aspectual'}]->(beginPaying), (paying)-[:EventPredicate {Predicate: 'Verbal', Effective: true}]->(beginPaying)
CREATE (find)-[:EventRelation {RelType: 'Purpose'}]->(beginPaying), (triedTerm)-[:Predicate]->(triedPredicate)
CREATE (triedPredicate)-[:EventPredicate {Predicate: 'Intentional'}]->(tried), (findPredicate)-[:EventPredicate {Predicate: 'Verbal', Effective: true}]->(find)
CREATE (beginPredicate)-[:EventPredicate {Predicate: 'Aspectual'}]->(begin), (payingPredicate)-[:EventPredicate {Predicate: 'Verbal', Effective: true}]->(paying)

// Sentence 12: the event's only sub-event is itself compound
CREATE (wantsToQuit:LinguisticEvent {SentenceId: 12, Begin: 54, End: 67, Text: 'wants to quit', Lemma: 'quit', VerbTime: 'Present'})
CREATE (wantsToQuitSub:LinguisticSubEvent {SentenceId: 12, Begin: 54, End: 67, Text: 'wants to quit', Lemma: 'quit', VerbTime: 'Present'})
CREATE (wants:LinguisticSubEvent {SentenceId: 12, Begin: 54, End: 59, Text: 'wants', Lemma: 'want', VerbTime: 'Present', EventIntent: 'AnticipatoryIState'})
CREATE (quit:LinguisticSubEvent {SentenceId: 12, Begin: 63, End: 67, Text: 'quit', Lemma: 'quit', VerbTime: 'Infinitive'})
CREATE (nextMonth:Entity:Temporal {SentenceId: 12, Begin: 77, End: 87, Text: 'next month', NamedEntity: 'DATE', NormalizedNER: '2020-12'})
CREATE (wantsPredicate:Predicate {SentenceId: 12, Begin: 54, Text: 'wants', Lemma: 'want'})
CREATE (quitPredicate:Predicate {SentenceId: 12, Begin: 63, Text: 'quit', Lemma: 'quit'})
CREATE (clause12:Clause {SentenceId: 12})
CREATE (s12)-[:Contains]->(wantsToQuit), (clause12)-[:Contains]->(wantsToQuit), (wantsToQuit)-[:OccursOn]->(nextMonth)
CREATE (wantsToQuitSub)-[:EventPredicate {Predicate: 'Verbal', Effective: true}]->(wantsToQuit)
CREATE (wants)-[:EventPredicate {Predicate: 'Intentional'}]->(wantsToQuitSub), (quit)-[:EventPredicate {Predicate: 'Verbal', Effective: true}]->(wantsToQuitSub)
CREATE (wantsPredicate)-[:EventPredicate {Predicate: 'Intentional'}]->(wants), (quitPredicate)-[:EventPredicate {Predicate: 'Verbal', Effective: true}]->(quit)

// Sentence 13: two events on one date
CREATE (fined:LinguisticEvent {SentenceId: 13, Begin: 96, End: 101, Text: 'fined', Lemma: 'fine', VerbTime: 'SimplePast'})
CREATE (jailed:LinguisticEvent {SentenceId: 13, Begin: 106, End: 112, Text: 'jailed', Lemma: 'jail', VerbTime: 'SimplePast'})
CREATE (may2:Entity:Temporal {SentenceId: 13, Begin: 116, End: 127, Text: 'May 2, 2019', NamedEntity: 'DATE', NormalizedNER: '2019-05-02'})
CREATE (finedPredicate:Predicate {SentenceId: 13, Begin: 96, Text: 'fined', Lemma: 'fine'})
CREATE (jailedPredicate:Predicate {SentenceId: 13, Begin: 106, Text: 'jailed', Lemma: 'jail'})
CREATE (clause13:Clause {SentenceId: 13})
CREATE (s13)-[:Contains]->(fined), (s13)-[:Contains]->(jailed), (clause13)-[:Contains]->(fined), (clause13)-[:Contains]->(jailed)
CREATE (fined)-[:OccursOn {Preposition: 'on'}]->(may2), (jailed)-[:OccursOn {Preposition: 'on'}]->(may2)
CREATE (finedPredicate)-[:EventPredicate {Predicate: 'Verbal', Effective: true}]->(fined), (jailedPredicate)-[:EventPredicate {Predicate: 'Verbal', Effective: true}]->(jailed);
