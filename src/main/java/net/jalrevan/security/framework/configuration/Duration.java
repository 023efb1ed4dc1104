package net.jalrevan.security.framework.configuration;

import java.util.concurrent.TimeUnit;

/**
 * A length of time in a unit, written as "<length> <UNIT>", e.g. "5 MINUTES".
 */
public class Duration {
	private final long length;
	private final TimeUnit unit;

	public Duration(long length, TimeUnit unit) {
		this.length = length;
		this.unit = unit;
	}

	/**
	 * The given duration converted to the given unit.
	 */
	public Duration(Duration duration, TimeUnit unit) {
		this(unit.convert(duration.length, duration.unit), unit);
	}

	public long getLength() {
		return length;
	}

	public TimeUnit getUnit() {
		return unit;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Duration))
			return false;
		Duration d = (Duration) o;
		return length == d.length && unit == d.unit;
	}

	public int hashCode() {
		return (int) (length ^ (length >>> 32)) * 31 + unit.hashCode();
	}

	public String toString() {
		return length + " " + unit.name();
	}
}
