/*
 * Holds shared static tables used to spot and interpret temporal expressions in text: offset lemma
 * lists, regular expressions for years, decades, ages, periods, "ago" phrases and dates,
 * date-format pattern strings, and maps that turn number words, month names and decade words into
 * numbers or ranges. All state is static and is built by static initializers that run once in
 * textual order when the class is first used. The Periodicity enum turns either its constant name
 * or one of its lowercase friendly names into a value.
 */
package org.mitre.anansi.anansionztoolkit.linguistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.mitre.zefram.toolkit.dataobjects.Pair;

/**
 * Structure for temporal modifiers in the text
 */

public class TemporalExpressions
{
	// this is the list for the temporal offset lemma test
	public enum Offset {Earlier, Current, Later}

	public static final HashMap<Offset, List<String>> OFFSET_LEMMAS = new HashMap<>();

	static
	{	OFFSET_LEMMAS.put(Offset.Later, List.of("approaching", "coming", "forthcoming", "future", "later", "next", "subsequent", "upcoming", "yet"));
		OFFSET_LEMMAS.put(Offset.Earlier, List.of("earlier", "last", "past", "previous", "prior", "recent"));
		OFFSET_LEMMAS.put(Offset.Current, List.of("current", "immediate", "present", "now", "currently", "presently", "immediately"));
	}

	/**
	 * Scans the three offset lists and returns the first one that holds the lemma, or null when
	 * none does; the lists share no word, so HashMap iteration order cannot change the result.
	 */
	public static Offset FindOffsetFromLemma(String lemma)
	{	for (Map.Entry<Offset, List<String>> entry : OFFSET_LEMMAS.entrySet())
		{	if (entry.getValue().contains(lemma)) return entry.getKey();
		}
		return null;
	}

	//This is the list for what appears after words like "for" to pull out lengths of time
	public enum TemporalUnits {years, year, months, month, weeks, week, weekly, days, day, hours, hour, minute, second, age}

	/**
	 * Feeds NOW_PATTERN below; its order sets the order of the pattern's alternatives.
	 */
	public static final ArrayList<String> NOW_SYNONYMS = new ArrayList<>(Arrays.asList("now", "current", "currently", "present", "presently", "yet"));
	public static final String YEARS = "years";

	//Compiled patterns must be declared static or they will be recompiled each time, which can be very slow
	private static final String NOW_PATTERN_INPUT;
	static
	{	StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("(");
		// Builds one word-bounded alternative per synonym, e.g.
		// "(\\bnow\\b|\\bcurrent\\b|...|\\byet\\b)", so "current" does not match inside
		// "currently".
		for (int index = 0, size = NOW_SYNONYMS.size(); index < size; ++index)
		{	strBuilder.append((index > 0) ? "|" : "").append("\\b").append(NOW_SYNONYMS.get(index)).append("\\b");
		}
		strBuilder.append(")");
		NOW_PATTERN_INPUT = strBuilder.toString();
	}
	/**
	 * Must stay below the static block that assigns NOW_PATTERN_INPUT, because static initializers
	 * run in textual order.
	 */
	public static final Pattern NOW_PATTERN = Pattern.compile(NOW_PATTERN_INPUT);

	/**
	 * The bare and apostrophe forms ("30s", "30's") and the decade words are the same strings used
	 * as keys in AGE_STRINGS, so a match such as "30's" can be looked up to get (30, 39).
	 */
	public static final Pattern DECADE_PATTERN = Pattern.compile("teens|twenties|thirties|forties|fifties|sixties|seventies|eighties|nineties|\\b(20|30|40|50|60|70|80|90)'?s");
	/**
	 * Has no word boundaries, so it matches any 19xx or 20xx digit run, e.g. "1987" or the first
	 * four digits of a longer number.
	 */
	public static final Pattern YEAR_PATTERN = Pattern.compile("(19|20)\\d{2}");
	/**
	 * Group 1 is the year; "1980s", "1980's" and "1980 ' s" all match with group 1 = "1980".
	 */
	public static final Pattern CENTURY_DECADE_PATTERN = Pattern.compile("((19|20)\\d{2})\\s?'?\\s?s\\b");
	/**
	 * Groups by alternative: 3 holds N in "age of N", 5 holds N in "N years old", 6 is any
	 * standalone two-digit number, and 8 and 9 hold the bounds in "ages of X to Y".
	 */
	public static final Pattern AGES_OF_PATTERN = Pattern.compile("(age (of )?(\\d+))|((\\d+)[- ]years[- ]old)|(\\b\\d{2}\\b)|(ages of (\\d+) to (\\d+))");
	/**
	 * Group 1 is the count as digits or a word that NUMBER_STRINGS can convert, e.g.
	 * "sixteen-years-old" gives 16.
	 */
	public static final Pattern YEARS_OF_AGE_PATTERN = Pattern.compile("((\\d+)|fourteen|sixteen|seventeen|eighteen|nineteen|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fifteen|twenty-one|twenty-two|twenty-three|twenty-four|twenty-five|twenty)[- ]years[- ](old|of age)");
	/**
	 * Group 1 is the start year and group 3 the end year.
	 */
	public static final Pattern YEAR_TO_YEAR_PATTERN = Pattern.compile("((19|20)\\d{2}) to ((19|20)\\d{2})");
	/**
	 * Group 1 is the count and group 2 the unit, e.g. "3-day" gives "3" and "day".
	 */
	public static final Pattern PERIOD_PATTERN = Pattern.compile("(\\d{1,}|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty)[- ](year|month|week|day|years|hour|hours|months|weeks|weekly|minute|days)\\b");
	public static final Pattern YEARS_AGO_PATTERN = Pattern.compile("(\\d{1,2}) years? ago");
	/**
	 * Group 1 may be "a" or "thirty", which are not keys of NUMBER_STRINGS, so a lookup of that
	 * group returns null for them.
	 */
	public static final Pattern NUMBER_OF_YEARS_AGO_PATTERN = Pattern.compile("(a|one|two|three|four|five|six|seven|eight|nine|ten|twenty|thirty) years? ago");
	public static final Pattern MONTHS_AGO_PATTERN = Pattern.compile("(\\d{1,2}) months? ago");
	public static final Pattern NUMBER_OF_MONTHS_AGO_PATTERN = Pattern.compile("(a|one|two|three|four|five|six|seven|eight|nine|ten|twenty|thirty) months? ago");
	/**
	 * Needs spaces around each slash, as in tokenized text, e.g. "03 / 7 / 2015".
	 */
	public static final Pattern NUMERIC_MONTH_PATTERN = Pattern.compile("(\\d{2}) / (\\d{1,2}) / (\\d{4})");
	/**
	 * Group 1 is the month, 2 the first day, 4 the optional last day and 5 the year; "March 3
	 * through 7, 2015" fills all four.
	 */
	public static final Pattern DATE_DURATION_PATTERN = Pattern.compile("(January|February|March|April|May|June|July|August|September|October|November|December) (\\d{1,2})( through (\\d{1,2}))?,? (\\d{4})");
	/**
	 * Group 1 is the month and group 3 the year, with or without "of".
	 */
	public static final Pattern MONTH_OF_YEAR_PATTERN = Pattern.compile("(January|February|March|April|May|June|July|August|September|October|November|December) (of )?(\\d{4})");
	public static final Pattern PAST_NUMBER_OF_YEARS_AGO = Pattern.compile("past (\\d{1,2}) years");
	/**
	 * Group 3 holds an age word after "age" or "age of"; group 4 is any standalone one- or
	 * two-digit number.
	 */
	public static final Pattern AGE_X_TO_Y_PATTERN = Pattern.compile("(age (of )?(sixteen|fourteen|seventeen|eighteen|nineteen|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fifteen|twenty-one|twenty-two|twenty-three|twenty-four|twenty-five|twenty-six|twenty-seven|twenty))|(\\b\\d{1,2}\\b)");

	
	/**
	 * Date-format pattern strings; "LLLL" is the standalone full month name and "MMMM" the full
	 * month name.
	 */
	public static final ArrayList<String> DATE_PATTERNS = new ArrayList<>(Arrays.asList("MMMM d yyyy","M/d/yyyy", "yyyy-MM-dd", "MM-dd-yyyy", "dd MMM yyyy", "LLLL d yyyy"));
	public static final ArrayList<String> MONTH_PATTERNS = new ArrayList<>(Arrays.asList("MMMM yyyy","LLLL yyyy"));
	/**
	 * The quoted suffixes are literals, so "March 3rd" and "March 21st" parse with these patterns.
	 */
	public static final ArrayList<String> MONTH_DAY_PATTERNS = new ArrayList<>(Arrays.asList("MMMM d","MMMM d'th'", "MMMM d'rd'", "MMMM d'nd'", "MMMM d'st'"));

	/**
	 * Maps the number words the patterns above accept to their values, from one to twenty-five.
	 */
	public static final HashMap<String, Integer> NUMBER_STRINGS = new HashMap<>();

	static
	{	NUMBER_STRINGS.put("one", 1);
		NUMBER_STRINGS.put("two", 2);
		NUMBER_STRINGS.put("three", 3);
		NUMBER_STRINGS.put("four", 4);
		NUMBER_STRINGS.put("five", 5);
		NUMBER_STRINGS.put("six", 6);
		NUMBER_STRINGS.put("seven", 7);
		NUMBER_STRINGS.put("eight", 8);
		NUMBER_STRINGS.put("nine", 9);
		NUMBER_STRINGS.put("ten", 10);
		NUMBER_STRINGS.put("eleven", 11);
		NUMBER_STRINGS.put("twelve", 12);
		NUMBER_STRINGS.put("thirteen", 13);
		NUMBER_STRINGS.put("fourteen", 14);
		NUMBER_STRINGS.put("fifteen", 15);
		NUMBER_STRINGS.put("sixteen", 16);
		NUMBER_STRINGS.put("seventeen", 17);
		NUMBER_STRINGS.put("eighteen", 18);
		NUMBER_STRINGS.put("nineteen", 19);
		NUMBER_STRINGS.put("twenty", 20);
		NUMBER_STRINGS.put("twenty-one", 21);
		NUMBER_STRINGS.put("twenty-two", 22);
		NUMBER_STRINGS.put("twenty-three", 23);
		NUMBER_STRINGS.put("twenty-four", 24);
		NUMBER_STRINGS.put("twenty-five", 25);
	}

	public static final HashMap<String, Integer> MONTH_STRINGS = new HashMap<>();

	static
	{	MONTH_STRINGS.put("January", 1);
		MONTH_STRINGS.put("February", 2);
		MONTH_STRINGS.put("March", 3);
		MONTH_STRINGS.put("April", 4);
		MONTH_STRINGS.put("May", 5);
		MONTH_STRINGS.put("June", 6);
		MONTH_STRINGS.put("July", 7);
		MONTH_STRINGS.put("August", 8);
		MONTH_STRINGS.put("September", 9);
		MONTH_STRINGS.put("October", 10);
		MONTH_STRINGS.put("November", 11);
		MONTH_STRINGS.put("December", 12);
	}

	/**
	 * Maps decade words and decade digits to an inclusive age range; "teens" starts at 13, not 10.
	 */
	public static final HashMap<String, Pair<Integer, Integer>> AGE_STRINGS = new HashMap<>();

	static
	{	AGE_STRINGS.put("teens", new Pair<>(13, 19));
		AGE_STRINGS.put("twenties", new Pair<>(20, 29));
		AGE_STRINGS.put("thirties", new Pair<>(30, 39));
		AGE_STRINGS.put("forties", new Pair<>(40, 49));
		AGE_STRINGS.put("fifties", new Pair<>(50, 59));
		AGE_STRINGS.put("sixties", new Pair<>(60, 69));
		AGE_STRINGS.put("seventies", new Pair<>(70, 79));
		AGE_STRINGS.put("eighties", new Pair<>(80, 89));
		AGE_STRINGS.put("nineties", new Pair<>(90, 99));

		AGE_STRINGS.put("20s", new Pair<>(20, 29));
		AGE_STRINGS.put("30s", new Pair<>(30, 39));
		AGE_STRINGS.put("40s", new Pair<>(40, 49));
		AGE_STRINGS.put("50s", new Pair<>(50, 59));
		AGE_STRINGS.put("60s", new Pair<>(60, 69));
		AGE_STRINGS.put("70s", new Pair<>(70, 79));
		AGE_STRINGS.put("80s", new Pair<>(80, 89));
		AGE_STRINGS.put("90s", new Pair<>(90, 99));

		AGE_STRINGS.put("20's", new Pair<>(20, 29));
		AGE_STRINGS.put("30's", new Pair<>(30, 39));
		AGE_STRINGS.put("40's", new Pair<>(40, 49));
		AGE_STRINGS.put("50's", new Pair<>(50, 59));
		AGE_STRINGS.put("60's", new Pair<>(60, 69));
		AGE_STRINGS.put("70's", new Pair<>(70, 79));
		AGE_STRINGS.put("80's", new Pair<>(80, 89));
		AGE_STRINGS.put("90's", new Pair<>(90, 99));
	}

	public enum TemporalRelationship {
		NONE, SIMULTANEOUS, STARTS_AFTER, ENDS_AT
	}

	public enum Periodicity {
		/**
		 * None has no friendly names, so fromString reaches it only by its exact constant name.
		 */
		None, Daily("daily"), Weekly("weekly"), Biweekly("biweekly", "bi-weekly"), Monthly("monthly"), SemiAnnually(
				"semiannually", "semi-annually"), Annually("annually", "yearly");

		private final java.util.ArrayList<String> friendlyNames = new java.util.ArrayList<>();

		Periodicity(String... friendlyNames) {
			for (String name : friendlyNames) {
				this.friendlyNames.add(name);
			}
		}

		/**
		 * Returns the enum's own list rather than a copy.
		 */
		public java.util.ArrayList<String> friendlyNames() {
			return friendlyNames;
		}

		/**
		 * Tries the exact, case-sensitive constant name first, then the lowercased input against
		 * the friendly names; "Bi-Weekly" fails valueOf, becomes "bi-weekly" and yields Biweekly,
		 * while null or an unknown string yields null.
		 */
		public static Periodicity fromString(String str) {
			if (str == null) return null;
			try {
				return Periodicity.valueOf(str);
			} catch (IllegalArgumentException ex) {
				if (str != null) {
					for (Periodicity pd : Periodicity.values()) {
						if (pd.friendlyNames.contains(str.toLowerCase()))
							return pd;
					}
				}
			}
			return null;
		}
	}
}
