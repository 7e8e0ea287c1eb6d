package cs.arizona.tau.xml;

import org.w3c.dom.Node;

/**
 * Small helpers shared by the conversions.
 */
public class Common {
	public static boolean isElement(Node n) {
		return n.getNodeType() == Node.ELEMENT_NODE;
	}

	/**
	 * Prints the label and the milliseconds between two System.nanoTime() readings.
	 */
	public static void printElaspedTime(String label, long t1, long t2) {
		// Integer division drops the part below a millisecond: 2,500,000 ns prints 2 ms.
		System.out.println(label + ": " + (t2 - t1) / 1000000 + " ms");
	}
}
