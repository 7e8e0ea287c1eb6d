/*
 * Tests that RepItem can write its versions out with toXML and read them back. A RepItem built
 * with addVersion is written out and read again by the element constructor, which must give back
 * the very same child elements. With prefix r, toXML must use the namespace that r is bound to on
 * the root. The second test checks that chopVersions clips each version to a period and drops
 * versions outside it.
 */
package cs.arizona.tau.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cs.arizona.tau.time.TimePeriod;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class RepItemTest {
	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets getLocalName and getNamespaceURI return names instead of null.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	@Test
	public void readsWhatToXMLWroteAndHoldsTheSameContent() throws Exception {
		Document doc = parse("<t xmlns:r='urn:rep'><book isbn='1'/><book isbn='2'/></t>");
		Element root = doc.getDocumentElement();
		// The XML has no whitespace, so the first and last children are the two book elements.
		Element b1 = (Element) root.getFirstChild(), b2 = (Element) root.getLastChild();
		RepItem repItem = new RepItem("book", 1, 1);
		repItem.addVersion(b1, new TimePeriod("2010-01-01", "2011-01-01"));
		repItem.addVersion(b2, new TimePeriod("2011-01-01", "2012-01-01"));

		Element plain = repItem.toXML(doc, "");
		root.appendChild(plain);
		assertEquals("book_RepItem", plain.getLocalName());
		assertEquals("y", plain.getAttribute("isItem"));
		assertEquals("book", plain.getAttribute("originalElement"));
		RepItem read = new RepItem(plain, "book");
		// assertSame requires these to be the original book nodes, not copies.
		assertSame(b1, read.getVersion(0));
		assertSame(b2, read.getVersion(1));
		assertEquals("book [[2010-01-01, 2011-01-01), [2011-01-01, 2012-01-01)]", read.toString());

		Element aliased = read.toXML(doc, "r");
		assertEquals("urn:rep", aliased.getNamespaceURI());
		assertEquals("r:book_Version", ((Element) aliased.getFirstChild()).getTagName());
		assertSame(b1, new RepItem(aliased, "book").getVersion(0));
	}

	@Test
	public void chopVersionsKeepsTheSharedPartsOnly() throws Exception {
		Document doc = parse("<book_RepItem isItem='y' originalElement='book'>"
				+ "<book_Version begin='2010-01-01' end='2011-01-01'><book/></book_Version>"
				+ "<book_Version begin='2011-01-01' end='2013-01-01'><book/></book_Version>"
				+ "<book_Version begin='2013-01-01' end='2014-01-01'><book/></book_Version></book_RepItem>");
		RepItem repItem = new RepItem(doc.getDocumentElement(), "book");
		// The first version is trimmed to begin at 2010-06-01 and the second to end at 2012-01-01.
		// The third begins in 2013, so it is dropped.
		repItem.chopVersions(new TimePeriod("2010-06-01", "2012-01-01"));
		assertEquals("book [[2010-06-01, 2011-01-01), [2011-01-01, 2012-01-01)]", repItem.toString());
	}
}
