/*
 * Checks TimePeriod's relationship codes and splitting, and TemporalElement's time span. Periods
 * are built from days of January 2010 and compared through their toString.
 */
package cs.arizona.tau.time;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class TimePeriodTest {
	static TimePeriod tp(int begin, int end) {
		return new TimePeriod(String.format("2010-01-%02d", begin), String.format("2010-01-%02d", end));
	}

	static List<String> pieces(Iterator<ITimePeriod> it) {
		List<String> ret = new ArrayList<String>();
		while(it.hasNext()) ret.add(it.next().toString());
		return ret;
	}

	@Test
	public void relationshipCodes() {
		// The end is exclusive, so [1,3) and [3,5) only meet and give 0.
		assertEquals("periods that meet share no instant", 0, tp(1, 3).getRelationship(tp(3, 5)));
		assertEquals(0, tp(5, 7).getRelationship(tp(1, 3)));
		assertEquals(1, tp(1, 4).getRelationship(tp(3, 5)));
		assertEquals(2, tp(1, 10).getRelationship(tp(3, 5)));
		assertEquals(3, tp(1, 3).getRelationship(tp(1, 3)));
		assertEquals(4, tp(3, 5).getRelationship(tp(1, 10)));
	}

	@Test
	public void splitCutsAtTheOtherPeriodsEndsInOrder() {
		assertEquals(List.of(tp(1, 3).toString(), tp(3, 5).toString(), tp(5, 10).toString()), pieces(tp(1, 10).split(tp(3, 5))));
		// Cut 1 lies before the begin, so only cut 5 applies.
		assertEquals(List.of(tp(2, 5).toString(), tp(5, 10).toString()), pieces(tp(2, 10).split(tp(1, 5))));
		// Cut 10 equals the end rather than lying strictly before it, so nothing is cut.
		assertEquals(List.of(tp(1, 10).toString()), pieces(tp(1, 10).split(tp(10, 12))));
	}

	@Test
	public void timeSpanRunsFromTheEarliestBeginToTheLatestEnd() {
		ITemporalElement te = new TemporalElement();
		te.add(tp(4, 6));
		te.add(tp(2, 5));
		te.add(tp(9, 11));
		// The earliest begin, 2, and the latest end, 11, come from different periods and out of
		// insertion order.
		assertEquals(tp(2, 11).toString(), te.getTimeSpan().toString());
	}
}
