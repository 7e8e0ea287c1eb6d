/*
 * Parses the sample files under the example directory, runs each Primitives conversion on them,
 * and checks through XPath the items and values left in the document. One test converts logical to
 * physical and back and compares the result with the start. Another runs Convert.java in a child
 * JVM to check its exit status and output when physical versions cannot be matched.
 */
package cs.arizona.tau.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cs.arizona.util.TargetIdentifier;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs each conversion on the example's sample inputs, with Primitives built as the example builds
 * it: books keyed by @isbn and authors by name.
 */
public class PrimitivesTest {
	static final XPath xpath = XPathFactory.newInstance().newXPath();
	/**
	 * The expected item list for physical.xml after either physical-to-temporal conversion, in
	 * document order as items() returns it.
	 */
	static final List<String> GATHERED = List.of(
			"book [[2010-01-01, 2011-01-01), [2011-01-01, 2013-01-01)]",
			"author [[2010-01-01, 2011-01-01)]",
			"author [[2011-01-01, 2013-01-01)]",
			"book [[2010-01-01, 2012-01-01), [2012-01-01, 2013-01-01)]");

	/**
	 * Paths are relative to the working directory, which must hold the example directory.
	 */
	static Document parse(String sample) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new File("example", sample));
	}

	/**
	 * Each argument is a physical target, either an element name or an absolute path; with no
	 * arguments the list is empty.
	 */
	static Primitives primitives(String... physicalTargets) {
		return new Primitives(new TargetIdentifier(), ItemTest.tav, new PhysicalAnnotationValidator(List.of(physicalTargets)), "");
	}

	/**
	 * Returns the text content of each matched node; for an element, this joins all of its
	 * descendant text.
	 */
	static List<String> values(Document doc, String path) throws Exception {
		NodeList nl = (NodeList) xpath.evaluate(path, doc, XPathConstants.NODESET);
		List<String> ret = new ArrayList<String>();
		for(int i = 0; i < nl.getLength(); i++) ret.add(nl.item(i).getTextContent());
		return ret;
	}

	/** Each item in document order, with its versions' periods. */
	static List<String> items(Document doc) throws Exception {
		// Every element marked isItem='y' is read back as a RepItem, so its toString shows the
		// target and its periods.
		NodeList nl = (NodeList) xpath.evaluate("//*[@isItem='y']", doc, XPathConstants.NODESET);
		List<String> ret = new ArrayList<String>();
		for(int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			ret.add(new RepItem(e, e.getAttribute("originalElement")).toString());
		}
		return ret;
	}

	static Element withoutWhitespace(Document doc) throws Exception {
		// Whitespace-only text nodes count in isEqualNode, so they are removed before two
		// documents are compared.
		NodeList nl = (NodeList) xpath.evaluate("//text()[normalize-space()='']", doc, XPathConstants.NODESET);
		for(int i = 0; i < nl.getLength(); i++) nl.item(i).getParentNode().removeChild(nl.item(i));
		return doc.getDocumentElement();
	}

	@Test
	public void physicalToTemporalGathersAndCoalescesEachItemsVersions() throws Exception {
		Document doc = parse("physical.xml");
		primitives("catalog").physicalToTemporalConversion(doc);
		assertEquals(GATHERED, items(doc));
		// Prices are checked in document order under the gathered book versions.
		assertEquals(List.of("10", "12", "20", "25"), values(doc, "/temporal/catalog/book_RepItem/book_Version/book/price"));
	}

	@Test
	public void physicalToTemporalRuiGathersAndCoalescesEachItemsVersions() throws Exception {
		Document doc = parse("physical.xml");
		primitives("catalog").physicalToTemporalConversion_Rui(doc);
		assertEquals(GATHERED, items(doc));
	}

	@Test
	public void temporalToPhysicalSplitsTheTargetWhereANestedItemChanges() throws Exception {
		Document doc = parse("logical.xml");
		// temporalToPhysicalConversion is expected to return null here, so the results are read
		// from the document.
		assertNull(primitives("catalog").temporalToPhysicalConversion(doc));
		assertEquals(List.of("catalog [[2010-01-01, 2011-01-01), [2011-01-01, 2012-01-01), [2012-01-01, 2013-01-01)]"), items(doc));
		// The union picks prices and emails in document order, three values for each of the three
		// physical versions.
		assertEquals(List.of("10", "ann@a", "20", "10", "ann@b", "20", "12", "ann@b", "20"), values(doc, "//price|//email"));
	}

	@Test
	public void temporalToPhysicalKeepsTheVersionsOfAnItemBeforeItHasChildElements() throws Exception {
		// Splits book 2's single version into an empty first version and a second version from
		// 2011, so book 2 has no child elements in the first year.
		Document doc = RepItemTest.parse(Files.readString(Path.of("example/logical.xml")).replace("<book_Version begin=\"2010-01-01\" end=\"2013-01-01\"><book isbn=\"2\">",
				"<book_Version begin=\"2010-01-01\" end=\"2011-01-01\"><book isbn=\"2\"/></book_Version><book_Version begin=\"2011-01-01\" end=\"2013-01-01\"><book isbn=\"2\">"));
		primitives("catalog").temporalToPhysicalConversion(doc);
		assertEquals(List.of("catalog [[2010-01-01, 2011-01-01), [2011-01-01, 2012-01-01), [2012-01-01, 2013-01-01)]"), items(doc));
		// The first physical version keeps book 2, but with no content.
		assertEquals(List.of("", "Time20", "Time20"), values(doc, "//book[@isbn='2']"));
	}

	@Test
	public void temporalToPhysicalRuiMarksASnapshotAndStampsItsRoot() throws Exception {
		Document doc = parse("snapshot.xml");
		primitives().temporalToPhysicalConversion_Rui(doc);
		assertEquals(List.of("catalog [[2010-01-01, 2013-01-01)]"), items(doc));
		assertEquals(List.of("1", "2"), values(doc, "/temporal/catalog_RepItem/catalog_Version/catalog/book/@isbn"));
	}

	@Test
	public void rootToPhysicalWrapsEachPathTargetAndKeepsItsLogicalItems() throws Exception {
		Document doc = parse("snapshot.xml");
		// An absolute path target wraps each book under /catalog in its own RepItem.
		primitives("/catalog/book").rootToPhysicalConversion(doc);
		assertEquals(List.of("book [[2010-01-01, 2013-01-01)]", "author [[2010-01-01, 2013-01-01)]", "book [[2010-01-01, 2013-01-01)]"), items(doc));
		assertEquals(List.of("1", "2"), values(doc, "/temporal/catalog/book_RepItem/book_Version/book/@isbn"));

		doc = parse("snapshot.xml");
		// With /catalog as the target, the root keeps a single child, the catalog RepItem, with
		// the books nested inside it as items.
		primitives("/catalog").rootToPhysicalConversion(doc);
		assertEquals("1", xpath.evaluate("count(/temporal/*)", doc));
		assertEquals(List.of("1", "2"), values(doc, "/temporal/catalog_RepItem/catalog_Version/catalog/book_RepItem/book_Version/book/@isbn"));
	}

	@Test
	public void aRootThatIsALogicalItemTakesItsPlaceInRepItemForm() throws Exception {
		// Applies temporalToPhysicalConversion_Rui and both physical-to-temporal conversions in
		// turn, each to a freshly parsed document.
		for(BiFunction<Primitives, Document, Element> conversion : List.<BiFunction<Primitives, Document, Element>>of(Primitives::physicalToTemporalConversion,
				Primitives::physicalToTemporalConversion_Rui, Primitives::temporalToPhysicalConversion_Rui)) {
			// The book sits directly under the root, with a whitespace text node before it.
			Document doc = RepItemTest.parse("<temporal begin='2010-01-01' end='2013-01-01'> <book isbn='1'><title>XML</title></book></temporal>");
			conversion.apply(primitives(), doc);
			assertEquals(List.of("book [[2010-01-01, 2013-01-01)]"), items(doc));
			assertEquals("XML", xpath.evaluate("/temporal/book_RepItem/book_Version/book/title", doc));
		}
	}

	@Test
	public void temporalToPhysicalAndBackGivesTheStart() throws Exception {
		Document doc = parse("logical.xml");
		Primitives primitives = primitives("catalog");
		primitives.temporalToPhysicalConversion(doc);
		primitives.physicalToTemporalConversion(doc);
		// The round trip must give a document equal, node for node, to a fresh parse of the input
		// once whitespace text is dropped.
		assertTrue(withoutWhitespace(parse("logical.xml")).isEqualNode(withoutWhitespace(doc)));
	}

	@Test
	public void physicalVersionsThatDoNotLineUpExitWithThree() throws Exception {
		// The last version has another book in the place of book 2, or a book more.
		for(String[] change : new String[][] {{"isbn=\"2\"><title>Time</title><price>25", "isbn=\"3\"><title>Time</title><price>25"},
				{"<price>25</price></book>", "<price>25</price></book><book isbn=\"3\"/>"}}) {
			// The broken input goes to a temporary file that is removed when the JVM exits.
			File bad = File.createTempFile("physical", ".xml");
			bad.deleteOnExit();
			Files.writeString(bad.toPath(), Files.readString(Path.of("example/physical.xml")).replace(change[0], change[1]));
			// Runs Convert.java through the java launcher's source-file mode with this test's
			// class path, keying books by @isbn and using catalog as the physical target.
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					"example/Convert.java", "physicalToTemporal", bad.getPath(), "book=@isbn", "catalog").redirectErrorStream(true).start();
			// redirectErrorStream merges standard error into this stream, so out holds both
			// streams.
			String out = new String(p.getInputStream().readAllBytes());
			// The failure message names the replacement that caused the failure.
			assertEquals(change[1], 3, p.waitFor());
			assertTrue(out, out.contains("FATAL Inconsistency"));
		}
	}
}
