/*
 * Checks offset-date arithmetic from a present date, and the rule that analyze runs only after a
 * successful configure.
 */
package org.mitre.anansi.temporalanalyzer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemporalAnalyzerTest {

    @Test
    void offsetDatesCountFromThePresentDate() {
        // P2D from 2021-03-08 starts two days later, on 2021-03-10, and the returned end is one
        // day after the start.
        assertArrayEquals(new String[]{"2021-03-10", "2021-03-11"}, TemporalAnalyzer.getOffsetStartAndEndDate("P2D", "2021-03-08"));
        // a year-month present date stands for the month's last day
        assertArrayEquals(new String[]{"2021-02-28", "2021-03-28"}, TemporalAnalyzer.getOffsetStartAndEndDate("P-1M", "2021-03"));
    }

    @Test
    void unknownDataDomainLeavesItUnconfigured(@TempDir Path jsonDirectory) throws Exception {
        TemporalAnalyzer analyzer = new TemporalAnalyzer(null, null);
        // configure returns false for an unknown data domain, and analyze then refuses to run.
        assertFalse(analyzer.configure(new String[]{jsonDirectory.toString(), "NoSuchDomain", "PsychEval", "demo"}));
        assertThrows(IllegalStateException.class, analyzer::analyze);
        // The arguments are the json directory, data domain, document type and 'demo'. Only the
        // domain changes, and configure now returns true.
        assertTrue(analyzer.configure(new String[]{jsonDirectory.toString(), "PhysicalCondition", "PsychEval", "demo"}));
        // past the configuration check, the empty json directory names no document
        assertThrows(ArrayIndexOutOfBoundsException.class, analyzer::analyze);
    }
}
