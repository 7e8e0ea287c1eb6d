package cs.arizona.tau.time;

import java.util.Iterator;

/**
 * A closed-open period [begin, end).
 */
public interface ITimePeriod extends ITime {
	/**
	 * Begin and end are ISO dates. The period holds begin but not end, so [1, 3) and [3, 5) share
	 * no instant.
	 */
	public String getBegin();

	public String getEnd();

	/**
	 * @return 0 when the two periods share no instant, 1 when they overlap, 2 when this contains
	 * other, 3 when they are equal, 4 when this lies within other.
	 */
	public int getRelationship(ITimePeriod other);

	/**
	 * @return the pieces of this period cut at other's begin and end, in time order, none empty.
	 */
	public Iterator<ITimePeriod> split(ITimePeriod other);
}
