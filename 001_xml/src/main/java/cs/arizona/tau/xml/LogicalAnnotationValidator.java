package cs.arizona.tau.xml;

import java.util.List;
import java.util.Map;

/**
 * The targets (element names) that are logical items, each with its identifier's field paths.
 */
public class LogicalAnnotationValidator {
	private Map<String, List<String>> items;

	public LogicalAnnotationValidator(Map<String, List<String>> items) {
		// The map is held as given. Convert builds it from the command line.
		this.items = items;
	}

	public boolean containsTarget(String target) {
		return items.containsKey(target);
	}

	/**
	 * @return a new Item of the target with no versions and an identifier of the target's field
	 * paths, or null when the target is not a logical item.
	 */
	public Item getItemPrototype(String target) {
		if(!containsTarget(target)) return null;
		// Each call gives a new Item and identifier, so updating one caller's field values leaves
		// the others alone.
		return new Item(target, new ItemIdentifier(items.get(target)));
	}
}
