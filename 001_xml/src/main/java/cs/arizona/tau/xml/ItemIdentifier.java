package cs.arizona.tau.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * What identifies a logical item: its field paths, relative to the item's element (such as "@isbn"
 * or "title"), and the values they last gave.
 */
public class ItemIdentifier {
	/**
	 * One XPath object is shared by all identifiers, and XPath objects are not thread-safe.
	 */
	private static XPath xpath = XPathFactory.newInstance().newXPath();
	private List<String> fieldPaths;
	private List<String> fieldValues = new ArrayList<String>();

	public ItemIdentifier(List<String> fieldPaths) {
		this.fieldPaths = fieldPaths;
	}

	/**
	 * Evaluates each field path against e and keeps the string values.
	 */
	public void updateFieldValues(Element e, Document doc) {
		// The values are replaced on every call, so they reflect only the last element evaluated.
		fieldValues.clear();
		for(String path : fieldPaths) {
			try {
				// A path that matches nothing gives an empty string.
				fieldValues.add(xpath.evaluate(path, e));
			} catch(XPathExpressionException ex) {
				throw new IllegalArgumentException("Invalid field path \"" + path + "\"", ex);
			}
		}
	}

	public boolean equals(Object other) {
		// Only values are compared, not paths. Identifiers with no fields, as physical targets
		// have, are always equal.
		return other instanceof ItemIdentifier && fieldValues.equals(((ItemIdentifier) other).fieldValues);
	}

	public int hashCode() {
		// The values change on update, so a hashed identifier must not be updated afterwards.
		return fieldValues.hashCode();
	}

	public String toString() {
		return fieldValues.toString();
	}
}
