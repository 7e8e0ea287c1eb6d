/*
 * Keeps times in an ArrayList in insertion order, which iteration, add and remove use directly;
 * getTimeSpan scans the whole list for the bounding period.
 */
package cs.arizona.tau.time;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The periods of a list of versions, in the order added.
 */
public class TemporalElement implements ITemporalElement {
	private List<ITime> times = new ArrayList<ITime>();
	private int numDimensions = 1;

	public Iterator<ITime> iterator() {
		return times.iterator();
	}

	public void add(ITime time) {
		times.add(time);
	}

	public void remove(ITime time) {
		times.remove(time);
	}

	public int getNumDimensions() {
		return numDimensions;
	}

	public void setNumDimensions(int numDimensions) {
		this.numDimensions = numDimensions;
	}

	/**
	 * Each time must be an ITimePeriod, and begins and ends are compared as dates, so [4,6),
	 * [2,5), [9,11) give [2,11). With no times, both begin and end stay null and the TimePeriod
	 * constructor fails when it parses them.
	 */
	public ITimePeriod getTimeSpan() {
		String begin = null, end = null;
		for(ITime time : times) {
			ITimePeriod tp = (ITimePeriod) time;
			if(begin == null || LocalDate.parse(tp.getBegin()).isBefore(LocalDate.parse(begin))) begin = tp.getBegin();
			if(end == null || LocalDate.parse(tp.getEnd()).isAfter(LocalDate.parse(end))) end = tp.getEnd();
		}
		return new TimePeriod(begin, end);
	}
}
