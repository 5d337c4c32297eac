/*
 * Sorts reporting verbs into positive and negative reports through the static REPORT_TERMS table,
 * which the static block fills at class initialisation. One method returns every term and another
 * returns the category holding a given lemma. The class also holds two groups of reporter words,
 * one for doctors and one for records, each with a single label string.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class EventReport {

    /**
     * Singular and plural forms, and the abbreviation "dr." with its period, are listed as
     * separate entries.
     */
    public static final String[] DOCTOR_REPORTERS = new String[]{"doctor", "doctors", "dr.", "physician", "medical", "psychiatrist", "psychologist", "doc"};
    public static final String[] MEDICAL_RECORD_REPORTERS = new String[]{"record", "records", "documentation", "report", "reports", "assessment", "assessments"};
    public static final String DOCTOR_REPORTER = "medical professional";
    public static final String MEDICAL_RECORD_REPORTER = "records";
    public static enum Report {
        PositiveReport, NegativeReport
    }

    public static String[] GetTextWhereClauseArray() {
        HashSet<String> strings = new HashSet<>();
        for (ArrayList<String> reportStrings : REPORT_TERMS.values()) {
            strings.addAll(reportStrings);
        }
        return strings.toArray(new String[strings.size()]);
    }

    /**
     * No term appears in both lists, so HashMap order does not matter: "reject" gives
     * NegativeReport and "report" gives PositiveReport. Matching is exact and case-sensitive, and
     * a null or unknown lemma gives null.
     */
    public static Report FindReportFromLemma(String lemma) {
        for (Map.Entry<Report, ArrayList<String>> entry : REPORT_TERMS.entrySet()) {
            if (entry.getValue().contains(lemma)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static final HashMap<Report, ArrayList<String>> REPORT_TERMS =
            new HashMap<>();
    static {
        // Some noun forms such as "indication" sit among the verbs and are matched the same way.
        REPORT_TERMS.put(Report.PositiveReport, new ArrayList<>(Arrays.asList("acknowledge", "add",
                "admit", "advise", "affirm", "agree", "alert", "allege", "announce", "apprise", "articulate",
                "ascertain", "assert", "assure", "boast", "caution", "certify", "cite", "claim",
                "clarify", "comment", "communicate", "complain", "concur", "confess", "confide", "confirm", "convey",
                "convince", "corroborate", "declare", "define", "demonstrate", "depict", "describe", "detail",
                "disagree", "disclose", "discuss", "divulge", "elaborate", "explain", "identify", "illustrate", "imply", "indicate", "indication",
                "inform", "insist", "instruct", "interpret", "intimate", "justify", "list", "mention", "note",
                "notify", "observe", "point out", "proclaim", "reaffirm", "recall", "recollect", "recount", "reflect",
                "reiterate", "relate", "relay", "remark", "remind", "repeat", "reply", "report", "respond", "retell",
                "reveal", "say", "share", "specify", "state", "stipulate", "substantiate", "suggest", "tell", "translate",
                "unveil", "validate", "verify", "warn")));

        REPORT_TERMS.put(Report.NegativeReport, new ArrayList<>(Arrays.asList(
                "deny", "disavow", "disclaim", "reject")));
    }
}
