/*
 * Rewrites a document that sits under a temporal root element whose begin and end attributes give
 * the overall time period. In one direction, markItems rewrites elements named by the logical
 * validator (tav) into RepItem form and wraps those named by the physical validator (pav).
 * pushDown then rebuilds the tree bottom-up, merging the versions of non-item elements into one,
 * and coalsceDocument finishes each item. In the other direction, pushUp cuts each parent
 * version's period at its child versions' boundaries, so every resulting parent version holds one
 * child version, and chopChildItems trims nested items to the new periods. Each public conversion
 * first stores the document in temporalDoc, which every later toXML and updateFieldValues call
 * uses as the owner document, so helpers must only run inside a conversion.
 */
package cs.arizona.tau.xml;

import cs.arizona.tau.time.ITemporalElement;
import cs.arizona.tau.time.ITime;
import cs.arizona.tau.time.ITimePeriod;
import cs.arizona.tau.time.TemporalElement;
import cs.arizona.tau.time.TimePeriod;
import cs.arizona.util.ConventionalParser;
import cs.arizona.util.TargetIdentifier;
import cs.arizona.util.TauLogger;
import cs.arizona.util.ValidatorProperties;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.xpath.XPathEvaluator;
import org.w3c.dom.xpath.XPathNSResolver;

public class Primitives {
	/**
	 * bundleDoc is set only by the first constructor; temporalDoc is overwritten by every
	 * conversion entry point before any helper runs.
	 */
	private Document bundleDoc, temporalDoc;
	private String temporalBundle;
	private TargetIdentifier ti;
	private LogicalAnnotationValidator tav;
	private PhysicalAnnotationValidator pav;
	private XPathEvaluator evaluator;
	private XPathNSResolver resolver;
	private ConventionalParser cp;
	private ValidatorProperties vp; 
	/**
	 * Passed unchanged to every RepItem.toXML call in this class.
	 */
	private String repSchemaNameAlias;
	/**
	 * Incremented once per pushDown call, including recursive ones, and never reset.
	 */
	private int cnt = 0;
	
	/**
	 * Sets only bundleDoc and the alias; tav and pav stay null, and every conversion method reads
	 * one of them, so conversions need the other constructor.
	 */
	public Primitives(Document bundleDoc, String repSchemaNameAlias) {
		this.bundleDoc = bundleDoc;
		this.repSchemaNameAlias = repSchemaNameAlias;
	}
	
	/**
	 * Supplies the two validators that decide which elements are items; init fills cp and vp from
	 * their getInstance singletons.
	 */
	public Primitives(TargetIdentifier ti, LogicalAnnotationValidator tav, PhysicalAnnotationValidator pav, String repSchemaNameAlias) {
		this.ti = ti;
		this.tav = tav;
		this.pav = pav;
		init();
		this.repSchemaNameAlias = repSchemaNameAlias;
	}
	
	// Setup code for Primitives.
	private void init(){
		cp = ConventionalParser.getInstance();
		vp = ValidatorProperties.getInstance();
	}
	
	/**
	 * Marking replaces a root that is an item by its RepItem form, which takes its place: the root
	 * is found again as the node before next, the root's next sibling before marking.
	 */
	private static Element rootAfterMarking(Element temporalRoot, Node next) {
		// If marking left the root in place, the same element is found again, so this works
		// whether or not the root was replaced.
		return (Element) (next == null ? temporalRoot.getLastChild() : next.getPreviousSibling());
	}
	
	/**
	 * Same steps as physicalToTemporalConversion, except the root search takes the first element
	 * child even when it is a temporalSchemaSet header.
	 */
	public Element physicalToTemporalConversion_Rui(Document temporalDoc) {
		this.temporalDoc = temporalDoc;
		String target = "";
		Element newRoot = null;
		Element temporalRoot = temporalDoc.getDocumentElement();
		// This period is the time of the root's single version when the root is not an item, and
		// the starting time passed to markItems.
		ITimePeriod tp = new TimePeriod(temporalRoot.getAttribute("begin"), temporalRoot.getAttribute("end"));
		
		// look for first element in temporal doc.
		Element originalRoot = null;
	    NodeList nl = temporalRoot.getChildNodes();
	    for(int i=0; i < nl.getLength(); i++) {
	    	// Whitespace and other non-element children are skipped. With no element child,
	    	// originalRoot stays null and the marking step throws.
	    	if(Common.isElement(nl.item(i))) {
	    		originalRoot  = (Element)nl.item(i);
	    		TauLogger.logger.info("Found original root of non-temp document: "+originalRoot.getNodeName());
	    		break;
	    	}
	    }

		
	    
	    long t1p = System.nanoTime();	
		TauLogger.logger.info("Marking items");
		// The sibling is read before marking because markItems may replace originalRoot in its
		// parent, leaving the old reference detached.
		Node next = originalRoot.getNextSibling();
		markItems(originalRoot, tp, "");
		originalRoot = rootAfterMarking(temporalRoot, next);
		long t2p = System.nanoTime();
		Common.printElaspedTime("      MarkItems", t1p, t2p);
		
		if("y".equals(originalRoot.getAttribute("isItem"))) {  // if the original root element is an item (has "isItem" attribute of "y".), get target, get RepItem and push it.
			target = originalRoot.getAttribute("originalElement");
			// The marked root already carries its versions and times, so the RepItem is rebuilt
			// from the element rather than from tp.
			RepItem rootRepItem = new RepItem(originalRoot, target);
			TauLogger.logger.info("Pushing down RepItem with  " + originalRoot.getNodeName() + ", " + target+ ", " + rootRepItem.toString());  
			long t1c = System.nanoTime();
			newRoot=pushDown(rootRepItem);
			long t2c = System.nanoTime();
			Common.printElaspedTime("      PushDown", t1c, t2c);
		}
		else {
			target = originalRoot.getLocalName(); // create RepItem with time representation 1 and push it.
			// Arguments are target, time dimension 1 and time representation 1; the root gets one
			// version spanning the whole document period.
			RepItem rootRepItem = new RepItem(target,1,1);
			rootRepItem.addVersion(originalRoot, tp);
			TauLogger.logger.info("Pushing down RepItem with  " + originalRoot.getNodeName() + ", " + target + ", " + rootRepItem.toString());
			long t1c = System.nanoTime();
			newRoot=pushDown(rootRepItem);
			long t2c = System.nanoTime();
			Common.printElaspedTime("      PushDown", t1c, t2c);
		}
		// pushDown returns either the item's RepItem XML or the merged first version, which takes
		// the old root's place.
		temporalRoot.replaceChild(newRoot, originalRoot); // common in both if/else.
		long t1c = System.nanoTime();
		// Coalescing runs only after newRoot is attached, because coalsceDocument replaces item
		// elements through getParentNode and a detached root would have no parent.
		coalsceDocument(newRoot);
		long t2c = System.nanoTime();
		Common.printElaspedTime("      Coalesce", t1c, t2c);
		// The document element is returned, not newRoot; the conversion changes temporalDoc in
		// place.
		return temporalRoot;
	}
	
	public Element physicalToTemporalConversion(Document temporalDoc) {
		this.temporalDoc = temporalDoc;
		String target = "";
		Element newRoot = null;
		Element temporalRoot = temporalDoc.getDocumentElement();
		ITimePeriod tp = new TimePeriod(temporalRoot.getAttribute("begin"), temporalRoot.getAttribute("end"));
		
		// look for first non-header element in temporal doc.
		Element originalRoot = null;
	    NodeList nl = temporalRoot.getChildNodes();
	    for(int i=0; i < nl.getLength(); i++) {
	    	// getNodeName is checked first; a text child has the name "#text", so it fails
	    	// isElement and is still skipped.
	    	if(!nl.item(i).getNodeName().equals("temporalSchemaSet") && Common.isElement(nl.item(i))) {
	    		originalRoot  = (Element)nl.item(i);
	    		TauLogger.logger.info("Found original root of non-temp document: "+originalRoot.getNodeName());
	    		break;
	    	}
	    }

		
	    
	    long t1p = System.nanoTime();	
		TauLogger.logger.info("Marking items");
		Node next = originalRoot.getNextSibling();
		markItems(originalRoot, tp, "");
		originalRoot = rootAfterMarking(temporalRoot, next);
		long t2p = System.nanoTime();
		Common.printElaspedTime("      MarkItems", t1p, t2p);
		
		if("y".equals(originalRoot.getAttribute("isItem"))) {  // if the original root element is an item (has "isItem" attribute of "y".), get target, get RepItem and push it.
			target = originalRoot.getAttribute("originalElement");
			RepItem rootRepItem = new RepItem(originalRoot, target);
			TauLogger.logger.info("Pushing down RepItem with  " + originalRoot.getNodeName() + ", " + target+ ", " + rootRepItem.toString());  
			long t1c = System.nanoTime();
			newRoot=pushDown(rootRepItem);
			long t2c = System.nanoTime();
			Common.printElaspedTime("      PushDown", t1c, t2c);
		}
		else {
			target = originalRoot.getLocalName(); // create RepItem with time representation 1 and push it.
			RepItem rootRepItem = new RepItem(target,1,1);
			rootRepItem.addVersion(originalRoot, tp);
			TauLogger.logger.info("Pushing down RepItem with  " + originalRoot.getNodeName() + ", " + target + ", " + rootRepItem.toString());
			long t1c = System.nanoTime();
			newRoot=pushDown(rootRepItem);
			long t2c = System.nanoTime();
			Common.printElaspedTime("      PushDown", t1c, t2c);
		}
		temporalRoot.replaceChild(newRoot, originalRoot); // common in both if/else.
		long t1c = System.nanoTime();
		coalsceDocument(newRoot);
		long t2c = System.nanoTime();
		Common.printElaspedTime("      Coalesce", t1c, t2c);
		return temporalRoot;
	}

	
	/**
	* Marks the items of the document held by the temporal root and pushes them down.
	* @param temporalDoc temporal document whose root wraps the document to convert
	* @return Element the temporal root element
	*/
	public Element rootToPhysicalConversion(Document temporalDoc) {
		// Path-keyed twin of the conversion: markItems2 and pushDown2 test pav with
		// slash-separated paths instead of bare names.
		this.temporalDoc = temporalDoc;
		Element temporalRoot = temporalDoc.getDocumentElement();
		ITimePeriod tp = new TimePeriod(temporalRoot.getAttribute("begin"), temporalRoot.getAttribute("end"));
		
		// look for first element in temporal doc.
		Element originalRoot = null;
	    NodeList nl = temporalRoot.getChildNodes();
	    for(int i=0; i < nl.getLength(); i++) {
	    	if(nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
	    		originalRoot  = (Element)nl.item(i);
	    		TauLogger.logger.info("Found original root of non-temp document: "+originalRoot.getNodeName());
	    		break;
	    	}
	    }
	    // Read before marking for the same reason as in physicalToTemporalConversion: markItems2
	    // may replace originalRoot.
	    Node next = originalRoot.getNextSibling();
	    markItems2(originalRoot, tp, "");
	    originalRoot = rootAfterMarking(temporalRoot, next);
	    String targetName = "";
	    Element newRoot = null;
	    if("y".equals(originalRoot.getAttribute("isItem"))) {
	    	targetName = originalRoot.getAttribute("originalElement");
	    	RepItem rootRepItem = new RepItem(originalRoot, targetName);
			TauLogger.logger.info("Pushing down RepItem with  " + originalRoot.getNodeName() + " " + targetName);
			newRoot=pushDown2(rootRepItem);
	    }
	    else {
	    	targetName = originalRoot.getLocalName();
	    	RepItem rootRepItem = new RepItem(targetName,1,1);
	    	rootRepItem.addVersion(originalRoot, tp);
	    	newRoot=pushDown2(rootRepItem);
	    }
	    
	    // Unlike replaceChild, this pair puts newRoot at the end of temporalRoot's children rather
	    // than at the old root's position.
	    temporalRoot.removeChild(originalRoot);
	    temporalRoot.appendChild(newRoot);
		return temporalRoot;
	}
	
	/**
	 * Walks the tree building a path per element and rewrites each element whose path pav lists
	 * into RepItem form.
	 */
	public void markItems2(Element e, ITime time1, String path) {
		String newPath = "";
		if("y".equals(e.getAttribute("isItem"))) {
			// A marked element contributes its original name, so paths stay stable after
			// rewriting; with path "" and root "inventory", newPath is "/inventory", and a child
			// "item" gets "/inventory/item".
			newPath = path + "/" + e.getAttribute("originalElement");
		}
		else {
			newPath = path + "/" + e.getLocalName();
		}

		RepItem repItem = null;		
		if(pav.containsTarget(newPath)) {
			// The "/inventory" path is treated as already in RepItem form, so it is read as one
			// instead of being wrapped again.
			if(!newPath.equals("/inventory")) {
				// e is cloned before it is replaced, so the new item's version is an independent
				// copy holding e's current subtree.
				Item item = new Item(e, true);
				item.getItemIdentifier().updateFieldValues(e, this.temporalDoc);
				item.addVersion((Element)e.cloneNode(true), time1);
				repItem = item.toRepItem(1);
				e.getParentNode().replaceChild(repItem.toXML(this.temporalDoc, repSchemaNameAlias), e);	
			}
			else repItem = new RepItem(e, newPath);
			
			// Versions and temporal element are walked in step, so each child is marked with the
			// time of the version that holds it.
			Iterator versionIterator = repItem.getVersionIterator();
			Iterator teIterator = repItem.getTemporalElement().iterator();
			while(versionIterator.hasNext()) {
				Element currVersion = (Element) versionIterator.next();
				ITime currTime1 = (ITime) teIterator.next();
				NodeList nl = currVersion.getChildNodes();
				for(int i = 0; i < nl.getLength(); i++) {
					if(Common.isElement(nl.item(i))) {
						Element currElement = (Element) nl.item(i);
						markItems2(currElement, currTime1, newPath);
					}
				}
			}
		}
		else {
			// An element outside pav passes its own time unchanged to its children.
			NodeList nl = e.getChildNodes();
			for(int i = 0; i < nl.getLength(); i++) {
				if(Common.isElement(nl.item(i)))  {
					markItems2((Element) nl.item(i), time1, newPath);
				}
			}
		}
	}

	/**
	 * Only the root goes through this method; processChildElements sends every child to pushDown,
	 * so descendants are decided by tav names rather than by paths.
	 */
	public Element pushDown2(RepItem repItem) {
		// The path has one level only, matching markItems2's path for a root element.
		String path = "/" + repItem.getTarget(); // the root's path
		
		if(pav.containsTarget(path)) {
			processChildElements(repItem);
			return repItem.toXML(this.temporalDoc, repSchemaNameAlias);
		}
		else {
			// A single version needs no merging; several versions are glued into the first before
			// the children are rebuilt.
			if(repItem.getVersionCount() == 1) processChildElements(repItem);
			else {
				mergeVersions(repItem);
				processChildElements(repItem);
			}
		}
		// A non-item result loses its RepItem wrapper: only the first version element is returned.
		return repItem.getVersion(0);
	}
	
	/**
	 * Rebuilds every version's children: each element child is pushed down, then put back in the
	 * same position.
	 */
	private void processChildElements(RepItem repItem) {
		String target = repItem.getTarget();
		TauLogger.logger.info("Processesing target "+target);
		Iterator versionIterator = repItem.getVersionIterator();
		Iterator teIterator = repItem.getTemporalElement().iterator();
		while(versionIterator.hasNext()) {
			// A new list per version, so results from one version are never put into another.
			ArrayList childElementList = new ArrayList();
			Element ev = (Element) versionIterator.next();
			ITime time1 = (ITime) teIterator.next();
			NodeList nl = ev.getChildNodes();
			for(int i = 0; i < nl.getLength(); i++) {
				if(nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element currElement = (Element)nl.item(i);
					
					String targetName = "";
					if("y".equals(currElement.getAttribute("isItem"))) {
						targetName = currElement.getAttribute("originalElement");
						RepItem childRepItem = new RepItem(currElement, targetName);
						// A marked child already holds its versions and times, so it is pushed
						// down as it stands.
						childElementList.add(pushDown(childRepItem));
					}
					else {
						targetName = currElement.getLocalName();
						// A plain child takes the parent's time dimension and representation, plus
						// the time of the version it sits in. A logical item is wrapped by pushDown, so it
						// gets a copy, and currElement keeps its position for the second pass.
						RepItem childRepItem = new RepItem(targetName, repItem.getTimeDimension(), repItem.getTimeRepresentation());
						childRepItem.addVersion(tav.containsTarget(targetName) ? (Element) currElement.cloneNode(true) : currElement, time1);
						childElementList.add(pushDown(childRepItem));
					}
				}
			}
			// Second pass: replaceChild swaps one node for one, so the live NodeList keeps its
			// length and the k-th element child receives the k-th result; for children a, text, b,
			// index 0 gets list[0] and index 2 gets list[1].
			int childElementListCounter = 0;
			for(int i = 0; i < nl.getLength(); i++) {
				if(nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element e1 = (Element)childElementList.get(childElementListCounter);
					Node e2 = nl.item(i);
					ev.replaceChild(e1, e2);
					childElementListCounter++;
				}
			}
		}
	}
	
	// Variant of markItems that also prints every version it visits.
	public void markItems_Rui(Element e, ITime time1, String target) {
		TauLogger.logger.info("Marking items of element " + e.getLocalName());
		
		String targetName = "";
		if("y".equals(e.getAttribute("isItem")))
			targetName = e.getAttribute("originalElement");
		else targetName = e.getLocalName();

		RepItem repItem = null;		
		if(pav.containsTarget(targetName)) {
			if(targetName.equals("person")) System.out.println("Dana Stop");
			repItem = new RepItem(e, targetName);
		}
		else if(tav.containsTarget(targetName)) {
			Item item = tav.getItemPrototype(targetName);
			item.getItemIdentifier().updateFieldValues(e, this.temporalDoc);
			item.addVersion((Element)e.cloneNode(true), time1);
			repItem = item.toRepItem(1);
			e.getParentNode().replaceChild(repItem.toXML(this.temporalDoc, repSchemaNameAlias), e);	
		}
		
		if(!tav.containsTarget(targetName) && !pav.containsTarget(targetName) ) {
			NodeList nl = e.getChildNodes();
			for(int i = 0; i < nl.getLength(); i++) {
				if(nl.item(i).getNodeType() == Node.ELEMENT_NODE)  {
					// The recursion calls markItems, not markItems_Rui, so only this top-level
					// call prints its versions.
					markItems((Element) nl.item(i), time1, targetName);
				}
			}
		}
		else {
			Iterator versionIterator = repItem.getVersionIterator();
			Iterator teIterator = repItem.getTemporalElement().iterator();
			while(versionIterator.hasNext()) {
				Element currVersion = (Element) versionIterator.next();
				System.err.println(currVersion.getTagName()+": "+currVersion.getTextContent());
				ITime currTime1 = (ITime) teIterator.next();
				NodeList nl = currVersion.getChildNodes();
				for(int i = 0; i < nl.getLength(); i++) {
					if(nl.item(i).getNodeType() == Node.ELEMENT_NODE)  {
						markItems((Element) nl.item(i), currTime1, targetName);
					}
				}
			}
		}
	}
	
	/**
	 * Name-keyed marking: an element is identified by its original name if already marked,
	 * otherwise by its local name.
	 */
	public void markItems(Element e, ITime time1, String target) {
		TauLogger.logger.info("Marking items of element " + e.getLocalName());
		
		String targetName = "";
		if("y".equals(e.getAttribute("isItem")))
			targetName = e.getAttribute("originalElement");
		else targetName = e.getLocalName();

		RepItem repItem = null;		
		// pav is tested first, so a name listed by both validators is read as an existing RepItem
		// and is not rewritten.
		if(pav.containsTarget(targetName)) {
			repItem = new RepItem(e, targetName);
		}
		else if(tav.containsTarget(targetName)) {
			// The prototype receives identifier values read from e and one cloned version at
			// time1, then replaces e; e must therefore have a parent node.
			Item item = tav.getItemPrototype(targetName);
			item.getItemIdentifier().updateFieldValues(e, this.temporalDoc);
			item.addVersion((Element)e.cloneNode(true), time1);
			repItem = item.toRepItem(1);
			e.getParentNode().replaceChild(repItem.toXML(this.temporalDoc, repSchemaNameAlias), e);	
		}
		
		// Neither validator names this element, so its children inherit time1; otherwise each
		// child takes the time of the version containing it.
		if(!tav.containsTarget(targetName) && !pav.containsTarget(targetName) ) {
			NodeList nl = e.getChildNodes();
			for(int i = 0; i < nl.getLength(); i++) {
				if(nl.item(i).getNodeType() == Node.ELEMENT_NODE)  {
					markItems((Element) nl.item(i), time1, targetName);
				}
			}
		}
		else {
			Iterator versionIterator = repItem.getVersionIterator();
			Iterator teIterator = repItem.getTemporalElement().iterator();
			while(versionIterator.hasNext()) {
				Element currVersion = (Element) versionIterator.next();
				ITime currTime1 = (ITime) teIterator.next();
				NodeList nl = currVersion.getChildNodes();
				for(int i = 0; i < nl.getLength(); i++) {
					if(nl.item(i).getNodeType() == Node.ELEMENT_NODE)  {
						markItems((Element) nl.item(i), currTime1, targetName);
					}
				}
			}
		}
	}
	
	/**
	 * Glues every later version into the first one and drops the glued versions; with v1, v2, v3
	 * all glued into v1, only v1 remains.
	 */
	private void mergeVersions(RepItem repItem) {
		TauLogger.logger.info("Merging Versions.");
		String target = repItem.getTarget();
		Iterator versionIterator = repItem.getVersionIterator();
		ArrayList versionToBeRemoved = new ArrayList();
		Element ev1 = null, ev2 = null;
		// With no versions ev1 stays null and the loop never runs; with one version nothing is
		// merged.
		if(versionIterator.hasNext()) {
			ev1 = (Element) versionIterator.next();
		}
		while(versionIterator.hasNext()) {
			// Each pair gets a fresh map from ev1's item elements to their merged Items, used only
			// by the following mergeTwoVersions.
			Hashtable ht = new Hashtable();
			ev2 = (Element) versionIterator.next();
			
			// ev1 is always the first version, so each later version is compared with the result
			// of the earlier merges.
			if(glueItemsFromTwoVersions(ev1, ev2, ht, target)) {
				mergeTwoVersions(ev1, ht);
				versionToBeRemoved.add(ev2);
			}
			else {
				TauLogger.logger.debug("Couldn't glue two versions: "+ev1.toString()+" and "+ev2.toString());
				TauLogger.logger.fatal("Inconsistency between logical annotations, physical annotations, and/or slices.");
				// A version that cannot be glued stops the whole process with exit status 3.
				System.exit(3);
			}
		}
		// Removal waits until the iteration ends so the version iterator is not changed under it.
		for(int i = 0; i < versionToBeRemoved.size(); i++) {
			repItem.removeVersion((Element)versionToBeRemoved.get(i));
		}
	}
	
	/**
	 * Walks ev1's element descendants and replaces each element recorded by
	 * glueItemsFromTwoVersions with the merged item's RepItem XML; it does not descend into
	 * replaced elements.
	 */
	private void mergeTwoVersions(Element ev1, Hashtable ht) {
		TauLogger.logger.info("Merging 2 Versions.");
		NodeList nl = ev1.getChildNodes();
		for(int i = 0; i < nl.getLength(); i++) {
			if(nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) nl.item(i);
				if(ht.containsKey(e)) {
					Item item = (Item) ht.get(e);
					RepItem repItem = item.toRepItem(1);
					e.getParentNode().replaceChild(repItem.toXML(this.temporalDoc, repSchemaNameAlias), e);
				}
				else
					mergeTwoVersions(e, ht);
				
			}
		}
	}
	
	/**
	 * Returns true when ev2 matches ev1 structurally, recording in ht each pair of items with
	 * equal identifiers after merging the second into the first.
	 */
	private boolean glueItemsFromTwoVersions(Element ev1, Element ev2, Hashtable ht, String target) {
		String targetName = "";
		if("y".equals(ev1.getAttribute("isItem")))
			targetName = ev1.getAttribute("originalElement");
		else targetName = ev1.getLocalName();
		// Item elements are matched by identifier, not by content, so their versions may differ.
		if(tav.containsTarget(targetName)) {
			if("y".equals(ev1.getAttribute("isItem")) && "y".equals(ev2.getAttribute("isItem"))) {
				Item item1 = tav.getItemPrototype(targetName);
				RepItem repItem1 = new RepItem(ev1, targetName);				
				item1.addVersionAll(repItem1.getVersions(), repItem1.getTemporalElement());
				// Identifier values are read from the first version only.
				item1.getItemIdentifier().updateFieldValues(item1.getVersion(0), this.temporalDoc);

				Item item2 = tav.getItemPrototype(targetName);
				RepItem repItem2 = new RepItem(ev2, targetName);				
				item2.addVersionAll(repItem2.getVersions(), repItem2.getTemporalElement());
				item2.getItemIdentifier().updateFieldValues(item2.getVersion(0), this.temporalDoc);

				if(item1.getItemIdentifier().equals(item2.getItemIdentifier())) {
					item1.merge(item2);
					// Keyed by ev1's element, which is where mergeTwoVersions later finds it.
					ht.put(ev1, item1);
					return true;
				}
				else {
					TauLogger.logger.info("Item identifiers not the same: \"" + item1.getItemIdentifier() + "\" and \"" + item2.getItemIdentifier() + "\"");
					return false;
				}
			}
			else {
				TauLogger.logger.info("Elements aren't items: \"" + ev1.getNodeName() + "\" and \"" + ev2.getNodeName() + "\"");
				return false;
			}
		}
		else {
			// Non-item elements must match exactly: attributes, then the order, kind and content
			// of element and text children.
			NodeList nl = ev1.getChildNodes();
			ArrayList nonAttrNodes1 = new ArrayList();
			for( int i = 0; i < nl.getLength(); i++) {
				// Only element and text nodes are compared, so comments and processing
				// instructions are ignored, but whitespace text counts: a different indentation
				// fails the match.
				if(nl.item(i).getNodeType() == Node.ELEMENT_NODE || nl.item(i).getNodeType() == Node.TEXT_NODE) { 
					nonAttrNodes1.add(nl.item(i));
				}
			}
			NamedNodeMap nnm = ev1.getAttributes();
			Attr attr = null;
			for(int i = 0; i < nnm.getLength(); i++) {
				attr = (Attr) nnm.item(i);
				// getAttribute yields the empty string for a missing attribute, so an empty ev1
				// attribute matches an absent one; attributes present only on ev2 are not checked.
				if(!ev2.getAttribute(attr.getName()).equals(attr.getValue())) {
					TauLogger.logger.info("Attribute names not the same: "+ev2.getAttribute(attr.getName())+" and "+attr.getValue());
					return false;
				}
			}
			nl = ev2.getChildNodes();
			ArrayList nonAttrNodes2 = new ArrayList();
			for( int i = 0; i < nl.getLength(); i++) {
				if(nl.item(i).getNodeType() == Node.ELEMENT_NODE || nl.item(i).getNodeType() == Node.TEXT_NODE) { 
					nonAttrNodes2.add(nl.item(i));
				}
			}
			nnm = ev1.getAttributes();
			for(int i = 0; i < nnm.getLength(); i++) {
				attr = (Attr) nnm.item(i);
				if(!ev2.getAttribute(attr.getName()).equals(attr.getValue())) {
					TauLogger.logger.info("Attribute names not the same: "+ev2.getAttribute(attr.getName())+" and "+attr.getValue());
					return false;
				}
			}
			
			// Example: <price cur="USD">5</price> glues with an identical element but fails
			// against one holding 6 or having a different child count.
			if(nonAttrNodes1.size() == nonAttrNodes2.size()) {
				for(int i = 0; i < nonAttrNodes1.size(); i++) {
					Node n = (Node) nonAttrNodes1.get(i);
					Node m = (Node) nonAttrNodes2.get(i);
					
					if(n.getNodeType() == Node.TEXT_NODE) {
						if(m.getNodeType() != Node.TEXT_NODE) {
							TauLogger.logger.info("M node not text, N is.");
							return false;
						}
					    if(!m.getNodeValue().equals(n.getNodeValue())) {
					    	TauLogger.logger.info("Two nodes values not equal (\"" + m.getNodeValue() + "\" !=  \"" + n.getNodeValue() + "\").");
					    	TauLogger.logger.info("First node name: \"" + m.getNodeName() + "\", second node name: \"" + n.getNodeName() + "\".");
							return false;
					    }
					}
					else if (!m.getNodeName().equals(n.getNodeName())) {
						TauLogger.logger.info("Node names not equal");
						return false;
					}
					else if(!glueItemsFromTwoVersions((Element)n, (Element)m, ht, targetName)) {
						TauLogger.logger.info("Can't glue n and m");
						return false;
					}
				}
			}
			else return false;
		}
		return true;
	}
	
	/**
	 * Visits every element; each marked item is loaded into its prototype, coalesced, its
	 * versions' children processed, and then replaced by new RepItem XML.
	 */
	private void coalsceDocument(Element e) {
		String targetName = "";
		if("y".equals(e.getAttribute("isItem"))) {
			targetName = e.getAttribute("originalElement");
			Item item = tav.getItemPrototype(targetName);	
			// A marked element whose name has no prototype stops the process with exit status 3.
			if(item == null) {
				TauLogger.logger.info("Cannot coelesce document. Path \"" + targetName + "\" invalid.");
				System.exit(3);
			}
			RepItem repItem1 = new RepItem(e, targetName);

			item.addVersionAll(repItem1.getVersions(), repItem1.getTemporalElement());
			// As in glueItemsFromTwoVersions, identifier values come from the first version.
			item.getItemIdentifier().updateFieldValues(item.getVersion(0), this.temporalDoc);

			item.coalsce(this.temporalDoc, tav, repSchemaNameAlias);
			Iterator versionIterator = item.getVersionIterator();
			// Children are processed after item.coalsce and before the final toXML, so the XML
			// built at the end is made from versions whose children have already been coalesced.
			while(versionIterator.hasNext()) {
				Element ev = (Element) versionIterator.next();
				NodeList nl = ev.getChildNodes();
				for(int i = 0; i < nl.getLength(); i++) {
					if(nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
						Element currElement = (Element) nl.item(i);
						coalsceDocument(currElement);
					}
				}
			}
			// Needs e's parent; the root is attached to temporalRoot before this method is first
			// called.
			e.getParentNode().replaceChild(item.toRepItem(1).toXML(this.temporalDoc, repSchemaNameAlias), e);
		}
		else {
			// Plain elements are kept and only their element children are visited.
			targetName = e.getLocalName();
			NodeList nl = e.getChildNodes();
			for(int i = 0; i < nl.getLength(); i++) {
				if(nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element currElement = (Element) nl.item(i);
					coalsceDocument(currElement);
				}
			}
		}
	}
	
	
	/**
	* Marks the items of the document held by the temporal root and pushes them up.
	* @param temporalDoc temporal document to convert
	* @return Element the temporal root element
	*/	
	public Element temporalToPhysicalConversion_Rui(Document temporalDoc) {
		this.temporalDoc = temporalDoc;
		Element newRoot = null;
		Element temporalRoot = temporalDoc.getDocumentElement();
		ITimePeriod tp = new TimePeriod(temporalRoot.getAttribute("begin"), temporalRoot.getAttribute("end"));
		
		// look for first element in temporal doc.
		Element originalRoot = null;
	    NodeList nl = temporalRoot.getChildNodes();
	    for(int i=0; i < nl.getLength(); i++) {
	    	if(Common.isElement(nl.item(i))) {
	    		originalRoot  = (Element)nl.item(i);
	    		TauLogger.logger.info("Found original root of non-temp document: "+originalRoot.getNodeName());
	    		break;
	    	}
	    }

		
	    
	    long t1p = System.nanoTime();	
		TauLogger.logger.info("Marking items");
		Node next = originalRoot.getNextSibling();
		markItems(originalRoot, tp, "");
		originalRoot = rootAfterMarking(temporalRoot, next);
		long t2p = System.nanoTime();
		Common.printElaspedTime("      MarkItems", t1p, t2p);
		
		String target = "";
		if("y".equals(originalRoot.getAttribute("isItem"))) {  // if the original root element is an item (has "isItem" attribute of "y".), get target, get RepItem and push it.
			target = originalRoot.getAttribute("originalElement");
			RepItem rootRepItem = new RepItem(originalRoot, target);
			TauLogger.logger.info("Pushing up RepItem with  " + originalRoot.getNodeName() + ", " + target + ", " + rootRepItem.toString());
			long t1c = System.nanoTime();
			// Unlike temporalToPhysicalConversion, the pushed-up root is always serialized as
			// RepItem XML, whatever pav holds.
			newRoot=pushUp(rootRepItem).toXML(this.temporalDoc, repSchemaNameAlias);
			long t2c = System.nanoTime();
			Common.printElaspedTime("      PushUp", t1c, t2c);
		}
		else {
			target = originalRoot.getLocalName();
			RepItem rootRepItem = new RepItem(target,1,1);
			rootRepItem.addVersion(originalRoot, tp);
			TauLogger.logger.info("Pushing up RepItem with  " + originalRoot.getNodeName() + ", " + target + ", " + rootRepItem.toString());
			long t1c = System.nanoTime();
			newRoot=pushUp(rootRepItem).toXML(this.temporalDoc, repSchemaNameAlias);
			long t2c = System.nanoTime();
			Common.printElaspedTime("      PushUp", t1c, t2c);
		}
		
		temporalRoot.replaceChild(newRoot, originalRoot);
		return temporalRoot;
	}
	
	
	/**
	 * Skips the header, builds the root RepItem without a marking step, pushes it up and puts the
	 * result in the old root's place.
	 */
	public Element temporalToPhysicalConversion(Document temporalDoc) {
		this.temporalDoc = temporalDoc;
		
		Element temporalRoot = temporalDoc.getDocumentElement();
		
		ITimePeriod tp = new TimePeriod(temporalRoot.getAttribute("begin"), temporalRoot.getAttribute("end"));
		
		Element originalRoot;
		
		// look for first non-header element in temporal doc.
		 originalRoot = null;
	     NodeList nl = temporalRoot.getChildNodes();
	    for(int i=0; i < nl.getLength(); i++) {
	    	// Only a non-header element child can become the root; with none, originalRoot stays
	    	// null.
	    	if(!nl.item(i).getNodeName().equals("temporalSchemaSet")) {
	    		if(nl.item(i).getNodeType() == Node.ELEMENT_NODE){
		    		originalRoot  = (Element)nl.item(i);
		    		break;
	    		}
	    	}
	    }
		
		RepItem rootRepItem = null;
		
		String targetName = "";
		if("y".equals(originalRoot.getAttribute("isItem"))) {
			targetName = originalRoot.getAttribute("originalElement");
			rootRepItem = new RepItem(originalRoot, targetName);
		}
		else {
			targetName = originalRoot.getLocalName();
			rootRepItem = new RepItem(targetName,1,1);
			rootRepItem.addVersion(originalRoot, tp);
		}
		
		// pushUp changes rootRepItem's versions in place and returns the same object.
		RepItem newRootRepItem = pushUp(rootRepItem);
		
		String originalRootName = "";
		if("y".equals(originalRoot.getAttribute("isItem"))) 
			originalRootName = originalRoot.getAttribute("originalElement");
		else originalRootName = originalRoot.getLocalName();
		
		// A pav root stays in RepItem form; any other root is replaced by its first version only.
		if(pav.containsTarget(originalRootName))
			temporalRoot.replaceChild(newRootRepItem.toXML(this.temporalDoc, repSchemaNameAlias), originalRoot);
		else
			temporalRoot.replaceChild(newRootRepItem.getVersion(0), originalRoot);
		
		// The result is only in temporalDoc; callers get null back.
		return null;
	}

	                                                                                                            
	/**
	 * Rebuilds an item bottom-up: tav items keep their RepItem form, other elements are reduced to
	 * one merged version.
	 */
	public Element pushDown(RepItem repItem) {
		cnt++;
		
		String target = repItem.getTarget();
		// Children are processed in every version before the XML is built, so the output contains
		// pushed-down children.
		if(tav.containsTarget(target)) {
			processChildElements(repItem);
			return repItem.toXML(this.temporalDoc, repSchemaNameAlias);
		}
		else {
			if(repItem.getVersionCount() == 1)
				processChildElements(repItem);
			else {
				TauLogger.logger.info("Merging versions.");
				// Merging comes before child processing, so only the surviving first version has
				// its children rebuilt.
				mergeVersions(repItem);
				TauLogger.logger.info("Processing child elements.");
				processChildElements(repItem);
			}
		}
		return repItem.getVersion(0);
	}
	
	/**
	 * For each version, pushes every element child up first, then splits the version by the child
	 * versions' periods; the same repItem is returned with its versions replaced.
	 */
	private RepItem pushUp(RepItem repItem) {
		ArrayList newElementVersions = new ArrayList();
		ITemporalElement newTemporalElement = new TemporalElement();
		Iterator elementVersionIterator = repItem.getVersionIterator();
		Iterator teIterator = repItem.getTemporalElement().iterator();
		boolean hasChildItems = false;  // flag indicating that the Element being unsquashed has child elements that need to be unsquashed.
		// Versions and periods are consumed in pairs; the loop stops when either runs out.
		while(elementVersionIterator.hasNext() && teIterator.hasNext()) {
			ArrayList childItems = new ArrayList();
			Element ev = (Element) elementVersionIterator.next();
			ITime time1 = (ITime) teIterator.next();
			NodeList nl = ev.getChildNodes();
			for(int j = 0; j < nl.getLength(); j++) {
				if(nl.item(j).getNodeType() == Node.ELEMENT_NODE) {
					// test if current element is an Item or a plain element
					Element currElement = (Element) nl.item(j);
					if("y".equals(currElement.getAttribute("isItem"))) {
						String targetName = currElement.getAttribute("originalElement");
						RepItem newRepItem = new RepItem(currElement, targetName);
						childItems.add(pushUp(newRepItem));
						hasChildItems = true;
					}
					else {
						String targetName = currElement.getLocalName();
						// A plain child gets the parent's time dimension and representation and
						// one version at the enclosing version's time.
						RepItem newRepItem = new RepItem(targetName,repItem.getTimeDimension(),repItem.getTimeRepresentation());
				    	newRepItem.addVersion(currElement, time1);
						childItems.add(pushUp(newRepItem));
						hasChildItems = true;
					}
				}
				else {
					// Non-element children get a null slot so list positions equal child node
					// positions, which replaceItemByVersion relies on through childIndex.
					childItems.add(null);
				}
			}
			// Once any version had element children, the flag stays true for all later versions;
			// each time is cast to ITimePeriod here, so periods are required.
			if (hasChildItems){  // only split versions if there are items to squash up.
				splitVersions(ev, (ITimePeriod)time1, childItems, newElementVersions, newTemporalElement);
			}
			else {  // no version so far had element children: kept as it is, in case a later one has some.
				newElementVersions.add(ev);
				newTemporalElement.add(time1);
			}
		}
		// Only when splitting happened are the versions swapped for the new lists; otherwise
		// repItem is returned unchanged.
		if(hasChildItems){
			repItem.clearVersions();
			Iterator it1=newElementVersions.iterator();
			Iterator it2=newTemporalElement.iterator();
			while(it1.hasNext() && it2.hasNext())
				repItem.addVersion((Element)it1.next(), (ITime)it2.next());
		}
		return repItem;
	}

	/**
	 * Starts from one version over tp and replaces each child slot in turn, splitting the versions
	 * as needed; results are appended to newElementVersions and te.
	 */
	private void splitVersions(Element versionElement, ITimePeriod tp, ArrayList childItems, ArrayList newElementVersions, ITemporalElement te) {
		ArrayList newVersions = new ArrayList();
		newVersions.add(versionElement);
		ITemporalElement newTE = new TemporalElement();
		newTE.setNumDimensions(te.getNumDimensions());
		newTE.add(tp);
		for(int i = 0; i < childItems.size(); i++) {
			if(childItems.get(i) != null) {
				RepItem currChildRepItem = (RepItem)childItems.get(i);
				// A child outside pav is spread out: each of its versions is put into the parent
				// separately, splitting parent periods at its boundaries.
				if(!pav.containsTarget(currChildRepItem.getTarget())) {
					Iterator versionIterator = currChildRepItem.getVersionIterator();
					Iterator timePeriodIterator = currChildRepItem.getTemporalElement().iterator();
					while(versionIterator.hasNext()) {
						TauLogger.logger.info("Calling replacteItemByVersion 1 on "+currChildRepItem.getTarget());
						replaceItemByVersion(newVersions, newTE, (Element) versionIterator.next(), (ITimePeriod) timePeriodIterator.next(), i);
					}
				}
				else {
					TauLogger.logger.info("Calling replacteItemByVersion 2 on "+currChildRepItem.getTarget());
					Element ver_ele = currChildRepItem.toXML(this.temporalDoc, repSchemaNameAlias);
					replaceItemByVersion(newVersions, newTE, ver_ele, currChildRepItem.getTemporalElement().getTimeSpan(), i);
				}
			}
		}
		// Example: parent [1,10) with child versions c1 [1,4) and c2 [4,10) gives [1,4) holding c1
		// and [4,10) holding c2.
		Iterator versionItr = newVersions.iterator();
		Iterator teItr = newTE.iterator();
		while(versionItr.hasNext()) {
			newElementVersions.add(versionItr.next());
			te.add((ITime) teItr.next());
		}
	}

	/**
	 * Replaces the child at childIndex in every parent version that overlaps childTP, splitting
	 * such versions at childTP's edges; disjoint versions are left as they are.
	 */
	private void replaceItemByVersion(ArrayList parentVersions, ITemporalElement parentTemporalElement, Element childVersionElement, ITimePeriod childTP, int childIndex) {
		ArrayList newParentVersions = new ArrayList();
		ITemporalElement newParentTemporalElement = new TemporalElement();
		newParentTemporalElement.setNumDimensions(parentTemporalElement.getNumDimensions());
		
		ArrayList parentVersionsToBeRemoved = new ArrayList();
		ITemporalElement parentTimePeriodsToBeRemoved = new TemporalElement();
		
		Element parentVersionElement = null; 
		ITimePeriod parentTP = null;
		Iterator parentVersionIterator = parentVersions.iterator();
		Iterator parentTEIterator = parentTemporalElement.iterator();
		
		while(parentVersionIterator.hasNext()) {
			parentVersionElement = (Element) parentVersionIterator.next();
			parentTP = (ITimePeriod) parentTEIterator.next();

			// The parent's pieces outside childTP keep the original child but are still cloned and
			// chopped to their own period.
			if(parentTP.getRelationship(childTP) > 0) {  // if childTp is not disjoint with respect to parentTP
				
				// Per the relationship and split contract, parent [1,10) with child [3,5) yields
				// pieces [1,3), [3,5) and [5,10). Each piece that lies within childTP takes the
				// child's version; each piece becomes its own parent version.
				Iterator splitPeriodIterator = parentTP.split(childTP); // split parent Tp into the part within childTP and any TimePeriods left over that did not overlap childTP.
				while(splitPeriodIterator.hasNext()) {
					ITimePeriod tp = (ITimePeriod) splitPeriodIterator.next();
					if(tp.getRelationship(childTP) > 0) { // ie. within or equal
						// A deep clone per piece keeps each new version independent, so replacing
						// or chopping one never changes another.
						Element cloneParentVersionElement = (Element) parentVersionElement.cloneNode(true);
						NodeList nl = cloneParentVersionElement.getChildNodes();
						for(int i = 0; i < nl.getLength(); i++) {
								Node n=nl.item(i);
								// childIndex counts all child nodes, text included, matching the
								// slots built in pushUp.
								if(childIndex == i) {
									if(Common.isElement(n)) {
										Element new_ch_ele = (Element)childVersionElement.cloneNode(true);
										cloneParentVersionElement.replaceChild(new_ch_ele, n);  //squishes parent item's selected child with child element.
									}else{
										// A non-element at the child's slot stops the process with
										// exit status 2.
										TauLogger.logger.fatal("Unsquash error: "+n.getNodeName()+" : "+n.getTextContent());
										System.exit(2);
									}
								}
						}
						//Now for each child item, chop where the cloneParentVersionElement's tp is smaller that the original version's tp.
						chopChildItems(cloneParentVersionElement, tp);
						newParentVersions.add(cloneParentVersionElement);
						newParentTemporalElement.add(tp);
					}
					else {
						Element cloneParentVersionElement = (Element) parentVersionElement.cloneNode(true);
						//Now for each child item, chop where the cloneParentVersionElement's tp is smaller that the original version's tp.
						chopChildItems(cloneParentVersionElement, tp);
						newParentVersions.add(cloneParentVersionElement);
						newParentTemporalElement.add(tp);
					}
				}
				// Replaced versions are collected and removed after the loop, so parentVersions is
				// not changed while it is being iterated.
				parentVersionsToBeRemoved.add(parentVersionElement);
				parentTimePeriodsToBeRemoved.add(parentTP);
			}
		}

		Iterator versionItr = parentVersionsToBeRemoved.iterator();
		Iterator teItr = parentTimePeriodsToBeRemoved.iterator();
		while(versionItr.hasNext()){
			parentVersions.remove(versionItr.next());
			parentTemporalElement.remove((ITime)teItr.next());
		}

		// New pieces are appended at the end, so overlapping versions move behind the untouched
		// ones.
		versionItr = newParentVersions.iterator();
		teItr = newParentTemporalElement.iterator();
		while(versionItr.hasNext()){
			parentVersions.add(versionItr.next());
			parentTemporalElement.add((ITime)teItr.next());
		}
	}
	
	/**
	 * Walks the element descendants of a cloned version; each marked item is trimmed to tp with
	 * chopVersions and replaced by new RepItem XML.
	 */
	private void chopChildItems(Element e, ITimePeriod tp) {
			NodeList nl = e.getChildNodes();
			for(int j = 0; j < nl.getLength(); j++) {
				
				if(nl.item(j).getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element)nl.item(j);
					Element newElement = element;
					String targetName = element.getLocalName();
					if("y".equals(element.getAttribute("isItem"))) {

						targetName = element.getAttribute("originalElement");
						RepItem repItem = new RepItem(element, targetName);
						// Needed because a split version may cover less time than the nested
						// item's versions do.
						repItem.chopVersions(tp); 
						newElement = repItem.toXML(this.temporalDoc, repSchemaNameAlias);
						e.replaceChild(newElement, element); //squishes parent items' child item with unsquished child element
					}
					// Recursion continues into the replacement for items and into the element
					// itself otherwise, so nested items at any depth are trimmed.
					chopChildItems(newElement, tp);
				}
			}
	}
	
	
}
