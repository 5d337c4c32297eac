package org.mitre.anansi.temporalanalyzer;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.zefram.toolkit.dataobjects.Pair;

/**
 * Works out start and end dates of events from durations and from the temporal relations between events.
 */
public class TemporalAnalyzer {

	private static final Logger LOG = LogManager.getLogger(TemporalAnalyzer.class);
	private static final boolean TRACE = LOG.isTraceEnabled();


	// "P" followed by number means time duration
	private static final Pattern P2 = Pattern.compile("^P\\d");


	// Document nodeIds and their dates

	private final Map<Long, LocalDate> documentDates = new HashMap<>();

	// Temporal properties of events

	private final ArrayList<Map<String, Object>> eventTemporalPropertiesCollection = new ArrayList<>();

	// List of event nodeIds that end at the present
	private final ArrayList<Long> eventsEndingAtPresent = new ArrayList<>();

	// Parsed start dates for events
	private final Map<Long, LocalDate> eventStartDates = new HashMap<>();

	// Parsed end dates for events
	private final Map<Long, LocalDate> eventEndDates = new HashMap<>();

	// Event nodeIds and their relations
	private final ArrayList<Pair<Pair<Long, Long>, GraphSchema.TemporalRelationship>> eventRelations = new ArrayList<>();

	// Event nodeIds and their relations with durations
	private final ArrayList<Pair<Pair<Long, Long>, Pair<GraphSchema.TemporalRelationship, String>>> eventRelationsWithDuration = new ArrayList<>();

	// Synchronized start dates (the 2nd Long starts when the 1st Long starts)
	private final ArrayList<Pair<Long, Long>> synchronizedStartDates = new ArrayList<>();
	// Synchronized end dates
	private final ArrayList<Pair<Long, Long>> synchronizedEndDates = new ArrayList<>();
	// End-start synchronized dates (1st Long ends when 2nd Long begins)
	private final ArrayList<Pair<Long, Long>> synchronizedEndStartDates = new ArrayList<>();
	// Start-end synchronized dates (1st Long begins when 2nd Long ends)
	private final ArrayList<Pair<Long, Long>> synchronizedStartEndDates = new ArrayList<>();

	private String getEventEndDate(long eventNodeId) {
		String endDate = null;
		if (eventEndDates.containsKey(eventNodeId)) {
			endDate = eventEndDates.get(eventNodeId).toString();
		}
		if (endDate == null && eventsEndingAtPresent.contains(eventNodeId) && documentDates.containsKey(eventNodeId)
				&& documentDates.get(eventNodeId) != null) {
			endDate = documentDates.get(eventNodeId).toString();
		}
		if (endDate == null) { // If end is synced with something else's end -> use THAT something else's end
			for (Pair<Long, Long> dates : synchronizedEndDates) {
				if (dates.getSecond() == eventNodeId) {
					endDate = getEventEndDate(dates.getFirst());
					break;
				}
			}
		}
		if (endDate == null) { // If end is synced with something else's start -> use THAT something else's start
			for (Pair<Long, Long> dates : synchronizedStartEndDates) {
				if (dates.getSecond() == eventNodeId) {
					endDate = getEventStartDate(dates.getFirst());
					break;
				}
			}
		}
		return endDate;
	}

	private void useDurationsToMakeEndDates() {
		if (TRACE) LOG.trace("Starting durations for end dates");
		for (Map<String, Object> eventTemporalProperties : eventTemporalPropertiesCollection) {
			long eventNodeId = (Long) eventTemporalProperties.get("eventNodeId");
			boolean hasTemporals = eventTemporalProperties.containsKey("tId");
			String thisStartDate = getEventStartDate(eventNodeId);
			String thisEndDate = getEventEndDate(eventNodeId);
			if (TRACE)
				LOG.trace(
						"Looking at potential durations on for event " + eventNodeId + " with start date " + thisStartDate
								+ " and end date " + thisEndDate);
			if (hasTemporals && thisStartDate != null && thisEndDate == null) {
				if (TRACE) LOG.trace(eventNodeId + " is a candidate event!");
				for (Map<String, Object> temporalProperties : eventTemporalPropertiesCollection) {
					long thisEventNodeId = (Long) temporalProperties.get("eventNodeId");
					if (thisEventNodeId != eventNodeId) continue;
					String normalizedNer = null;
					if (temporalProperties.containsKey(GraphSchema.Property.NormalizedNER.name())) {
						normalizedNer = temporalProperties.get(GraphSchema.Property.NormalizedNER.name()).toString();
					}
					String text = null;
					if (temporalProperties.containsKey(GraphSchema.Property.Text.name())) {
						text = temporalProperties.get(GraphSchema.Property.Text.name()).toString().toLowerCase();
					}
					String namedEntityType = null;
					if (temporalProperties.containsKey(GraphSchema.Property.NamedEntity.name())) {
						namedEntityType = temporalProperties.get(GraphSchema.Property.NamedEntity.name()).toString();
					}
					if (normalizedNer == null) continue;
					if (TRACE) LOG.trace("Found a candidate NER" + normalizedNer);
					// Potential Durations
					// "P" followed by a digit indicates a duration
					Matcher m2 = P2.matcher(normalizedNer);
					if (m2.find()) {
						if (TRACE) LOG.trace("\tMatch on m2 for time setting!");
						if (text != null && !normalizedNer.contains("_") && !(namedEntityType == null)
								&& !namedEntityType.equals("SET")) {
							if (TRACE)
								LOG.trace("Found an event with a start date and a duration, but no end date!: " + thisStartDate + " " + normalizedNer);
							String[] dates = getOffsetStartAndEndDate(normalizedNer, thisStartDate);
							if (TRACE) LOG.trace(dates[0] + " " + dates[1]);
							eventEndDates.put(eventNodeId, LocalDate.parse(dates[1]));
						}
					}
				}
			}
		}
	}

	// Pull out an event's aspect
	private String findEventAspect(long eventNodeId) {
		String thisAspect = null;
		for (Map<String, Object> temporalProperties : eventTemporalPropertiesCollection) {
			long thisEventNodeId = (Long) temporalProperties.get("eventNodeId");
			if (thisEventNodeId != eventNodeId) continue;
			if (temporalProperties.containsKey(GraphSchema.Property.EventAspect.name())) {
				thisAspect = temporalProperties.get(GraphSchema.Property.EventAspect.name()).toString();
			}
			break;
		}
		return thisAspect;
	}

	private void linkTimes() {

		for (Map<String, Object> eventTemporalProperties : eventTemporalPropertiesCollection) {

			long event1NodeId = (Long) eventTemporalProperties.get("eventNodeId");

			long event2NodeId = -1;
			GraphSchema.TemporalRelationship relType = null;
			String duration = null;

			// Iterate through all relationships to find first and second events
			for (Pair<Pair<Long, Long>, GraphSchema.TemporalRelationship> eventRelation : eventRelations) {
				if (eventRelation.getFirst().getFirst() == event1NodeId) {
					event2NodeId = eventRelation.getFirst().getSecond();
					relType = eventRelation.getSecond();
					break;
				}
			}
			if (event2NodeId == -1) {
				for (Pair<Pair<Long, Long>, Pair<GraphSchema.TemporalRelationship, String>> eventRelation : eventRelationsWithDuration) {
					if (eventRelation.getFirst().getFirst() == event1NodeId) {
						event2NodeId = eventRelation.getFirst().getSecond();
						relType = eventRelation.getSecond().getFirst();
						duration = eventRelation.getSecond().getSecond();
						break;
					}
				}
			}
			if (relType != null && event2NodeId != -1) {
				if (TRACE) LOG.trace("Rel type is " + relType);
				String event2StartDate = getEventStartDate(event2NodeId);
				String event2EndDate = getEventEndDate(event2NodeId);
				String event1StartDate = getEventStartDate(event1NodeId);
				String event1EndDate = getEventEndDate(event1NodeId);
				// Use the event aspect to choose which date to synchronize:
				// an initiation or reinitiation does not get its end date synced,
				// a termination or culmination does not get its start date synced.

				String event1Aspect = null;
				String event2Aspect = null;

				// Pull out the first event temporal properties
				event1Aspect = findEventAspect(event1NodeId);

				// Pull out the second event temporal properties
				event2Aspect = findEventAspect(event2NodeId);

				boolean event1Initiation = (event1Aspect != null && (event1Aspect.equals("Initiation") || event1Aspect.equals(
						"Reinitiation")));
				boolean event1Termination = (event1Aspect != null && (event1Aspect.equals("Termination") || event1Aspect.equals("Culmination")));
				boolean event2Initiation = (event2Aspect != null && (event2Aspect.equals("Initiation") || event2Aspect.equals(
						"Reinitiation")));
				boolean event2Termination = (event2Aspect != null && (event2Aspect.equals("Termination") || event2Aspect.equals("Culmination")));

				switch (relType) {
					case SIMULTANEOUS:
					case IS_INCLUDED:
					case INCLUDES:

						if (TRACE) LOG.trace(event1StartDate + " " + event1EndDate + " " + event2StartDate
								+ " " + event2EndDate);

						// If the second event has both dates, sync both.
						if (event2StartDate != null && event2EndDate != null) { // Second has both
							if (event1StartDate == null && !event1Termination) {
								synchronizedStartDates.add(new Pair<>(event2NodeId, event1NodeId));
								if (TRACE) LOG.trace("Synchronizing start date of event node " + event1NodeId
										+ " to start date of event node " + event2NodeId);
							}
							if (event1EndDate == null && !event1Initiation) {
								synchronizedEndDates.add(new Pair<>(event2NodeId, event1NodeId));
								if (TRACE) LOG.trace("Synchronizing end date of event node " + event1NodeId
										+ " to end date of event node " + event2NodeId);
							}

						} else if (event2StartDate != null) { // Second has only start date
							if (event1StartDate == null && !event1Termination) {
								synchronizedStartDates.add(new Pair<>(event2NodeId, event1NodeId));
								if (TRACE) LOG.trace("Synchronizing start date of event node " + event1NodeId
										+ " to start date of event node " + event2NodeId);
							}
						} else if (event2EndDate != null) { // Second has only end date
							// Sync end unless the first event is an initiation
							if (event1EndDate == null && !event1Initiation) {
								synchronizedEndDates.add(new Pair<>(event2NodeId, event1NodeId));
								if (TRACE) LOG.trace("Synchronizing end date of event node " + event1NodeId
										+ " to end date of event node " + event2NodeId);
							}
						} else { // Second has neither date
							// Sync second to first.
							if (event1StartDate != null && event1EndDate != null) { // First has both
								if (event2StartDate == null && !event2Termination) {
									synchronizedStartDates.add(new Pair<>(event1NodeId, event2NodeId));
									if (TRACE) LOG.trace("Synchronizing start date of event node " + event2NodeId
											+ " to start date of event node " + event1NodeId);
								}
								if (event2EndDate == null && !event2Initiation) {
									synchronizedEndDates.add(new Pair<>(event1NodeId, event2NodeId));
									if (TRACE) LOG.trace("Synchronizing end date of event node " + event2NodeId
											+ " to end date of event node " + event1NodeId);
								}
							} else if (event1StartDate != null) { // First has only start date
								if (event2StartDate == null && !event2Termination) {
									synchronizedStartDates.add(new Pair<>(event1NodeId, event2NodeId));
									if (TRACE) LOG.trace("Synchronizing start date of event node " + event2NodeId
											+ " to start date of event node " + event1NodeId);
								}
							} else if (event1EndDate != null) { // First has only end date
								// Sync end unless the second event is an initiation
								if (event2EndDate == null && !event2Initiation) {
									synchronizedEndDates.add(new Pair<>(event1NodeId, event2NodeId));
									if (TRACE) LOG.trace("Synchronizing end date of event node " + event2NodeId
											+ " to end date of event node " + event1NodeId);
								}
							}

						}

						break;


					case BEFORE:
					case ENDS:
						// The first event ends before the second
						if (event2StartDate != null) {
							// Synchronize the end of the first event with the start of the second
							if (event1EndDate == null && !event1Initiation) {
								synchronizedStartEndDates.add(new Pair<>(event2NodeId, event1NodeId));
								if (TRACE) LOG.trace("Synchronizing end date of event node " + event1NodeId
										+ " to start date of event node " + event2NodeId);
							}
						} else {
							if (event1EndDate != null && event2StartDate == null && !event2Termination) {
								synchronizedEndStartDates.add(new Pair<>(event1NodeId, event2NodeId));
								if (TRACE) LOG.trace("Synchronizing start date of event node " + event2NodeId
										+ " to end date of event node " + event1NodeId);
							}
						}
						break;
					case AFTER:
						// Event 1 is after event 2
						if (duration != null) {
							if (event2StartDate != null) {
								LocalDate secondEventStartDate = LocalDate.parse(event2StartDate);
								int year = secondEventStartDate.getYear();
								int month = secondEventStartDate.getMonthValue();
								int day = secondEventStartDate.getDayOfMonth();
								LocalDateTime firstEventStartDate = null;
								try {
									firstEventStartDate = LocalDateTime.of(year, month, day, 0, 0);
								} catch (DateTimeException dte) {
									String errorMsg = dte.getMessage();
									if (errorMsg.contains("leap year")) {
										firstEventStartDate = LocalDateTime.of(year, month, 28, 0, 0);
									}
								}
								int amount = -1;
								// A duration may start with a comparison prefix
								if (duration.startsWith("<")) {
									duration = duration.substring(1);
								}
								if (duration.startsWith(">")) {
									duration = duration.substring(1);
								}
								if (duration.startsWith("=")) {
									duration = duration.substring(1);
								}

								if (duration.startsWith("PT")) { // Time-of-day duration
									// Synchronize both the start and end of the first with that of the second
									if (event2EndDate != null) {
										if (event1StartDate == null && !event1Termination) {
											synchronizedStartDates.add(new Pair<>(event2NodeId, event1NodeId));
										}
										if (event1EndDate == null && !event1Initiation) {
											synchronizedEndDates.add(new Pair<>(event2NodeId, event1NodeId));
										}
										if (TRACE) LOG.trace("Synchronizing start/end date of event node " + event1NodeId
												+ " to start/end date of event node " + event2NodeId);
									} else { // Second has no end date
										if (event1StartDate == null && !event1Termination) {
											synchronizedStartDates.add(new Pair<>(event2NodeId, event1NodeId));
											if (TRACE) LOG.trace("Synchronizing start date of event node " + event1NodeId
													+ " to start date of event node " + event2NodeId);
										}
									}
									break;
								}
								try {
									amount = Integer.parseInt(duration.substring(1, duration.length() - 1));
								} catch (StringIndexOutOfBoundsException | NumberFormatException e) {
									break;
								}
								LocalDateTime secondEventStartDate2;
								switch (duration.charAt(duration.length() - 1)) {
									case 'Y':
										secondEventStartDate2 = firstEventStartDate.plusYears(amount);
										break;
									case 'M':
										secondEventStartDate2 = firstEventStartDate.plusMonths(amount);
										break;
									case 'W':
										secondEventStartDate2 = firstEventStartDate.plusWeeks(amount);
										break;
									case 'D':
										secondEventStartDate2 = firstEventStartDate.plusDays(amount);
										break;
									default:
										secondEventStartDate2 = firstEventStartDate;
										break;
								}
								eventStartDates.put(event1NodeId, secondEventStartDate2.toLocalDate());
								if (TRACE) LOG.trace("Setting event node " + event1NodeId + " start date to "
										+ secondEventStartDate2.toLocalDate());
							}
						} else { // No duration
							if (event2EndDate != null) {
								if (event1StartDate == null && !event1Termination) {
									synchronizedEndStartDates.add(new Pair<>(event2NodeId, event1NodeId));
									if (TRACE) LOG.trace("Synchronizing start date of event node " + event1NodeId
											+ " to end date of event node " + event2NodeId);
								}
							} else {
								if (event1StartDate != null && event2EndDate == null && !event2Initiation) {
									synchronizedStartEndDates.add(new Pair<>(event1NodeId, event2NodeId));
									if (TRACE) LOG.trace("Synchronizing end date of event node " + event2NodeId
											+ " to start date of event node " + event1NodeId);
								}
							}
						}
						break;
					case BEGINS:
						// The two events start together
						if (event2StartDate != null) {
							// Synchronize the start of the first with that of the second
							if (event1StartDate == null && !event1Termination) {
								synchronizedStartDates.add(new Pair<>(event2NodeId, event1NodeId));
								if (TRACE) LOG.trace("Synchronizing start date of event node " + event1NodeId
										+ " to start date of event node " + event2NodeId);
							}

						} else if (event1StartDate != null && event2StartDate == null && !event2Termination) {
							synchronizedStartDates.add(new Pair<>(event1NodeId, event2NodeId));
							if (TRACE) LOG.trace("Synchronizing start date of event node " + event2NodeId
									+ " to start date of event node " + event1NodeId);
						}
						break;
				}
			}
		}

	}

}
