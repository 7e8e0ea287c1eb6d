package cs.arizona.tau.xml;

import java.util.Collection;

/**
 * The targets where timestamps are physically placed: element names, or absolute paths such as
 * "/catalog/book".
 */
public class PhysicalAnnotationValidator {
	private Collection<String> targets;

	public PhysicalAnnotationValidator(Collection<String> targets) {
		this.targets = targets;
	}

	public boolean containsTarget(String target) {
		// This is an exact string match: a name and a path to the same element count as different
		// targets.
		return targets.contains(target);
	}
}
