package org.mitre.anansi.temporalanalyzer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.zefram.toolkit.dataobjects.Pair;

/**
 *
 * This takes temporal expressions in text and turns them into start/end dates.
 *
 */
public class TemporalAnalyzer {

    private static final Logger LOG = LogManager.getLogger(TemporalAnalyzer.class);
    private static final boolean TRACE = TemporalAnalyzer.LOG.isTraceEnabled();

    private final ArrayList<Long> eventsStartingAtPresent = new ArrayList<>();
    private final ArrayList<Long> eventsEndingAtPresent = new ArrayList<>();
    private final Map<Long, LocalDate> eventStartDates = new HashMap<>();
    private final Map<Long, LocalDate> eventEndDates = new HashMap<>();

    private final ArrayList<Pair<Pair<Long, Long>, GraphSchema.TemporalRelationship>> eventTemporalRelations = new ArrayList<>();

    private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");

    private static String[] getStartAndEndDate(String text) {
        if (TemporalAnalyzer.TRACE) {
            TemporalAnalyzer.LOG.trace("Getting start/end date from " + text);
        }
        if (text.isBlank() || text.length() < 4) {
            if (TemporalAnalyzer.TRACE) {
                TemporalAnalyzer.LOG.trace("\tBlank or too short!");
            }
            return null;
        }

        boolean decade = false;

        if (text.startsWith("XX") && Integer.parseInt(text.substring(2, 4)) < 21) {
            text = "20" + text.substring(2);
            if (TemporalAnalyzer.TRACE) {
                TemporalAnalyzer.LOG.trace("\tCorrecting to " + text);
            }
        } else if (text.startsWith("XX")) {
            text = "19" + text.substring(2);
            if (TemporalAnalyzer.TRACE) {
                TemporalAnalyzer.LOG.trace("\tCorrecting to " + text);
            }
        } else if (text.charAt(3) == 'X') {
            text = text.substring(0, 3) + "0" + text.substring(4);
            decade = true;
            if (TemporalAnalyzer.TRACE) {
                TemporalAnalyzer.LOG.trace("\tCorrecting to " + text + ". Decade is true!!!");
            }
        }

        int year = -1;
        try {
            if (TemporalAnalyzer.TRACE) {
                TemporalAnalyzer.LOG.trace("\tParsing year from " + text.substring(0, 4));
            }
            year = Integer.parseInt(text.substring(0, 4));
        } catch (NumberFormatException e) {
            if (TemporalAnalyzer.TRACE) {
                TemporalAnalyzer.LOG.trace("\tThis isn't an integer!");
            }
            return null;
        }
        int month = 1;
        int day = 1;
        if (text.length() > 4) {
            try {
                month = Integer.parseInt(text.substring(5, 7));
            } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
                month = 1;
            }
        }
        if (text.length() > 7) {
            try {
                day = Integer.parseInt(text.substring(8, 10));
            } catch (StringIndexOutOfBoundsException | NumberFormatException f) {
                day = 1;
            }
        }

        LocalDateTime startDate = null;
        try {
            startDate = LocalDateTime.of(year, month, day, 0, 0);
        } catch (DateTimeException e) {
            if (e.getMessage().contains("leap year")) {
                startDate = LocalDateTime.of(year, month, 28, 0, 0);
            }
        }

        if (startDate == null) {
            return null;
        }

        LocalDateTime endDate;
        switch (text.length()) {
            case 4:
                endDate = startDate.plusYears(1);
                break;
            case 7:
                endDate = startDate.plusMonths(1);
                break;
            default:
                endDate = startDate.plusDays(1);
                break;
        }

        if (decade) {
            endDate = startDate.plusYears(10);
        }
        String start = TemporalAnalyzer.DATE_FORMATTER.format(Date.from(startDate.atZone(ZoneId.systemDefault()).toInstant()));
        String end = TemporalAnalyzer.DATE_FORMATTER.format(Date.from(endDate.atZone(ZoneId.systemDefault()).toInstant()));
        return new String[]{start, end};
    }

    public static String[] getOffsetStartAndEndDate(String text, String presentDate) {
        if (TemporalAnalyzer.TRACE) {
            TemporalAnalyzer.LOG.trace("Getting offset start and end date from " + text + " and " + presentDate);
        }

        String timePhrase;
        if (text.startsWith("P-")) {
            timePhrase = text.substring(2);
        } else {
            timePhrase = text.substring(1);
        }
        if (TemporalAnalyzer.TRACE) {
            TemporalAnalyzer.LOG.trace("\tTime phrase is " + timePhrase);
        }

        String duration = timePhrase.substring(timePhrase.length() - 1);
        if (!(duration.equals("D") || duration.equals("M") || duration.equals("Y") || duration.equals("W") || duration.equals("H"))) {
            return TemporalAnalyzer.getStartAndEndDate(text);
        }

        int length;
        try {
            length = Integer.parseInt(timePhrase.substring(0, timePhrase.length() - 1));
        } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
            length = 1;
        }
        if (TemporalAnalyzer.TRACE) {
            TemporalAnalyzer.LOG.trace("\tGot length " + length);
        }

        LocalDate evDate;
        try {
            evDate = LocalDate.parse(presentDate);
            if (TemporalAnalyzer.TRACE) {
                TemporalAnalyzer.LOG.trace("\tEv date is " + evDate);
            }
        } catch (DateTimeException e) {
            if (presentDate.length() == 4 && (presentDate.startsWith("19") || presentDate.startsWith("20"))) {
                // This is just a year, not an ISO date.
                evDate = LocalDate.of(Integer.parseInt(presentDate), Month.DECEMBER, 31);
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("\tEv date is the year " + presentDate + " so setting to " + evDate);
                }
            } else if (presentDate.length() == 7 && (presentDate.startsWith("19") || presentDate.startsWith("20"))) {
                // This is just a year and month, not an ISO date.
                int year = Integer.parseInt(presentDate.substring(0, 4));
                int month = Integer.parseInt(presentDate.substring(5));
                if (month != 12) {
                    evDate = LocalDate.of(year, month + 1, 1).minusDays(1);
                } else {
                    evDate = LocalDate.of(year, Month.DECEMBER, 31);
                }
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("\tEv date is the year " + presentDate + " so setting to " + evDate);
                }
            } else {
                return null;
            }
        }
        LocalDateTime startDate = LocalDateTime.of(evDate.getYear(), evDate.getMonthValue(), evDate.getDayOfMonth(), 0, 0);
        LocalDateTime endDate = null;

        if (text.startsWith("P-")) {
            switch (duration) {
                case "Y":
                    startDate = startDate.minusYears(length);
                    endDate = startDate.plusYears(1);
                    break;
                case "M":
                    startDate = startDate.minusMonths(length);
                    endDate = startDate.plusMonths(1);
                    break;
                case "D":
                    startDate = startDate.minusDays(length);
                    endDate = startDate.plusDays(1);
                    break;
                case "W":
                    startDate = startDate.minusDays(7 * length);
                    endDate = startDate.plusDays(7);
                    break;
                case "H":
                    startDate = startDate.minusDays(1);
                    endDate = startDate.plusDays(1);
                    break;
                default:
                    break;
            }
        } else {
            switch (duration) {
                case "Y":
                    startDate = startDate.plusYears(length);
                    endDate = startDate.plusYears(1);
                    break;
                case "M":
                    startDate = startDate.plusMonths(length);
                    endDate = startDate.plusMonths(1);
                    break;
                case "D":
                    startDate = startDate.plusDays(length);
                    endDate = startDate.plusDays(1);
                    break;
                case "W":
                    startDate = startDate.plusDays(7 * length);
                    endDate = startDate.plusDays(7);
                    break;
                case "H":
                    startDate = startDate.plusDays(1);
                    endDate = startDate.plusDays(1);
                    break;
                default:
                    break;
            }
        }
        if (TemporalAnalyzer.TRACE) {
            TemporalAnalyzer.LOG.trace("Got start/end dates " + startDate + " and " + endDate);
        }
        String start = TemporalAnalyzer.DATE_FORMATTER.format(Date.from(startDate.atZone(ZoneId.systemDefault()).toInstant()));
        String end = TemporalAnalyzer.DATE_FORMATTER.format(Date.from(endDate.atZone(ZoneId.systemDefault()).toInstant()));
        if (TemporalAnalyzer.TRACE) {
            TemporalAnalyzer.LOG.trace("Returning " + start + " and " + end);
        }
        return new String[]{start, end};
    }

    private static boolean setOnlyEndDate(String temporalAdverb) {
        return temporalAdverb != null
                && (temporalAdverb.equals("through")
                || temporalAdverb.equals("until")
                || temporalAdverb.equals("to")
                || temporalAdverb.equals("prior_to"));
    }

    private static boolean setOnlyStartDate(String temporalAdverb) {
        return temporalAdverb != null
                && (temporalAdverb.equals("since")
                || temporalAdverb.equals("from")
                || temporalAdverb.equals("after")
                || temporalAdverb.equals("as_of"));
    }

    private void setTimeOnEvent(Long eventNodeId,
            String start,
            String end,
            String temporalAdverb,
            boolean initiation,
            boolean termination,
            boolean slashes,
            int position,
            long temporalNodeId) throws DateTimeParseException {
        if (setOnlyEndDate(temporalAdverb)) {
            if (slashes) {
                this.eventStartDates.put(eventNodeId, LocalDate.parse(start));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Setting event node " + eventNodeId + " start date to " + start);
                }
                if (!initiation) {
                    this.eventEndDates.put(eventNodeId, LocalDate.parse(end));
                    if (TemporalAnalyzer.TRACE) {
                        TemporalAnalyzer.LOG.trace("Setting event node " + eventNodeId + " end date to " + end);
                    }
                    this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                            GraphSchema.TemporalRelationship.IS_INCLUDED));
                    if (TemporalAnalyzer.TRACE) {
                        TemporalAnalyzer.LOG.trace("Relating event node " + eventNodeId
                                + " to temporal node " + temporalNodeId
                                + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                    }
                }
            } else if (!initiation) {
                this.eventEndDates.put(eventNodeId, LocalDate.parse(end));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Setting event node " + eventNodeId + " end date to " + end);
                }
                this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                        GraphSchema.TemporalRelationship.ENDED_BY));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Relating event node " + eventNodeId
                            + " to temporal node " + temporalNodeId
                            + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                }
            }
        } else if (setOnlyStartDate(temporalAdverb)) {
            if (slashes) {
                this.eventEndDates.put(eventNodeId, LocalDate.parse(end));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Setting event node " + eventNodeId + " end date to " + end);
                }
                if (!termination) {
                    this.eventStartDates.put(eventNodeId, LocalDate.parse(start));
                    if (TemporalAnalyzer.TRACE) {
                        TemporalAnalyzer.LOG.trace("Setting event node " + eventNodeId + " start date to " + start);
                    }
                    this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                            GraphSchema.TemporalRelationship.IS_INCLUDED));
                    if (TemporalAnalyzer.TRACE) {
                        TemporalAnalyzer.LOG.trace("Relating event node " + eventNodeId
                                + " to temporal node " + temporalNodeId
                                + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                    }
                }
            } else if (!termination) {
                this.eventStartDates.put(eventNodeId, LocalDate.parse(start));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Setting event node " + eventNodeId + " start date to " + start);
                }
                this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                        GraphSchema.TemporalRelationship.BEGUN_BY));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Relating event node " + eventNodeId
                            + " to temporal node " + temporalNodeId
                            + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                }
            }
        } else {
            if (temporalAdverb == null && position > 0) {
                this.eventEndDates.put(eventNodeId, LocalDate.parse(end));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Setting event node " + eventNodeId + " end date to " + end);
                }
                this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                        GraphSchema.TemporalRelationship.ENDED_BY));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Relating event node " + eventNodeId
                            + " to temporal node " + temporalNodeId
                            + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                }
            } else if (initiation) {
                this.eventStartDates.put(eventNodeId, LocalDate.parse(start));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Setting event node " + eventNodeId + " start date to " + start);
                }
                this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                        GraphSchema.TemporalRelationship.BEGUN_BY));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Relating event node " + eventNodeId
                            + " to temporal node " + temporalNodeId
                            + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                }

            } else if (termination) {
                this.eventEndDates.put(eventNodeId, LocalDate.parse(end));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Setting event node " + eventNodeId + " end date to " + end);
                }

                this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                        GraphSchema.TemporalRelationship.ENDED_BY));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Relating event node " + eventNodeId
                            + " to temporal node " + temporalNodeId
                            + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                }

            } else {
                this.eventStartDates.put(eventNodeId, LocalDate.parse(start));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Setting event node " + eventNodeId + " start date to " + start);
                }

                this.eventEndDates.put(eventNodeId, LocalDate.parse(end));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Setting event node " + eventNodeId + " end date to " + end);
                }

                this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                        GraphSchema.TemporalRelationship.IS_INCLUDED));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Relating event node " + eventNodeId
                            + " to temporal node " + temporalNodeId
                            + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
                }

            }
        }
    }

    private void setPresentTimeOnEvent(Long eventNodeId,
            long temporalNodeId,
            String temporalAdverb,
            boolean initiation,
            boolean termination) {
        if (setOnlyEndDate(temporalAdverb)) {
            if (!initiation) {
                this.eventsEndingAtPresent.add(eventNodeId);
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Event node " + eventNodeId + " will end at document date.");
                }

                this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                        GraphSchema.TemporalRelationship.ENDED_BY));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Relating event node " + eventNodeId
                            + " to temporal node " + temporalNodeId
                            + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
                }
            }
        } else if (setOnlyStartDate(temporalAdverb)) {
            if (!termination) {
                this.eventsStartingAtPresent.add(eventNodeId);
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Event node " + eventNodeId + " will start at document date.");
                }

                this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                        GraphSchema.TemporalRelationship.BEGUN_BY));
                if (TemporalAnalyzer.TRACE) {
                    TemporalAnalyzer.LOG.trace("Relating event node " + eventNodeId
                            + " to temporal node " + temporalNodeId
                            + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
                }
            }
        } else if (initiation) {
            this.eventsStartingAtPresent.add(eventNodeId);
            if (TemporalAnalyzer.TRACE) {
                TemporalAnalyzer.LOG.trace("Event node " + eventNodeId + " will start at document date.");
            }

            this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                    GraphSchema.TemporalRelationship.BEGUN_BY));
            if (TemporalAnalyzer.TRACE) {
                TemporalAnalyzer.LOG.trace("Relating event node " + eventNodeId
                        + " to temporal node " + temporalNodeId
                        + " with " + GraphSchema.TemporalRelationship.BEGUN_BY);
            }
        } else if (termination) {
            this.eventsEndingAtPresent.add(eventNodeId);
            if (TemporalAnalyzer.TRACE) {
                TemporalAnalyzer.LOG.trace("Event node " + eventNodeId + " will end at document date.");
            }

            this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                    GraphSchema.TemporalRelationship.ENDED_BY));
            if (TemporalAnalyzer.TRACE) {
                TemporalAnalyzer.LOG.trace("Relating event node " + eventNodeId
                        + " to temporal node " + temporalNodeId
                        + " with " + GraphSchema.TemporalRelationship.ENDED_BY);
            }
        } else {
            this.eventsStartingAtPresent.add(eventNodeId);
            if (TemporalAnalyzer.TRACE) {
                TemporalAnalyzer.LOG.trace("Event node " + eventNodeId + " will start at document date.");
            }

            this.eventsEndingAtPresent.add(eventNodeId);
            if (TemporalAnalyzer.TRACE) {
                TemporalAnalyzer.LOG.trace("Event node " + eventNodeId + " will end at document date.");
            }

            this.eventTemporalRelations.add(new Pair<>(new Pair<>(eventNodeId, temporalNodeId),
                    GraphSchema.TemporalRelationship.IS_INCLUDED));
            if (TemporalAnalyzer.TRACE) {
                TemporalAnalyzer.LOG.trace("Relating event node " + eventNodeId
                        + " to temporal node " + temporalNodeId
                        + " with " + GraphSchema.TemporalRelationship.IS_INCLUDED);
            }
        }
    }
}
