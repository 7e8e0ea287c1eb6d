/*
 * Stores a period both as its ISO strings, which the getters return unchanged, and as parsed
 * LocalDates, which every comparison uses.
 */
package cs.arizona.tau.time;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A closed-open period of ISO dates (yyyy-MM-dd), compared as dates.
 */
public class TimePeriod implements ITimePeriod {
	private String begin, end;
	/**
	 * Parsed in the constructor, so a malformed date fails there rather than later.
	 */
	private LocalDate b, e;

	public TimePeriod(String begin, String end) {
		this.begin = begin;
		this.end = end;
		this.b = LocalDate.parse(begin);
		this.e = LocalDate.parse(end);
	}

	public String getBegin() {
		return begin;
	}

	public String getEnd() {
		return end;
	}

	public int getRelationship(ITimePeriod other) {
		LocalDate ob = LocalDate.parse(other.getBegin()), oe = LocalDate.parse(other.getEnd());
		if(!e.isAfter(ob) || !oe.isAfter(b)) return 0;
		// Equality is tested before containment because equal periods would also pass the
		// containment tests below.
		if(b.equals(ob) && e.equals(oe)) return 3;
		if(!b.isAfter(ob) && !e.isBefore(oe)) return 2;
		if(!ob.isAfter(b) && !oe.isBefore(e)) return 4;
		return 1;
	}

	public Iterator<ITimePeriod> split(ITimePeriod other) {
		List<ITimePeriod> pieces = new ArrayList<ITimePeriod>();
		String from = begin;
		for(String cut : new String[] {other.getBegin(), other.getEnd()}) {
			LocalDate c = LocalDate.parse(cut);
			// A cut is used only when it lies strictly inside the remaining range, so [1,10) cut
			// by [3,5) gives [1,3), [3,5), [5,10).
			if(c.isAfter(LocalDate.parse(from)) && c.isBefore(e)) {
				pieces.add(new TimePeriod(from, cut));
				from = cut;
			}
		}
		pieces.add(new TimePeriod(from, end));
		return pieces.iterator();
	}

	public String toString() {
		return "[" + begin + ", " + end + ")";
	}
}
