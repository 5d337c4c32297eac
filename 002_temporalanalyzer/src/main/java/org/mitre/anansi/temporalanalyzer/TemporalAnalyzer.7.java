package org.mitre.anansi.temporalanalyzer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.zefram.toolkit.dataobjects.Pair;

// Reads the normalized temporal expressions attached to each event and turns them into start and
// end dates, durations and temporal relations.
public class TemporalAnalyzer {

    private static final Logger LOG = LogManager.getLogger(TemporalAnalyzer.class);
    private static final boolean TRACE = LOG.isTraceEnabled();

    private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
    private static final Pattern P = Pattern.compile("^(\\d{4}|XX\\d{2}|\\d{3}X)(-\\d{2}){0,2}(\\/(\\d{4}|XX\\d{2}|\\d{3}X)(-\\d{2}){0,2})*");
    private static final Pattern P2 = Pattern.compile("^P\\d");
    private static final Pattern P3 = Pattern.compile("^(\\d{4})-([A-Z]){2}");
    private static final Pattern P4 = Pattern.compile("\\*{6}\\d{2}\\/\\d{4}\\/\\*{6}\\d{2}\\/\\d{4}-\\d{2}");
    private static final Pattern BASIC_DATE = Pattern.compile("^(\\d{4}|XX\\d{2}|\\d{3}X)(-\\d{2}){0,2}$");
    private static final Pattern P5 = Pattern.compile("^(\\d{4})(-\\d{2}){0,2} OFFSET");
    private static final Pattern P6 = Pattern.compile("^\\d\\/OFFSET P-\\d");
    private static final Pattern P7 = Pattern.compile("^\\*{4}\\d{2}\\/\\d{4}$");
    private static final Pattern P8 = Pattern.compile("\\*{4}\\d{2}\\/\\*{4}\\d{2}\\/\\d{4}$");
    private static final Pattern P9 = Pattern.compile("\\*{4}\\d{4}\\/\\d{4}");
    private static final Pattern P10 = Pattern.compile("~?\\d{1,2}\\/P\\d{1,2}");
    private static final Pattern P11 = Pattern.compile("^\\(REF\\,UNKNOWN\\,P\\d{1,2}[MWDY]\\/P\\d{1,2}[MWDY]\\)");
    private static final Pattern P12 = Pattern.compile("\\d{1,2}\\/PX");
    private static final Pattern P13 = Pattern.compile("from\\/\\d{4}\\/\\d{4}");

    private final Map<Long, LocalDate> documentDates = new HashMap<>();
    private final ArrayList<Map<String, Object>> eventTemporalPropertiesCollection = new ArrayList<>();
    private final Map<Long, String> setEventData = new HashMap<>();
    private final ArrayList<Long> eventsStartingAtPresent = new ArrayList<>();
    private final ArrayList<Long> eventsEndingAtPresent = new ArrayList<>();
    private final Map<Long, LocalDate> eventStartDates = new HashMap<>();
    private final Map<Long, LocalDate> eventEndDates = new HashMap<>();
    private final Map<Long, Pair<LocalDate, String>> eventStartAndDurations = new HashMap<>();
    private final ArrayList<Pair<Pair<Long, Long>, GraphSchema.TemporalRelationship>> eventRelations = new ArrayList<>();
    private final ArrayList<Pair<Pair<Long, Long>, GraphSchema.TemporalRelationship>> eventTemporalRelations = new ArrayList<>();
    private final Map<Long, GraphSchema.TemporalRelationship> documentTlinks = new HashMap<>();
    private final Map<Long, String> eventDurations = new HashMap<>();

    private void addTimesToEvents() {

        for (Map<String, Object> eventTemporalProperties : eventTemporalPropertiesCollection) {

            long eventNodeId = (Long) eventTemporalProperties.get("eventNodeId");
            if (TRACE) LOG.trace("Adding times for event " + eventNodeId);

            boolean hasTemporals = eventTemporalProperties.containsKey("tId");
            if (hasTemporals && TRACE) {
                LOG.trace("\tThis event has one or more temporals!");
            }

            // For each event, iterate over any temporals to find useable times
            int position = -1;
            if (hasTemporals) {
                for (Map<String, Object> temporalProperties : eventTemporalPropertiesCollection) {

                    long thisEventNodeId = (Long) temporalProperties.get("eventNodeId");
                    if (thisEventNodeId != eventNodeId) {
                        continue;
                    }

                    position++;

                    if (TRACE) {
                        LOG.trace("\tLooking at temporal #" + position + ": node " + thisEventNodeId + " " +
                                ((temporalProperties.containsKey(GraphSchema.Property.NormalizedNER.name())) ?
                                        temporalProperties.get(GraphSchema.Property.NormalizedNER.name()).toString() :
                                        "no normalized NER"));
                    }

                    String normalizedNer =
                            (temporalProperties.containsKey(GraphSchema.Property.NormalizedNER.name())) ?
                                    temporalProperties.get(GraphSchema.Property.NormalizedNER.name()).toString() :
                                    null;
                    String temporalAdverb =
                            (temporalProperties.containsKey(GraphSchema.Property.TemporalAdverb.name())) ?
                                    temporalProperties.get(GraphSchema.Property.TemporalAdverb.name()).toString() :
                                    null;
                    String text =
                            (temporalProperties.containsKey(GraphSchema.Property.Text.name())) ?
                                    temporalProperties.get(GraphSchema.Property.Text.name()).toString().toLowerCase() :
                                    null;
                    String namedEntityType =
                            (temporalProperties.containsKey(GraphSchema.Property.NamedEntity.name())) ?
                                    temporalProperties.get(GraphSchema.Property.NamedEntity.name()).toString() :
                                    null;
                    String aspect =
                            (temporalProperties.containsKey(GraphSchema.Property.EventAspect.name())) ?
                                    temporalProperties.get(GraphSchema.Property.EventAspect.name()).toString() :
                                    null;
                    Long temporalNodeId = ((Long) temporalProperties.get("tId")).longValue();

                    boolean initiation = aspect != null && (aspect.equals("Initiation") || aspect.equals("Reinitiation"));
                    boolean termination = aspect != null && (aspect.equals("Termination") || aspect.equals("Culmination"));
                    if (text != null && namedEntityType != null && namedEntityType.equals("SET")) {
                        setEventData.put(eventNodeId, text);
                        if (TRACE) {
                            LOG.trace("Event node " + eventNodeId + " has a SET property of " + text);
                        }
                    }

                    if (normalizedNer == null) {
                        if (TRACE) {
                            LOG.trace("Skipping this temporal");
                        }
                        continue;
                    }

                    // Prepare a set of matchers based on the normalized NER pattern
                    Matcher m = P.matcher(normalizedNer);
                    Matcher m2 = P2.matcher(normalizedNer);
                    Matcher m3 = P3.matcher(normalizedNer);
                    Matcher m4 = P4.matcher(normalizedNer);
                    Matcher m5 = P5.matcher(normalizedNer);
                    Matcher m6 = P6.matcher(normalizedNer);
                    Matcher m7 = P7.matcher(normalizedNer);
                    Matcher m8 = P8.matcher(normalizedNer);
                    Matcher m9 = P9.matcher(normalizedNer);
                    Matcher m10 = P10.matcher(normalizedNer);
                    Matcher m11 = P11.matcher(normalizedNer);
                    Matcher m12 = P12.matcher(normalizedNer);
                    Matcher m13 = P13.matcher(normalizedNer);
                    String start = "";
                    String end = "";
                    boolean slashes = false;
                    String[] eventDates = new String[2];

                    // Then handle each various match
                    if (m2.find()) {

                        if (TRACE) LOG.trace("\tMatch on m2");

                        // If the text includes "last " or "previous," use that for a start
                        if (text != null && (text.contains("last ") || text.contains("previous"))) {

                            if (!documentDates.containsKey(eventNodeId)) {
                                continue;
                            }
                            String presentDate = documentDates.get(eventNodeId).toString();

                            if (normalizedNer.contains("/")) {
                                normalizedNer = normalizedNer.substring(0, normalizedNer.indexOf("/"));
                            }
                            normalizedNer = "P-" + normalizedNer.substring(1);
                            String[] offsetDate = getOffsetStartAndEndDate(normalizedNer, presentDate);
                            if (offsetDate == null) {
                                continue;
                            }
                            eventsEndingAtPresent.add(eventNodeId);
                            if (TRACE) LOG.trace("Event node " + eventNodeId + " will end at document date.");
                            eventStartDates.put(eventNodeId, LocalDate.parse(offsetDate[0]));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + LocalDate.parse(offsetDate[0]));
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.IS_INCLUDED));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                            }
                            documentTlinks.put(eventNodeId, GraphSchema.TemporalRelationship.ENDED_BY);
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will have a document tlink of " + GraphSchema.TemporalRelationship.ENDED_BY);
                            }
                            continue;
                        }

                        // If there is a simple duration here, then record that
                        if (text != null && !normalizedNer.contains("_") && namedEntityType != null && !namedEntityType.equals("SET")) {
                            eventDurations.put(eventNodeId, text);
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.DURING));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " has a DURATION of " + text);
                            }
                        } else if (text != null) {
                            // Otherwise this is a SET
                            setEventData.put(eventNodeId, text);
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " has a SET of " + text);
                            }
                        }
                    } else if (text != null && text.contains("tomorrow") && normalizedNer.contains("OFFSET P1D")) {

                        // Handle "tomorrow"
                        if (TRACE) {
                            LOG.trace("Match on tomorrow");
                        }
                        LocalDate documentDate = documentDates.get(eventNodeId);
                        if (documentDate == null) {
                            continue;
                        }
                        String presentDate = documentDate.toString();
                        String[] offsetDate = getOffsetStartAndEndDate("P1D", presentDate);
                        start = offsetDate[0];
                        end = offsetDate[1];

                        setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                    } else if (m12.find()) {

                        // Handle patterns like "# / PX"
                        eventDurations.put(eventNodeId, text);
                        if (TRACE) {
                            LOG.trace("Event node " + eventNodeId + " has a DURATION of " + text);
                        }
                    } else if (m3.find()) {

                        // Handle pattern like "2000-WI"
                        if (TRACE) {
                            LOG.trace("Match on m3");
                        }
                        int year = Integer.parseInt(normalizedNer.substring(0, 4));
                        int month;
                        int day = 1;

                        switch (normalizedNer.substring(5, 7)) {
                            case "WI":
                                month = 12;
                                break;
                            case "SP":
                                month = 3;
                                break;
                            case "SU":
                                month = 6;
                                break;
                            case "FA":
                                month = 9;
                                break;
                            default:
                                continue;
                        }

                        LocalDateTime startDate = null;
                        try {
                            startDate = LocalDateTime.of(year, month, day, 0, 0);
                        } catch (DateTimeException e) {
                            if (e.getMessage().contains("leap year")) {
                                startDate = LocalDateTime.of(year, month, 28, 0, 0);
                            }
                        }
                        LocalDateTime endDate = startDate.plusMonths(3);
                        start = DATE_FORMATTER.format(Date.from(startDate.atZone(ZoneId.systemDefault()).toInstant()));
                        end = DATE_FORMATTER.format(Date.from(endDate.atZone(ZoneId.systemDefault()).toInstant()));

                        setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                    } else if (m10.find() && (text.contains("old") || text.contains("of age")) && (temporalProperties.containsKey(GraphSchema.Property.dateOfBirth.name()))) {

                        // Match patterns like "1/P2"
                        if (TRACE) {
                            LOG.trace("Match on m10");
                        }
                        int age = Integer.parseInt(normalizedNer.substring(0, normalizedNer.indexOf("/")));
                        int secondAge = Integer.parseInt(normalizedNer.substring(normalizedNer.indexOf("P") + 1, normalizedNer.indexOf("Y")));

                        int numYears = secondAge - age;
                        if (numYears < 0) {
                            age = secondAge;
                            numYears *= -1;
                        }

                        if (!(eventStartDates.containsKey(eventNodeId) ||
                                eventEndDates.containsKey(eventNodeId) ||
                                eventStartAndDurations.containsKey(eventNodeId) ||
                                eventsStartingAtPresent.contains(eventNodeId) ||
                                eventsEndingAtPresent.contains(eventNodeId)) &&
                                eventTemporalProperties.containsKey(GraphSchema.Property.dateOfBirth.name())) {

                            LocalDate birthdate = (LocalDate) eventTemporalProperties.get(GraphSchema.Property.dateOfBirth.name());
                            LocalDate startDate = birthdate.plusYears(age);
                            LocalDate endDate = startDate.plusYears(numYears + 1);
                            start = startDate.toString();
                            end = endDate.toString();

                            try {
                                setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                            } catch (DateTimeParseException e) {
                                LOG.error("Couldn't set time on event, bad date/time parse: " + e);
                            }
                        }
                    } else if (m10.find() && !text.contains("old") && !text.contains("of age")) {
                        // Other patterns that match m10 are a duration
                        if (TRACE) {
                            LOG.trace("m10 duration");
                        }
                        eventDurations.put(eventNodeId, text);
                    } else if (m4.find()) {

                        // Match a month range like ******08/2013/******02/2014-08
                        if (TRACE) {
                            LOG.trace("Match on m4");
                        }
                        int year = 0, month1 = 0, month2 = 0;
                        try {
                            year = Integer.parseInt(normalizedNer.substring(9, 13));
                            month1 = Integer.parseInt(normalizedNer.substring(6, 8));
                            month2 = Integer.parseInt(normalizedNer.substring(20, 22));
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        LocalDateTime startDate = LocalDateTime.of(year, month1, 1, 0, 0);
                        LocalDateTime endDate = LocalDateTime.of(year, month2, 1, 0, 0);
                        endDate = endDate.plusMonths(1);
                        start = DATE_FORMATTER.format(Date.from(startDate.atZone(ZoneId.systemDefault()).toInstant()));
                        end = DATE_FORMATTER.format(Date.from(endDate.atZone(ZoneId.systemDefault()).toInstant()));

                        try {
                            setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                        } catch (DateTimeParseException e) {
                            LOG.error("Couldn't set time on event, bad date/time parse: " + e);
                        }
                    } else if (m7.find()) {

                        // A single month like ****08/2013, spanning that month
                        if (TRACE) {
                            LOG.trace("Match on m7");
                        }
                        int year = Integer.parseInt(normalizedNer.substring(7, 11));
                        int month = Integer.parseInt(normalizedNer.substring(4, 6));
                        LocalDateTime startDate = LocalDateTime.of(year, month, 1, 0, 0);
                        LocalDateTime endDate = startDate.plusMonths(1);
                        start = DATE_FORMATTER.format(Date.from(startDate.atZone(ZoneId.systemDefault()).toInstant()));
                        end = DATE_FORMATTER.format(Date.from(endDate.atZone(ZoneId.systemDefault()).toInstant()));

                        setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                    } else if (m8.find()) {

                        // A month range within one year like ****02/****08/2013
                        if (TRACE) {
                            LOG.trace("Match on m8");
                        }
                        int year = Integer.parseInt(normalizedNer.substring(14, 18));
                        int month1 = Integer.parseInt(normalizedNer.substring(4, 6));
                        int month2 = Integer.parseInt(normalizedNer.substring(11, 13));
                        LocalDateTime startDate = LocalDateTime.of(year, month1, 1, 0, 0);
                        LocalDateTime endDate = LocalDateTime.of(year, month2, 1, 0, 0);
                        endDate = endDate.plusMonths(1);

                        start = DATE_FORMATTER.format(Date.from(startDate.atZone(ZoneId.systemDefault()).toInstant()));
                        end = DATE_FORMATTER.format(Date.from(endDate.atZone(ZoneId.systemDefault()).toInstant()));

                        setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                    } else if (m9.find()) {

                        // A month and day like ****0815/2013, spanning one month from that day
                        if (TRACE) {
                            LOG.trace("Match on m9");
                        }
                        int year = Integer.parseInt(normalizedNer.substring(9, 13));
                        int month = Integer.parseInt(normalizedNer.substring(4, 6));
                        int day = Integer.parseInt(normalizedNer.substring(6, 8));
                        LocalDateTime startDate = LocalDateTime.of(year, month, day, 0, 0);
                        LocalDateTime endDate = startDate.plusMonths(1);
                        start = DATE_FORMATTER.format(Date.from(startDate.atZone(ZoneId.systemDefault()).toInstant()));
                        end = DATE_FORMATTER.format(Date.from(endDate.atZone(ZoneId.systemDefault()).toInstant()));

                        setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                    } else if (normalizedNer.contains("PRESENT_REF") ||
                            normalizedNer.contains("REF_INTERVIEW") ||
                            normalizedNer.contains("REF_REPORT") ||
                            normalizedNer.startsWith("THIS AF") ||
                            normalizedNer.startsWith("THIS EV") ||
                            normalizedNer.startsWith("THIS MO") ||
                            normalizedNer.startsWith("THIS NI") ||
                            normalizedNer.startsWith("THIS P1D") && text != null && !text.contains("same") ||
                            normalizedNer.startsWith("THIS THIS P1D")) {
                        if (TRACE) {
                            LOG.trace("Found a \"present\" reference: " + normalizedNer);
                        }
                        String startDate = getEventStartDate(eventNodeId);
                        String endDate = getEventEndDate(eventNodeId);

                        if (startDate == null && endDate == null && documentDates.containsKey(eventNodeId)) {
                            setPresentTimeOnEvent(eventNodeId, temporalNodeId, temporalAdverb, initiation, termination);
                            documentTlinks.put(eventNodeId, GraphSchema.TemporalRelationship.IS_INCLUDED);
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will have a document tlink of " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                            }
                        }
                    } else if (normalizedNer.startsWith("NEXT_IMMEDIATE")) {
                        if (TRACE) {
                            LOG.trace("Match on next immediate");
                        }

                        // Trim off the beginning
                        String duration = normalizedNer.substring(15);

                        if (duration.startsWith("NEXT_IMMEDIATE")) {
                            duration = duration.substring(15);
                        }
                        if (duration.startsWith("NEXT") || duration.startsWith("THIS")) {
                            duration = duration.substring(5);
                        }
                        if (duration.startsWith("OFFSET")) {
                            duration = duration.substring(7);
                        }

                        if (!normalizedNer.equals("WE") &&
                                !normalizedNer.equals("FA") &&
                                !normalizedNer.startsWith("PT") &&
                                !normalizedNer.startsWith("XXXX") &&
                                !normalizedNer.equals("SU") &&
                                !normalizedNer.equals("WI") &&
                                !normalizedNer.equals("SP")) {

                            if (duration.startsWith("NI") ||
                                    duration.startsWith("EV") ||
                                    duration.startsWith("MO") ||
                                    duration.startsWith("AF")) {
                                duration = "P1D";
                            }

                            // Make sure we have a duration
                            if (duration.startsWith("P") && !duration.contains("X")) {

                                if (duration.contains("INTERSECT")) {
                                    duration = duration.substring(0, duration.indexOf("INTERSECT") - 1);
                                }

                                if (duration.contains("/")) {
                                    duration = duration.substring(0, duration.indexOf("/"));
                                }

                                // Find an anchor date, if there is one
                                Map<String, Object> relatedEventTemporalProperties = findLinkedEventWithYear(eventTemporalProperties);
                                if (relatedEventTemporalProperties != null) {
                                    if (TRACE) {
                                        LOG.trace("Checking related event temporal properties...");
                                    }
                                    String[] offsetDate = getOffsetStartAndEndDate(duration, (String) relatedEventTemporalProperties.get(GraphSchema.Property.NormalizedNER.name()));
                                    start = offsetDate[0];
                                    end = offsetDate[1];
                                    eventRelations.add(new Pair<>(new Pair<>(eventNodeId,
                                            (Long) relatedEventTemporalProperties.get("eventNodeId")),
                                            GraphSchema.TemporalRelationship.AFTER));
                                    eventRelations.add(new Pair<>(new Pair<>(temporalNodeId,
                                            (Long) relatedEventTemporalProperties.get("tId")),
                                            GraphSchema.TemporalRelationship.AFTER));

                                    if (initiation && !start.isBlank()) {
                                        eventStartDates.put(eventNodeId, LocalDate.parse(start));
                                        if (TRACE) {
                                            LOG.trace("Event node " + eventNodeId + " will start at " + start);
                                        }
                                        eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.BEGUN_BY));
                                        if (TRACE) {
                                            LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                                        }
                                    } else if (termination && !end.isBlank()) {
                                        eventEndDates.put(eventNodeId, LocalDate.parse(end));
                                        if (TRACE) {
                                            LOG.trace("Event node " + eventNodeId + " will end at " + end);
                                        }
                                        eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.ENDED_BY));
                                        if (TRACE) {
                                            LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                                        }
                                    } else if (!start.isBlank() && !end.isBlank()) {
                                        eventStartDates.put(eventNodeId, LocalDate.parse(start));
                                        if (TRACE) {
                                            LOG.trace("Event node " + eventNodeId + " will start at " + start);
                                        }
                                        eventEndDates.put(eventNodeId, LocalDate.parse(end));
                                        if (TRACE) {
                                            LOG.trace("Event node " + eventNodeId + " will end at " + end);
                                        }
                                        eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.IS_INCLUDED));
                                    }
                                }
                            }
                        }
                    } else if (normalizedNer.contains("INTERSECT")) {

                        // Handle an "intersect"
                        if (TRACE) {
                            LOG.trace("Match on intersect");
                        }
                        String date = normalizedNer.substring(0, normalizedNer.indexOf("INTERSECT") - 1);
                        String duration = normalizedNer.substring(normalizedNer.indexOf("INTERSECT") + 10);
                        try {
                            if (date.startsWith("XX") && Integer.parseInt(date.substring(2, 4)) < 21) {
                                date = "20" + date.substring(2);
                            } else if (date.startsWith("XX")) {
                                date = "19" + date.substring(2);
                            }
                            int year = Integer.parseInt(date.substring(0, 4));
                            if (year < 1800) {
                                continue;
                            }
                        } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
                            String temp = date;
                            date = duration;
                            duration = temp;
                            try {
                                if (date.startsWith("XX") && Integer.parseInt(date.substring(2, 4)) < 21) {
                                    date = "20" + date.substring(2);
                                } else if (date.startsWith("XX")) {
                                    date = "19" + date.substring(2);
                                }
                            } catch (NumberFormatException | StringIndexOutOfBoundsException f) {
                                continue;
                            }
                        }

                        if (!date.contains("/")) {
                            eventDates = getStartAndEndDate(date);
                            if (eventDates == null) {
                                continue;
                            }
                            start = eventDates[0];
                            end = eventDates[1];
                        } else {
                            String[] dates = date.split("\\/");
                            slashes = true;
                            for (int i = 0; i < dates.length; i++) {
                                if (dates[i].startsWith("T") || dates[i].startsWith("XXXX") || dates[i].startsWith("****")) {
                                    continue;
                                }

                                eventDates = getStartAndEndDate(dates[i]);

                                if (eventDates == null) {
                                    continue;
                                }
                                if (i == 0) {
                                    start = eventDates[0];
                                } else {
                                    end = eventDates[1];
                                }
                            }
                        }

                        if (!duration.startsWith("P")) {
                            if (duration.startsWith("THIS")) {
                                duration = duration.substring(5);
                            } else if (duration.startsWith("NEXT_IMMEDIATE")) {
                                duration = duration.substring(15);
                            } else if (duration.startsWith("<")) {
                                duration = duration.substring(1);
                            } else if (duration.startsWith("OFFSET")) {
                                duration = duration.substring(7);
                            } else if (duration.startsWith("(")) {
                                duration = duration.substring(duration.lastIndexOf(",", duration.indexOf(")")) + 1, duration.indexOf(")"));
                            }
                        }

                        if (duration.contains("X")) {
                            duration = duration.replace("X", "1");
                        }
                        if (duration.contains("INTERSECT")) {
                            duration = duration.substring(0, duration.indexOf(" "));
                        }
                        if (duration.contains("/")) {
                            duration = duration.substring(4);
                        }
                        if (duration.contains("/")) {
                            duration = duration.substring(0, duration.indexOf("/"));
                        }
                        if (duration.contains("OFFSET")) {
                            duration = duration.substring(0, duration.indexOf(" "));
                        }
                        if (duration.contains("-#")) {
                            duration = duration.substring(0, duration.indexOf("-"));
                        }
                        if (duration.startsWith("PREV_IMMEDIATE")) {
                            duration = duration.substring(15);
                        }
                        if (!duration.startsWith("P")) {
                            continue;
                        }

                        LocalDate d = null;
                        try {
                            d = LocalDate.parse(start);
                        } catch (DateTimeException e) {
                            continue;
                        }

                        eventStartAndDurations.put(eventNodeId, new Pair<>(d, duration));
                        if (TRACE) {
                            LOG.trace("Event node " + eventNodeId + " will start at " + start + " with a DURATION of " + duration);
                        }
                        eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.IS_INCLUDED));
                        if (TRACE) {
                            LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                        }
                    } else if (normalizedNer.contains("AGE") && temporalProperties.containsKey(GraphSchema.Property.dateOfBirth.name())) {

                        // Handle "AGE"
                        if (TRACE) {
                            LOG.trace("Found an AGE NER!");
                        }
                        if (eventStartDates.containsKey(eventNodeId) ||
                                eventEndDates.containsKey(eventNodeId) ||
                                eventStartAndDurations.containsKey(eventNodeId) ||
                                eventsStartingAtPresent.contains(eventNodeId) ||
                                eventsEndingAtPresent.contains(eventNodeId)) {
                            if (TRACE) {
                                LOG.trace("AGE event date has already been set");
                            }
                            continue;
                        }

                        if (!(eventTemporalProperties.containsKey(GraphSchema.Property.dateOfBirth.name()))) {
                            continue;
                        }
                        if (TRACE) {
                            LOG.trace("Birthdate is available");
                        }
                        int startage = 0, endage = 0;

                        if (!normalizedNer.contains("/")) {
                            int age;
                            try {
                                age = Integer.parseInt(normalizedNer.substring(3, normalizedNer.length() - 1));
                                startage = age;
                                endage = age + 1;
                            } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
                                if (TRACE) {
                                    LOG.trace("AGE did not parse");
                                }
                                continue;
                            }
                        } else {
                            String[] ages = normalizedNer.split("\\/");
                            for (int i = 0; i < ages.length; i++) {
                                int age;
                                try {
                                    age = Integer.parseInt(ages[i].substring(3, ages[i].length() - 1));
                                } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
                                    if (TRACE) {
                                        LOG.trace("AGE did not parse");
                                    }
                                    continue;
                                }
                                if (i == 0) {
                                    startage = age;
                                } else {
                                    endage = age;
                                }
                            }
                        }

                        if (TRACE) {
                            LOG.trace("Start age = " + startage + " and end age = " + endage);
                        }

                        if (startage == 0 && endage == 0) {
                            continue;
                        }
                        if (startage == 0) {
                            startage = endage;
                            endage = startage + 1;
                        }
                        if (endage == 0) {
                            endage = startage + 1;
                        }

                        LocalDate birthdate = (LocalDate) eventTemporalProperties.get(GraphSchema.Property.dateOfBirth.name());
                        LocalDate startDate = birthdate.plusYears(startage);
                        LocalDate endDate = birthdate.plusYears(endage);
                        start = startDate.toString();
                        end = endDate.toString();

                        try {
                            setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                        } catch (DateTimeParseException e) {
                            LOG.error("Couldn't set time on event, bad date/time parse: " + e);
                        }
                    } else if (normalizedNer.contains("REF_BIRTH") && eventTemporalProperties.containsKey(GraphSchema.Property.dateOfBirth.name())) {

                        // Handle "REF_BIRTH"
                        if (TRACE) {
                            LOG.trace("Match on ref birth");
                        }
                        LocalDate startDate = (LocalDate) eventTemporalProperties.get(GraphSchema.Property.dateOfBirth.name());
                        LocalDate endDate = startDate.plusYears(1);
                        start = startDate.toString();
                        end = endDate.toString();

                        try {
                            setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, false, position, temporalNodeId);
                        } catch (DateTimeParseException e) {
                            LOG.error("Couldn't set time on event, bad date/time parse: " + e);
                        }
                    } else if (normalizedNer.startsWith("OFFSET") && normalizedNer.contains("OFFSET P-")) {
                        if (TRACE) {
                            LOG.trace("Match on offset");
                        }

                        if (!documentDates.containsKey(eventNodeId)) {
                            continue;
                        }
                        String presentDate = documentDates.get(eventNodeId).toString();

                        normalizedNer = normalizedNer.substring(7);

                        if (!normalizedNer.contains("/")) {
                            String[] offsetDate = getOffsetStartAndEndDate(normalizedNer, presentDate);
                            if (offsetDate == null) {
                                continue;
                            }
                            start = offsetDate[0];
                            end = offsetDate[1];
                        } else {
                            String[] dates = normalizedNer.split("\\/");
                            for (int i = 0; i < dates.length; i++) {
                                String[] offsetDate = new String[0];
                                if (dates[i].startsWith("*")) {
                                    continue;
                                }
                                if (dates[i].equals("PAST_REF") ||
                                        dates[i].contains("after") ||
                                        dates[i].startsWith("THIS") ||
                                        dates[i].startsWith("XXXX") ||
                                        dates[i].equals("PRESENT_REF") ||
                                        dates[i].length() < 4) {
                                    offsetDate = getOffsetStartAndEndDate(dates[0], presentDate);
                                } else {
                                    offsetDate = getOffsetStartAndEndDate(dates[i], presentDate);
                                }
                                if (offsetDate == null) {
                                    continue;
                                }
                                if (i == 0) {
                                    end = offsetDate[1];
                                } else {
                                    start = offsetDate[0];
                                }
                            }
                        }
                        if (initiation) {
                            eventStartDates.put(eventNodeId, LocalDate.parse(start));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + start);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.BEGUN_BY));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                            }
                        } else if (termination) {
                            eventEndDates.put(eventNodeId, LocalDate.parse(end));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will end at " + end);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.ENDED_BY));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                            }
                        } else {
                            eventStartDates.put(eventNodeId, LocalDate.parse(start));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + start);
                            }
                            eventEndDates.put(eventNodeId, LocalDate.parse(end));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will end at " + end);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.IS_INCLUDED));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                            }
                        }
                    } else if (m6.find()) {
                        // Find things like 1/OFFSET P-12M
                        if (TRACE) {
                            LOG.trace("Hit on m6!");
                        }
                        if (!documentDates.containsKey(eventNodeId)) {
                            continue;
                        }
                        String presentDate = documentDates.get(eventNodeId).toString();
                        normalizedNer = normalizedNer.substring(9);

                        String[] offsetDate = getOffsetStartAndEndDate(normalizedNer, presentDate);
                        if (offsetDate == null) {
                            continue;
                        }
                        start = offsetDate[0];
                        end = offsetDate[1];
                        if (initiation) {
                            eventStartDates.put(eventNodeId, LocalDate.parse(start));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + start);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.BEGUN_BY));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                            }
                        } else if (termination) {
                            eventEndDates.put(eventNodeId, LocalDate.parse(end));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will end at " + end);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.ENDED_BY));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                            }
                        } else {
                            eventStartDates.put(eventNodeId, LocalDate.parse(start));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + start);
                            }
                            eventEndDates.put(eventNodeId, LocalDate.parse(end));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will end at " + end);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.IS_INCLUDED));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                            }
                        }
                    } else if (normalizedNer.startsWith("THIS P") && normalizedNer.indexOf(" P", 6) > -1) {

                        // Find things that start with "THIS P"
                        if (TRACE) {
                            LOG.trace("Match on this p");
                        }

                        if (normalizedNer.startsWith("THIS P1D") || normalizedNer.startsWith("THIS PT")) {
                            continue;
                        }
                        if (!documentDates.containsKey(eventNodeId)) {
                            continue;
                        }
                        String presentDate = documentDates.get(eventNodeId).toString();
                        normalizedNer = normalizedNer.substring(normalizedNer.indexOf(" P", 6) + 1);

                        if (!normalizedNer.contains("/")) {
                            String[] offsetDate = getOffsetStartAndEndDate(normalizedNer, presentDate);
                            if (offsetDate == null) {
                                continue;
                            }
                            start = offsetDate[0];
                            end = offsetDate[1];
                        } else {
                            String[] dates = normalizedNer.split("\\/");
                            for (int i = 0; i < dates.length; i++) {
                                String[] offsetDate = new String[0];
                                if (dates[i].startsWith("*")) {
                                    continue;
                                }
                                if (dates[i].equals("PAST_REF") || dates[i].contains("after") || dates[i].startsWith("THIS") || dates[i].startsWith("XXXX") || dates[i].equals("PRESENT_REF") || dates[i].length() < 4) {
                                    offsetDate = getOffsetStartAndEndDate(dates[0], presentDate);
                                } else {
                                    offsetDate = getOffsetStartAndEndDate(dates[i], presentDate);
                                }
                                if (offsetDate == null) {
                                    continue;
                                }
                                if (i == 0 && offsetDate.length >= 1) {
                                    end = offsetDate[1];
                                } else if (offsetDate.length > 0){
                                    start = offsetDate[0];
                                }
                            }
                        }
                        if (initiation && !start.isBlank()) {
                            eventStartDates.put(eventNodeId, LocalDate.parse(start));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + start);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.BEGUN_BY));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                            }
                        } else if (termination && !end.isBlank()) {
                            eventEndDates.put(eventNodeId, LocalDate.parse(end));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will end at " + end);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.ENDED_BY));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                            }
                        } else if (!start.isBlank() && !end.isBlank()) {
                            eventStartDates.put(eventNodeId, LocalDate.parse(start));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + start);
                            }
                            eventEndDates.put(eventNodeId, LocalDate.parse(end));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will end at " + end);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.IS_INCLUDED));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                            }
                        }
                    } else if (m11.find()) {

                        // Find REF/UNKNOWN events
                        if (TRACE) {
                            LOG.trace("Match on m11");
                        }
                        if (!documentDates.containsKey(eventNodeId)) {
                            continue;
                        }
                        String presentDate = documentDates.get(eventNodeId).toString();
                        String duration = normalizedNer.substring(normalizedNer.indexOf("/") + 1, normalizedNer.indexOf(")"));
                        duration = "P-" + duration.substring(1);

                        String[] offsetDate = getOffsetStartAndEndDate(duration, presentDate);
                        start = offsetDate[0];
                        end = offsetDate[1];
                        if (initiation && !start.isBlank()) {
                            eventStartDates.put(eventNodeId, LocalDate.parse(start));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + start);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.BEGUN_BY));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                            }
                        } else if (termination && !end.isBlank()) {
                            eventEndDates.put(eventNodeId, LocalDate.parse(end));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will end at " + end);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.ENDED_BY));
                            if (TRACE) {
                                LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                            }
                        } else if (!start.isBlank() && !end.isBlank()) {
                            eventStartDates.put(eventNodeId, LocalDate.parse(start));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will start at " + start);
                            }
                            eventEndDates.put(eventNodeId, LocalDate.parse(end));
                            if (TRACE) {
                                LOG.trace("Event node " + eventNodeId + " will end at " + end);
                            }
                            eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.IS_INCLUDED));
                        }
                    } else if (normalizedNer.startsWith("PREV_IMMEDIATE")) {

                        // Handle "PREV_IMMEDIATE"
                        if (TRACE) {
                            LOG.trace("Match on prev_immediate");
                        }
                        if (!documentDates.containsKey(eventNodeId)) {
                            continue;
                        }
                        String presentDate = documentDates.get(eventNodeId).toString();
                        normalizedNer = normalizedNer.substring(15);

                        if (normalizedNer.startsWith("OFFSET")) {
                            normalizedNer = normalizedNer.substring(7);
                        }
                        if (normalizedNer.startsWith("PREV_IMMEDIATE")) {
                            normalizedNer = normalizedNer.substring(15);
                        }

                        if (!normalizedNer.equals("WE") &&
                                !normalizedNer.equals("FA") &&
                                !normalizedNer.startsWith("PT") &&
                                !normalizedNer.startsWith("XXXX") &&
                                !normalizedNer.equals("SU") &&
                                !normalizedNer.equals("WI") &&
                                !normalizedNer.equals("SP")) {

                            // With a previous "NI", etc., the offset should be minus a day
                            if (normalizedNer.equals("NI") || normalizedNer.equals("EV") || normalizedNer.equals("MO")) {
                                normalizedNer = "P1D";
                            }

                            if (!normalizedNer.startsWith("P")) {
                                continue;
                            }
                            if (normalizedNer.charAt(1) != '-') {
                                normalizedNer = "P-" + normalizedNer.substring(1);
                            }
                            if (!normalizedNer.contains("/")) {
                                String[] offsetDate = getOffsetStartAndEndDate(normalizedNer, presentDate);
                                if (offsetDate == null) {
                                    continue;
                                }
                                start = offsetDate[0];
                                end = offsetDate[1];
                            } else {
                                String[] dates = normalizedNer.split("\\/");
                                for (int i = 0; i < dates.length; i++) {
                                    String[] offsetDate = new String[0];
                                    if (dates[i].startsWith("*")) {
                                        continue;
                                    }
                                    if (dates[i].equals("PAST_REF") || dates[i].contains("after") || dates[i].startsWith("THIS") || dates[i].startsWith("XXXX") || dates[i].equals("PRESENT_REF") || (dates[i].length() < 4) || dates[i].contains("during") || dates[i].contains("half")) {
                                        offsetDate = getOffsetStartAndEndDate(dates[0], presentDate);
                                    } else {
                                        offsetDate = getOffsetStartAndEndDate(dates[i], presentDate);
                                    }
                                    if (offsetDate == null) {
                                        continue;
                                    }
                                    if (i == 0) {
                                        if (offsetDate.length >= 1) {
                                            end = offsetDate[1];
                                        }
                                        if (offsetDate.length > 0) {
                                            start = offsetDate[0];
                                        }
                                    } else if (offsetDate.length > 0) {
                                        start = offsetDate[0];
                                    }
                                }
                            }
                            if (initiation && !start.isBlank()) {
                                eventStartDates.put(eventNodeId, LocalDate.parse(start));
                                if (TRACE) {
                                    LOG.trace("Event node " + eventNodeId + " will start at " + start);
                                }
                                eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.BEGUN_BY));
                                if (TRACE) {
                                    LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                                }
                            } else if (termination && !end.isBlank()) {
                                eventEndDates.put(eventNodeId, LocalDate.parse(end));
                                if (TRACE) {
                                    LOG.trace("Event node " + eventNodeId + " will end at " + end);
                                }
                                eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.ENDED_BY));
                                if (TRACE) {
                                    LOG.trace("Relating event node " + eventNodeId + " to temporal node " + temporalNodeId + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                                }
                            } else if (!start.isBlank() && !end.isBlank()) {
                                eventStartDates.put(eventNodeId, LocalDate.parse(start));
                                if (TRACE) {
                                    LOG.trace("Event node " + eventNodeId + " will start at " + start);
                                }
                                eventEndDates.put(eventNodeId, LocalDate.parse(end));
                                if (TRACE) {
                                    LOG.trace("Event node " + eventNodeId + " will end at " + end);
                                }
                                eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId), GraphSchema.TemporalRelationship.IS_INCLUDED));
                            }
                        }
                    } else if (m5.find() && text != null) {
                        if (TRACE) {
                            LOG.trace("Matched on m5!");
                        }

                        int year = Integer.parseInt(normalizedNer.substring(0, 4));
                        if (year < 1800) {
                            continue;
                        }

                        String datePortion = normalizedNer.substring(0, normalizedNer.indexOf("OFFSET") - 1);

                        eventDates = getStartAndEndDate(datePortion);
                        if (eventDates == null) {
                            continue;
                        }

                        try {
                            setTimeOnEvent(eventNodeId, eventDates[0], eventDates[1], temporalAdverb, initiation, termination, slashes, position, temporalNodeId);
                        } catch (DateTimeParseException e) {
                            LOG.error("Couldn't set time on event, bad date/time parse: " + e);
                        }
                        eventDurations.put(eventNodeId, text);
                    } else if (m13.find()) {

                        if (TRACE) {
                            LOG.trace("Match on m13");
                        }
                        eventDates = getStartAndEndDate(normalizedNer.substring(5, 9));
                        start = eventDates[0];
                        eventDates = getStartAndEndDate(normalizedNer.substring(10, 14));
                        end = eventDates[1];

                        setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, slashes, position, temporalNodeId);
                    } else if (m.find()) {
                        if (TRACE) {
                            LOG.trace("Matched on m!");
                        }
                        // Check to see if there are any '/'s

                        if (!normalizedNer.contains("/")) {

                            if (normalizedNer.startsWith("XX") && Integer.parseInt(normalizedNer.substring(2, 4)) < 21) {
                                normalizedNer = "20" + normalizedNer.substring(2);
                            } else if (normalizedNer.startsWith("XX")) {
                                normalizedNer = "19" + normalizedNer.substring(2);
                            }
                            Matcher basicMatcher = BASIC_DATE.matcher(normalizedNer);
                            if (!basicMatcher.find()) {
                                continue;
                            }

                            eventDates = getStartAndEndDate(normalizedNer);
                            start = eventDates[0];
                            end = eventDates[1];

                            if (normalizedNer.charAt(3) == 'X') {
                              normalizedNer = normalizedNer.substring(0, 3) + "0" + normalizedNer.substring(4);
                            }
                            int year = Integer.parseInt(normalizedNer.substring(0, 4));
                            if (year < 1800) {
                                continue;
                            }
                        } else {
                            // If there are '/'s we need to process each part

                            String[] dates = normalizedNer.split("\\/");
                            slashes = true;
                            for (int i = 0; i < dates.length; i++) {
                                Matcher basicMatcher = BASIC_DATE.matcher(dates[i]);
                                if (!basicMatcher.find()) {
                                    continue; // might not be a basic date in the form (\d+)(-\d+)*
                                }

                                eventDates = getStartAndEndDate(dates[i]);
                                if (eventDates == null) {
                                    continue;
                                }
                                if (i == 0) {
                                    start = eventDates[0];
                                } else {
                                    end = eventDates[1];
                                }
                            }
                        }
                        if (end.equals("")) {
                            if (eventDates[1] != null) {
                                end = eventDates[1];
                            }
                        }
                        if (start.equals("")) {
                            if (eventDates[0] != null) {
                                start = eventDates[0];
                            }
                        }
                        if (start.equals("") && end.equals("")) {
                            continue;
                        }
                        try {
                            setTimeOnEvent(eventNodeId, start, end, temporalAdverb, initiation, termination, slashes, position, temporalNodeId);
                        } catch (DateTimeParseException e) {
                            LOG.error("Couldn't set time on event, bad date/time parse: " + e);
                        }
                    }
                }
            }   // End processing each temporal property

            // A continuous-present event with no end date ends at the document date
            String verbTime =
                    (eventTemporalProperties.containsKey(GraphSchema.Property.VerbTime.name())) ?
                            eventTemporalProperties.get(GraphSchema.Property.VerbTime.name()).toString() :
                            null;

            if (verbTime != null && verbTime.equals(Annotations.VerbTime.ContinuousPresent.name())) {
                String eDate = getEventEndDate(eventNodeId);
                if (eDate == null && documentDates.containsKey(eventNodeId)) {
                    eventsEndingAtPresent.add(eventNodeId);
                    if (TRACE) LOG.trace("Event node " + eventNodeId + " ends at document date.");
                    documentTlinks.put(eventNodeId, GraphSchema.TemporalRelationship.ENDED_BY);
                    if (TRACE) LOG.trace("Relating Event node " + eventNodeId + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                }
            }

        }   // End processing every event

    }

}
