package org.mitre.anansi.temporalanalyzer;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.zefram.toolkit.dataobjects.Pair;

public class TemporalAnalyzer {

	private static final Logger LOG = LogManager.getLogger(TemporalAnalyzer.class);
	private static final boolean DEBUG = LOG.isDebugEnabled();
	private static final boolean TRACE = LOG.isTraceEnabled();

	private static final Pattern P = Pattern.compile("^(\\d{4}|XX\\d{2}|\\d{3}X)(-\\d{2}){0,2}(\\/(\\d{4}|XX\\d{2}|\\d{3}X)(-\\d{2}){0,2})*");	

	private final ArrayList<Map<String, Object>> eventTemporalPropertiesCollection = new ArrayList<Map<String,Object>>();

	private final ArrayList<Pair<Pair<Long, Long>, GraphSchema.TemporalRelationship>> eventRelations = new ArrayList<Pair<Pair<Long, Long>, GraphSchema.TemporalRelationship>>();

	private final ArrayList<Pair<Pair<Long, Long>, Pair<GraphSchema.TemporalRelationship, String>>> eventRelationsWithDuration = new ArrayList<Pair<Pair<Long, Long>, Pair<GraphSchema.TemporalRelationship, String>>>();

	/**
	 * Fills in missing temporal information based on linked events.
	 */
	private void fillInTemporalInfo() {

		Pattern prefixPattern = Pattern.compile("^XX\\d{2}");
		Pattern suffixPattern = Pattern.compile("\\d{3}X\\b");
		for (Map<String, Object> eventTemporalProperties : eventTemporalPropertiesCollection) {

			if (eventTemporalProperties.containsKey("tId")
					&& eventTemporalProperties.containsKey(GraphSchema.Property.NormalizedNER.name())) {

				String normalizedNer = eventTemporalProperties.get(GraphSchema.Property.NormalizedNER.name()).toString();
				String text = eventTemporalProperties.get(GraphSchema.Property.Text.name()).toString().toLowerCase();
				Matcher m = prefixPattern.matcher(normalizedNer);
				Matcher n = suffixPattern.matcher(normalizedNer);
				if (m.find()) {
					if (normalizedNer.startsWith("XX") && (Integer.parseInt(normalizedNer.substring(2, 4)) < 22)) {
						normalizedNer = "20" + normalizedNer.substring(2);
					} else if (normalizedNer.startsWith("XX")) {
						normalizedNer = "19" + normalizedNer.substring(2);
					} else {
						continue;
					}

					eventTemporalProperties.put(GraphSchema.Property.NormalizedNER.name(), normalizedNer);
				}

				// Compute specific date from a previous year that was found.
				if (normalizedNer.startsWith("XXXX")) {
					Map<String, Object> relatedEventTemporalProperties = findLinkedEventWithYear(eventTemporalProperties);
					if (relatedEventTemporalProperties != null) {
						String year = ((String)relatedEventTemporalProperties.get(GraphSchema.Property.NormalizedNER.name())).substring(0, 4);
						String newNer = year + normalizedNer.substring(4);
						eventTemporalProperties.put(GraphSchema.Property.NormalizedNER.name(), newNer);
					}
				}

				// Replace OFFSET information retrieved from a previous year.
				if (text.contains("later") && normalizedNer.startsWith("OFFSET") && !normalizedNer.contains("-")) {
					Map<String, Object> relatedEventTemporalProperties = findLinkedEventWithYear(eventTemporalProperties);
					if (relatedEventTemporalProperties != null) {
						if (normalizedNer.contains("/")) {
							normalizedNer = normalizedNer.substring(0, normalizedNer.indexOf("/"));
						}
						normalizedNer = normalizedNer.replace("<", "").replace(">", "").replace("=", "");
						String[] offsetDate = getOffsetStartAndEndDate(normalizedNer.substring(7), (String)relatedEventTemporalProperties.get(GraphSchema.Property.NormalizedNER.name()));
						eventTemporalProperties.put(GraphSchema.Property.NormalizedNER.name(), offsetDate[0]);
						eventRelationsWithDuration.add(new Pair<Pair<Long,Long>, Pair<GraphSchema.TemporalRelationship, String>>(new Pair<Long, Long>((Long)eventTemporalProperties.get("eventNodeId"), (Long)relatedEventTemporalProperties.get("eventNodeId")), new Pair<GraphSchema.TemporalRelationship, String>(GraphSchema.TemporalRelationship.AFTER, normalizedNer.substring(7))));
						if (TRACE) {
							LOG.trace("Setting Event node "+eventTemporalProperties.get("eventNodeId")+" as relating to event node "+relatedEventTemporalProperties.get("eventNodeId")+" with "+GraphSchema.TemporalRelationship.AFTER);
						}
					}
				}

				if (text.contains("same") || text.contains("that")) {
					Map<String, Object> relatedEventTemporalProperties = findLinkedEvent(eventTemporalProperties);
					if (relatedEventTemporalProperties != null) {
						eventTemporalProperties.put(GraphSchema.Property.NormalizedNER.name(), (String)relatedEventTemporalProperties.get(GraphSchema.Property.NormalizedNER.name()));
						eventRelations.add(new Pair<Pair<Long,Long>, GraphSchema.TemporalRelationship>(new Pair<Long, Long>((Long)eventTemporalProperties.get("eventNodeId"), (Long)relatedEventTemporalProperties.get("eventNodeId")), GraphSchema.TemporalRelationship.SIMULTANEOUS));
					}
				}



			}
		}
	}


	/**
	 * Iterates through all temporal nodes in this event set and relates them to one another
	 * by earlier, later, or same date.
	 */
	private void linkTemporalsToOneAnother() {

		if (DEBUG) {
			LOG.debug("Linking temporals...");
		}

		for (Map<String, Object> eventTemporalProperties : eventTemporalPropertiesCollection) {

			if (eventTemporalProperties.containsKey("tId") && eventTemporalProperties.containsKey(GraphSchema.Property.NormalizedNER.name())) {

				long temporalNodeId = (Long)eventTemporalProperties.get("tId");
				String normalizedNer = eventTemporalProperties.get(GraphSchema.Property.NormalizedNER.name()).toString();
				if (TRACE) {
					LOG.trace("Checking on temporal node "+temporalNodeId+" "+normalizedNer);
				}
				Matcher m = P.matcher(normalizedNer);
				if (m.find()) {
					if (TRACE) {
						LOG.trace("\tFound a pattern match: "+normalizedNer.substring(m.start(), m.end()));
					}
					Map<String, Object> relatedEventTemporalProperties = findLinkedEventWithYear(eventTemporalProperties);
					if (relatedEventTemporalProperties != null) {
						Long temporalId2 = (Long)relatedEventTemporalProperties.get("tId");
						if (temporalNodeId == temporalId2) {
							continue;
						}
						String normalizedNer2 = relatedEventTemporalProperties.get(GraphSchema.Property.NormalizedNER.name()).toString();
						LocalDateTime temp1 = getTemporalAsDate(normalizedNer);
						LocalDateTime temp2 = getTemporalAsDate(normalizedNer2);
						if (temp1 != null && temp2 != null) {
							if (TRACE) {
								LOG.trace("\tFound related event! Here are the temporals: "+temp1+"\t"+temp2);
							}

							if (temp1.isBefore(temp2)) {
								eventRelations.add(new Pair<Pair<Long, Long>, GraphSchema.TemporalRelationship>(new Pair<Long, Long>(temporalNodeId, temporalId2), GraphSchema.TemporalRelationship.BEFORE));
								if (TRACE) {
									LOG.trace("Setting Temporal node "+temporalNodeId+" as relating to temporal node "+temporalId2+" with "+GraphSchema.TemporalRelationship.BEFORE);
								}
							} else if (temp1.isAfter(temp2)) {
								eventRelations.add(new Pair<Pair<Long, Long>, GraphSchema.TemporalRelationship>(new Pair<Long, Long>(temporalNodeId, temporalId2), GraphSchema.TemporalRelationship.AFTER));
								if (TRACE) {
									LOG.trace("Setting Temporal node "+temporalNodeId+" as relating to temporal node "+temporalId2+" with "+GraphSchema.TemporalRelationship.AFTER);
								}
							} else {
								eventRelations.add(new Pair<Pair<Long, Long>, GraphSchema.TemporalRelationship>(new Pair<Long, Long>(temporalNodeId, temporalId2), GraphSchema.TemporalRelationship.SIMULTANEOUS));
								if (TRACE) {
									LOG.trace("Setting Temporal node "+temporalNodeId+" as relating to temporal node "+temporalId2+" with "+GraphSchema.TemporalRelationship.SIMULTANEOUS);
								}
							}
						}

					}	
				}
			}
		}
	}

	private static LocalDateTime getTemporalAsDate(String text) {

		if (text.contains("/")) {
			text = text.substring(0, text.indexOf("/"));
		}

		// Fill in year.
		if (text.startsWith("XX") && (Integer.parseInt(text.substring(2, 4)) < 21)) {
			text = "20" + text.substring(2);
		} else if (text.startsWith("XX")) {
			text = "19" + text.substring(2);
		} else if (text.endsWith("XX")) {
			text = text.substring(0, 2) + "00";
		} else if (text.endsWith("X")) {
			text = text.substring(0, 3) + "0";
		} else if (text.charAt(2) == 'X') {
			text = text.substring(0, 2) + "0" + text.substring(3);
		}

		int year = Integer.parseInt(text.substring(0, 4));
		int month = 1, day = 1;
		if (text.length() > 4) {
			try {
				month = Integer.parseInt(text.substring(5, 7));
			} catch (Exception e) {
				month = 1;
			}
		}
		if (text.length() > 7) {
			try {
				day = Integer.parseInt(text.substring(8, 10));
			} catch (Exception f) {
				day = 1;
			}
		}

		try {
			LocalDateTime startDate = LocalDateTime.of(year, month, day, 0, 0);
			return startDate;
		} catch (DateTimeException e) {
			return null;
		}
	}

}
