package cs.arizona.tau.xml;

import cs.arizona.tau.time.ITemporalElement;
import cs.arizona.tau.time.ITime;
import cs.arizona.tau.time.ITimePeriod;
import cs.arizona.tau.time.TimePeriod;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One logical item: its target, its identifier, and its versions (content elements) paired with
 * their periods.
 */
public class Item {
	private ItemIdentifier itemIdentifier;
	private RepItem versions;

	public Item(String target, ItemIdentifier itemIdentifier) {
		this.itemIdentifier = itemIdentifier;
		// The versions are kept with dimension 1 and representation 1. toRepItem picks the
		// representation on output.
		this.versions = new RepItem(target, 1, 1);
	}

	/**
	 * An item named after e (its originalElement when e is marked as an item), whose identifier
	 * has no fields: a physical target.
	 */
	public Item(Element e, boolean physical) {
		// An unmarked element is named by its local name.
		this("y".equals(e.getAttribute("isItem")) ? e.getAttribute("originalElement") : e.getLocalName(),
				new ItemIdentifier(new ArrayList<String>()));
	}

	public ItemIdentifier getItemIdentifier() {
		return itemIdentifier;
	}

	public void addVersion(Element version, ITime time) {
		versions.addVersion(version, time);
	}

	/**
	 * Adds the versions of the list paired, in order, with the times of te.
	 */
	public void addVersionAll(List versionList, ITemporalElement te) {
		// The list and te should have the same length. If te has fewer times, next() throws; extra
		// times are ignored.
		Iterator times = te.iterator();
		for(Object version : versionList) addVersion((Element) version, (ITime) times.next());
	}

	public Element getVersion(int i) {
		return versions.getVersion(i);
	}

	public Iterator<Element> getVersionIterator() {
		return versions.getVersionIterator();
	}

	public RepItem toRepItem(int timeRepresentation) {
		// The new RepItem holds the same content elements and times. It does not copy them.
		RepItem repItem = new RepItem(versions.getTarget(), 1, timeRepresentation);
		repItem.addVersions(versions);
		return repItem;
	}

	/**
	 * Adds other's versions after these: the same item found in another physical version.
	 */
	public void merge(Item other) {
		// Nothing checks that other is the same item. Ordering and joining are left to coalsce.
		versions.addVersions(other.versions);
	}

	/**
	 * Orders the versions by begin, and joins each version that ends where the next begins and has
	 * the same content into one version over both periods. Child items count as the same when they
	 * are the same item; the later version's child item versions are then added to the earlier
	 * one's, so that they can be coalesced in turn.
	 */
	public void coalsce(Document doc, LogicalAnnotationValidator tav, String alias) {
		// This is copied because getVersions returns the live list that clearVersions empties.
		List<Element> contents = new ArrayList<Element>(versions.getVersions());
		List<ITime> times = new ArrayList<ITime>();
		versions.getTemporalElement().iterator().forEachRemaining(times::add);
		List<Integer> order = new ArrayList<Integer>();
		for(int i = 0; i < contents.size(); i++) order.add(i);
		// Indexes are sorted rather than the lists, so each content stays with its time. The sort
		// is stable, so equal begins keep the order added.
		order.sort(Comparator.comparing(i -> LocalDate.parse(((ITimePeriod) times.get(i)).getBegin())));

		versions.clearVersions();
		Element last = null;
		ITimePeriod lastTP = null;
		for(int i : order) {
			Element content = contents.get(i);
			ITimePeriod tp = (ITimePeriod) times.get(i);
			// Only versions that meet exactly are joined. A gap or an overlap keeps them apart.
			// For example [2010,2011) and [2011,2012) with the same price become [2010,2012).
			if(last != null && LocalDate.parse(lastTP.getEnd()).equals(LocalDate.parse(tp.getBegin())) && same(last, content, tav)) {
				// The child item versions of content move into last. Content itself is then
				// dropped.
				gatherChildItems(last, content, doc, alias);
				lastTP = new TimePeriod(lastTP.getBegin(), tp.getEnd());
				continue;
			}
			// The run ending at last is complete, so it is added before the next one starts.
			if(last != null) versions.addVersion(last, lastTP);
			last = content;
			lastTP = tp;
		}
		// The final run is added after the loop. With no versions, nothing is added.
		if(last != null) versions.addVersion(last, lastTP);
	}

	/**
	 * The same names, attributes, text and element children in order; a marked child item is the
	 * same when it is the same item.
	 */
	private static boolean same(Element e1, Element e2, LogicalAnnotationValidator tav) {
		// A marked e1 equals only a marked e2 of the same target and identifier; its content is
		// not compared.
		if("y".equals(e1.getAttribute("isItem"))) {
			return "y".equals(e2.getAttribute("isItem"))
					&& e1.getAttribute("originalElement").equals(e2.getAttribute("originalElement"))
					&& identify(e1, tav).equals(identify(e2, tav));
		}
		// A shallow clone holds the name and the attributes only.
		if(!e1.cloneNode(false).isEqualNode(e2.cloneNode(false))) return false;
		// Text counts, so whitespace differences make versions differ. Comments and other node
		// kinds are ignored.
		List<Node> children1 = children(e1, true), children2 = children(e2, true);
		if(children1.size() != children2.size()) return false;
		for(int i = 0; i < children1.size(); i++) {
			Node n = children1.get(i), m = children2.get(i);
			if(n.getNodeType() != m.getNodeType()) return false;
			if(Common.isElement(n) ? !same((Element) n, (Element) m, tav) : !n.getNodeValue().equals(m.getNodeValue())) return false;
		}
		return true;
	}

	/**
	 * originalElement must be a logical item in tav, or getItemPrototype returns null. Each call
	 * builds a new prototype, so the two identifiers compared in same never share values.
	 */
	private static ItemIdentifier identify(Element repElement, LogicalAnnotationValidator tav) {
		String target = repElement.getAttribute("originalElement");
		Item item = tav.getItemPrototype(target);
		// Fields are read from the first version's content only.
		item.getItemIdentifier().updateFieldValues(new RepItem(repElement, target).getVersion(0), repElement.getOwnerDocument());
		return item.getItemIdentifier();
	}

	/**
	 * Adds the versions of each child item of e2 to the matching child item of e1, rebuilt in place.
	 */
	private static void gatherChildItems(Element e1, Element e2, Document doc, String alias) {
		// Only elements are taken. same has already checked that both lists line up one to one.
		List<Node> children1 = children(e1, false), children2 = children(e2, false);
		for(int i = 0; i < children1.size(); i++) {
			Element child1 = (Element) children1.get(i), child2 = (Element) children2.get(i);
			if("y".equals(child1.getAttribute("isItem"))) {
				String target = child1.getAttribute("originalElement");
				RepItem repItem = new RepItem(child1, target);
				repItem.addVersions(new RepItem(child2, target));
				// toXML moves the content elements of child1 and child2 into the new wrapper. The
				// gathered versions are not joined here.
				e1.replaceChild(repItem.toXML(doc, alias), child1);
			}
			else gatherChildItems(child1, child2, doc, alias);
		}
	}

	private static List<Node> children(Element e, boolean withText) {
		List<Node> children = new ArrayList<Node>();
		for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(Common.isElement(n) || (withText && n.getNodeType() == Node.TEXT_NODE)) children.add(n);
		}
		return children;
	}
}
