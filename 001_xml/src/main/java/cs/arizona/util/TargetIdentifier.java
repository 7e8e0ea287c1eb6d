package cs.arizona.util;

/**
 * Identifies the targets of a temporal document. Primitives only holds one.
 */
public class TargetIdentifier {
}
