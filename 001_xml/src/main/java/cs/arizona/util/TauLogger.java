package cs.arizona.util;

import org.apache.log4j.Logger;

/**
 * The logger the tau classes write to. log4j.properties sets its level and where it goes.
 */
public class TauLogger {
	/**
	 * Every class shares this one logger. The field is public and not final.
	 */
	public static Logger logger = Logger.getLogger("cs.arizona.tau");
}
