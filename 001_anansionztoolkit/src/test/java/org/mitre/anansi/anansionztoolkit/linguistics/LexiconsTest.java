/*
 * Checks the lexicon classes of the linguistics package. It covers lemma lookups in each event
 * class and the mapping of tense, aspect and voice to a VerbTime, with that enum's ordering
 * helpers. It also covers the temporal status derived from a modal word and two verb forms, and
 * the parsing done by the temporal-expression pattern and Periodicity. Each Find method returns
 * the class value for a lemma in its list and null for one outside it; each Is method returns true
 * or false.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Aspect;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.PartOfSpeech;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Tense;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.Voice;
import org.mitre.zefram.toolkit.dataobjects.Pair;

class LexiconsTest {

    @Test
    void lemmasAreFoundInTheirClassOnly() {
        assertEquals(EventAspect.Aspect.Initiation, EventAspect.FindAspectFromLemma("begin"));
        assertEquals(EventCognitive.Cognition.PositiveRetrieval, EventCognitive.FindCognitionFromLemma("remember"));
        // IsCognition agrees with FindCognitionFromLemma for the same lemma and value.
        assertTrue(EventCognitive.IsCognition("remember", EventCognitive.Cognition.PositiveRetrieval));
        assertEquals(EventFactive.Implicature.Counterfactive, EventFactive.FindImplicatureFromLemma("fail"));
        assertEquals(EventIntent.Intent.AnticipatoryIState, EventIntent.FindIntentFromLemma("plan"));
        assertTrue(EventIntent.IsIntent("help", EventIntent.Intent.PositiveIAction));
        assertEquals(EventPerception.Perception.Perception, EventPerception.FindPerceptionFromLemma("notice"));
        assertEquals(EventReport.Report.PositiveReport, EventReport.FindReportFromLemma("admit"));
        assertTrue(EventTemporal.IsTemporal("use", EventTemporal.Temporal.Real));
        assertEquals(TemporalExpressions.Offset.Later, TemporalExpressions.FindOffsetFromLemma("later"));

        // 'walk' is in none of these lists, so the Find methods give null and IsTemporal gives
        // false.
        assertNull(EventAspect.FindAspectFromLemma("walk"));
        assertNull(EventIntent.FindIntentFromLemma("walk"));
        assertNull(EventReport.FindReportFromLemma("walk"));
        assertFalse(EventTemporal.IsTemporal("walk", EventTemporal.Temporal.Real));
        assertNull(TemporalExpressions.FindOffsetFromLemma("walk"));
        // a class without a list of its own holds no lemma
        assertFalse(EventFactive.IsImplicature("fail", EventFactive.Implicature.Factive));
        assertFalse(EventEvidential.IsImplicature("say", EventEvidential.Implicature.PositiveFactive_NegativeFactive));
    }

    @Test
    void verbTimeFollowsTenseAspectAndVoice() {
        // Perfective aspect with Past tense gives DistantPast.
        assertEquals(Annotations.VerbTime.DistantPast, VerbTime.GetVerbTime(Aspect.Perfective, Tense.Past, Voice.Active));
        // The voice is Passive here, and progressive present still gives ContinuousPresent.
        assertEquals(Annotations.VerbTime.ContinuousPresent, VerbTime.GetVerbTime(Aspect.Progressive, Tense.Present, Voice.Passive));
        // Infinitive tense gives Infinitive even with Perfective aspect.
        assertEquals(Annotations.VerbTime.Infinitive, VerbTime.GetVerbTime(Aspect.Perfective, Tense.Infinitive, Voice.Active));
        // No VerbTime is found for progressive conditional, so the result is null rather than a
        // default.
        assertNull(VerbTime.GetVerbTime(Aspect.Progressive, Tense.Conditional, Voice.Active));
        // the enum's order is the time line
        assertTrue(Annotations.VerbTime.isBefore(Annotations.VerbTime.SimplePast, Annotations.VerbTime.DistantPast));
        // The second argument is the earlier one. DistantPast lies before SimplePast and
        // SimplePast before Present, while Future does not lie before Present.
        assertFalse(Annotations.VerbTime.isBefore(Annotations.VerbTime.DistantPast, Annotations.VerbTime.SimplePast));
        assertTrue(Annotations.VerbTime.isBefore(Annotations.VerbTime.Present, Annotations.VerbTime.SimplePast));
        assertFalse(Annotations.VerbTime.isBefore(Annotations.VerbTime.Present, Annotations.VerbTime.Future));
        // RecentPast counts as past and Future as future.
        assertTrue(Annotations.VerbTime.isPast(Annotations.VerbTime.RecentPast));
        assertTrue(Annotations.VerbTime.isFuture(Annotations.VerbTime.Future));
    }

    @Test
    void temporalStatusComesFromModalityAndForm() {
        // Pair defines no equals, so results are compared by text in Pair's "(first, second)"
        // form, and String.valueOf lets a null result print as 'null'. The arguments are modal
        // word, voice, tense, aspect and two parts of speech.
        assertEquals(new Pair<>(EventTemporal.Temporal.Real, Annotations.VerbTime.DistantPast).toString(),
                String.valueOf(EventTemporal.getTemporal(null, Voice.Active, Tense.Past, Aspect.Perfective, PartOfSpeech.VBD, PartOfSpeech.VB)));
        // Even without a modal word, an infinitive comes out as Modal.
        assertEquals(new Pair<>(EventTemporal.Temporal.Modal, Annotations.VerbTime.Infinitive).toString(),
                String.valueOf(EventTemporal.getTemporal(null, Voice.None, Tense.Infinitive, Aspect.None, PartOfSpeech.VB, PartOfSpeech.VBN)));
        // With the modal 'would' the status is Modal, paired with VerbTime Past.
        assertEquals(new Pair<>(EventTemporal.Temporal.Modal, Annotations.VerbTime.Past).toString(),
                String.valueOf(EventTemporal.getTemporal("would", Voice.Active, Tense.Past, Aspect.None, PartOfSpeech.VBN, PartOfSpeech.VB)));
        // With two simple-past forms and no aspect, no status is found and the whole result is
        // null.
        assertNull(EventTemporal.getTemporal(null, Voice.Active, Tense.Past, Aspect.None, PartOfSpeech.VBD, PartOfSpeech.VBD));
    }

    @Test
    void temporalExpressionPatternsAndPeriodicity() {
        // find searches inside the sentence, so group returns only '18 years old', without the
        // words around it.
        Matcher age = TemporalExpressions.YEARS_OF_AGE_PATTERN.matcher("she was 18 years old then");
        assertTrue(age.find());
        assertEquals("18 years old", age.group());
        // The pattern also accepts a spelled-out number and the 'years of age' form.
        Matcher ofAge = TemporalExpressions.YEARS_OF_AGE_PATTERN.matcher("twenty years of age");
        assertTrue(ofAge.find());
        assertEquals("twenty years of age", ofAge.group());

        // fromString maps the hyphenated lower-case 'bi-weekly' to Biweekly.
        assertEquals(TemporalExpressions.Periodicity.Biweekly, TemporalExpressions.Periodicity.fromString("bi-weekly"));
        assertEquals(TemporalExpressions.Periodicity.Monthly, TemporalExpressions.Periodicity.fromString("Monthly"));
        // An unknown word and null both give null, not an exception.
        assertNull(TemporalExpressions.Periodicity.fromString("hourly"));
        assertNull(TemporalExpressions.Periodicity.fromString(null));
    }
}
