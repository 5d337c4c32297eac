package org.mitre.anansi.temporalanalyzer;

import java.time.DayOfWeek;
import java.time.LocalDate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.Annotations.VerbTime;
import org.mitre.anansi.anansionztoolkit.linguistics.TemporalExpressions.Offset;
import org.mitre.zefram.toolkit.dataobjects.Pair;

public class TemporalAnalyzer {

	private static final Logger LOG = LogManager.getLogger(TemporalAnalyzer.class);

	private static final boolean TRACE = LOG.isTraceEnabled();

	/**
	 * Computes a start and end date for the given named temporal expression, relative to the
	 * reference dates, the reference verb time and the verb time of the event.
	 * 
	 * @param tref the temporal reference date
	 * @param referenceStartDate start date of the reference
	 * @param referenceEndDate end date of the reference
	 * @param referenceVerbTime verb time of the reference event
	 * @param ner the named temporal expression
	 * @param offset the offset direction, may be null
	 * @param verbTime verb time of this event
	 * @return the start and end dates
	 */
	private Pair<LocalDate,LocalDate> resolveNer(LocalDate tref, LocalDate referenceStartDate, LocalDate referenceEndDate, VerbTime referenceVerbTime, String ner, Offset offset, VerbTime verbTime) {
		LocalDate derivedDate = referenceEndDate.minusDays(1); // We are sort of ignoring reference start date from here out, may need to reevaluate
		if (TRACE) {
			LOG.trace("\tThe derived date is initialized to " + derivedDate);
		}
		int duration = 1;
		final Pair<LocalDate,LocalDate> newDates = new Pair<LocalDate,LocalDate>( null, null);
		// Check for eval type
		if(ner.startsWith("XXXX-")) {
			if (TRACE) {
				LOG.trace("\tThe year is referential, using the reference year of " + referenceEndDate.getYear());
			}
			ner = ner.substring("XXXX-".length());
			if (ner.equals("WE")) {
				duration = 2;
				DayOfWeek dayOfWeek = referenceStartDate.getDayOfWeek();
				if (offset == Offset.Earlier || (offset == null && (verbTime == null || referenceVerbTime == null || verbTime.ordinal() <= referenceVerbTime.ordinal()))) {
					if (TRACE) {
						LOG.trace("\tRefers to the weekend prior to the date in question.");
					}
					while(dayOfWeek != DayOfWeek.SATURDAY) {
						dayOfWeek = dayOfWeek.minus(1);
						derivedDate = derivedDate.minusDays(1);
					}
					if (TRACE) {
						LOG.trace("\t" + derivedDate + " is the prior " + dayOfWeek);
					}
				} else {
					if (TRACE) {
						LOG.trace("\tRefers to the weekend following the date in question.");
					}
					while(dayOfWeek != DayOfWeek.SATURDAY) {
						dayOfWeek = dayOfWeek.plus(1);
						derivedDate = derivedDate.plusDays(1);
					}
					if (TRACE) {
						LOG.trace("\t" + derivedDate + " is the following " + dayOfWeek);
					}
				}
			} else if (ner.startsWith("WXX-")) {
				if (TRACE) {
					LOG.trace("\tRefers to a day of the week.");
				}
				Offset internalOffset = null;
				ner = ner.substring("WXX-".length());
				// If these refer to day of week and time of day
				if(ner.endsWith("TNI") || ner.endsWith("TMO")) {
					internalOffset = ner.endsWith("TMO") ? Offset.Earlier : Offset.Later;
					if (TRACE) {
						LOG.trace("This is referring to a time period on a day, setting internal offset as " + internalOffset);
					}
					ner = ner.substring(0, ner.length() - 3);
				}
				if (ner.contains("OFFSET")) {
					final String nerOffset = ner.substring(ner.indexOf(" OFFSET"));
					ner = ner.substring(0, ner.indexOf(" OFFSET"));
					if (TRACE) {
						LOG.trace("\tThe day of the week ner is " + ner);
					}
					internalOffset = nerOffset.contains("-") ? Offset.Earlier : Offset.Later;
					if (TRACE) {
						LOG.trace("\tIts " + internalOffset);
					}
				}
				final int dayOfWeek = Integer.parseInt(ner.substring(0,1));
				final DayOfWeek theDay = DayOfWeek.of(dayOfWeek);
				boolean isMorePast = VerbTime.isBefore(referenceVerbTime, verbTime);
				if(isMorePast && TRACE) {
					LOG.trace("\tThis event has an earlier verbtime than the reference event.");
				}
				// If the verb time for this event is after the reference event, it can't
				// also be in the past
				if(!isMorePast) {
					isMorePast = true; // Assume more past
					// then check it
					LocalDate refTest = referenceEndDate;
					if (TRACE) {
						LOG.trace("\tInitializing ref test to " + refTest + " and tref is " + tref + " and seeking " + theDay);
					}
					while(refTest.isBefore(tref)) {
						if (TRACE) {
							LOG.trace("\ttrefTest is " + refTest.getDayOfWeek() + " " + refTest);
						}
						if(refTest.getDayOfWeek() == theDay) {
							isMorePast = false;
							if (TRACE) {
								LOG.trace("I tested and " + theDay + " can be " + refTest + " which is after the reference date and before the tref, so thats what I'm going with.");
							}
							break;
						}
						refTest = refTest.plusDays(1);
					}
				}
				if (offset == Offset.Earlier || isMorePast) {
					while(derivedDate.getDayOfWeek() != theDay) {
						derivedDate = derivedDate.minusDays(1);
					}
					if (TRACE) {
						LOG.trace("\t" + derivedDate + " is the prior " + theDay);
					}
				} else {
					while(derivedDate.getDayOfWeek() != theDay) {
						derivedDate = derivedDate.plusDays(1);
					}
					if (TRACE) {
						LOG.trace("\t" + derivedDate + " is the next " + theDay);
					}
				}
			} else if (ner.length() == 2 && Character.isDigit(ner.charAt(0)) && Character.isDigit(ner.charAt(1))) {
				final int month = Integer.parseInt(ner);
				if (TRACE) {
					LOG.trace("This refers to month " + month);
				}
				if (offset == Offset.Earlier || (offset == null && (verbTime == null || referenceVerbTime == null || verbTime.ordinal() <= referenceVerbTime.ordinal()))) {
					if (TRACE) {
						LOG.trace("\tRefers to a prior date");
					}
					while(derivedDate.getMonthValue() != month) {
						derivedDate = derivedDate.minusMonths(1);
					}
					if (TRACE) {
						LOG.trace("Setting derived date to " + derivedDate);
					}
				}
			}
			newDates.setFirst(derivedDate);
			newDates.setSecond(derivedDate.plusDays(duration));
		} else if (ner.startsWith("NEXT_IMMEDIATE P") && !ner.startsWith("NEXT_IMMEDIATE PX")) {
			ner = ner.substring("NEXT_IMMEDIATE P".length());
			final String timeUnit = ner.substring(ner.length()-1);
			if (TRACE) {
				LOG.trace("Found a time unit of " + timeUnit);
			}
			ner = ner.substring(0,ner.length() - 1);
			if (TRACE) {
				LOG.trace("There are " + ner + " of them!");
			}
			newDates.setFirst(derivedDate);
			final int timeQuantity;
			LocalDate endDate;
			switch(timeUnit) {
			case "W":
				timeQuantity = Integer.parseInt(ner);
				newDates.setFirst(referenceEndDate);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusWeeks(timeQuantity);
				} else {
					endDate = referenceEndDate.plusWeeks(timeQuantity);
				}
				break;
			case "M":
				timeQuantity = Integer.parseInt(ner);
				newDates.setFirst(referenceEndDate);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusMonths(timeQuantity);
				} else {
					endDate = referenceEndDate.plusMonths(timeQuantity);
				}
				break;
			case "Y":
				timeQuantity = Integer.parseInt(ner);
				newDates.setFirst(referenceEndDate);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusYears(timeQuantity);
				} else {
					endDate = referenceEndDate.plusYears(timeQuantity);
				}
				break;
			case "D": 
				timeQuantity = Integer.parseInt(ner);
				newDates.setFirst(referenceEndDate);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusDays(timeQuantity);
				} else {
					endDate = referenceEndDate.plusDays(timeQuantity);
				}
				break;
			default:
				if (TRACE) {
					LOG.trace("\tThis reference is probably in temporal units smaller than days, not yet adjusting in those units.");
				}
				endDate = referenceEndDate;
				break;
			}
			newDates.setSecond(endDate);
		} else if (ner.startsWith("P") && !ner.startsWith("PT") && !ner.startsWith("PX") && !ner.contains("/")) {
			ner = ner.substring(1);
			final String timeUnit = ner.substring(ner.length()-1);
			if (TRACE) {
				LOG.trace("Found a time unit of " + timeUnit);
			}
			ner = ner.substring(0,ner.length() - 1);
			if (TRACE) {
				LOG.trace("There are " + ner + " of them!");
			}
			newDates.setFirst(derivedDate);
			final int timeQuantity;
			LocalDate endDate;
			switch(timeUnit) {
			case "W":
				timeQuantity = Integer.parseInt(ner);
				newDates.setFirst(referenceEndDate);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusWeeks(timeQuantity);
				} else {
					endDate = referenceEndDate.plusWeeks(timeQuantity);
				}
				break;
			case "M":
				timeQuantity = Integer.parseInt(ner);
				newDates.setFirst(referenceEndDate);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusMonths(timeQuantity);
				} else {
					endDate = referenceEndDate.plusMonths(timeQuantity);
				}
				break;
			case "Y":
				timeQuantity = Integer.parseInt(ner);
				newDates.setFirst(referenceEndDate);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusYears(timeQuantity);
				} else {
					endDate = referenceEndDate.plusYears(timeQuantity);
				}
				break;
			case "D": 
				timeQuantity = Integer.parseInt(ner);
				newDates.setFirst(referenceEndDate);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusDays(timeQuantity);
				} else {
					endDate = referenceEndDate.plusDays(timeQuantity);
				}
				break;
			default:
				if (TRACE) {
					LOG.trace("\tThis reference is probably in temporal units smaller than days, not yet adjusting in those units.");
				}
				endDate = referenceEndDate;
				break;
			}
			newDates.setSecond(endDate);
		} else if (ner.startsWith("OFFSET P") && !ner.startsWith("OFFSET PT") && !ner.startsWith("OFFSET PX")) {
			ner = ner.substring("OFFSET P".length());
			final String timeUnit = ner.substring(ner.length()-1);
			if (TRACE) {
				LOG.trace("\tFound a time unit of " + timeUnit);
			}
			ner = ner.substring(0,ner.length() - 1);
			if (TRACE) {
				LOG.trace("\tThere are " + ner + " of them!");
			}
			newDates.setFirst(referenceStartDate);
			final int timeQuantity;
			LocalDate endDate;
			switch(timeUnit) {
			case "W":
				newDates.setFirst(referenceEndDate);
				timeQuantity = Integer.parseInt(ner);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusWeeks(timeQuantity);
				} else {
					endDate = referenceEndDate.plusWeeks(timeQuantity);
				}
				break;
			case "M":
				newDates.setFirst(referenceEndDate);
				timeQuantity = Integer.parseInt(ner);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusMonths(timeQuantity);
				} else {
					endDate = referenceEndDate.plusMonths(timeQuantity);
				}
				break;
			case "Y":
				newDates.setFirst(referenceEndDate);
				timeQuantity = Integer.parseInt(ner);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusYears(timeQuantity);
				} else {
					endDate = referenceEndDate.plusYears(timeQuantity);
				}
				break;
			case "D": 
				newDates.setFirst(referenceEndDate);
				timeQuantity = Integer.parseInt(ner);
				if(offset == Offset.Earlier) {
					endDate = referenceEndDate.minusDays(timeQuantity);
				} else {
					endDate = referenceEndDate.plusDays(timeQuantity);
				}
				break;
			default:
				if (TRACE) {
					LOG.trace("\tThis reference is probably in temporal units smaller than days, not yet adjusting in those units.");
				}
				endDate = referenceEndDate;
				break;
			}
			newDates.setSecond(endDate);
		} else if (ner.endsWith("NI") || ner.endsWith("MO")) {
			if (TRACE) {
				LOG.trace("\tThis seems to be referring to the morning or night. We will treat it as the same day as the date referenced."); 
			}
			return new Pair<LocalDate,LocalDate>(referenceStartDate,referenceEndDate);
		} else {
			if (TRACE) {
				LOG.trace("\tThis reference is probably in temporal units smaller than days, not yet adjusting in those units.");
			}
			newDates.setFirst(derivedDate);
			newDates.setSecond(referenceEndDate);
		}
		return newDates;
	}
}
