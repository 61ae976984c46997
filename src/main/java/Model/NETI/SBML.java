package Model.NETI;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the reactions of an SBML file.
 */
public class SBML {

	/**
	 * For each reaction, in file order, the list of its input species (reactants, then modifiers)
	 * followed by the list of its products; null when the file cannot be read or parsed.
	 */
	public static ArrayList readReactions(String file) {
		ArrayList<ArrayList<String>> B = new ArrayList<ArrayList<String>>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			NodeList reactions = factory.newDocumentBuilder().parse(new File(file))
							.getElementsByTagNameNS("*", "reaction");
			for (int i = 0; i < reactions.getLength(); i++) {
				Element reaction = (Element) reactions.item(i);
				ArrayList<String> inputs = new ArrayList<String>();
				ArrayList<String> outputs = new ArrayList<String>();
				addSpecies(reaction, "listOfReactants", inputs);
				addSpecies(reaction, "listOfModifiers", inputs);
				addSpecies(reaction, "listOfProducts", outputs);
				B.add(inputs);
				B.add(outputs);
			}
		}
		catch (Exception e) {
			return null;
		}
		return B;
	}

	/**
	 * Adds the species of every reference in the reaction's list of that name. Level 1 names the
	 * attribute "specie".
	 */
	private static void addSpecies(Element reaction, String listName, ArrayList<String> species) {
		for (Node list = reaction.getFirstChild(); list != null; list = list.getNextSibling()) {
			if (list instanceof Element && listName.equals(list.getLocalName())) {
				for (Node ref = list.getFirstChild(); ref != null; ref = ref.getNextSibling()) {
					if (ref instanceof Element) {
						Element e = (Element) ref;
						species.add(e.hasAttribute("species") ? e.getAttribute("species") : e.getAttribute("specie"));
					}
				}
			}
		}
	}
}
