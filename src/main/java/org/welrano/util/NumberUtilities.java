package org.welrano.util;

/**
 * Static helpers for boxing, NaN checks, lenient parsing and value ranges.
 */
public final class NumberUtilities {
	public static final Float F0 = Float.valueOf(0);
	public static final Double D0 = Double.valueOf(0);
	public static final Double D0_NEG = Double.valueOf(-0d);

	public static final Double valueOf(double value) {
		// A zero maps to the shared D0 or D0_NEG instance, keeping its sign.
		return value == 0d ? (Double.doubleToRawLongBits(value) == 0 ? D0 : D0_NEG) : Double.valueOf(value);
	}

	public static Float valueOf(float value) {
		return value == 0f ? F0 : Float.valueOf(value);
	}

	public static boolean isNaNorInf(double value) {
		return Double.isInfinite(value) || Double.isNaN(value);
	}

	public static boolean isNaNorInf(double... value) {
		for (double v : value) {
			if (isNaNorInf(v)) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsNaNorInf(double[] array) {
		for (double v : array) {
			if (isNaNorInf(v)) {
				return true;
			}
		}
		return false;
	}

	/** Unlike Double.compare() this ignores the signbit and treats +0.0 == -0.0.<br>
	 * A NaN in d1 always compares greater, otherwise a NaN in d2 compares greater.
	 * <br>
	 * @return negative number if d1 &lt; d2, positive number if d1 &gt; d2, zero otherwise */
	public static int compareNoSignBit(double d1, double d2) {
		// NaN checks come first because every comparison with NaN is false and would otherwise
		// fall through to 0.
		if (Double.isNaN(d1)) {
			return +1;
		} else if (Double.isNaN(d2)) {
			return -1;
		} else if (d1 < d2) {
			return -1;
		} else if (d1 > d2) {
			return +1;
		} else {
			return 0;
		}
	}

	/** @param s the string to parse
	 * @param val default if s is invalid
	 * @return s parsed or default */
	public static float parseWithDefault(String s, float val) {
		if (s == null) {
			return val;
		}
		// Catching Throwable means any failure in parsing yields the default, not only a malformed
		// number.
		try {
			val = Float.parseFloat(s);
		} catch (Throwable ex) {
			// keep default
		}
		return val;
	}

	/** @param s the string to parse
	 * @param val default if s is invalid
	 * @return s parsed or default */
	public static double parseWithDefault(String s, double val) {
		if (s == null) {
			return val;
		}
		try {
			val = Double.parseDouble(s);
		} catch (Throwable ex) {
			// keep default
		}
		return val;
	}

	/** @param s the string to parse
	 * @param val default if s is invalid
	 * @return s parsed or default */
	public static int parseWithDefault(String s, int val) {
		if (s == null) {
			return val;
		}
		try {
			val = Integer.parseInt(s);
		} catch (Throwable ex) {
			// keep default
		}
		return val;
	}

	/** @param s the string to parse
	 * @param val default if s is invalid
	 * @return s parsed or default */
	public static long parseWithDefault(String s, long val) {
		if (s == null) {
			return val;
		}
		try {
			val = Long.parseLong(s);
		} catch (Throwable ex) {
			// keep default
		}
		return val;
	}

	/**
	 * Closed interval with optional step size; min and max are swapped if given in the wrong
	 * order, and any NaN argument makes the whole range invalid.
	 */
	public static class Range {
		public final double min, max, stepsize;

		public Range(double min, double max, double stepsize) {
			if (Double.isNaN(min) || Double.isNaN(max) || Double.isNaN(stepsize)) {
				this.min = this.max = this.stepsize = Double.NaN;
			} else {
				this.min = Math.min(min, max);
				this.stepsize = stepsize;
				this.max = Math.max(min, max);
			}
		}

		public Range(double min, double max) {
			this(min, max, 0d);
		}

		public Range() {
			this(Double.NaN, Double.NaN, Double.NaN);
		}

		public boolean isValid() {
			return !Double.isNaN(min) && !Double.isNaN(max) && !Double.isNaN(stepsize);
		}

		public boolean inRange(double val) {
			return val >= min && val <= max;
		}

		public double snapAndClamp(double val) {
			return snapAndClamp(val, false);
		}

		/** @param scaledWithRange if no stepsize is set, snap to a power of ten of about a hundredth of the range (at most 1) */
		public double snapAndClamp(double val, boolean scaledWithRange) {
			if (!isValid()) {
				return val;
			}
			if (val <= min) {
				return min;
			}
			if (val >= max) {
				return max;
			}
			// Example: range 0..500 gives log10 about 2.7, truncated to 2, so the step is 10^0 =
			// 1; range 0..5 gives 10^-2 = 0.01.
			double stepsize = scaledWithRange && this.stepsize <= 0d ? Math.pow(10d, Math.min(0, -2 + (int) Math.log10(max - min))) : this.stepsize;
			if (stepsize <= 0d) {
				// no restrictions
				return val;
			}
			/* snap it */
			double snapped = min + Math.round((val - min) / stepsize) * stepsize;
			assert snapped >= min;
			// Rounding to the nearest step can land at or beyond max, so the result is clamped
			// once more.
			if (snapped >= max) { // floating point math... no warranty at all. -.-
				return max;
			} else {
				return snapped;
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof Range)) {
				return false;
			}
			Range other = (Range) obj;
			// Uses primitive comparison, so two invalid ranges with NaN fields never compare equal
			// unless they are the same object.
			if (min != other.min || max != other.max) {
				return false;
			}
			if (stepsize != other.stepsize) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Adding 0 turns -0.0 into 0.0, which equals takes as the same value.
			return (Double.hashCode(min + 0d) * 31 + Double.hashCode(max + 0d)) * 31 + Double.hashCode(stepsize + 0d);
		}
	}

}
