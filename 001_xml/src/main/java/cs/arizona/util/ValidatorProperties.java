package cs.arizona.util;

/**
 * The validator's properties, one set per program.
 */
public class ValidatorProperties {
	/**
	 * Created when the class loads; getInstance always returns this one.
	 */
	private static ValidatorProperties instance = new ValidatorProperties();

	private ValidatorProperties() {
	}

	public static ValidatorProperties getInstance() {
		return instance;
	}
}
