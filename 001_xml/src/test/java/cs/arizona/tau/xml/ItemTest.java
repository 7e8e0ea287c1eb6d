/*
 * Reads book versions from an XML string, loads them into a book Item and coalesces them, then
 * checks the resulting periods. One case has content that holds author child items.
 */
package cs.arizona.tau.xml;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ItemTest {
	/**
	 * Books are identified by their isbn attribute, and authors by their name child.
	 */
	static final LogicalAnnotationValidator tav = new LogicalAnnotationValidator(
			Map.of("book", List.of("@isbn"), "author", List.of("name")));

	static String version(String begin, String end, String content) {
		return "<book_Version begin='" + begin + "' end='" + end + "'><book isbn='1'>" + content + "</book></book_Version>";
	}

	static String author(String year, String name, String email) {
		return "<author_RepItem isItem='y' originalElement='author'><author_Version begin='" + year + "-01-01' end='"
				+ (Integer.parseInt(year) + 1) + "-01-01'><author><name>" + name + "</name><email>" + email
				+ "</email></author></author_Version></author_RepItem>";
	}

	/** Coalesces the book RepItem that is the document's root and returns it in its new form. */
	static RepItem coalsce(String versions) throws Exception {
		Document doc = RepItemTest.parse("<book_RepItem isItem='y' originalElement='book'>" + versions + "</book_RepItem>");
		RepItem read = new RepItem(doc.getDocumentElement(), "book");
		Item item = tav.getItemPrototype("book");
		item.addVersionAll(read.getVersions(), read.getTemporalElement());
		item.coalsce(doc, tav, "");
		return item.toRepItem(1);
	}

	@Test
	public void joinsEqualVersionsThatMeetAndKeepsTheOthersApart() throws Exception {
		// After sorting by begin, the 2010 and 2011 versions meet with price 10 and join into one.
		// The 2012 version meets them but differs in price, and the 2014 version matches 2012's
		// content but leaves a gap, so both stay apart.
		RepItem repItem = coalsce(version("2012-01-01", "2013-01-01", "<price>12</price>")
				+ version("2010-01-01", "2011-01-01", "<price>10</price>")
				+ version("2014-01-01", "2015-01-01", "<price>12</price>")
				+ version("2011-01-01", "2012-01-01", "<price>10</price>"));
		assertEquals("book [[2010-01-01, 2012-01-01), [2012-01-01, 2013-01-01), [2014-01-01, 2015-01-01)]", repItem.toString());
	}

	@Test
	public void childItemsWithEqualIdentifiersAreTheSameAndTheirVersionsGathered() throws Exception {
		// Ann's two author versions have equal identifiers though their emails differ, so the
		// first two books count as the same, join, and have their author versions gathered. Bob's
		// book has a different identifier and stays apart.
		RepItem repItem = coalsce(version("2010-01-01", "2011-01-01", author("2010", "Ann", "a"))
				+ version("2011-01-01", "2012-01-01", author("2011", "Ann", "b"))
				+ version("2012-01-01", "2013-01-01", author("2012", "Bob", "b")));
		assertEquals("book [[2010-01-01, 2012-01-01), [2012-01-01, 2013-01-01)]", repItem.toString());
		// getFirstChild works here because the strings hold no whitespace; the book's first child
		// is the author RepItem rebuilt by gathering.
		Element authors = (Element) repItem.getVersion(0).getFirstChild();
		assertEquals("author [[2010-01-01, 2011-01-01), [2011-01-01, 2012-01-01)]", new RepItem(authors, "author").toString());
	}
}
