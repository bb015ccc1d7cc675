package fenrevel;

/**
 *
 * A schedule string specifies when an event is scheduled to occur during
 * the day. It has two or three fields, separated by spaces:
 * "minutes hours" or "seconds minutes hours".
 * Seconds and minutes allow 0-59, hours allow 0-23.
 *
 * A field may be an asterisk (*), which specifies every possible value
 *	   for that field.
 *
 * A field may be a range (-), specifying an inclusive range of values.
 *
 * A field may use a slash (/) after a range or "*" to skip a given number
 *	   of values, e.g. "0-23/2" or "* /5" without the space.
 *
 * A field may also be a comma separated list of values, ranges or steps.
 *
 */

class CronSchedule {

	/**
	 * The spec of the schedule.
	 */
	String spec;

	/**
	 * Sorted list of fire times in seconds since beginning of the day.
	 */
	long[] schedule;

	/**
	 * The offset to get the server time from the client clock.
	 */
	long timeOffset;

	/**
	 * Seconds per day.
	 */
	private static final long SECONDS_PER_DAY = 24 * 60 * 60;

	public CronSchedule(String spec, long timeOffset) throws DataException {
		this.spec = spec;
		this.timeOffset = timeOffset;
		this.schedule = parseSchedule(spec);
	}

	/**
	 * Prints the schedule in a more readable form to the standard output.
	 */
	public void printSchedule() {
		System.out.println("** RunSchedule **");
		System.out.println("spec: " + spec);
		System.out.println("timeOffset: " + timeOffset);
		System.out.println("Schedule is");
		for (int i = 0; i < schedule.length; i++) {
			System.out.println("    " + i + ") " + schedule[i]);
		}
	}

	public void setTimeOffset(long timeOffset) {
		this.timeOffset = timeOffset;
	}

	public long getTimeOffset() {
		return this.timeOffset;
	}

	/**
	 * Returns the time until the next scheduled moment.
	 *
	 * @return in seconds.
	 */
	public long timeUntilNext() {
		long serverTimeInSeconds = System.currentTimeMillis() / 1000
				+ this.timeOffset;
		long serverTimeInDaySeconds = serverTimeInSeconds % SECONDS_PER_DAY;

		// find the next scheduled item time
		int nextMoment = -1;
		for (int i = 0; i < this.schedule.length; i++) {
			if (serverTimeInDaySeconds < this.schedule[i]) {
				nextMoment = i;
				break; // found it
			}
		}

		// If none left today, must be tomorrow
		long sleepTime = -1;
		if (nextMoment == -1) {
			sleepTime = SECONDS_PER_DAY - serverTimeInDaySeconds
					+ this.schedule[0];
		} else {
			System.out.println("Client time in server time ="
					+ serverTimeInSeconds + ", offset since 00:00 = "
					+ serverTimeInDaySeconds + ", Schedule moment = "
					+ this.schedule[nextMoment]);
			sleepTime = this.schedule[nextMoment] - serverTimeInDaySeconds;
		}

		System.out.println("Sleep time is " + sleepTime + " seconds.");

		return sleepTime;
	}

	/**
	 * Parses the given schedule spec.
	 *
	 * @return the corresponding schedule moments (in seconds since begin of the
	 *         day).
	 */
	private static long[] parseSchedule(String spec) throws DataException {
		FastStringTokenizer st = new FastStringTokenizer(spec, " ");
		if (st.countTokens() == 3) {
			// this is seconds, minutes, hours case
			String secondsSpec = st.nextToken().trim();
			String minutesSpec = st.nextToken().trim();
			String hoursSpec = st.nextToken().trim();
			return combineSecondsMinutesHours(
					parseField(secondsSpec, 0, 59),
					parseField(minutesSpec, 0, 59),
					parseField(hoursSpec, 0, 23));
		} else if (st.countTokens() == 2) {
			// this is just the min, hours case
			String minutesSpec = st.nextToken().trim();
			String hoursSpec = st.nextToken().trim();
			return combineMinutesHours(parseField(minutesSpec, 0, 59),
					parseField(hoursSpec, 0, 23));
		} else {
			throw new DataException("Expected minutes and hours and got: "
					+ spec);
		}
	}

	/**
	 * Combines the given vectors into a schedule.
	 *
	 * @return the corresponding schedule moments (in seconds since begin of the
	 *         day).
	 */
	private static long[] combineMinutesHours(FastVector minutes,
			FastVector hours) {
		long[] tmp = new long[minutes.size() * hours.size()];
		int count = 0;
		for (int h = 0; h < hours.size(); h++) {
			for (int m = 0; m < minutes.size(); m++) {
				long minute = ((Long) minutes.elementAt(m)).longValue() * 60;
				long hour = ((Long) hours.elementAt(h)).longValue() * 60 * 60;
				tmp[count++] = minute + hour;
			}
		}
		return tmp;
	}

	/**
	 * Combines the given vectors into a schedule.
	 *
	 * @return the corresponding schedule moments (in seconds since begin of the
	 *         day).
	 */
	private static long[] combineSecondsMinutesHours(FastVector seconds,
			FastVector minutes, FastVector hours) {
		long[] tmp = new long[seconds.size() * minutes.size() * hours.size()];
		int count = 0;
		for (int h = 0; h < hours.size(); h++) {
			for (int m = 0; m < minutes.size(); m++) {
				for (int s = 0; s < seconds.size(); s++) {
					long secs = ((Long) seconds.elementAt(s)).longValue();
					long mins = ((Long) minutes.elementAt(m)).longValue() * 60;
					long hrs = ((Long) hours.elementAt(h)).longValue() * 60 * 60;
					tmp[count++] = secs + mins + hrs;
				}
			}
		}
		return tmp;
	}

	/**
	 * Parses one or more comma separated sub fields of the seconds, minutes
	 * or hours field. Each sub field may be a step, a range, "*" or a number
	 * in the given min, max range.
	 *
	 * @return the sorted vector of values, or throws exception if something is
	 *         wrong.
	 */
	private static FastVector parseField(String spec, long min, long max)
			throws DataException {
		FastStringTokenizer st = new FastStringTokenizer(spec, ",");
		FastVector v = new FastVector();
		while (st.hasMoreTokens()) {
			String part = st.nextToken();
			if (!parseStep(part, v, min, max) && // e.g. 10-20/2
					!parseDashRange(part, v, min, max) && // e.g. 10-20
					!parseWildcard(part, v, min, max) && // e.g. *
					!parseNumber(part, v, min, max)) // e.g. 20
			{
				throw new DataException("Invalid schedule definition part: "
						+ part);
			}
		}
		return v;
	}

	/**
	 * Parses a step sub field.
	 *
	 * @return true if field parsed ok and added to vector, false if it was not
	 *         a field, or exception if it was invalid.
	 */
	private static boolean parseStep(String part, FastVector v, long min,
			long max) throws DataException {
		boolean done = false;
		if (part.indexOf('/') != -1) {
			FastStringTokenizer stPart = new FastStringTokenizer(part, "/");
			if (stPart.countTokens() != 2) {
				throw new DataException(
						"Invalid schedule definition part (step with multiple /): "
								+ part);
			}
			String limitSpec = stPart.nextToken();
			String stepSpec = stPart.nextToken();

			long[] limit = new long[2];

			limit[0] = limit[1] = 0;
			if (limitSpec.indexOf('-') != -1) {
				// it's a step limited by the range
				parseRange(limitSpec, limit, min, max);
			} else if (limitSpec.equals("*")) {
				// it's a step limited by the whole range
				limit[0] = min;
				limit[1] = max;
			} else {
				throw new DataException(
						"Invalid schedule definition part (step missing range or *): "
								+ part);
			}

			long step = 1;
			try {
				step = Long.valueOf(stepSpec).longValue();
				if (step <= 0) {
					throw new Exception();
				}
			} catch (Exception ex) {
				throw new DataException(
						"Invalid schedule definition part (bad step value): "
								+ part);
			}
			addValues(v, limit[0], limit[1], step);
			done = true;
		} // end if part has slash
		return done;
	}

	/**
	 * Adds the given values to the given sorted vector,
	 * based on the given begin and end points and step size.
	 */
	private static void addValues(FastVector v, long begin, long end, long step) {
		long val = begin;
		while (val <= end) {
			// kind of horrible brute force insertion sort
			int vIndex = 0;
			for (vIndex = 0; vIndex < v.size(); vIndex++) {
				long compVal = ((Long) v.elementAt(vIndex)).longValue();
				if (val < compVal) {
					v.insertElementAt(new Long(val), vIndex);
					break; // didn't have val before
				} else if (val == compVal) {
					break; // had it before.
				}
			}
			if (vIndex == v.size()) {
				// not yet inserted so at next free slot
				v.addElement(new Long(val));
			}
			val += step;
		}
	}

	/**
	 * Checks whether the given value lies within min and max.
	 *
	 * @return true if it is valid.
	 */
	static boolean inRange(long val, long min, long max) {
		return (val >= min && val <= max);
	}

	/**
	 * Parses a range spec which is a string similar to "nn-yy".
	 */
	private static void parseRange(String spec, long[] loHi, long min, long max)
			throws DataException {
		FastStringTokenizer stLimit = new FastStringTokenizer(spec, "-");
		if (stLimit.countTokens() != 2) {
			throw new DataException(
					"Invalid schedule definition part (range, multiple -): "
							+ spec);
		}
		try {
			loHi[0] = Long.valueOf(stLimit.nextToken()).longValue();
			loHi[1] = Long.valueOf(stLimit.nextToken()).longValue();
		} catch (Exception ex) {
			throw new DataException(
					"Invalid schedule definition part (range, not number): "
							+ spec);
		}
		if (loHi[0] > loHi[1]) {
			throw new DataException(
					"Invalid schedule definition part (range, invalid): "
							+ spec);
		}
		if (!(inRange(loHi[0], min, max) && inRange(loHi[1], min, max))) {
			throw new DataException(
					"Invalid schedule definition part (range, invalid): "
							+ spec);
		}
	}

	/**
	 * Parses a range spec which is a string similar to "nn-yy".
	 *
	 * @return true if done, false if not.
	 */
	private static boolean parseDashRange(String part, FastVector v, long min,
			long max) throws DataException {
		boolean done = false;
		if (part.indexOf('-') >= 0) {
			long[] loHi = new long[2];
			loHi[0] = loHi[1] = 0;
			parseRange(part, loHi, min, max);
			addValues(v, loHi[0], loHi[1], 1);
			done = true;
		}
		return done;
	}

	/**
	 * Parses a wildcard spec which is a string similar to "*".
	 */
	private static boolean parseWildcard(String part, FastVector v, long min,
			long max) throws DataException {
		boolean done = false;
		if (part.equals("*")) {
			addValues(v, min, max, 1);
			done = true;
		}
		return done;
	}

	/**
	 * Parses a number spec which is a string similar to "nn".
	 * Returns true if it was successful,
	 * or throws exception if it was not a number or outside the range.
	 */
	private static boolean parseNumber(String part, FastVector v, long min,
			long max) throws DataException {
		long val = 0;
		try {
			val = Long.valueOf(part).longValue();
		} catch (Exception ex) {
			// Not a number
			throw new DataException(
					"Invalid schedule definition part (number): " + part);
		}
		if (!inRange(val, min, max)) {
			throw new DataException(
					"Invalid schedule definition part (number outside range): "
							+ part);
		}
		addValues(v, val, val, 1);
		return true;
	}

}
