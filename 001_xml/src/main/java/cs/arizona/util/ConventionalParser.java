package cs.arizona.util;

/**
 * The parser of conventional (non-temporal) documents, one per program.
 */
public class ConventionalParser {
	/**
	 * Created when the class loads; getInstance always returns this one.
	 */
	private static ConventionalParser instance = new ConventionalParser();

	private ConventionalParser() {
	}

	public static ConventionalParser getInstance() {
		return instance;
	}
}
