import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Runs tCorruptor as a user does, on the sample document, and checks what each action changes in
 * output.new.xml. Picks depend on the order of calls to the shared generator, so the tests check
 * the change, not which node was picked.
 */
public class tCorruptorTest
{
	static final String SAMPLE = "sample.xml";
	static final XPath xpath = XPathFactory.newInstance().newXPath();

	static Document load(String file) throws Exception {
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		// Whitespace-only text is stripped so isEqualNode compares structure only, since the
		// output is re-indented.
		NodeList blanks = (NodeList) xpath.evaluate("//text()[normalize-space()='']", d, XPathConstants.NODESET);
		for (int i = 0; i < blanks.getLength(); i++) {
			blanks.item(i).getParentNode().removeChild(blanks.item(i));
		}
		return d;
	}

	static Document corrupt(int action) throws Exception {
		// Deleting the old output makes a run that writes nothing fail on load instead of reading
		// a stale file.
		new File("output.new.xml").delete();
		tCorruptor.main(new String[] {SAMPLE, String.valueOf(action)});
		return load("output.new.xml");
	}

	static List<String> values(Document d, String path) throws Exception {
		NodeList nl = (NodeList) xpath.evaluate(path, d, XPathConstants.NODESET);
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < nl.getLength(); i++) {
			ret.add(nl.item(i).getTextContent());
		}
		return ret;
	}

	/**
	 * Index into the sample's begin attributes in document order.
	 */
	static String begin(int index) throws Exception {
		return values(load(SAMPLE), "//@begin").get(index);
	}

	@Test
	public void noErrorWritesTheSameDocumentIndentedByOneSpace() throws Exception {
		assertTrue(load(SAMPLE).isEqualNode(corrupt(0)));
		// ISO-8859-1 maps every byte, so reading never fails on the output's encoding.
		List<String> lines = Files.readAllLines(Paths.get("output.new.xml"), StandardCharsets.ISO_8859_1);
		assertTrue(lines.contains(" <item_RepItem isItem=\"y\" originalElement=\"item\">"));
	}

	@Test
	public void unknownActionStillWritesTheCopy() throws Exception {
		assertTrue(load(SAMPLE).isEqualNode(corrupt(9)));
	}

	@Test
	public void authorsSequencedAddsNineRenamedVersions() throws Exception {
		// Every author_RepItem of the sample holds one version, so only the picked one has ten.
		List<String> ids = values(corrupt(1), "//author_RepItem[count(author_Version)=10]//author/@author_id");
		assertEquals(10, ids.size());
		for (int i = 1; i <= 9; i++) {
			// For a first id "a1", the ninth copy must be "a13213429".
			assertEquals(ids.get(0) + "321342" + i, ids.get(i));
		}
	}

	@Test
	public void relatedItemSequencedChangesOneItemId() throws Exception {
		assertEquals(1, values(corrupt(2), "//item_id[contains(., '321342009988')]").size());
	}

	@Test
	public void isbnSequencedCopiesAnIsbnOntoAnother() throws Exception {
		List<String> before = values(load(SAMPLE), "//ISBN");
		List<String> after = values(corrupt(3), "//ISBN");
		int changed = 0;
		for (int i = 0; i < before.size(); i++) {
			if (!before.get(i).equals(after.get(i))) {
				changed++;
				// A changed ISBN must equal one already in the sample, meaning it was copied.
				assertTrue(before.contains(after.get(i)));
			}
		}
		// Both picks may land on the same ISBN, which leaves the document as it was.
		assertTrue(changed <= 1);
	}

	@Test
	public void numberOfPagesSequencedWritesNotAShort() throws Exception {
		assertEquals(1, values(corrupt(4), "//number_of_pages[.='NotAShort']").size());
	}

	@Test
	public void itemIdNonsequencedGivesAnItemAnotherItemsId() throws Exception {
		List<String> earlier = values(load(SAMPLE), "//item_Version[@begin='" + begin(1) + "']/item/@id");
		// In the sample only item 3 begins at the 11th begin, and no item with id 3 at the 2nd.
		List<String> later = values(corrupt(5), "//item_Version[@begin='" + begin(10) + "']/item/@id");
		assertTrue(earlier.contains(later.get(0)));
	}

	@Test
	public void relatedItemNonsequencedChangesAnIdUnderTheSecondBegin() throws Exception {
		String path = "//item_Version[@begin='" + begin(1) + "']//item_id[contains(., '321342009989')]";
		assertEquals(1, values(corrupt(6), path).size());
	}

	@Test
	public void authorsNonsequencedAddsSixRenamedCopies() throws Exception {
		// Each authors element of the sample holds one or two author_RepItems.
		List<String> ids = values(corrupt(7), "//authors[count(author_RepItem) > 6]//author/@author_id");
		int n = ids.size();
		// Stripping the suffix from the first copy recovers the picked id. For example,
		// "a13213421" gives "a1".
		String picked = ids.get(n - 6).substring(0, ids.get(n - 6).length() - "3213421".length());
		assertTrue(ids.subList(0, n - 6).contains(picked));
		for (int i = 1; i <= 6; i++) {
			assertEquals(picked + "321342" + i, ids.get(n - 7 + i));
		}
	}

	@Test
	public void missingFileExitsWithTwo() throws Exception {
		// The missing file is tried in a separate JVM so the exit status can be read without
		// ending the test runner.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "tCorruptor", "missing.xml", "1").start();
		assertEquals(2, p.waitFor());
	}
}
