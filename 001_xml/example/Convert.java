/*
 * Turns the command-line arguments into the two annotation validators and parses the input file
 * into a DOM. It then runs the Primitives conversion named by the first argument on that document
 * and prints the document, as it stands after the call, to standard output. When the conversion
 * name is unknown nothing is printed, and the program exits with status 1 instead.
 */
import cs.arizona.tau.xml.LogicalAnnotationValidator;
import cs.arizona.tau.xml.PhysicalAnnotationValidator;
import cs.arizona.tau.xml.Primitives;
import cs.arizona.util.TargetIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Runs one Primitives conversion on a temporal document and prints the converted document.
 * Arguments: the conversion, the input file, then the logical items, each as target=path,path
 * with its identifier's field paths, and the physical targets (names, or absolute paths for
 * rootToPhysical).
 */
public class Convert {
	public static void main(String[] args) throws Exception {
		if(args.length < 2) {
			System.err.println("Convert conversion input_file [target=field_path,... ...] [physical_target ...]");
			System.exit(1);
		}
		Map<String, List<String>> items = new HashMap<String, List<String>>();
		List<String> physicalTargets = new ArrayList<String>();
		for(int i = 2; i < args.length; i++) {
			// Splits on the first "=" only, so "book=@isbn,title" gives target book with paths
			// [@isbn, title], while an argument with no "=" gives one part and becomes a physical
			// target.
			String[] parts = args[i].split("=", 2);
			// A repeated target keeps only its last list of paths.
			if(parts.length == 2) items.put(parts[0], Arrays.asList(parts[1].split(",")));
			else physicalTargets.add(args[i]);
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness gives elements a local name, which Item reads when it names a
		// physical target.
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(args[1]);
		Primitives primitives = new Primitives(new TargetIdentifier(), new LogicalAnnotationValidator(items),
				new PhysicalAnnotationValidator(physicalTargets), "");

		switch(args[0]) {
			case "physicalToTemporal": primitives.physicalToTemporalConversion(doc); break;
			case "physicalToTemporal_Rui": primitives.physicalToTemporalConversion_Rui(doc); break;
			case "temporalToPhysical": primitives.temporalToPhysicalConversion(doc); break;
			case "temporalToPhysical_Rui": primitives.temporalToPhysicalConversion_Rui(doc); break;
			case "rootToPhysical": primitives.rootToPhysicalConversion(doc); break;
			default:
				System.err.println("Unknown conversion " + args[0]);
				System.exit(1);
		}
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(System.out));
		System.out.println();
	}
}
