import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class tCorruptor
{
	static Random generator = new Random(1);  // The 1 here is the seed.  This makes the random number
											  // generator repeatable.
	static Document inputDocument;
	static Document outputDocument;
	static XPath xpath = XPathFactory.newInstance().newXPath();

	public static void main(String[] args) throws Exception 
	{
		if (args.length != 2) {
			System.out.println("tCorruptor: Incorrect Usage.");
			System.out.println("tCorruptor input_file action");
			return;
		}

		String inputFile = args[0];
		// A non-numeric action throws NumberFormatException before the input file is checked.
		int action = Integer.parseInt(args[1]);

		// Check input files
		if (!((new File(inputFile)).exists())) {
			System.err.printf("Error! File \"%s\" doesn't exist.", inputFile);
			System.exit(2);
		}

		System.out.println("tCorruptor: Reading input file...");
		// Set up parser
		DOMParser parser = new DOMParser();
		// Turning off external entities keeps the parser from fetching files or URLs named in the
		// input.
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.parse(inputFile);
		inputDocument = parser.getDocument();
		System.out.println("tCorruptor: done.");
			
		// All corruption is applied to this copy, so inputDocument stays as parsed.
		outputDocument = copyDocument(inputDocument);

		// Corrupt
		System.out.println("tCorruptor: Corrupting...");

		switch (action) {
			case 0:
				// No error
				break;
			case 1:
				corruptAuthorsSequenced();
				break;
			case 2:
				corruptRelatedItemSequenced();
				break;
			case 3:
				corruptISBNSequenced();
				break;
			case 4:
				corruptNumberOfPagesSequenced();
				break;
			case 5:
				corruptItemIDNonsequenced();
				break;
			case 6:
				corruptRelatedItemNonsequenced();
				break;
			case 7:
				corruptAuthorsNonsequenced();
				break;
			default:
				// An unknown action still writes the unmodified copy to the output file.
				System.err.println("Error: action "+action+" unknown.");
		}

		System.out.println("tCorruptor: done.");

		// Write the file
		System.out.println("tCorruptor: Writing output file...");
		// The output name is fixed, so each run overwrites the previous result in the working
		// directory.
		writeXmlFile(outputDocument, "output.new.xml");
		System.out.println("tCorruptor: done.");
	}

	private static void corruptAuthorsNonsequenced() {

		Node elToCopy = getSingleNodeXPath("//author_RepItem", outputDocument);
		Node parent = elToCopy.getParentNode();

		// Six clones, i = 1 to 6; unlike the sequenced case every author element inside each clone
		// is renamed.
		for (int i = 1; i <= 6; i++) {
			Node newNode = elToCopy.cloneNode(true);
			// The leading dot keeps the search inside the clone; a plain //author would match the
			// whole document.
			NodeList authors = getAllNodesXPath(".//author", newNode);

			for (int j = 0; j < authors.getLength(); j++) {
				Node thisAuthor = authors.item(j);
				String thisId = ((Element)thisAuthor).getAttribute("author_id");
				((Element)thisAuthor).setAttribute("author_id", thisId+"321342"+i);
			}
			parent.appendChild(newNode);
		}
	}

	private static void corruptRelatedItemNonsequenced() {

		String firstTime;
		firstTime = getTimeFromXPath("", outputDocument, 1);
		// Six parent steps climb from item_id to the element carrying the begin attribute; with
		// index 1 this targets the second begin value in document order.
		Node id = getSingleNodeXPath("//item_id[../../../../../../@begin='"+firstTime+"']", outputDocument);
		printNode(id);
		String thisId = id.getTextContent();
		id.setTextContent(thisId+"321342009989");
		printNode(id);
	}

	private static void corruptItemIDNonsequenced() {

		String time1, time2;
		time1 = getTimeFromXPath("", outputDocument, 1);
		// Indexes 1 and 10 need at least eleven begin attributes, otherwise time2 is null and the
		// query matches an element whose begin is the text "null".
		time2 = getTimeFromXPath("", outputDocument, 10);

		Node thisNode = getSingleNodeXPath("//item[../@begin='"+time1+"']", outputDocument);
		Node badNode  = getSingleNodeXPath("//item[../@begin='"+time2+"']", outputDocument);
		printNode(badNode);
		// Copying the id of one item onto the item under a different begin time makes two items
		// share an id.
		String thisId = ((Element)thisNode).getAttribute("id");
		((Element)badNode).setAttribute("id", thisId);
		printNode(badNode);
	}

	private static void corruptNumberOfPagesSequenced() {

		Node badNode = getSingleNodeXPath("//number_of_pages", outputDocument);
		printNode(badNode);
		badNode.setTextContent("NotAShort");
		printNode(badNode);
	}

	private static void corruptISBNSequenced() {

		Node thisNode = getSingleNodeXPath("//ISBN", outputDocument);
		// Both queries draw a separate random pick from the same node set, so they can land on the
		// same ISBN and leave the text unchanged.
		Node badNode = getSingleNodeXPath("//ISBN", outputDocument);
		printNode(badNode);
		String thisISBN = thisNode.getTextContent();
		badNode.setTextContent(thisISBN);
		printNode(badNode);
	}

	private static void corruptRelatedItemSequenced() {

		Node id = getSingleNodeXPath("//item_id", outputDocument);
		printNode(id);
		String thisId = id.getTextContent();
		id.setTextContent(thisId+"321342009988");
		printNode(id);
	}

	static void corruptAuthorsSequenced()
	{
		Node authors = getSingleNodeXPath("//authors", outputDocument);

		// For this op we will use the following method:
		// We pick a random version and copy it 9 times, appending a suffix to the author id each time.

		Node elToCopy = getSingleNodeXPath(".//author_Version", authors);
		// Clones are appended to the parent of the picked version, so they land after all existing
		// siblings rather than next to the original.
		Node parent = elToCopy.getParentNode();

		// Runs nine times, i = 1 to 9, so ids become e.g. "a7" + "321342" + "1" = "a73213421"
		// through "a73213429".
		for (int i = 1; i < 10; i++) {
			Node newNode = elToCopy.cloneNode(true);
			// Only the first child element of each clone gets a new author_id; any other author
			// elements inside keep the copied id.
			Node thisAuthor = getFirstElement(newNode);
			String thisId = ((Element)thisAuthor).getAttribute("author_id");
			((Element)thisAuthor).setAttribute("author_id", thisId+"321342"+i);
			parent.appendChild(newNode);
		}
	}

	static int rollDice()
	{
		// Pick an integer between 1 and 3
		return generator.nextInt(3)+1;
	}

	private static final void handleError (Throwable ex) {
		System.out.println("tCorrputor: Error with DOM: " + ex);
		System.exit(1);
	}

	/**
	 * Formats and writes the <code>Document</code> to a file.
	 *
	 * @param output the Document
	 * @param filename the name of the file to write
	 */
	public static void writeXmlFile (Document output, String filename) {
		try (FileOutputStream fos = new FileOutputStream(filename)) {
			// Output is ISO-8859-1 with indentation of one space per level.
			OutputFormat of = new OutputFormat("XML","ISO-8859-1",true);
			of.setIndenting(true);
			of.setIndent(1);
			XMLSerializer serializer = new XMLSerializer(fos,of);
			// As a DOM Serializer
			serializer.asDOMSerializer();
			serializer.serialize( output.getDocumentElement() );
		}
		catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Locates all of the elements who's tagName match the tagName
	 * argument and returns them as a <code>List</code>
	 *
	 * @param elem The element to search
	 * @param tagName the name of the tag to match
	 * @return the elements that match the search criteria.
	 */
	public static List<Element> findAllElementsByTagName(Element elem, String tagName) {
		List<Element> ret = new LinkedList<Element>();
		findAllElementsByTagName(elem, tagName, ret);
		return ret;
	}

	/**
	 * Locates all of the elements who's tagName match the searchTagName
	 * argument and returns them in the elementList argument
	 *
	 * @param el The element to search
	 * @param searchTagName the name of the tag to match
	 * @param elementList The list in which the elements found are stored.
	 */
	private static void findAllElementsByTagName(Element el, String searchTagName, List<Element> elementList) {

		String tagName = el.getTagName();
		if (searchTagName.equals(tagName)) {
			elementList.add(el);
		}

		// Recursion visits element children only, so text and comment nodes are skipped; depth is
		// bounded by nesting depth.
		for (Element current = getFirstElement(el); current != null; current = getNextElement(current)) {
			findAllElementsByTagName(current, searchTagName, elementList);
		}
	}

	/**
	 * Gets the first child of the parent with an element type.
	 *
	 * @param parent the node whose children are being searched
	 * @return the first child element or null in there are no elements
	 */
	public static Element getFirstElement(Node parent) {
		Node n = parent.getFirstChild();
		while (n != null && Node.ELEMENT_NODE != n.getNodeType()) {
			n = n.getNextSibling();
		}
		if (n == null) {
			return null;
		}
		return (Element) n;
	}

	/**
	 * Get the next sibling of this node that is of type element.
	 *
	 * @param el the node whose siblings are being searched
	 * @return the next sibling that is an element, or null if there are none
	 */
	public static Element getNextElement(Element el) {
		Node nd = el.getNextSibling();
		while (nd != null) {
			if (nd.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) nd;
			}
			nd = nd.getNextSibling();
		}
		return null;
	}

	/**
	 * Copies all a Document and its subelements into a new Document.
	 *
	 * @param d1 the Document to be copied
	 */
	private static Document copyDocument(Document d1) {
		Document d2 = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder loader = factory.newDocumentBuilder();
			d2 = loader.newDocument();
			// Only the root element is imported, so a doctype or top-level comments and processing
			// instructions are not carried over. If building fails the exception is swallowed and
			// null is returned.
			d2.appendChild(d2.importNode(d1.getDocumentElement(), true));
		} catch(Exception ignored) { }

		return d2;
	}

	private static void printNode(Node node) {
		try {
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");

			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(node);
			trans.transform(source, result);
			String xmlString = sw.toString();

			System.out.println(xmlString);

		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	private static void printItem(Node n, String sep) {
		String name = n.getNodeName();
		// The related_item check is already covered by the item test, since that name contains
		// "item".
		if ((name.contains("item") || name.contains("author") ||
					name.contains("publisher") || name.contains("related_item"))
				&& n.getNodeType() == Node.ELEMENT_NODE) {
			System.out.print(sep+n.getNodeName()+": ");
			Element e = (Element)n;
			NamedNodeMap nnm = e.getAttributes();
			for (int i = 0; i < nnm.getLength(); i++) {
				System.out.print(nnm.item(i)+" ");
			}
			System.out.println("");
		}

		// Do children
		Node child = n.getFirstChild();
		if (child != null) {
			// Children are printed one level deeper; siblings keep the same prefix, so recursion
			// depth grows with both depth and sibling count.
			printItem(child, sep+"  ");
		}
		Node next = n.getNextSibling();
		if (next != null) {
			printItem(next, sep);
		}
	}

	private static Node getSingleNodeXPath(String path, Object p) {
		try {
			NodeList nodes =
				(NodeList) xpath.evaluate(path, p, XPathConstants.NODESET);

			// nextInt throws IllegalArgumentException when the node set is empty, so a path with
			// no match is caught below and returns null; callers then fail on the null. Each call
			// consumes one value from the seeded generator, so adding or reordering calls changes
			// which nodes every later corruption picks.
			int index = generator.nextInt(nodes.getLength());
			return nodes.item(index);
		} catch(Exception e) {
			System.out.println(e);
		}
		return null;
	}

	private static NodeList getAllNodesXPath(String path, Object p) {
		try {
			return (NodeList) xpath.evaluate(path, p, XPathConstants.NODESET);
		} catch(Exception e) {
			System.out.println(e);
		}
		return null;
	}

	private static String getTimeFromXPath(String path, Object p, int index) {
		try {
			// The path argument is ignored and replaced here, so index always counts over every
			// begin attribute in document order; an index past the end makes item return null and
			// the method returns null.
			path = "//@begin";
			NodeList nodes =
				(NodeList) xpath.evaluate(path, p, XPathConstants.NODESET);
			return nodes.item(index).getTextContent();
		} catch(Exception e) {
			System.out.println(e);
		}
		return null;
	}

} // class tCorruptor
