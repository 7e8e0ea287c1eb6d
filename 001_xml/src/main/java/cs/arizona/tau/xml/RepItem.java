package cs.arizona.tau.xml;

import cs.arizona.tau.time.ITemporalElement;
import cs.arizona.tau.time.ITime;
import cs.arizona.tau.time.ITimePeriod;
import cs.arizona.tau.time.TemporalElement;
import cs.arizona.tau.time.TimePeriod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The versions of one target, each a content element with its period. Its XML form is
 * X_RepItem[@isItem="y"][@originalElement="X"], holding one X_Version[@begin][@end] per version
 * with the content as its first element child. Content elements are held by reference.
 */
public class RepItem {
	private String target;
	private int timeDimension, timeRepresentation;
	/**
	 * versions and times are parallel lists: the i-th time is the period of the i-th version.
	 * Every mutator changes both.
	 */
	private List<Element> versions = new ArrayList<Element>();
	private List<ITime> times = new ArrayList<ITime>();

	public RepItem(String target, int timeDimension, int timeRepresentation) {
		this.target = target;
		this.timeDimension = timeDimension;
		this.timeRepresentation = timeRepresentation;
	}

	/**
	 * Reads the XML form; the content elements stay where they are in the document.
	 */
	public RepItem(Element repElement, String target) {
		this(target, 1, 1);
		for(Node n = repElement.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(Common.isElement(n)) {
				Element version = (Element) n;
				// The content is the first element child, skipping text such as whitespace. A
				// version with no element child gives null content.
				Node content = version.getFirstChild();
				while(content != null && !Common.isElement(content)) content = content.getNextSibling();
				addVersion((Element) content, new TimePeriod(version.getAttribute("begin"), version.getAttribute("end")));
			}
		}
	}

	public String getTarget() {
		return target;
	}

	public int getTimeDimension() {
		return timeDimension;
	}

	public int getTimeRepresentation() {
		return timeRepresentation;
	}

	public void addVersion(Element version, ITime time) {
		versions.add(version);
		times.add(time);
	}

	/**
	 * Adds the versions of other after these.
	 */
	public void addVersions(RepItem other) {
		// other must not be this. The count is read on each pass and grows as versions are added.
		for(int i = 0; i < other.getVersionCount(); i++) addVersion(other.versions.get(i), other.times.get(i));
	}

	public void removeVersion(Element version) {
		// The version must be held here, or index -1 makes remove throw.
		int i = versions.indexOf(version);
		versions.remove(i);
		times.remove(i);
	}

	public void clearVersions() {
		versions.clear();
		times.clear();
	}

	public List<Element> getVersions() {
		// This is the live list. Changing it directly leaves times out of step.
		return versions;
	}

	public Element getVersion(int i) {
		return versions.get(i);
	}

	public int getVersionCount() {
		return versions.size();
	}

	public Iterator<Element> getVersionIterator() {
		return versions.iterator();
	}

	public ITemporalElement getTemporalElement() {
		// Each call builds a new element over the same time objects.
		ITemporalElement te = new TemporalElement();
		te.setNumDimensions(timeDimension);
		for(ITime time : times) te.add(time);
		return te;
	}

	/**
	 * Keeps the versions whose period shares time with tp, each cut to the shared part.
	 */
	public void chopVersions(ITimePeriod tp) {
		// The loop goes backwards so that removals do not shift indexes still to be visited.
		for(int i = versions.size() - 1; i >= 0; i--) {
			ITimePeriod versionTP = (ITimePeriod) times.get(i);
			if(versionTP.getRelationship(tp) == 0) {
				versions.remove(i);
				times.remove(i);
				continue;
			}
			for(Iterator<ITimePeriod> pieces = versionTP.split(tp); pieces.hasNext();) {
				ITimePeriod piece = pieces.next();
				// Only the piece inside tp shares time with it, so that piece replaces the period.
				// For example [1,10) chopped to [3,5) keeps [3,5).
				if(piece.getRelationship(tp) > 0) times.set(i, piece);
			}
		}
	}

	/**
	 * Builds the XML form in doc and moves the content elements into it. A non-empty alias is a
	 * prefix bound in doc; the wrappers are then created in its namespace.
	 */
	public Element toXML(Document doc, String alias) {
		// An empty alias gives no prefix and no namespace.
		String prefix = alias.isEmpty() ? "" : alias + ":";
		String ns = alias.isEmpty() ? null : doc.getDocumentElement().lookupNamespaceURI(alias);
		// The wrapper names are the target plus a suffix, for example book_RepItem and
		// book_Version.
		Element repElement = doc.createElementNS(ns, prefix + target + "_RepItem");
		repElement.setAttributeNS(null, "isItem", "y");
		repElement.setAttributeNS(null, "originalElement", target);
		for(int i = 0; i < versions.size(); i++) {
			ITimePeriod tp = (ITimePeriod) times.get(i);
			Element version = doc.createElementNS(ns, prefix + target + "_Version");
			version.setAttributeNS(null, "begin", tp.getBegin());
			version.setAttributeNS(null, "end", tp.getEnd());
			// appendChild takes the content out of its old parent, so the content ends up only
			// here.
			version.appendChild(versions.get(i));
			repElement.appendChild(version);
		}
		return repElement;
	}

	public String toString() {
		return target + " " + times;
	}
}
