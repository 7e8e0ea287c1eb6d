package cs.arizona.tau.time;

import java.util.Iterator;

/**
 * The times of a list of versions, in the order they were added.
 */
public interface ITemporalElement {
	/**
	 * The times come in the order they were added, and Item.addVersionAll pairs them with versions
	 * by that order.
	 */
	public Iterator<ITime> iterator();

	public void add(ITime time);

	public void remove(ITime time);

	public int getNumDimensions();

	public void setNumDimensions(int numDimensions);

	/**
	 * @return the period from the earliest begin to the latest end.
	 */
	public ITimePeriod getTimeSpan();
}
